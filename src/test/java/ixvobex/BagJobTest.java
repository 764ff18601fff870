package ixvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.EntryCache;
import unnamed.EquipmentManager;
import unnamed.Inventory;
import unnamed.Item;
import unnamed.ItemBagScreen;
import unnamed.ItemGrid;
import unnamed.QuickSlot;
import unnamed.WarehouseWindow;
import unnamed.Widget;

/** Job: equip from the bag; set the quick bar from the bag; store in and take out of the warehouse. */
public class BagJobTest {
    @BeforeClass
    public static void enterWorld() throws Exception {
        GameHarness.newPlayerInWorld();
    }

    private static void select(ItemGrid grid, int index) throws Exception {
        for (int i = 0; i < 12 && grid.getSelectedIndex() != index; i++) {
            GameHarness.press(grid.getSelectedIndex() < index ? GameHarness.RIGHT : GameHarness.LEFT);
        }
        assertEquals(index, grid.getSelectedIndex());
    }

    @Test
    public void keyOneEquipsTheCapFromTheBag() throws Exception {
        GameHarness.openActionEntry("背包");
        ItemBagScreen bag = (ItemBagScreen) GameHarness.waitFor(ItemBagScreen.class);
        assertEquals("皮帽", Inventory.getInstance().getItem(4).name);
        select((ItemGrid) bag.findControl(1130), 4);
        GameHarness.press('1');                                // 1.装备
        GameHarness.waitUntil("the cap on the head", new GameHarness.Condition() {
            public boolean holds() {
                return EquipmentManager.getInstance().getSlot(2) != null && Inventory.getInstance().getItem(4) == null;
            }
        });
        assertEquals("皮帽", EquipmentManager.getInstance().getSlot(2).name);
        GameHarness.press(GameHarness.SOFT_RIGHT);
    }

    /** A potion the player's level allows goes on the quick bar (the grid marks items by the player's job and level). */
    @Test
    public void keySevenPutsAPotionOnTheQuickBar() throws Exception {
        GameHarness.openActionEntry("背包");
        ItemBagScreen bag = (ItemBagScreen) GameHarness.waitFor(ItemBagScreen.class);
        select((ItemGrid) bag.findControl(1130), 0);
        Item potion = Inventory.getInstance().getItem(0);
        assertEquals("小还丹", potion.name);
        GameHarness.press('7');                                // 7.快捷
        final ItemGrid quickBar = (ItemGrid) bag.findControl(1151);
        GameHarness.waitUntil("the quick-bar grid", new GameHarness.Condition() {
            public boolean holds() { return quickBar.getFocused(); }
        });
        select(quickBar, 3);
        GameHarness.press(GameHarness.FIRE);                   // 中键 设置
        GameHarness.waitUntil("the potion in quick slot 4", new GameHarness.Condition() {
            public boolean holds() { return QuickSlot.slots[3] != null; }
        });
        assertEquals(potion.uniqueId, QuickSlot.slots[3].itemId);
        GameHarness.press(GameHarness.SOFT_RIGHT);             // 右键 完成
        GameHarness.leaveScreens();
        final int potions = Inventory.getInstance().countById(101);
        GameHarness.press('4');                                // quick slot 4 uses the potion as the bag does
        GameHarness.waitUntil("a potion used", () -> Inventory.getInstance().countById(101) == potions - 1);
    }

    @Test
    public void warehouseKeepsWhatIsStoredUntilTakenBack() throws Exception {
        GameHarness.npcOption("杂货商", "仓库");
        WarehouseWindow window = (WarehouseWindow) GameHarness.waitFor(WarehouseWindow.class);
        GameHarness.closeKeyHelp(window);
        final Inventory bag = Inventory.getInstance();
        final int potions = bag.countById(101);
        assertEquals("小还丹", bag.getItem(0).name);
        assertEquals("小回气丹", bag.getItem(1).name);
        GameHarness.press('0');                                // to the bag side
        ItemGrid bagGrid = (ItemGrid) window.findControl(5204);
        GameHarness.press('1');                                // 存入 小还丹
        GameHarness.waitUntil("小还丹 stored", new GameHarness.Condition() {
            public boolean holds() { return bag.getItem(0) == null; }
        });
        select(bagGrid, 1);
        GameHarness.press('1');                                // 存入 小回气丹
        GameHarness.waitUntil("小回气丹 stored", new GameHarness.Condition() {
            public boolean holds() { return bag.getItem(1) == null; }
        });
        assertNull(QuickSlot.slots[1]);                        // its quick slot goes with it
        final EntryCache stored = stored(window);
        assertEquals(2, stored.getCount());
        GameHarness.press('0');                                // to the warehouse side, first slot
        GameHarness.press('1');                                // 取出
        GameHarness.waitUntil("小还丹 back in the bag", new GameHarness.Condition() {
            public boolean holds() { return bag.countById(101) == potions; }
        });
        assertEquals(1, stored.getCount());
        assertEquals("小回气丹", stored.getEntry(1).name);
        assertNull(stored.getEntry(0));
        GameHarness.press(GameHarness.SOFT_RIGHT);
    }

    /** The hint box's message runs out past the box's left edge before it starts over from the right. */
    @Test
    public void warehouseHintScrollsItsWholeText() throws Exception {
        GameHarness.npcOption("杂货商", "仓库");
        WarehouseWindow window = (WarehouseWindow) GameHarness.waitFor(WarehouseWindow.class);
        GameHarness.closeKeyHelp(window);
        Widget hint = window.findControl(5205);                // 中键买卖，0键切换窗口 * 标签前翻 # 标签后翻
        int nearest = hint.width;                              // the text's right end nearest the box's left edge
        // Each paint moves the text 2 px left; one pass takes (box width + text width) / 2 paints.
        for (int frame = 0; frame < 300 && nearest >= 20; frame++) {
            int[] box = GameHarness.drawnPixels(hint, hint);
            int end = -1;                                      // the rightmost column with text (not the box's fill)
            for (int i = 0; i < box.length; i++) {
                if ((box[i] & 0xFFFFFF) != hint.fillColor) {
                    end = Math.max(end, i % hint.width);
                }
            }
            nearest = end < 0 ? nearest : Math.min(nearest, end);
        }
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("the text's end came no nearer than " + nearest + " px to the box's left edge", nearest < 20);
    }

    private static EntryCache stored(WarehouseWindow window) throws Exception {
        java.lang.reflect.Field field = WarehouseWindow.class.getDeclaredField("warehouse");
        field.setAccessible(true);
        return (EntryCache) field.get(window);
    }
}
