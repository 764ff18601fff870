/*
 * Drives the running client through the general-goods NPC's craft and refine flows and the mall,
 * using GameHarness key presses and waits. enterWorld runs once, so every test shares one player
 * with one bag and one store of gold. Each test ends with leaveScreens, so the next test starts in
 * the world with no screen up. buyInMall and refineCap are the shared paths into the mall and into
 * the refine screen.
 */
package ixvobex;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AmountScreen;
import unnamed.CountdownDialog;
import unnamed.CraftScreen;
import unnamed.Inventory;
import unnamed.ItemGrid;
import unnamed.ItemPickScreen;
import unnamed.OptionList;
import unnamed.PageLabel;
import unnamed.RefineScreen;
import unnamed.ScreenBase;
import unnamed.ShopPage;

/** Job: craft at an NPC; refine a piece of equipment, which needs a refine stone. */
public class CraftJobTest {
    @BeforeClass
    public static void enterWorld() throws Exception {
        GameHarness.newPlayerInWorld();
        // setGold blocks until the client shows the new amount, so the mall purchases in later
        // tests can already spend it.
        GameHarness.setGold(100);                              // for the mall
    }

    /** Main menu → 道具商城, first tab (精炼): buys count pieces of the good in this row, back to the world. */
    private static void buyInMall(int row, int count) throws Exception {
        // The left soft key opens the main menu, and key 2 then opens the mall page, as the method
        // comment describes.
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor(unnamed.ConfirmWindow.class);
        GameHarness.press('2');
        ScreenBase mall = GameHarness.waitFor(ShopPage.class);
        final OptionList goods = (OptionList) mall.findControl(6203);
        // Rows arrive after the page opens. Waiting also for no message box keeps the DOWN presses
        // below from landing while a message is up.
        GameHarness.waitUntil("the goods", new GameHarness.Condition() {
            public boolean holds() { return goods.getItemCount() > 0 && !UiManager.isMessageShowing(); }
        });
        // DOWN first moves the focus from the tabs into the goods list, then moves the selection.
        // The loop ends only when the list has the focus and its selection has reached the row.
        while (mall.focused2 != goods || goods.getSelectedIndex() < row) {       // from the tabs down to the row
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);                   // the menu, on 购买
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil("the count box", new GameHarness.Condition() {
            public boolean holds() { return UiManager.getTopScreen() instanceof AmountScreen; }
        });
        // The count box becomes top before its controls are loaded, so one more frame passes
        // before the field is set.
        GameHarness.nextFrame();
        ScreenBase box = UiManager.getTopScreen();
        // Field 903 takes the count as text. click then taps button 901 twice when it is not yet
        // focused: once to focus it, once to use it.
        GameHarness.type(box, 903, "" + count);
        GameHarness.click(box, 901);
        GameHarness.waitForMessage("购买成功");
        // The caller continues from the world with no screen open.
        GameHarness.leaveScreens();
    }

    @Test
    public void craftsAFineSwordFromOre() throws Exception {
        // The bag count of id 11101 checks that both pieces arrived.
        buyInMall(4, 2);                                       // 铁矿石 x2
        final Inventory bag = Inventory.getInstance();
        assertEquals(2, bag.countById(11101));
        GameHarness.npcOption("杂货商", "打造装备");
        CraftScreen craft = (CraftScreen) GameHarness.waitFor(CraftScreen.class);
        GameHarness.closeKeyHelp(craft);
        GameHarness.press(GameHarness.SOFT_LEFT);              // 武器
        final OptionList recipes = (OptionList) craft.findControl(1207);
        GameHarness.waitUntil("the recipes", new GameHarness.Condition() {
            public boolean holds() { return recipes.getItemCount() > 0 && !UiManager.isMessageShowing(); }
        });
        assertEquals("精铁剑", ((String) GameHarness.rows(recipes).get(0)).substring(0, 3));
        craft.paint(Image.createImage(240, 320).getGraphics());    // the list draws, with the title bar it turns on
        GameHarness.press(GameHarness.SOFT_LEFT);              // 打造详情
        GameHarness.waitUntil("the craft dialog", new GameHarness.Condition() {
            public boolean holds() { return UiManager.getTopScreen() instanceof CountdownDialog; }
        });
        GameHarness.press(GameHarness.FIRE);                   // 确定
        GameHarness.waitForMessage("打造成功");
        // The bag is polled, because the sword may arrive after the success message shows.
        GameHarness.waitUntil("the sword in the bag", new GameHarness.Condition() {
            public boolean holds() { return bag.countById(12101) == 1; }
        });
        // The recipe uses up both ores bought above, so the count goes from 2 to 0.
        assertEquals(0, bag.countById(11101));
        GameHarness.leaveScreens();
    }

    /** 身体 has no recipes: paging back there (*) must not leave 武器 on a page before the first. */
    @Test
    public void opensTheFirstPageAfterPagingBackInAnEmptyCategory() throws Exception {
        GameHarness.npcOption("杂货商", "打造装备");
        CraftScreen craft = (CraftScreen) GameHarness.waitFor(CraftScreen.class);
        GameHarness.closeKeyHelp(craft);
        final OptionList categories = (OptionList) craft.findControl(1211);
        final OptionList recipes = (OptionList) craft.findControl(1207);
        final PageLabel pageLabel = (PageLabel) craft.findControl(10080);
        // Index 2 is the category the test expects to have no recipes.
        while (categories.getSelectedIndex() < 2) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.SOFT_LEFT);              // 身体
        GameHarness.waitUntil("the empty recipe list", new GameHarness.Condition() {
            public boolean holds() { return recipes.getFocused() && !UiManager.isMessageShowing(); }
        });
        assertEquals(0, recipes.getItemCount());
        // Paging back on an empty list must leave the label at 0/0.
        GameHarness.press('*');                                // page back
        GameHarness.waitUntil("the page label", new GameHarness.Condition() {
            public boolean holds() { return "0/0".equals(pageLabel.getText()); }
        });
        GameHarness.press(GameHarness.SOFT_RIGHT);             // back to the categories
        GameHarness.waitUntil("the categories", new GameHarness.Condition() {
            public boolean holds() { return categories.getFocused(); }
        });
        while (categories.getSelectedIndex() > 0) {
            GameHarness.press(GameHarness.UP);
        }
        GameHarness.press(GameHarness.SOFT_LEFT);              // 武器
        GameHarness.waitUntil("the recipes", new GameHarness.Condition() {
            public boolean holds() { return recipes.getItemCount() > 0 && !UiManager.isMessageShowing(); }
        });
        // 1/1 shows that paging back in the empty category did not carry a page before the first
        // over to this category.
        assertEquals("1/1", pageLabel.getText());
        GameHarness.press(GameHarness.SOFT_LEFT);              // 打造详情 of the first recipe
        GameHarness.waitUntil("the craft dialog", new GameHarness.Condition() {
            public boolean holds() { return UiManager.getTopScreen() instanceof CountdownDialog; }
        });
        GameHarness.leaveScreens();
    }

    /** 杂货商 → 精炼装备, picks the cap (bag slot 4) and refines it the ordinary way (普通精炼). */
    private static void refineCap() throws Exception {
        GameHarness.npcOption("杂货商", "精炼装备");
        ItemGrid grid = (ItemGrid) GameHarness.waitFor(ItemPickScreen.class).findControl(2003);
        // RIGHT moves the grid selection one slot at a time until it reaches slot 4.
        while (grid.getSelectedIndex() < 4) {
            GameHarness.press(GameHarness.RIGHT);
        }
        GameHarness.press(GameHarness.SOFT_LEFT);              // 确定
        GameHarness.waitFor(RefineScreen.class);
        // The presses below are held back until no message is up, so they reach the refine screen.
        GameHarness.waitUntil("the base stats", new GameHarness.Condition() {
            public boolean holds() { return !UiManager.isMessageShowing(); }
        });
        GameHarness.press(GameHarness.FIRE);                   // the refine ways
        GameHarness.press(GameHarness.FIRE);                   // 普通精炼
    }

    @Test
    public void refinesTheCapOnceAStoneIsBought() throws Exception {
        // refineCap picks the item by its slot, so the test first checks that slot 4 holds the
        // cap.
        assertEquals("皮帽", Inventory.getInstance().getItem(4).name);
        refineCap();
        // With no stone in the bag, the first attempt is refused with this message and the cap is
        // not changed.
        GameHarness.waitForMessage("没有低级精炼石请到商城购买");
        GameHarness.leaveScreens();
        // Row 0 of the first tab is the stone, and one piece is bought with the gold set in
        // enterWorld.
        buyInMall(0, 1);                                       // 低级精炼石
        refineCap();
        GameHarness.waitForMessage("精炼成功!皮帽提升了1级");
        assertEquals(1, Inventory.getInstance().getItem(4).enhanceLevel);
        // The single stone bought above is used by one refine, so its count drops from 1 to 0.
        assertEquals(0, Inventory.getInstance().countById(0x2bbc));
        GameHarness.leaveScreens();
    }
}
