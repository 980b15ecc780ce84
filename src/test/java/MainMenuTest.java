/*
 * Checks the title menu (state 13), reached by one FIRE from the intro. It covers how the cursor
 * in GameCanvas.ms_nMenuItemID wraps, and what the help, continue, sound and exit items do. choose
 * presses DOWN until the wanted item is highlighted and then presses FIRE, so it depends on DOWN
 * cycling through every item.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest {

    private Game menu() throws Exception {
        Game g = Game.start();
        g.key(Game.FIRE);
        assertEquals(13, g.state());
        return g;
    }

    static void choose(Game g, int item) throws Exception {
        while (g.num("GameCanvas.ms_nMenuItemID") != item) {
            g.key(Game.DOWN);
        }
        g.key(Game.FIRE);
    }

    @Test
    public void theFirstKeyOnlyClearsTheTitleThenUpAndDownWrap() throws Exception {
        Game g = menu();
        assertEquals(1, g.num("bFirstStart"));
        // The first key after the title only clears bFirstStart and leaves the cursor on item 0.
        // UP then wraps from 0 to the last item, 4.
        g.key(Game.DOWN);
        assertEquals(0, g.num("bFirstStart"));
        assertEquals(0, g.num("GameCanvas.ms_nMenuItemID"));
        g.key(Game.UP);
        assertEquals(4, g.num("GameCanvas.ms_nMenuItemID"));
        g.key(Game.DOWN);
        assertEquals(0, g.num("GameCanvas.ms_nMenuItemID"));
        // The raw key code 56 is expected to move the cursor down one item, like DOWN.
        g.key(56);
        assertEquals(1, g.num("GameCanvas.ms_nMenuItemID"));
    }

    @Test
    public void helpPagesThroughAndBackReturnsToTheMenu() throws Exception {
        Game g = menu();
        // This DOWN is used up by the first-key rule, so choose starts from item 0.
        g.key(Game.DOWN);
        choose(g, 2);
        assertEquals(12, g.state());
        for (int i = 0; i < 5; i++) {
            g.key(Game.DOWN);
        }
        assertEquals(3, g.num("m_nShowPage"));
        g.key(Game.UP);
        assertEquals(2, g.num("m_nShowPage"));
        g.key(Game.SOFT_RIGHT);
        assertEquals(13, g.state());
    }

    @Test
    public void soundSwitchesBothMenusAndTheMusic() throws Exception {
        Game g = menu();
        g.key(Game.DOWN);
        choose(g, 3);
        assertEquals("音效 关", ((String[]) g.get("GameData.mainMenuItems"))[3]);
        assertEquals("音效 关", ((String[]) g.get("GameData.systemMenuItems"))[5]);
        // g.music() reads 300 with sound off and 400 with it on. The same label must change in
        // both menu arrays, at index 3 and at index 5.
        assertEquals(300, g.music());
        g.key(Game.FIRE);
        assertEquals("音效 开", ((String[]) g.get("GameData.mainMenuItems"))[3]);
        assertEquals("音效 开", ((String[]) g.get("GameData.systemMenuItems"))[5]);
        assertEquals(400, g.music());
    }

    @Test
    public void continueWithoutASaveSaysSo() throws Exception {
        Game g = menu();
        g.key(Game.DOWN);
        choose(g, 1);
        assertEquals(13, g.state());
        assertTrue(g.messages(), g.messages().contains("没有存档"));
    }

    @Test
    public void exitClosesTheMusicAndEndsTheMidlet() throws Exception {
        Game g = menu();
        Object sound = g.get("sound");
        g.key(Game.DOWN);
        // DOWN clears the first-key flag, so UP wraps straight to the last item, exit.
        g.key(Game.UP);
        g.nextTick();
        // Exit runs off the test thread, so after the sleep the loop flag must be 0 and the music
        // Player closed (state 0, Player.CLOSED). The midlet thread must also end within two
        // seconds.
        Game.display().keyPressed(Game.FIRE);
        Thread.sleep(300);
        assertEquals(0, g.num("m_bRunning"));
        assertEquals(0, ((javax.microedition.media.Player) sound.getClass().getField("player").get(sound)).getState());
        Thread thread = (Thread) g.get("midlet").getClass().getField("thread").get(g.get("midlet"));
        thread.join(2000);
        assertFalse(thread.isAlive());
        assertNotSame(g.canvas, Game.display() == null ? null : Game.display().getCurrent());
    }
}
