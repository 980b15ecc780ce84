/*
 * Drives the story with walkInto, talk and playOn, checking after each script which sprites are
 * shown or hidden and which mission and flag values it sets. Each new stage must start the player
 * at (20, 80).
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The story's runEvent chain, played from the first stage to the ending. */
public class ChainTest {

    private static void arrive(Game g, int stage) throws Exception {
        g.waitFor("stage " + stage, 10000, () -> g.state() == 1 && g.num("GameCanvas.curStage") == stage);
        assertEquals(20, g.num("player.x"));
        assertEquals(80, g.num("player.y"));
        // Re-applies level 100 and full HP on every new stage, so its fights are won at once.
        g.strong();
    }

    @Test
    public void theStoryPlaysThroughToTheEnding() throws Exception {
        Game g = StoryTest.newGame();
        g.playOn();
        g.strong();
        g.talk(1);
        assertFalse(g.shown(1));
        g.talk(4);
        // Sprite 4's script opens state 7, which SOFT_RIGHT closes back to the map.
        assertEquals(7, g.state());
        g.key(Game.SOFT_RIGHT);
        assertEquals(1, g.state());
        g.talk(2);
        assertEquals(0, g.num("player.missionId"));
        // 15 is the missionTarget that Player.setMission gives mission 0, so the count is met
        // without fighting. Mission 1 gets its target of 10 the same way.
        g.set("player.missionCount", 15);
        g.talk(3);
        assertEquals(1, g.num("player.missionId"));
        g.set("player.missionCount", 10);
        g.talk(2);
        // Flag 3 reaching 3 is the value the boss tests set by hand to reach the boss.
        assertEquals(3, g.at("GameCanvas.flag", 3));
        g.walkInto(3);
        g.playOn();
        arrive(g, 1);
        assertTrue(g.shown(11));

        g.talk(11);
        assertTrue(g.shown(12) && g.shown(13) && !g.shown(11));
        g.walkInto(13);
        g.playOn();
        assertTrue(g.shown(14) && g.shown(15) && !g.shown(12));
        g.walkInto(15);
        g.playOn();
        arrive(g, 2);
        for (int type = 16; type <= 20; type++) assertTrue(g.shown(type));

        g.talk(16);
        assertFalse(g.shown(16));
        assertEquals(140, g.num("player.x"));
        assertEquals(200, g.num("player.y"));
        g.walkInto(18);
        g.playOn();
        assertTrue(g.shown(21) && !g.shown(17) && !g.shown(18));
        g.talk(19);
        assertTrue(g.shown(22));
        g.talk(22);
        assertTrue(g.shown(25) && !g.shown(22));
        g.talk(25);
        assertTrue(g.shown(23) && !g.shown(20) && !g.shown(25));
        g.talk(23);
        assertTrue(g.shown(24));
        g.talk(19);
        assertFalse(g.shown(24));
        g.talk(23);
        assertTrue(g.shown(26) && !g.shown(23));
        g.talk(26);
        assertFalse(g.shown(26));
        assertEquals(1, g.at("GameCanvas.flag", 21));
        g.talk(21);
        arrive(g, 3);

        g.talk(38);
        assertFalse(g.shown(38));
        g.walkInto(40);
        g.playOn();
        arrive(g, 4);
        assertTrue(g.shown(42));

        g.talk(42);
        assertTrue(g.shown(43));
        g.talk(43);
        assertTrue(g.shown(44) && !g.shown(43));
        g.talk(44);
        assertTrue(g.shown(45));
        g.talk(45);
        g.talk(44);
        assertTrue(g.shown(46));
        g.talk(46);
        assertFalse(g.shown(45));
        g.talk(46);
        assertTrue(g.shown(43));
        g.talk(43);
        assertFalse(g.shown(43));
        g.talk(46);
        // State 15 is the ending, and SOFT_LEFT leaves it for the intro, state 0 or 13.
        assertEquals(15, g.state());
        g.key(Game.SOFT_LEFT);
        g.waitFor("the intro", 2000, () -> g.state() == 0 || g.state() == 13);
    }
}
