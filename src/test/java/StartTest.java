/*
 * Checks the intro and the midlet life cycle. The intro (state 0) holds four pictures and gives
 * way to the menu with music after about 40 frames, or at once on a key. pauseApp and startApp
 * stop and restart the frame counter, with the music following m_bSoundOn.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    @Test
    public void introShowsItsPicturesThenTheMenuOpensWithMusic() throws Exception {
        Game g = Game.start();
        assertEquals(0, g.state());
        Object[] images = (Object[]) g.get("ImageBank.images");
        for (int i = 0; i < 4; i++) {
            assertNotNull("intro picture " + (15 + i), images[i]);
        }
        g.waitFor("the menu after 40 ticks", 8000, () -> g.state() == 13);
        // The wait only watches the state, so a frame count past 40 shows the intro ran its full
        // time.
        assertTrue(g.num("GameCanvas.frameCounter") > 40);
        assertEquals(400, g.music());
        images = (Object[]) g.get("ImageBank.images");
        assertNotNull("title picture", images[0]);
    }

    @Test
    public void aKeyEndsTheIntroAtOnce() throws Exception {
        Game g = Game.start();
        g.key(Game.FIRE);
        assertEquals(13, g.state());
        assertTrue(g.num("GameCanvas.frameCounter") < 40);
    }

    @Test
    public void pauseStopsTheLoopAndResumeFollowsTheSoundSetting() throws Exception {
        Game g = Game.start();
        g.key(Game.FIRE);
        MIDletBridge.getMIDletAccess().pauseApp();
        int frame = g.num("GameCanvas.frameCounter");
        Thread.sleep(500);
        assertEquals(frame, g.num("GameCanvas.frameCounter"));

        g.set("m_bSoundOn", false);
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(500);
        assertTrue(g.num("GameCanvas.frameCounter") > frame);
        assertEquals(300, g.music());

        // pauseApp and startApp run back to back with no sleep, and the music must already read
        // 400.
        g.set("m_bSoundOn", true);
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertEquals(400, g.music());
    }
}
