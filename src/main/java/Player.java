import javax.microedition.lcdui.Graphics;

/**
 * Player-controlled role drawn as a four-directional sprite. Its stats come
 * from its level and five equipped slots; moving it scrolls the camera.
 */
public class Player extends Sprite
{
    public byte mode;        // behavior mode index
    public byte dx;
    public byte dy;
    public byte range;
    public byte timer;
    public byte speedX;
    public byte speedY;
    public short value;
    public Inventory dice;
    public int[] skills;       // five equipped slots
    public int attack;
    public int defense;
    public int baseHp;
    public int maxMp;
    public byte level = 20;
    public int maxHp = 60;
    public int maxExp;
    public int curMp = 0;
    public int curHp = 0;
    public int exp;
    public int baseSpeed = 10;
    public int counter = 0;
    public int bonusA;
    public int bonusB;
    public int bonusC;
    public int bonusD;
    public int bonusE;
    public int bonusF;
    public byte dodgeChance = 5; // 0-100
    public int skillCd = 0;
    public byte castTime;
    public byte facing;
    public byte hitStun;
    public byte frame;
    public boolean flip;

    /**
     * Creates the role with the given team, direction and size. The position
     * arguments are not used; the start position comes from maxHp and baseSpeed.
     */
    public Player(int x, int y, byte team, byte direction, byte width, byte height)
    {
        // The x and y arguments are ignored; the start position is taken from maxHp and baseSpeed,
        // which are 60 and 10 before reset() runs.
        this.x = this.maxHp;
        this.y = this.baseSpeed;
        this.team = team;
        this.direction = direction;
        this.width = width;
        this.height = height;
        super.frames = 0;
        reset();
    }

    /**
     * Creates the role with default starting position and size.
     */
    public Player()
    {
        initPosition();
        width = 20;
        height = 30;
        frames = 0;
        reset();
    }

    /**
     * Sets starting position, team and direction.
     */
    public void initPosition()
    {
        x = maxHp;
        y = baseSpeed;
        team = 0;
        direction = 3;
    }

    /**
     * Resets stats and dice, then calls onInit() for subclass override.
     */
    public void reset()
    {
        maxHp = 60;
        baseSpeed = 10;
        mode = -1;
        skills = new int[5];
        
        dice = new Inventory();
        // Only slots 0 and 1 start filled; slots 2 to 4 stay 0, which recalcStats and calcSetBonus
        // treat as empty.
        skills[0] = dice.setCount(dice.equipped[0][0], 1);
        skills[1]  = dice.setCount(dice.equipped[1][0], 1);
        dice.items[0][0] = dice.setCount(dice.items[0][0], 10);
        dice.items[1][0] = dice.setCount(dice.items[1][0], 5);
        
        bonusA = bonusB = bonusC = bonusD = bonusE = bonusF = 0;
        hitStun = castTime = facing = 0;
        level = 20;
        // Must run after skills and dice are set, because recalcStats reads both and calcSetBonus
        // indexes by grade.
        recalcStats();
        // curHp starts from maxExp, not maxHp; at level 20 with no slot-2 item that is 400.
        curHp = maxExp;
        // maxMp is derived from baseHp in recalcStats, so this must follow it.
        curMp = maxMp;
        counter = 0;
        dodgeChance = 5;
        skillCd = 0;
        frame = 3;
        // Runs last so a subclass sees the fully reset stats.
        onInit();
    }

    /**
     * Recalculates attack, defense, and derived stats based on level and skills.
     */
    public void recalcStats()
    {
        calcSetBonus();
        byte rawAtk = 0;
        if (skills[0] != 0)
            rawAtk = GameData.statBonus[dice.getLevel(skills[0])][dice.getGrade(skills[0])];
        // At level 20 with no set bonus and no bonusD: 22 + 80 = 102 plus the slot-0 table value.
        attack = 22 + (level << 2) + bonusA + rawAtk + bonusD;
        byte rawDef = 0;
        if (skills[1] != 0)
            rawDef = GameData.statBonus[dice.getLevel(skills[1])][dice.getGrade(skills[1])];
        defense = 20 + (level << 2) + bonusB + rawDef + bonusE;
        byte rawHp = 0;
        if (skills[4] != 0)
            rawHp = GameData.statBonus[dice.getLevel(skills[4])][dice.getGrade(skills[4])];
        // Level enters as (level - 20) * 2, so level 20 gives exactly 60 plus bonuses.
        baseHp = 60 + ((level - 20) << 1) + bonusC + rawHp + bonusF;
        byte rawExp = 0;
        if (skills[2] != 0)
            rawExp = GameData.statBonus[dice.getLevel(skills[2])][dice.getGrade(skills[2])];
        // Each level above 20 adds 20; level 25 gives 500 plus the slot-2 value.
        maxExp = 400 + (level - 20) * 20 + rawExp;
        // Integer division: baseHp 60 gives 60 * 5 / 2 + 5 = 155.
        maxMp = baseHp * 5 / 2 + 5;
        // Cubic in (level - 20) halved: level 24 gives 64 / 2 + 20 = 52; level 20 gives 20.
        exp = (level - 20) * (level - 20) * (level - 20) / 2 + 20;
        byte dodge = 0;
        if (skills[3] != 0)
            dodge = GameData.statBonus[dice.getLevel(skills[3])][dice.getGrade(skills[3])];
        // The slot-3 table value plus a base of 5; the byte cast wraps above 127.
        dodgeChance = (byte) (dodge + 5);
    }

    /**
     * Override-able hook called at end of reset().
     */
    public void onInit()
    {
    }

    /**
     * Calculates set bonus based on count of items per grade in equipped slots.
     */
    public void calcSetBonus()
    {
        // One counter per grade; getGrade must return 0 to 2 or the increment throws.
        byte[] gradeCounts = new byte[3];
        bonusC = 0;
        bonusB = 0;
        bonusA = 0;
        
        // Count items per grade
        for (byte i = 0; i < 5; i++)
        {
            if (skills[i] != 0)
                gradeCounts[dice.getGrade(skills[i])]++;
        }
        
        // Apply bonus based on set completion threshold
        for (byte g = 0; g < 3; g++)
        {
            // Grades are scanned from 0 upward and the first one with three or more items wins and
            // returns; fewer than three of every grade leaves all bonuses at 0.
            switch (gradeCounts[g])
            {
            case 3: // three items of same grade
                switch (g)
                {
                case 0: bonusA = 4; return;
                case 1: bonusA = 6; return;
                case 2: bonusA = 8; return;
                default: break;
                }
                break;
            case 4: // four items of same grade
                switch (g)
                {
                case 0: bonusA = 4; bonusB = 4; return;
                case 1: bonusA = 6; bonusB = 6; return;
                case 2: bonusA = 8; bonusB = 8; return;
                default: break;
                }
                break;
            case 5: // five items of same grade (full set)
                switch (g)
                {
                case 0: bonusA = 4; bonusB = 4; bonusC = 8; return;
                case 1: bonusA = 6; bonusB = 6; bonusC = 10; return;
                case 2: bonusA = 8; bonusB = 8; bonusC = 12; return;
                default: break;
                }
                break;
            default: break;
            }
        }
        // Reached only when no grade has three or more items.
        bonusC = 0;
        bonusB = 0;
        bonusA = 0;
    }

    /**
     * Calculates the damage this role takes from the given attacker.
     * An iced attacker uses up one iced turn and deals nothing; otherwise
     * dodge and damage-multiplier chances are applied.
     */
    public int takeHurt(Enemy h)
    {
        // An iced attacker spends one turn and deals nothing; iceTurns reaches 0 by one step per
        // call.
        if (h.iceTurns > 0)
        {
            h.iceTurns--;
            System.out.println("-------------" + "enemy Iced" + "---------------");
            return 0;
        }
        // Clears iced without touching iceTurns, so it only goes false once the turns are used up.
        h.iced = false;
        System.out.println("-------------" + "countHurtRole" + "---------------");
        int hurt = 0;
        // The shift drops the sign bit so the value is 0 to 99.
        int tempRdm = ((random.nextInt() >>> 1) % 100);
        // The test is <=, so dodgeChance 5 dodges on 0 to 5, six chances in 100.
        if (tempRdm <= dodgeChance)
        {
            // Dodged
            hurt = 0;
            System.out.println("tempRdm is : " + tempRdm);
            System.out.println("==isJook==");
        }
        else
        {
            int tempRdm2 = ((random.nextInt() >>> 1) % 100);
            int multiplier = 0;
            // Roll 0 doubles; 1-50 full; 51-75 90%; 76-95 80%; 96-98 70%; 99 60%.
            if (tempRdm2 == 0)
            {
                multiplier = 200;
                System.out.println("tempRdm is : " + tempRdm2);
                System.out.println("==200==");
            }
            else if (tempRdm2 >= 1 && tempRdm2 <= 50)
            {
                multiplier = 100;
                System.out.println("tempRdm is : " + tempRdm2);
                System.out.println("==100==");
            }
            else if (tempRdm2 >= 51 && tempRdm2 <= 75)
            {
                multiplier = 90;
                System.out.println("tempRdm is : " + tempRdm2);
                System.out.println("==90==");
            }
            else if (tempRdm2 >= 76 && tempRdm2 <= 95)
            {
                multiplier = 80;
                System.out.println("tempRdm is : " + tempRdm2);
                System.out.println("==80==");
            }
            else if (tempRdm2 >= 96 && tempRdm2 <= 98)
            {
                multiplier = 70;
                System.out.println("tempRdm is : " + tempRdm2);
                System.out.println("==70==");
            }
            else if (tempRdm2 == 99)
            {
                multiplier = 60;
                System.out.println("tempRdm is : " + tempRdm2);
                System.out.println("==60==");
            }
            // Example: attack 150 against defense 102 at multiplier 90 gives 48 * 2 * 90 / 100 =
            // 86.
            hurt = (h.attack - defense) * 2 * multiplier / 100;
        }
        
        // A defense above the attacker's attack gives a negative value, clamped to 0.
        if (hurt < 0) hurt = 0;
        return hurt;
    }

    /**
     * Sets a new mode and the parameters that belong to it.
     */
    public void setMode(byte newMode)
    {
        mode = newMode;
        // The timer restarts with every mode change.
        timer = 0;
        
        switch (mode)
        {
        case 0:
            dx = 0;
            dy = 0;
            range = 15;
            speedX = 2;
            speedY = 0;
            value = 1;
            break;
        case 1:
            dx = 2;
            dy = 1;
            range = 10;
            speedX = -1;
            speedY = -1;
            value = 1000;
            break;
        // Any other mode keeps the previous parameters unchanged.
        default:
            break;
        }
    }

    /**
     * Renders the sprite with directional animation and screen-clipping.
     */
    public void draw(Graphics g)
    {
        int frameIndex = 0;
        short frameW = 0;
        int flipMode = 0;
        // Direction 1 without flip keeps frame 0.
        frameW = GameData.frameX[frameIndex];
        
        // Select frame based on facing direction
        switch (direction)
        {
        case 0: // up-facing frame
            frameIndex = 4;
            // The base frame is used only while flip is set on team 1; otherwise the next frame,
            // so walking alternates.
            if (!(flip && team == 1))
                frameIndex++;
            frameW = GameData.frameX[frameIndex];
            break;
        case 1: // down-facing frame
            // Down-facing uses frame 1 only while flipped on team 1, otherwise frame 0.
            if (flip && team == 1)
            {
                frameIndex = 1;
                frameW = GameData.frameX[frameIndex];
            }
            break;
        case 2: // left-facing frame
            frameIndex = 6;
            if (!(flip && team == 1))
                frameIndex++;
            frameW = GameData.frameX[frameIndex];
            break;
        case 3: // right-facing frame
            frameIndex = 2;
            if (!(flip && team == 1))
                frameIndex++;
            frameW = GameData.frameX[frameIndex];
            break;
        default:
            break;
        }
        
        ImageBank.drawImage2(
            0, g,
            x - GameCanvas.curX,
            y - GameCanvas.curY,
            frameW,
            GameData.frameIndex[frameIndex],
            GameData.frameWidth[frameIndex],
            GameData.frameHeight[frameIndex],
            Graphics.TOP | Graphics.LEFT, flipMode
        );
    }

    /**
     * When team is 1, moves 4 pixels in the facing direction, resolves against
     * the visible sprites, recenters the camera and toggles the walk frame.
     * Returns the resolveGroup result, or -1 if none was resolved.
     */
    public int move()
    {
        int result = -1;
        
        switch (this.team)
        {
        case 1:
            // Move based on direction
            switch (direction)
            {
            case 0: y -= 4; break;
            case 1: y += 4; break;
            case 2: x -= 4; break;
            case 3: x += 4; break;
            default: break;
            }
            
            // The byte index limits the scan to 127 sprites.
            for (byte t = 0; t < GameCanvas.ms_vcDrawTemp.size(); t++)
            {
                // First sprite outside team 4 for which collideWith reports false
                if (((Sprite)GameCanvas.ms_vcDrawTemp.elementAt(t)).team != 4 &&
                        !collideWith((Sprite)GameCanvas.ms_vcDrawTemp.elementAt(t)))
                {
                    // Only the first matching sprite is handled; the loop then stops.
                    GameCanvas.m_nEventSrcType = ((Sprite)GameCanvas.ms_vcDrawTemp.elementAt(t)).type;
                    result = resolveGroup((Sprite)GameCanvas.ms_vcDrawTemp.elementAt(t));
                    break;
                }
            }
            
            // Runs after the collision pass, so resolution sees the position before bounds
            // correction.
            moveInBounds();
            
            // Center the camera on this sprite, clamped to the map
            int centerX = x + width / 2;
            int centerY = y + height / 2;
            int newViewX = centerX - GameCanvas.RIGHTX / 2;
            int newViewY = centerY - GameCanvas.DOWNY / 2;
            
            // Tiles are 20 pixels, so a 30-column map with a 176-wide screen caps curX at 424.
            if (newViewX < 0) newViewX = 0;
            else if (newViewX > GameData.mapCols[GameCanvas.curStage] * 20 - GameCanvas.RIGHTX)
                newViewX = GameData.mapCols[GameCanvas.curStage] * 20 - GameCanvas.RIGHTX;
            
            if (newViewY < 0) newViewY = 0;
            else if (newViewY > GameData.mapRows[GameCanvas.curStage] * 20 - GameCanvas.DOWNY)
                newViewY = GameData.mapRows[GameCanvas.curStage] * 20 - GameCanvas.DOWNY;
            
            if (newViewX != GameCanvas.curX || newViewY != GameCanvas.curY)
            {
                // The buffer holds old minus new view, so a positive value means the camera moved
                // up or left.
                GameCanvas.scrollX = GameCanvas.curX - newViewX;
                GameCanvas.scrollY = GameCanvas.curY - newViewY;
                GameCanvas.curX = newViewX;
                GameCanvas.curY = newViewY;
                int scrollDir = -1; // direction of camera scroll
                if (GameCanvas.scrollY > 0) scrollDir = 0;
                else if (GameCanvas.scrollY < 0) scrollDir = 1;
                // A horizontal scroll overrides a vertical one, so a diagonal move redraws only
                // for X.
                if (GameCanvas.scrollX > 0) scrollDir = 2;
                else if (GameCanvas.scrollX < 0) scrollDir = 3;
                
                GameCanvas.renderMapLayer((byte)scrollDir);
            }
            
            // Toggles only when team is 1, driving the frame pick in draw().
            flip = !flip; // toggle walk animation frame
            break;
        default:
            break;
        }
        return result;
    }
}
