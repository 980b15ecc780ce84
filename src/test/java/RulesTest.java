/*
 * Exercises the model classes without a running canvas. It covers Inventory caps and slot lists,
 * Player stats and set bonuses, Enemy stats built from level, damage and ice turns, and mission
 * setup. Expected figures come from shown constants or from GameData tables read at run time.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules under the jobs, run directly on the game's classes. */
public class RulesTest {

    @Test
    public void inventoryCountsAreCappedFlooredAndCollected() {
        Inventory inv = new Inventory();
        // The last argument picks the equipment table when true and the expendables table when
        // false, as the reads show. A count of 120 is capped at 99, and the entry still decodes to
        // kind 0 and grade 2.
        assertTrue(inv.addAmount(0, 2, 120, true));
        assertEquals(99, inv.getCount(inv.equipment[0][2]));
        assertEquals(0, inv.getKind(inv.equipment[0][2]));
        assertEquals(2, inv.getGrade(inv.equipment[0][2]));
        assertFalse(inv.addAmount(3, 1, 1, false));
        inv.reduceAmount(1, 0, false);
        assertEquals(0, inv.getCount(inv.expendables[1][0]));

        inv.addAmount(3, 1, 1, true);
        // With -1 the equip list holds 2 entries; with 3 it holds 1, row 3 item 1, which is the
        // item just added.
        inv.setCurrentEquip(null, (byte) -1);
        assertEquals(2, inv.equipCount);
        inv.setCurrentEquip(null, (byte) 3);
        assertEquals(1, inv.equipCount);
        assertEquals(3, inv.equipSlots[0][0]);
        assertEquals(1, inv.equipSlots[0][1]);

        inv.addAmount(0, 1, 1, false);
        inv.addAmount(4, 0, 1, false);
        inv.collectUsable(true);
        assertEquals(1, inv.expendCount);
        inv.collectUsable(false);
        assertEquals(2, inv.expendCount);
    }

    @Test
    public void statsFollowLevelEquipmentAndSets() {
        Player role = new Player();
        // A new Player has attack 22 + 80 plus the first stat bonus, max HP 400 with HP full, and
        // MP 60 * 5 / 2 + 5 = 155.
        assertEquals(22 + 80 + GameData.statBonus[0][0], role.attack);
        assertEquals(20 + 80 + GameData.statBonus[1][0], role.defense);
        assertEquals(400, role.maxHp);
        assertEquals(role.maxHp, role.curHp);
        assertEquals(60 * 5 / 2 + 5, role.curMp);

        // Item 0 of kinds 2 to 4 gives suit bonuses of 4, 4 and 8. Swapping kind 4 to item 1 drops
        // the power bonus, and swapping kind 3 drops the defense bonus.
        for (int kind = 2; kind < 5; kind++) role.equips[kind] = role.inventory.equipment[kind][0] | 1 << 8;
        role.recalcStats();
        assertEquals(4, role.suitAttack);
        assertEquals(4, role.suitDefense);
        assertEquals(8, role.suitPower);
        assertEquals(400 + GameData.statBonus[2][0], role.maxHp);
        assertEquals(5 + GameData.statBonus[3][0], role.dodgeChance);

        role.equips[4] = role.inventory.equipment[4][1] | 1 << 8;
        role.recalcStats();
        assertEquals(4, role.suitAttack);
        assertEquals(4, role.suitDefense);
        assertEquals(0, role.suitPower);
        role.equips[3] = role.inventory.equipment[3][1] | 1 << 8;
        role.recalcStats();
        assertEquals(4, role.suitAttack);
        assertEquals(0, role.suitDefense);
        role.level = 25;
        role.recalcStats();
        assertEquals(125 / 2 + 20, role.nextLevelExp);
    }

    @Test
    public void enemyStatsComeFromTheirLevel() {
        // Type 6 at 140, 60 gives level 26, attack 26 * 6 + 18 = 174, HP 312 and exp 12.
        Enemy wolf = new Enemy((byte) 6, 140, 60);
        assertEquals(26, wolf.level);
        assertEquals(26 * 6 + 18, wolf.attack);
        assertEquals(276 + 36, wolf.hp);
        assertEquals(12, wolf.exp);
        assertFalse(new Enemy((byte) 1, 0, 0).hasEffect);
        assertTrue(new Enemy((byte) 2, 0, 0).hasEffect);
        Enemy boss = new Enemy((byte) 21, 140, 60);
        assertEquals(268, boss.attack);
        assertEquals(800, boss.hp);
    }

    @Test
    public void damageIsReplacedByASkillClampedAndStoppedByIce() {
        Player role = new Player();
        Enemy wolf = new Enemy((byte) 0, 140, 60);
        // A skill damage of 77 is used as it is, and -5 clamps to 0. With -1 the hurt comes from
        // attack, and the check still allows 0.
        assertEquals(77, wolf.calcHurtToEnemy(role, 77));
        assertEquals(0, wolf.calcHurtToEnemy(role, -5));
        role.attack = 0;
        assertEquals(0, wolf.calcHurtToEnemy(role, -1));
        role.attack = 10000;
        int hurt = wolf.calcHurtToEnemy(role, -1);
        assertTrue(hurt == 0 || hurt >= (10000 - wolf.defense) * 2 * 60 / 100);

        // Two ice turns stop the enemy's hit and count down to 1, and a second hit spends the last
        // one. With defense 10000 the hurt is 0 and iced is off.
        wolf.setIceTurns((byte) 2);
        assertEquals(0, role.takeHurt(wolf));
        assertEquals(1, wolf.iceTurns);
        assertTrue(wolf.iced);
        role.takeHurt(wolf);
        role.defense = 10000;
        assertEquals(0, role.takeHurt(wolf));
        assertFalse(wolf.iced);
    }

    @Test
    public void missionsSetTheirTargetsAndRewards() {
        Player role = new Player();
        assertEquals(-1, role.missionId);
        role.setMission((byte) 0);
        assertEquals(15, role.missionTarget);
        assertEquals(2, role.rewardType);
        role.missionCount = 4;
        role.setMission((byte) 1);
        assertEquals(0, role.missionCount);
        assertEquals(2, role.missionEnemyType);
        assertEquals(-1, role.rewardType);
        assertEquals(1000, role.rewardAmount);
    }
}
