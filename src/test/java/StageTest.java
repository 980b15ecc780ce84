/*
 * Loads each of stages 0 to 4 with its sprite states zeroed, then draws every sprite and the
 * screen onto a 176x208 image. It fails if anything written to stdout or stderr mentions Exception
 * or error.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StageTest {

    @Test
    public void everyStageDrawsItsMapAndAllItsSprites() throws Exception {
        Game g = Game.start();
        g.pause();
        byte[][] teams = (byte[][]) g.get("GameData.spriteStates");
        Graphics graphics = Image.createImage(176, 208).getGraphics();
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        for (int stage = 0; stage < 5; stage++) {
            java.util.Arrays.fill(teams[stage], (byte) 0);
            g.set("GameCanvas.curStage", stage);
            // Both streams go to one buffer while the stage runs and are restored in finally, so a
            // throwing call still leaves them restored before the asserts print the log.
            System.setOut(new PrintStream(log, true));
            System.setErr(new PrintStream(log, true));
            try {
                g.call("loadStage");
                for (Object sprite : (Vector<?>) g.get("GameCanvas.classVCharacter")) {
                    sprite.getClass().getMethod("draw", Graphics.class).invoke(sprite, graphics);
                }
                g.call("renderState", graphics);
            } finally {
                System.setOut(out);
                System.setErr(err);
            }
            assertEquals(1, g.state());
            assertFalse("stage " + stage + ": " + log, log.toString().contains("Exception"));
            assertFalse("stage " + stage + ": " + log, log.toString().contains("error"));
        }
    }
}
