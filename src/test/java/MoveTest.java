/*
 * Calls Sprite directly on stage 0's data. moveInBounds must clamp to the map edge and back off a
 * blocked tile, and collideWith must push the walker out of another sprite unless that sprite's
 * imageId is -1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Sprite movement, run directly on the game's classes. */
public class MoveTest {

    @Test
    public void blockedTilesMapEdgesAndSpritesStopAMove() {
        GameCanvas.curStage = 0;
        GameData.loadStageData(0);
        Sprite walker = new Sprite(5, (byte) 20, (byte) 30, 0, 0, (byte) 2, (byte) 0, (byte) 13);
        walker.x = -3;
        assertFalse(walker.moveInBounds());
        assertEquals(0, walker.x);

        int cols = GameData.mapCols[0];
        int r = 0, c = 0;
        // Finds a column c whose tiles are negative, taken as blocked, in rows r and r+1. The
        // walker starts 2 pixels into it facing direction 3 and must be pushed back to c*20 - 20.
        search:
        for (r = 1; r < 22; r++)
            for (c = 1; c < cols; c++)
                if (GameData.tileMap[r * cols + c] < 0 && GameData.tileMap[(r + 1) * cols + c] < 0)
                    break search;
        walker.direction = 3;
        walker.x = c * 20 - 18;
        walker.y = r * 20 - 5;
        assertFalse(walker.moveInBounds());
        assertEquals(c * 20 - 20, walker.x);

        Sprite other = new Sprite(9, (byte) 20, (byte) 30, 100, 100, (byte) 1, (byte) 0, (byte) 22);
        walker.direction = 3;
        walker.x = 85;
        walker.y = 100;
        assertFalse(walker.collideWith(other));
        assertEquals(80, walker.x);
        walker.x = 79;
        assertTrue(walker.collideWith(other));
        other.imageId = -1;
        walker.x = 85;
        assertFalse(walker.collideWith(other));
        assertEquals("a trigger lets the walker through", 85, walker.x);
    }
}
