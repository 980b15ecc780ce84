/*
 * Opens the system menu (state 8) with FIRE on the map once the opening story is done, and checks
 * items 0 to 6 in turn, reopening the menu after each one that leaves it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The system menu, opened with select on the map. */
public class MenuTest {

    static Game onTheMenu() throws Exception {
        Game g = StoryTest.newGame();
        g.playOn();
        g.key(Game.FIRE);
        assertEquals(8, g.state());
        return g;
    }

    static void choose(Game g, int item) throws Exception {
        while (g.num("GameCanvas.ms_nMenuItemID") != item) g.key(Game.DOWN);
        g.key(Game.FIRE);
    }

    @Test
    public void everyItemOfTheSystemMenu() throws Exception {
        Game g = onTheMenu();
        choose(g, 0);
        assertEquals(1, g.state());
        g.key(Game.FIRE);
        choose(g, 1);
        assertEquals(9, g.state());
        g.key(Game.SOFT_RIGHT);
        assertEquals(8, g.state());
        choose(g, 2);
        // The mission item keeps state 8 and only shows a message while no mission is held.
        assertEquals(8, g.state());
        assertTrue(g.messages(), g.messages().contains("当前没有任务"));
        choose(g, 3);
        assertTrue(g.messages(), g.messages().contains("存档完成"));
        choose(g, 4);
        assertEquals(12, g.state());
        g.key(Game.SOFT_RIGHT);
        assertEquals(8, g.state());
        choose(g, 5);
        assertEquals("音效 关", ((String[]) g.get("GameData.systemMenuItems"))[5]);
        assertEquals(300, g.music());
        // After the sound item, SOFT_RIGHT goes straight to the map (state 1). FIRE reopens the
        // menu and UP wraps to item 6, exit.
        g.key(Game.SOFT_RIGHT);
        assertEquals(1, g.state());
        g.key(Game.FIRE);
        g.key(Game.UP);
        assertEquals(6, g.num("GameCanvas.ms_nMenuItemID"));
        g.nextTick();
        Game.display().keyPressed(Game.FIRE);
        Thread.sleep(300);
        assertEquals(0, g.num("m_bRunning"));
    }
}
