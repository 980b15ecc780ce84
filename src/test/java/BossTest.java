/*
 * Fights the boss that walking into sprite 2 starts once flags 2 and 3 are 3. Checks what a win
 * unlocks and where a loss leads.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BossTest {

    private static Game atTheBoss() throws Exception {
        Game g = StoryTest.newGame();
        g.playOn();
        byte[] flag = (byte[]) g.get("GameCanvas.flag");
        flag[2] = flag[3] = 3;
        g.walkInto(2);
        return g;
    }

    @Test
    public void aWinGivesTheDropShowsTheNextSpritesAndChangesTheChapter() throws Exception {
        Game g = atTheBoss();
        g.strong();
        g.playTo(() -> g.state() == 6);
        assertEquals(1, g.num("m_bFightForBoss"));
        g.playTo(() -> g.state() == 5);
        int[][] items = (int[][]) g.value(g.get("player.inventory"), "expendables");
        // After the win's drop, the two entries at index 2 must together hold 5.
        assertEquals(5, (items[0][2] >> 8) + (items[1][2] >> 8));
        assertEquals(0, ((byte[][]) g.get("GameData.spriteStates"))[1][55]);
        // State 4 is hidden, so the win shows sprite [1][55] and hides [0][1].
        assertEquals(4, ((byte[][]) g.get("GameData.spriteStates"))[0][1]);
        g.waitFor("stage 1", 6000, () -> g.state() == 1);
        assertEquals(1, g.num("GameCanvas.curStage"));
        assertEquals(20, g.num("player.x"));
        assertEquals(80, g.num("player.y"));
        assertTrue(g.shown(11));
    }

    @Test
    public void aLossEndsOnTheGameOverScreenAndAKeyReturnsToTheIntro() throws Exception {
        Game g = atTheBoss();
        g.playTo(() -> g.state() == 6);
        g.set("player.curHp", 1);
        // Left with 1 HP the player loses, and state 4 is the game-over screen.
        g.playTo(() -> g.state() == 4);
        assertEquals(0, g.num("player.curHp"));
        g.key(Game.SOFT_LEFT);
        g.waitFor("the intro", 3000, () -> g.state() == 0 || g.state() == 13);
    }
}
