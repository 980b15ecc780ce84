import javax.microedition.lcdui.Graphics;

/**
 * Player-controlled role drawn as a four-directional sprite. Its stats come
 * from its level and five equipped slots; moving it scrolls the camera.
 */
public class Player extends Sprite
{
    public byte missionId;        // -1 when no mission is taken
    public byte missionEnemyType;
    public byte missionItem;
    public byte missionTarget;
    public byte missionCount;
    public byte rewardType;
    public byte rewardId;
    /**
     * A short, because mission 1 sets 1000, which no byte can hold.
     */
    public short rewardAmount;
    public Inventory inventory;
    public int[] equips;       // five equipped slots
    public int attack;
    public int defense;
    public int innerPower;
    public int maxMp;
    /**
     * Every (level - 20) term in recalcStats is zero here, so 20 is the baseline. As a byte it
     * cannot go above 127.
     */
    public byte level = 20;
    public int startX = 60;
    public int maxHp;
    public int curMp = 0;
    public int curHp = 0;
    public int nextLevelExp;
    public int startY = 10;
    public int curExp = 0;
    public int suitAttack;
    public int suitDefense;
    public int suitPower;
    public int boostAttack;
    public int boostDefense;
    public int boostPower;
    public byte dodgeChance = 5; // 0-100
    public int money = 0;
    public byte boostAttackTurns;
    public byte boostDefenseTurns;
    public byte boostPowerTurns;
    public byte skillCount;
    /**
     * Toggled by every move() call in state 1, and read by draw() to alternate the two frames of
     * each direction.
     */
    public boolean flip;

    /**
     * Creates the role with the given state, direction and size. The position
     * arguments are not used; the start position comes from startX and startY.
     */
    public Player(int x, int y, byte state, byte direction, byte width, byte height)
    {
        // The x and y arguments are ignored; the start position is taken from startX and startY,
        // which are 60 and 10 before reset() runs.
        this.x = this.startX;
        this.y = this.startY;
        this.state = state;
        this.direction = direction;
        this.width = width;
        this.height = height;
        super.frames = 0;
        // reset() rewrites startX and startY but leaves x and y alone, so the position set above
        // survives it.
        reset();
    }

    /**
     * Creates the role with default starting position and size.
     */
    public Player()
    {
        // Runs before reset(), so it uses the field initializers 60 and 10 for startX and startY.
        initPosition();
        // move() centers the camera on x + width / 2 and y + height / 2, so these sizes shift the
        // view.
        width = 20;
        height = 30;
        frames = 0;
        reset();
    }

    /**
     * Sets starting position, state and direction.
     */
    public void initPosition()
    {
        x = startX;
        y = startY;
        state = 0;
        // Direction 3 is the right-facing frame in draw() and moves toward +x in move().
        direction = 3;
    }

    /**
     * Resets stats and inventory, then calls onInit() for subclass override.
     */
    public void reset()
    {
        // Written again so any change to the start position is undone, and initPosition() returns
        // the role to 60, 10.
        startX = 60;
        startY = 10;
        missionId = -1;
        // A new array each time, so a reference held to the old one no longer follows the equipped
        // slots.
        equips = new int[5];
        
        // Replaced before the equips lines below, which take their items from this new inventory.
        inventory = new Inventory();
        // Only slots 0 and 1 start filled; slots 2 to 4 stay 0, which recalcStats and calcSetBonus
        // treat as empty.
        equips[0] = inventory.setCount(inventory.equipment[0][0], 1);
        equips[1]  = inventory.setCount(inventory.equipment[1][0], 1);
        // These two results go back into the expendables table, while the two equipment results go
        // into equips.
        inventory.expendables[0][0] = inventory.setCount(inventory.expendables[0][0], 10);
        inventory.expendables[1][0] = inventory.setCount(inventory.expendables[1][0], 5);
        
        // Cleared before recalcStats, which adds each boost into attack, defense and innerPower.
        // The suit values are recomputed there anyway.
        suitAttack = suitDefense = suitPower = boostAttack = boostDefense = boostPower = 0;
        boostPowerTurns = boostAttackTurns = boostDefenseTurns = 0;
        // Set before recalcStats so every formula there runs at the level-20 baseline.
        level = 20;
        // Must run after equips and inventory are set, because recalcStats reads both and calcSetBonus
        // indexes by grade.
        recalcStats();
        // At level 20 with no slot-2 item, maxHp is 400.
        curHp = maxHp;
        // maxMp is derived from innerPower in recalcStats, so this must follow it.
        curMp = maxMp;
        curExp = 0;
        // recalcStats already gave 5 here, since slot 3 starts empty.
        dodgeChance = 5;
        money = 0;
        skillCount = 3;
        // Runs last so a subclass sees the fully reset stats.
        onInit();
    }

    /**
     * Recalculates attack, defense, and derived stats based on level and equips.
     */
    public void recalcStats()
    {
        // Must come first, because the suit values it sets feed the attack, defense and innerPower
        // formulas below.
        calcSetBonus();
        byte rawAtk = 0;
        // A zero slot is empty and adds nothing; otherwise the table is read by the item's kind
        // and grade.
        if (equips[0] != 0)
            rawAtk = GameData.statBonus[inventory.getKind(equips[0])][inventory.getGrade(equips[0])];
        // At level 20 with no suit bonus and no boostAttack: 22 + 80 = 102 plus the slot-0 table value.
        attack = 22 + (level << 2) + suitAttack + rawAtk + boostAttack;
        byte rawDef = 0;
        if (equips[1] != 0)
            rawDef = GameData.statBonus[inventory.getKind(equips[1])][inventory.getGrade(equips[1])];
        // Base 20 against 22 for attack, so level 20 gives 100 plus bonuses.
        defense = 20 + (level << 2) + suitDefense + rawDef + boostDefense;
        byte rawHp = 0;
        // Slot 4 feeds innerPower, slot 2 feeds maxHp and slot 3 feeds dodgeChance.
        if (equips[4] != 0)
            rawHp = GameData.statBonus[inventory.getKind(equips[4])][inventory.getGrade(equips[4])];
        // Level enters as (level - 20) * 2, so level 20 gives exactly 60 plus bonuses.
        innerPower = 60 + ((level - 20) << 1) + suitPower + rawHp + boostPower;
        byte rawExp = 0;
        if (equips[2] != 0)
            rawExp = GameData.statBonus[inventory.getKind(equips[2])][inventory.getGrade(equips[2])];
        // Each level above 20 adds 20; level 25 gives 500 plus the slot-2 value.
        maxHp = 400 + (level - 20) * 20 + rawExp;
        // Integer division: innerPower 60 gives 60 * 5 / 2 + 5 = 155.
        maxMp = innerPower * 5 / 2 + 5;
        // Cubic in (level - 20) halved: level 24 gives 64 / 2 + 20 = 52; level 20 gives 20.
        nextLevelExp = (level - 20) * (level - 20) * (level - 20) / 2 + 20;
        byte dodge = 0;
        if (equips[3] != 0)
            dodge = GameData.statBonus[inventory.getKind(equips[3])][inventory.getGrade(equips[3])];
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
        // Cleared first so an early return below leaves only the matched tier's values set.
        suitPower = 0;
        suitDefense = 0;
        suitAttack = 0;
        
        // Count items per grade
        for (byte i = 0; i < 5; i++)
        {
            // Empty slots count toward no grade.
            if (equips[i] != 0)
                gradeCounts[inventory.getGrade(equips[i])]++;
        }
        
        // Apply bonus based on set completion threshold
        for (byte g = 0; g < 3; g++)
        {
            // Grades are scanned from 0 upward and the first one with three or more items wins and
            // returns; fewer than three of every grade leaves all bonuses at 0.
            switch (gradeCounts[g])
            {
            // Five slots let at most one grade reach three, so the scan order never changes the
            // result.
            case 3: // three items of same grade
                switch (g)
                {
                case 0: suitAttack = 4; return;
                case 1: suitAttack = 6; return;
                case 2: suitAttack = 8; return;
                default: break;
                }
                break;
            case 4: // four items of same grade
                switch (g)
                {
                // Four of a grade keep the three-item attack value and add the same amount to
                // defense.
                case 0: suitAttack = 4; suitDefense = 4; return;
                case 1: suitAttack = 6; suitDefense = 6; return;
                case 2: suitAttack = 8; suitDefense = 8; return;
                default: break;
                }
                break;
            case 5: // five items of same grade (full set)
                switch (g)
                {
                // The full set adds suitPower on top: 8, 10 or 12 by grade.
                case 0: suitAttack = 4; suitDefense = 4; suitPower = 8; return;
                case 1: suitAttack = 6; suitDefense = 6; suitPower = 10; return;
                case 2: suitAttack = 8; suitDefense = 8; suitPower = 12; return;
                default: break;
                }
                break;
            default: break;
            }
        }
        // Reached only when no grade has three or more items.
        suitPower = 0;
        suitDefense = 0;
        suitAttack = 0;
    }

    /**
     * Calculates the damage this role takes from the given attacker.
     * An iced attacker uses up one iced turn and deals nothing; otherwise
     * dodge and damage-multiplier chances are applied.
     */
    public int takeHurt(Enemy enemy)
    {
        // An iced attacker spends one turn and deals nothing; iceTurns reaches 0 by one step per
        // call.
        if (enemy.iceTurns > 0)
        {
            enemy.iceTurns--;
            System.out.println("-------------" + "enemy Iced" + "---------------");
            return 0;
        }
        // Clears iced without touching iceTurns, so it only goes false once the turns are used up.
        enemy.iced = false;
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
            // A second, independent roll; the dodge roll above has no effect on it.
            int tempRdm2 = ((random.nextInt() >>> 1) % 100);
            // Every roll from 0 to 99 falls into one branch below, so this never stays 0.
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
            hurt = (enemy.attack - defense) * 2 * multiplier / 100;
        }
        
        // A defense above the attacker's attack gives a negative value, clamped to 0.
        if (hurt < 0) hurt = 0;
        // Never negative; equal attack and defense also gives 0.
        return hurt;
    }

    /**
     * Takes the given mission and sets its target, item and reward.
     */
    public void setMission(byte newMission)
    {
        // Any value is stored, even one with no case below.
        missionId = newMission;
        // The count restarts with every new mission.
        missionCount = 0;
        
        switch (missionId)
        {
        case 0:
            missionEnemyType = 0;
            missionItem = 0;
            // The story test completes mission 0 by setting missionCount to 15, and mission 1 with
            // 10.
            missionTarget = 15;
            rewardType = 2;
            rewardId = 0;
            rewardAmount = 1;
            break;
        case 1:
            missionEnemyType = 2;
            missionItem = 1;
            missionTarget = 10;
            // Mission 1 sets both reward fields to -1, with 1000 as the amount.
            rewardType = -1;
            rewardId = -1;
            rewardAmount = 1000;
            break;
        // Any other mission keeps the previous parameters unchanged.
        default:
            break;
        }
    }

    /**
     * Renders the sprite with directional animation and screen-clipping.
     */
    public void draw(Graphics g)
    {
        // Stays 0 for direction 1 without flip and for any direction outside 0 to 3.
        int frameIndex = 0;
        short srcX = 0;
        // Always 0 here, so no mirrored drawing is requested.
        int flipMode = 0;
        // Direction 1 without flip keeps frame 0.
        srcX = GameData.frameX[frameIndex];
        
        // Select frame based on facing direction
        switch (direction)
        {
        case 0: // up-facing frame
            // The directions use frame pairs 0-1, 2-3, 4-5 and 6-7, so the GameData frame tables
            // need eight entries.
            frameIndex = 4;
            // The base frame is used only while flip is set in state 1; otherwise the next frame,
            // so walking alternates.
            if (!(flip && state == 1))
                frameIndex++;
            srcX = GameData.frameX[frameIndex];
            break;
        case 1: // down-facing frame
            // Down-facing uses frame 1 only while flipped in state 1, otherwise frame 0.
            if (flip && state == 1)
            {
                frameIndex = 1;
                srcX = GameData.frameX[frameIndex];
            }
            break;
        case 2: // left-facing frame
            frameIndex = 6;
            if (!(flip && state == 1))
                frameIndex++;
            srcX = GameData.frameX[frameIndex];
            break;
        case 3: // right-facing frame
            frameIndex = 2;
            if (!(flip && state == 1))
                frameIndex++;
            srcX = GameData.frameX[frameIndex];
            break;
        default:
            break;
        }
        
        // Subtracting the camera turns map coordinates into screen coordinates.
        ImageBank.drawImage(
            0, g,
            x - GameCanvas.curX,
            y - GameCanvas.curY,
            srcX,
            GameData.frameY[frameIndex],
            GameData.frameWidth[frameIndex],
            GameData.frameHeight[frameIndex],
            Graphics.TOP | Graphics.LEFT, flipMode
        );
    }

    /**
     * When state is 1, moves 4 pixels in the facing direction, resolves against
     * the visible sprites, recenters the camera and toggles the walk frame.
     * Returns the resolveGroup result, or -1 if none was resolved.
     */
    public int move()
    {
        // Stays -1 when state is not 1 or when no sprite is resolved.
        int result = -1;
        
        switch (this.state)
        {
        case 1:
            // Move based on direction
            switch (direction)
            {
            // Four pixels per call: direction 0 is up, 1 down, 2 left, 3 right.
            case 0: y -= 4; break;
            case 1: y += 4; break;
            case 2: x -= 4; break;
            case 3: x += 4; break;
            default: break;
            }
            
            // The byte index limits the scan to 127 sprites.
            for (byte t = 0; t < GameCanvas.ms_vcDrawTemp.size(); t++)
            {
                // First sprite outside state 4 for which collideWith reports false
                if (((Sprite)GameCanvas.ms_vcDrawTemp.elementAt(t)).state != 4 &&
                        !collideWith((Sprite)GameCanvas.ms_vcDrawTemp.elementAt(t)))
                {
                    // Only the first matching sprite is handled; the loop then stops.
                    GameCanvas.m_nEventSrcType = ((Sprite)GameCanvas.ms_vcDrawTemp.elementAt(t)).type;
                    // The type is stored on the canvas first, so it is already set while
                    // resolveGroup runs.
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
            // The view is placed so the sprite's center sits mid-screen before clamping.
            int newViewX = centerX - GameCanvas.RIGHTX / 2;
            int newViewY = centerY - GameCanvas.DOWNY / 2;
            
            // Tiles are 20 pixels, so a 30-column map with a 176-wide screen caps curX at 424.
            if (newViewX < 0) newViewX = 0;
            else if (newViewX > GameData.mapCols[GameCanvas.curStage] * 20 - GameCanvas.RIGHTX)
                newViewX = GameData.mapCols[GameCanvas.curStage] * 20 - GameCanvas.RIGHTX;
            
            // Same clamp as for X, using the map's rows.
            if (newViewY < 0) newViewY = 0;
            else if (newViewY > GameData.mapRows[GameCanvas.curStage] * 20 - GameCanvas.DOWNY)
                newViewY = GameData.mapRows[GameCanvas.curStage] * 20 - GameCanvas.DOWNY;
            
            // Redraws only when the clamped view has actually changed.
            if (newViewX != GameCanvas.curX || newViewY != GameCanvas.curY)
            {
                // The buffer holds old minus new view, so a positive value means the camera moved
                // up or left.
                GameCanvas.scrollX = GameCanvas.curX - newViewX;
                GameCanvas.scrollY = GameCanvas.curY - newViewY;
                // curX and curY are updated only after the scroll deltas are taken from the old
                // view.
                GameCanvas.curX = newViewX;
                GameCanvas.curY = newViewY;
                // Inside this block at least one scroll value is nonzero, so -1 never reaches
                // renderMapLayer.
                int scrollDir = -1; // direction of camera scroll
                if (GameCanvas.scrollY > 0) scrollDir = 0;
                else if (GameCanvas.scrollY < 0) scrollDir = 1;
                // A horizontal scroll overrides a vertical one, so a diagonal move redraws only
                // for X.
                if (GameCanvas.scrollX > 0) scrollDir = 2;
                else if (GameCanvas.scrollX < 0) scrollDir = 3;
                
                GameCanvas.renderMapLayer((byte)scrollDir);
            }
            
            // Toggles only when state is 1, driving the frame pick in draw().
            flip = !flip; // toggle walk animation frame
            break;
        default:
            break;
        }
        return result;
    }
}
