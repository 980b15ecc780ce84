/*
 * Each test places the player on stage 2, presses or holds keys through the display, and reads
 * back position, state, camera offset or the background image. Together they check turning,
 * 4-pixel steps, blocked tiles, camera follow, draw order and sprite collisions.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class WalkTest {

    /** A new game moved to stage 2, which has no random fights. */
    private static Game onStage2() throws Exception {
        Game g = StoryTest.newGame();
        g.playOn();
        g.stage(2);
        return g;
    }

    @Test
    public void theFirstPressTurnsThenHoldingWalksFourPixelsATick() throws Exception {
        Game g = onStage2();
        g.place(20, 80, 3);
        // A press in a new direction only turns the player, to direction 1, and leaves y at 80.
        g.key(Game.DOWN);
        assertEquals(1, g.num("player.direction"));
        assertEquals(80, g.num("player.y"));
        g.nextTick();
        Game.display().keyPressed(Game.DOWN);
        g.waitFor("walking", 2000, () -> g.num("player.state") == 1);
        int y = g.num("player.y");
        g.nextTick();
        g.nextTick();
        int walked = g.num("player.y") - y;
        Game.display().keyReleased(Game.DOWN);
        // The two ticks sampled can cover one to three 4-pixel steps, depending on timing.
        assertTrue("walked " + walked, walked == 4 || walked == 8 || walked == 12);
        g.nextTick();
        g.nextTick();
        assertEquals(0, g.num("player.state"));
    }

    @Test
    public void blockedTilesStopThePlayer() throws Exception {
        Game g = onStage2();
        byte[] map = (byte[]) g.get("GameData.tileMap");
        int cols = 16;
        for (int r = 1; r < 15; r++) {
            for (int c = 3; c < 16; c++) {
                // Looks for a column c blocked in rows r and r+1 with the two columns to its left
                // open in both rows. Holding RIGHT from column c-2 must stop the player at
                // (c-1)*20, flush against the block.
                if (map[r * cols + c] < 0 && map[(r + 1) * cols + c] < 0 && map[r * cols + c - 1] >= 0
                        && map[r * cols + c - 2] >= 0 && map[(r + 1) * cols + c - 1] >= 0 && map[(r + 1) * cols + c - 2] >= 0) {
                    g.place((c - 2) * 20, r * 20 - 5, 3);
                    g.hold(Game.RIGHT, 1500);
                    assertEquals((c - 1) * 20, g.num("player.x"));
                    return;
                }
            }
        }
        fail("no blocked tile to walk into");
    }

    @Test
    public void theCameraFollowsAndDrawsTheNewlyExposedTiles() throws Exception {
        Game g = onStage2();
        g.place(100, 80, 3);
        Image background = (Image) g.get("GameCanvas.imgBackground");
        Graphics graphics = (Graphics) g.get("GameCanvas.grBackground");
        g.pause();
        // The background buffer is blackened while paused, so pixels drawn later show as
        // non-black.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        g.set("GameCanvas.isRunning", true);
        g.hold(Game.RIGHT, 300);
        int curX = g.num("GameCanvas.curX");
        assertTrue(curX > 0);
        // curX = player.x + 10 - 88 centers a 20-pixel sprite on the 176-pixel screen. Column 175
        // must be fully redrawn, while column 80 at y 100 still holds the black fill.
        assertEquals(g.num("player.x") + 10 - 88, curX);
        int[] column = new int[208];
        background.getRGB(column, 0, 1, 175, 0, 1, 208);
        for (int pixel : column) assertNotEquals(0, pixel & 0xFFFFFF);
        background.getRGB(column, 0, 1, 80, 0, 1, 208);
        assertEquals(0, column[100] & 0xFFFFFF);
    }

    @Test
    public void spritesStopThePlayerAndAreDrawnInYOrder() throws Exception {
        Game g = onStage2();
        for (Object sprite : (Vector<?>) g.get("GameCanvas.classVCharacter")) {
            // With every sprite's state set to 0, filterVisibleSprites must keep more than two
            // sprites, ordered by rising y.
            sprite.getClass().getField("state").set(sprite, (byte) 0);
        }
        g.pause();
        g.call("filterVisibleSprites");
        Vector<?> drawn = (Vector<?>) g.get("GameCanvas.ms_vcDrawTemp");
        assertTrue(drawn.size() > 2);
        for (int i = 1; i < drawn.size(); i++) {
            assertTrue(g.of(drawn.get(i - 1), "y") <= g.of(drawn.get(i), "y"));
        }
        g.set("GameCanvas.isRunning", true);
        g.walkInto(16);
        assertEquals(80, g.num("player.x"));
    }
}
