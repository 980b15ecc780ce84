/*
 * Plays real fights through the Game helper: tests open menus with key presses and read canvas and
 * player fields by reflection. Setting player.defense to 5000 makes (enemy.attack - defense) in
 * Player.takeHurt negative, so every hit is clamped to 0 and the player survives as many rounds as
 * a test needs. A seeded player.random makes rolls repeatable, and the last test calls calcExpGain
 * and dropLoot directly.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class BattleTest {

    /** A new game with a random fight started in the first stage's wolf zone. */
    static Game fight() throws Exception {
        Game g = StoryTest.newGame();
        g.playOn();
        g.encounter(40, 100);
        g.waitFor("the fight", 5000, () -> g.state() == 6);
        return g;
    }

    private static Object[] fighters(Game g) throws Exception {
        return (Object[]) g.get("GameCanvas.fighters");
    }

    /** Makes it a fight against two enemies. */
    private static void two(Game g) throws Exception {
        // A second enemy is added only when the fight rolled a single one. It is built at (140,
        // 110) through the Enemy constructor from the emulator's class loader, and the live enemy
        // count is raised to 2 to match.
        if (fighters(g)[1] == null) {
            fighters(g)[1] = g.type("Enemy").getConstructor(byte.class, int.class, int.class).newInstance((byte) 0, 140, 110);
            g.set("m_nExistEnemyNum", 2);
        }
    }

    private static void turnDone(Game g) throws Exception {
        // Leaving state 6 also ends the wait, because a round can end the whole fight.
        g.waitFor("the next round", 10000, () -> g.num("GameCanvas.subState") == 0 || g.state() != 6);
    }

    @Test
    public void attacksWinAndPayExperienceWithALevelUp() throws Exception {
        Game g = fight();
        for (Object enemy : fighters(g)) {
            if (enemy != null) assertTrue(g.of(enemy, "type") <= 1);
        }
        // At level 20, nextLevelExp is (20 - 20)^3 / 2 + 20 = 20, so curExp becomes 19 and the
        // win's experience levels up. The 5000 attack lets the FIRE presses in playTo win.
        g.set("player.curExp", g.num("player.nextLevelExp") - 1);
        g.set("player.attack", 5000);
        g.playTo(() -> g.state() == 1);
        assertEquals(21, g.num("player.level"));
        assertEquals(0, g.num("player.curExp"));
        assertEquals(g.num("player.maxHp"), g.num("player.curHp"));
    }

    @Test
    public void skillsNeedInnerPowerFreezeAndHitBoth() throws Exception {
        Game g = fight();
        two(g);
        g.set("player.defense", 5000);
        g.set("player.curMp", 0);
        // With no inner power the skill menu (subState 2) opens, but casting is refused. The menu
        // stays open and the message bar shows the refusal.
        g.key(Game.DOWN);
        g.key(Game.FIRE);
        assertEquals(2, g.num("GameCanvas.subState"));
        g.key(Game.FIRE);
        assertEquals(2, g.num("GameCanvas.subState"));
        assertTrue(g.messages(), g.messages().contains("内功不足"));

        g.set("player.curMp", 100);
        g.key(Game.DOWN);
        g.key(Game.FIRE);
        g.key(Game.FIRE);
        // The first skill takes 20 of the 100 and sets two iced turns. Player.takeHurt spends one
        // when the iced enemy's turn comes, which leaves 1 after the round.
        assertEquals(80, g.num("player.curMp"));
        assertEquals(2, g.of(fighters(g)[0], "iceTurns"));
        turnDone(g);
        assertEquals(1, g.of(fighters(g)[0], "iceTurns"));

        int hp0 = g.of(fighters(g)[0], "hp"), hp1 = g.of(fighters(g)[1], "hp");
        g.key(Game.DOWN);
        g.key(Game.FIRE);
        g.key(Game.DOWN);
        g.key(Game.DOWN);
        g.key(Game.FIRE);
        // This cast costs 30 (80 to 50) and lowers both enemies' hp.
        assertEquals(50, g.num("player.curMp"));
        assertTrue(g.of(fighters(g)[0], "hp") < hp0);
        assertTrue(g.of(fighters(g)[1], "hp") < hp1);
    }

    @Test
    public void itemsAreLevelCheckedAndRestoreHp() throws Exception {
        Game g = fight();
        int[][] items = (int[][]) g.value(g.get("player.inventory"), "expendables");
        // Counts sit above bit 8 of each packed entry, so setting bit 8 gives item [0][2] a count
        // and the item menu has an entry to refuse on level.
        items[0][2] |= 1 << 8;
        g.set("player.curHp", 100);
        g.set("player.defense", 5000);
        g.key(Game.DOWN);
        g.key(Game.DOWN);
        g.key(Game.FIRE);
        assertEquals(3, g.num("GameCanvas.subState"));
        g.key(Game.DOWN);
        g.key(Game.FIRE);
        assertTrue(g.messages(), g.messages().contains("等级不足"));
        g.key(Game.UP);
        g.key(Game.FIRE);
        // The first item restores 120 HP (100 to 220, below the level-20 maxHp of 400), and its
        // count drops from the 10 that reset() gives to 9.
        assertEquals(220, g.num("player.curHp"));
        assertEquals(9, items[0][0] >> 8);
    }

    @Test
    public void fleeingWorksAboutHalfTheTime() throws Exception {
        Game g = fight();
        g.set("player.defense", 5000);
        g.key(Game.UP);
        assertEquals(3, g.num("GameCanvas.ms_nMenuItemID"));
        // The fixed seed makes flee rolls repeatable. Defense 5000 keeps the failed tries harmless
        // within the 20 allowed.
        g.set("player.random", new Random(1));
        for (int i = 0; i < 20 && g.state() == 6; i++) {
            g.key(Game.FIRE);
            turnDone(g);
        }
        assertEquals(1, g.state());
        assertEquals(0, g.num("player.state"));
    }

    @Test
    public void aBossFightCannotBeFled() throws Exception {
        Game g = StoryTest.newGame();
        g.playOn();
        byte[] flag = (byte[]) g.get("GameCanvas.flag");
        flag[2] = flag[3] = 3;
        g.walkInto(2);
        g.playTo(() -> g.state() == 6);
        g.set("player.defense", 5000);
        g.key(Game.UP);
        for (int i = 0; i < 6; i++) {
            g.key(Game.FIRE);
            turnDone(g);
        }
        assertEquals(6, g.state());
    }

    private static int seedFor(int low, int high) {
        // Uses the same roll as Player.takeHurt, (nextInt() >>> 1) % 100, where the unsigned shift
        // keeps it in 0..99. Returns the first seed whose first roll lands in the band.
        for (int seed = 0;; seed++) {
            int roll = (new Random(seed).nextInt() >>> 1) % 100;
            if (roll >= low && roll <= high) return seed;
        }
    }

    private static int total(int[][] counts) {
        int sum = 0;
        // Each count is read from the bits above 8.
        for (int[] row : counts) for (int packed : row) sum += packed >> 8;
        return sum;
    }

    @Test
    public void experienceFallsWithTheLevelGapAndLootFollowsItsRoll() throws Exception {
        Game g = Game.start();
        Object enemy = g.type("Enemy").getConstructor(byte.class, int.class, int.class).newInstance((byte) 0, 140, 60);
        int[] rates = { 100, 100, 100, 80, 60, 40 };
        for (int gap = 0; gap < 6; gap++) {
            g.set("player.level", 20 + gap);
            // The expected gain is 6 scaled by the rate for the level gap, with integer division.
            // A gap of 3 gives 6 * 80 / 100 = 4.
            assertEquals(6 * rates[gap] / 100, ((Number) g.call("calcExpGain", enemy)).intValue());
        }
        g.set("player.level", 26);
        assertEquals(1, ((Number) g.call("calcExpGain", enemy)).intValue());
        g.set("player.level", 34);
        assertEquals(0, ((Number) g.call("calcExpGain", enemy)).intValue());

        Object inventory = g.get("player.inventory");
        int[][] equipped = (int[][]) g.value(inventory, "equipment"), items = (int[][]) g.value(inventory, "expendables");
        g.set("m_nExistEnemyNum", 2);
        // Each loot band must raise exactly one of gear, potions or money, and 60..99 must raise
        // none.
        int[][] bands = { { 0, 9 }, { 10, 29 }, { 30, 59 }, { 60, 99 } };
        for (int[] band : bands) {
            int gear = total(equipped), potions = total(items), money = g.num("player.money");
            g.set("player.random", new Random(seedFor(band[0], band[1])));
            g.call("dropLoot", enemy);
            assertEquals(band[0] == 0, total(equipped) > gear);
            assertEquals(band[0] == 10, total(items) > potions);
            assertEquals(band[0] == 30, g.num("player.money") > money);
        }
    }
}
