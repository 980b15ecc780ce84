/*
 * Models a battle opponent whose stats come from a level derived from its kind, rolls the damage
 * it takes, and draws its animated frame. The constructor sets level before applyLevel, which
 * reads it. It then derives hasEffect from the inherited type and clears the frozen state through
 * setIceTurns. calcHurtToEnemy combines a dodge roll, a multiplier roll and the player's attack
 * against this defense. drawAt picks a frame pair by imageId and draws it through ImageBank,
 * mirroring it when facing direction 3.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

/**
 * Enemy sprite whose attack, defense, HP and other values follow from its
 * level; computes the damage it takes from the role and draws itself.
 */
public class Enemy extends Sprite
{
    public byte level = 0;
    public boolean hasEffect;
    public int attack;
    public int defense;
    public int hp = 0;
    public int exp = 0;
    /**
     * Percent threshold for dodging: a roll of 0 to 99 at or below it gives zero damage, so 3
     * dodges on 4 of the 100 values and the 1 set by applyLevel on 2.
     */
    public byte dodgeChance = 3;
    public int money = 0;
    public byte iceTurns; // remaining iced turns
    public boolean iced; // whether currently frozen

    /**
     * Creates a sprite of the given kind at (x, y); its level is kind + 20.
     */
    public Enemy(byte  kind, int x, int y)
    {
        // kind is passed both as the first argument and as the last.
        super(kind, (byte)20, (byte)30, x, y, (byte)2, (byte)0, kind);
        group = -100;
        frames = 2;
        // Set before applyLevel, which reads level; kind 0 gives level 20, the start of the
        // formula range.
        level = (byte) (kind + 20);
        applyLevel();
        updateHasEffect();
        setIceTurns((byte)0);
    }

    /**
     * Sets frozen turn count and updates frozen state.
     */
    public void setIceTurns(byte turns)
    {
        // Any positive count freezes, and zero or a negative count unfreezes, so iced always
        // matches iceTurns > 0.
        iceTurns = turns;
        if (turns > 0)
            iced = true;
        else
            iced = false;
    }

    /**
     * Types 2 and above attack with an effect drawn on the player; lower types step up to hit.
     */
    public void updateHasEffect()
    {
        if (type >= 2)
            hasEffect = true;
        else
            hasEffect = false;
    }

    /**
     * Applies attack, defense, HP, experience, dodge and money values based on level.
     */
    public void applyLevel()
    {
        // Levels up to 33 follow linear formulas, and 34 to 41 use fixed values with no exp or
        // money; any other level leaves the values already held. At level 33 the formulas give
        // attack 216, defense 111, hp 354, exp 34 and money 44.
        if (level <= 33)
        {
            // Example at level 20: attack 138, defense 72, hp 276, exp 6, money 26.
            attack = level * 6 + 18;
            defense = level * 3 + 12;
            hp = 276 + (level - 20) * 6;
            // Integer division floors the squared step: level 26 gives 36/6+6 = 12, and level 21
            // gives 1/6+6 = 6.
            exp = (level - 20) * (level - 20) / 6 + 6;
            dodgeChance = 1;
            money = (level * 4) / 3;
        }
        else if (level == 34)
        {
            attack = 165;
            defense = 100;
            hp = 300;
            exp = 0;
            dodgeChance = 1;
            money = 0;
        }
        else if (level == 35)
        {
            attack = 155;
            defense = 105;
            hp = 350;
            exp = 0;
            dodgeChance = 1;
            money = 0;
        }
        else if (level == 36)
        {
            attack = 179;
            defense = 110;
            hp = 360;
            exp = 0;
            dodgeChance = 1;
            money = 0;
        }
        else if (level == 37)
        {
            attack = 179;
            defense = 110;
            hp = 360;
            exp = 0;
            dodgeChance = 1;
            money = 0;
        }
        else if (level == 38)
        {
            attack = 180;
            defense = 100;
            hp = 380;
            exp = 0;
            dodgeChance = 1;
            money = 0;
        }
        else if (level == 39)
        {
            attack = 196;
            defense = 120;
            hp = 480;
            exp = 0;
            dodgeChance = 1;
            money = 0;
        }
        else if (level == 40)
        {
            attack = 230;
            defense = 134;
            hp = 640;
            exp = 0;
            dodgeChance = 1;
            money = 0;
        }
        else if (level == 41)
        {
            attack = 268;
            defense = 140;
            hp = 800;
            exp = 0;
            dodgeChance = 1;
            money = 0;
        }
    }

    /**
     * Calculates the damage this sprite takes from the given role.
     * A skill damage other than -1 replaces the calculated value.
     */
    public int calcHurtToEnemy(Player player, int explicitHurt)
    {
        System.out.println("-------------" + "countHurtEnemy" + "---------------");
        int tempHurt = 0;
        // The unsigned shift clears the sign bit, so the remainder falls in 0 to 99.
        int tempRdm = ((random.nextInt() >>> 1) % 100);
        if (tempRdm <= dodgeChance)
        {
            tempHurt = 0;
            System.out.println("tempRdm is : " + tempRdm);
            System.out.println("==isJook==");
        }
        else
        {
            // The second roll picks the damage percentage: 0-4 doubles it (5% of rolls) and 5-49
            // keeps 100 (45%). The bands for 90, 80, 70 and 60 take 20%, 15%, 10% and 5%, so every
            // value from 0 to 99 falls in one band.
            int tempRdm2 = ((random.nextInt() >>> 1) % 100);
            int multiplier = 0;
            if (tempRdm2 >= 0 && tempRdm2 <= 4)
            {
                multiplier = 200;
                System.out.println("tempRdm is : " + tempRdm2);
                System.out.println("==200==");
            }
            else if (tempRdm2 >= 5 && tempRdm2 <= 49)
            {
                multiplier = 100;
                System.out.println("tempRdm is : " + tempRdm2);
                System.out.println("==100==");
            }
            else if (tempRdm2 >= 50 && tempRdm2 <= 69)
            {
                multiplier = 90;
                System.out.println("tempRdm is : " + tempRdm2);
                System.out.println("==90==");
            }
            else if (tempRdm2 >= 70 && tempRdm2 <= 84)
            {
                multiplier = 80;
                System.out.println("tempRdm is : " + tempRdm2);
                System.out.println("==80==");
            }
            else if (tempRdm2 >= 85 && tempRdm2 <= 94)
            {
                multiplier = 70;
                System.out.println("tempRdm is : " + tempRdm2);
                System.out.println("==70==");
            }
            else if (tempRdm2 >= 95 && tempRdm2 <= 99)
            {
                multiplier = 60;
                System.out.println("tempRdm is : " + tempRdm2);
                System.out.println("==60==");
            }
            // Example: attack 200 against defense 72 with multiplier 90 gives 128*2*90/100 = 230;
            // multiplying before dividing keeps the fraction until the end.
            tempHurt = (player.attack - defense) * 2 * multiplier / 100;
            System.out.println("tempHurt is : "+ tempHurt);
        }
        // Applied after the dodge roll, so a skill value replaces even a dodged zero.
        if (explicitHurt != -1)
        {
            tempHurt = explicitHurt;
            System.out.println("tempHurt skill is : "+ tempHurt);
        }
        // Defense above attack makes the formula negative, so damage is floored at zero.
        if (tempHurt < 0)
            tempHurt = 0;
        return tempHurt;
    }

    /**
     * Draws the sprite at the given position with directional animation.
     */
    public void drawAt(Graphics g, int x, int y)
    {
        byte imageGroup = 0;
        int flipMode = 0;
        int frameIndex = 36;
        
        // Each imageId pair shares a group and a starting frame; -1 draws nothing.
        switch(imageId)
        {
        case -1: return;
        case 0: case 1:
            imageGroup = 3;
            frameIndex = 36;
            break;
        case 2: case 3:
            imageGroup = 3;
            frameIndex = 38;
            break;
        case 4: case 5:
            imageGroup = 4;
            frameIndex = 40;
            break;
        case 6: case 7:
            imageGroup = 4;
            frameIndex = 42;
            break;
        case 8: case 9:
            imageGroup = 4;
            frameIndex = 44;
            break;
        case 10: case 11:
            imageGroup = 5;
            frameIndex = 46;
            break;
        case 12: case 13:
            imageGroup = 5;
            frameIndex = 48;
            break;
        case 14: case 15:
            imageGroup = 3;
            frameIndex = 38;
            break;
        case 16: case 17:
            imageGroup = 4;
            frameIndex = 42;
            break;
        case 18: case 19:
            imageGroup = 4;
            frameIndex = 44;
            break;
        case 20:
            imageGroup = 1;
            frameIndex = 15;
            break;
        case 21:
            imageGroup = 1;
            frameIndex = 13;
            break;
        }
        
        // Every fifth tick, unless subState is 5, the next frame of the pair is shown, giving the
        // two-frame animation.
        if (GameCanvas.frameCounter % 5 == 0)
        {
        	if (GameCanvas.subState != 5) frameIndex++;
        }
        
        // Source x of the frame measured from the right edge of the image. It is used when the
        // frame is mirrored, so the flipped drawing still cuts out the same region.
        int edge = ImageBank.widths[imageGroup + 1] - GameData.frameX[frameIndex] - GameData.frameWidth[frameIndex];
        int frameX;
        
        if (direction == 3)
        {
            flipMode = DirectGraphics.FLIP_HORIZONTAL;
            frameX = edge;
        }
        else
        {
        	frameX = GameData.frameX[frameIndex];
        }
        
        // groupSlots maps the current stage and group to the slot where loadImage stored that
        // group's image.
        ImageBank.drawImage(ImageBank.groupSlots[GameCanvas.curStage][imageGroup],
                g, x, y, frameX,
                GameData.frameY[frameIndex],
                GameData.frameWidth[frameIndex],
                GameData.frameHeight[frameIndex],
                Graphics.TOP | Graphics.LEFT, flipMode);
    }
}
