/*
 * newGame presses FIRE three times: out of the intro, through the title menu's first-key rule,
 * then on item 0, reaching the opening pages (state 16). The tests page through these to the map
 * on stage 0. They also walk into sprite 1 to check its script's pages and portrait, and that the
 * player can walk again afterwards.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StoryTest {

    static Game newGame() throws Exception {
        Game g = Game.start();
        g.key(Game.FIRE);
        g.key(Game.FIRE);
        g.key(Game.FIRE);
        assertEquals(16, g.state());
        return g;
    }

    @Test
    public void newGamePagesThroughTheOpeningThenTheMapOpens() throws Exception {
        Game g = newGame();
        assertEquals(2, g.num("player.state"));
        int pages = 0;
        while (g.state() == 16) {
            g.key(Game.FIRE);
            pages++;
        }
        assertTrue(pages > 2);
        assertEquals(1, g.state());
        assertEquals(0, g.num("GameCanvas.curStage"));
        assertEquals(60, g.num("player.x"));
        assertEquals(10, g.num("player.y"));
        assertEquals(1, g.at("GameCanvas.flag", 1));
        assertEquals(0, g.num("player.state"));
    }

    @Test
    public void walkingIntoASpriteRunsItsScriptWithThePortraitThenThePlayerWalksAgain() throws Exception {
        Game g = newGame();
        g.playOn();
        g.walkInto(1);
        assertEquals(2, g.num("player.state"));
        Image screen = Image.createImage(176, 208);
        g.call("renderState", screen.getGraphics());
        int[] pixel = new int[1];
        // One pixel in the portrait area, at 15, 175, is compared with the expected color to show
        // the picture was drawn.
        screen.getRGB(pixel, 0, 1, 15, 175, 1, 1);
        assertEquals("孙婆婆's picture (archive 7)", 0xC89650, pixel[0] & 0xFFFFFF);
        Object event = g.get("m_spEvent");
        String[] pages = (String[]) g.value(event, "pages");
        assertArrayEquals(new String[] { "孩子你终于长大了", "婆婆一直在这里等", "你" }, pages);
        // pageCount is 2 although three strings are stored. Two FIRE presses go to page 1 and then
        // back to 0.
        assertEquals(2, g.of(event, "pageCount"));
        g.key(Game.FIRE);
        assertEquals(1, g.of(event, "curPage"));
        g.key(Game.FIRE);
        assertEquals(0, g.of(event, "curPage"));
        assertEquals(0, g.of(event, "speaker"));
        g.playOn();
        assertFalse(g.shown(1));
        int x = g.num("player.x");
        g.hold(Game.LEFT, 150);
        g.hold(Game.LEFT, 400);
        assertTrue(g.num("player.x") < x || g.state() != 1);
    }
}
