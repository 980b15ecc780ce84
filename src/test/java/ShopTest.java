/*
 * Talking to sprite 4 opens the shop (state 7), and FIRE there sets m_nShopType: 1 buys equipment,
 * 2 buys items and 3 sells. Once nothing is left to sell it falls back to 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ShopTest {

    @Test
    public void buyingIsMoneyCheckedAndSellingPaysAQuarter() throws Exception {
        Game g = StoryTest.newGame();
        g.playOn();
        g.talk(4);
        assertEquals(7, g.state());
        Object inventory = g.get("player.inventory");
        int[][] equipped = (int[][]) g.value(inventory, "equipment");
        int[][] items = (int[][]) g.value(inventory, "expendables");

        g.key(Game.FIRE);
        assertEquals(1, g.num("m_nShopType"));
        g.key(Game.FIRE);
        assertTrue(g.messages(), g.messages().contains("金钱不足"));
        assertEquals(0, equipped[0][0] >> 8);
        g.set("player.money", 1000);
        // The money goes from 1000 to 800 to 770, so the first equipment costs 200 and the first
        // item 30.
        g.key(Game.FIRE);
        assertEquals(1, equipped[0][0] >> 8);
        assertEquals(800, g.num("player.money"));

        g.key(Game.SOFT_RIGHT);
        g.key(Game.DOWN);
        g.key(Game.FIRE);
        assertEquals(2, g.num("m_nShopType"));
        g.key(Game.FIRE);
        assertEquals(11, items[0][0] >> 8);
        assertEquals(770, g.num("player.money"));

        g.key(Game.SOFT_RIGHT);
        g.key(Game.UP);
        g.key(Game.FIRE);
        assertEquals(3, g.num("m_nShopType"));
        // Selling the equipment pays 50, a quarter of 200. The next 16 presses sell 11 of the
        // first item and 5 of another at 7 each, and 7 is a quarter of 30 rounded down.
        g.key(Game.FIRE);
        assertEquals(0, equipped[0][0] >> 8);
        assertEquals(820, g.num("player.money"));
        for (int i = 0; i < 16; i++) g.key(Game.FIRE);
        assertEquals(0, g.num("m_nShopType"));
        assertTrue(g.messages(), g.messages().contains("没有物品"));
        assertEquals(820 + 11 * 7 + 5 * 7, g.num("player.money"));

        g.key(Game.UP);
        g.key(Game.FIRE);
        assertEquals(0, g.num("m_nShopType"));
        g.key(Game.SOFT_RIGHT);
        assertEquals(1, g.state());
    }
}
