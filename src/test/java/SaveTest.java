/*
 * Saves a changed game from the system menu, loses it in a fight, then uses continue on the title
 * menu. Stage, position, flags, sprite states, inventory, worn gear, level, HP, money and mission
 * must all come back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveTest {

    @Test
    public void continueRestoresWhatWasSaved() throws Exception {
        Game g = StoryTest.newGame();
        g.playOn();
        g.talk(2);
        g.stage(2);
        g.pause();
        g.set("player.x", 140);
        g.set("player.y", 200);
        g.set("player.money", 345);
        g.set("player.missionCount", 3);
        g.set("player.level", 22);
        g.set("player.curHp", 123);
        ((byte[]) g.get("GameCanvas.flag"))[5] = 7;
        ((byte[][]) g.get("GameData.spriteStates"))[2][0] = 0;
        Object inventory = g.get("player.inventory");
        ((int[][]) g.value(inventory, "expendables"))[2][1] |= 4 << 8;
        int[] worn = (int[]) g.get("player.equips");
        // Packs 2 in the low nibble, 1 in the next nibble and a count of 1 at bit 8. Only the low
        // byte, 0x12, is checked after loading.
        worn[2] = 2 | 1 << 4 | 1 << 8;
        g.set("GameCanvas.isRunning", true);
        g.key(Game.FIRE);
        MenuTest.choose(g, 3);
        assertTrue(g.messages(), g.messages().contains("存档完成"));

        g.key(Game.SOFT_RIGHT);
        // These values are then changed or zeroed, so the later checks pass only if the save was
        // read back.
        g.stage(0);
        ((byte[]) g.get("GameCanvas.flag"))[5] = 0;
        g.set("player.money", 0);
        g.encounter(40, 100);
        g.waitFor("the fight", 5000, () -> g.state() == 6);
        // With 1 HP the fight reaches state 4, where SOFT_LEFT returns to the title menu.
        g.set("player.curHp", 1);
        g.playTo(() -> g.state() == 4);
        g.key(Game.SOFT_LEFT);
        g.waitFor("the main menu", 5000, () -> g.state() == 13);
        while (g.num("GameCanvas.ms_nMenuItemID") != 1) g.key(Game.DOWN);
        g.nextTick();
        Game.display().keyPressed(Game.FIRE);
        Game.display().keyReleased(Game.FIRE);
        g.waitFor("the saved game", 5000, () -> g.state() != 13);
        g.nextTick();
        assertEquals(1, g.state());
        assertEquals(2, g.num("GameCanvas.curStage"));
        assertEquals(140, g.num("player.x"));
        assertEquals(200, g.num("player.y"));
        assertEquals(7, g.at("GameCanvas.flag", 5));
        assertEquals(0, g.at("GameData.spriteStates", 2, 0));
        assertTrue(g.shown(16));
        inventory = g.get("player.inventory");
        assertEquals(4, ((int[][]) g.value(inventory, "expendables"))[2][1] >> 8);
        assertEquals(2 | 1 << 4, ((int[]) g.get("player.equips"))[2] & 0xFF);
        assertEquals(22, g.num("player.level"));
        assertEquals(123, g.num("player.curHp"));
        assertEquals(345, g.num("player.money"));
        assertEquals(0, g.num("player.missionId"));
        assertEquals(3, g.num("player.missionCount"));
        assertEquals(15, g.num("player.missionTarget"));
    }
}
