/*
 * Drives the item screen opened from the system menu, where RIGHT moves between tabs in m_nItemTab
 * and FIRE tries the selected entry. The test keeps the player's equipment and worn arrays and
 * watches them change in place. Counts sit above bit 8 of each packed entry, so items are granted
 * with |= 1 << 8 and read back with >> 8.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class InventoryTest {

    @Test
    public void statsEquipmentAndMedicinePages() throws Exception {
        Game g = MenuTest.onTheMenu();
        MenuTest.choose(g, 1);
        assertEquals(0, g.num("m_nItemTab"));
        g.call("renderState", Image.createImage(176, 208).getGraphics());

        Object inventory = g.get("player.inventory");
        int[][] equipped = (int[][]) g.value(inventory, "equipment");
        int[] worn = (int[]) g.get("player.equips");
        g.key(Game.RIGHT);
        assertEquals(1, g.num("m_nItemTab"));
        g.key(Game.FIRE);
        assertTrue(g.messages(), g.messages().contains("没有对应装备"));

        // Grants one of the second item in equipment row 0, so FIRE now opens state 10 instead of
        // the earlier message.
        equipped[0][1] |= 1 << 8;
        g.key(Game.FIRE);
        assertEquals(10, g.state());
        g.key(Game.FIRE);
        assertTrue(g.messages(), g.messages().contains("等级不足"));
        g.set("player.level", 23);
        int attack = g.num("player.attack");
        g.key(Game.FIRE);
        assertEquals(1, (worn[0] >> 4) & 0xF);
        assertEquals(1, equipped[0][0] >> 8);
        assertEquals(0, equipped[0][1] >> 8);
        assertEquals(attack + 12 + 10, g.num("player.attack"));

        g.key(Game.SOFT_RIGHT);
        assertEquals(9, g.state());
        equipped[2][0] |= 1 << 8;
        g.key(Game.DOWN);
        g.key(Game.DOWN);
        g.key(Game.FIRE);
        int hp = g.num("player.maxHp");
        g.key(Game.FIRE);
        assertEquals(2, worn[2] & 0xF);
        assertEquals(hp + 40, g.num("player.maxHp"));
        assertEquals("the empty slot gives nothing back", 0, equipped[2][0] >> 8);

        g.key(Game.SOFT_RIGHT);
        g.key(Game.RIGHT);
        assertEquals(2, g.num("m_nItemTab"));
        // A known current HP of 100 makes the 220 after using the first medicine a fixed gain, and
        // that medicine's count must then read 9.
        g.set("player.curHp", 100);
        g.key(Game.FIRE);
        assertEquals(220, g.num("player.curHp"));
        assertEquals(9, ((int[][]) g.value(inventory, "expendables"))[0][0] >> 8);
    }
}
