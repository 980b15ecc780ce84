/*
 * Follows two missions in one game. Talking to sprites 2 and 3 gives or turns in missions, the
 * menu's mission entry shows state 11, and fights raise player.missionCount. Walking into sprite 2
 * before the target is met shows a not-yet-done page.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MissionTest {

    /**
     * Reads the first page of the current event's text through reflection on its public pages
     * field.
     */
    private static String firstPage(Game g) throws Exception {
        return ((String[]) g.get("m_spEvent").getClass().getField("pages").get(g.get("m_spEvent")))[0];
    }

    @Test
    public void missionsAreGivenShownCollectedAndTurnedIn() throws Exception {
        Game g = StoryTest.newGame();
        g.playOn();
        g.strong();
        g.talk(2);
        assertEquals(0, g.num("player.missionId"));
        assertEquals(15, g.num("player.missionTarget"));

        g.key(Game.FIRE);
        assertEquals(8, g.state());
        g.key(Game.DOWN);
        g.key(Game.DOWN);
        g.key(Game.FIRE);
        assertEquals(11, g.state());
        g.key(Game.SOFT_RIGHT);
        g.set("GameCanvas.ms_nMenuItemID", 0);
        g.key(Game.FIRE);
        assertEquals(1, g.state());

        ((byte[]) g.get("GameData.missionRate"))[0] = 100;
        g.encounter(40, 100);
        g.playOn();
        int enemies = g.num("m_nExistEnemyNum");
        assertEquals(enemies, g.num("player.missionCount"));

        g.walkInto(2);
        assertTrue(firstPage(g), firstPage(g).startsWith("狼皮还没有"));
        g.playOn();
        assertEquals(0, g.num("player.missionId"));

        // Reaching the target of 15 and talking to sprite 3 hands in mission 0 for an equipment
        // item. It also starts mission 1 with target 10 and a count reset to 0.
        g.set("player.missionCount", 15);
        g.talk(3);
        assertEquals(1, ((int[][]) g.value(g.get("player.inventory"), "equipment"))[2][0] >> 8);
        assertEquals(1, g.num("player.missionId"));
        assertEquals(10, g.num("player.missionTarget"));
        assertEquals(0, g.num("player.missionCount"));

        g.walkInto(2);
        assertTrue(firstPage(g), firstPage(g).startsWith("蛇胆还不够"));
        g.playOn();
        int money = g.num("player.money");
        g.set("player.missionCount", 10);
        g.talk(2);
        assertEquals(money + 1000, g.num("player.money"));
        assertEquals(-1, g.num("player.missionId"));
    }
}
