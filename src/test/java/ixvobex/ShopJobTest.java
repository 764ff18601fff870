/*
 * Drives the game's shop screens by key presses through GameHarness and checks the outcome by
 * polling live game state: the bag in Inventory, the owner's silver and gold, and the screen or
 * message on top. All tests share the one player entered before them, so the bag, silver and gold
 * carry over between tests. Each test ends with leaveScreens so the next one starts in the world.
 * vipMenu and openVipOffers chain menu steps that two tests repeat.
 */
package ixvobex;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ConfirmWindow;
import unnamed.Inventory;
import unnamed.ItemGrid;
import unnamed.OptionList;
import unnamed.PurchaseScreen;
import unnamed.ShopPage;
import unnamed.ShopScreen;
import unnamed.Stats;

/**
 * Job: buy at the NPC shop with silver and sell back; the item mall's tabs; the VIP menu's shop
 * opens only once VIP is bought with gold.
 */
public class ShopJobTest {
    /**
     * Runs once for the class, so every test acts on the same player, bag and purse.
     */
    @BeforeClass
    public static void enterWorld() throws Exception {
        GameHarness.newPlayerInWorld();
    }

    /**
     * Scans every slot up to capacity, skipping empty ones, and returns the first index whose item
     * has this name, or -1 when none does.
     */
    private static int bagSlotOf(String name) {
        for (int i = 0; i < Inventory.getInstance().getCapacity(); i++) {
            if (Inventory.getInstance().getItem(i) != null && name.equals(Inventory.getInstance().getItem(i).name)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void buysASwordWithSilverAndSellsItBack() throws Exception {
        final Stats purse = GameCanvas.player.getOwner();
        final int silver = purse.silver;
        GameHarness.npcOption("杂货商", "购买杂货");
        ShopScreen shop = (ShopScreen) GameHarness.waitFor(ShopScreen.class);
        GameHarness.closeKeyHelp(shop);
        // Waits until no message or overlay is up, so the '1' below reaches the shop and not a
        // dialog.
        GameHarness.waitUntil("the goods", new GameHarness.Condition() {
            public boolean holds() { return !UiManager.isMessageShowing() && UiManager.getTopScreen() == null; }
        });
        GameHarness.press('1');                                // 1.购买 the first good, 青铜剑 (300)
        // The sword is in the bag and the price is taken; with 1000 silver, 1000 - 300 = 700.
        GameHarness.waitUntil("the sword in the bag", new GameHarness.Condition() {
            public boolean holds() { return bagSlotOf("青铜剑") >= 0 && purse.silver == silver - 300; }
        });
        // The slot is looked up only after the purchase, since the bag decides where the sword
        // lands.
        int slot = bagSlotOf("青铜剑");
        GameHarness.press('0');                                // to the bag side
        ItemGrid bag = (ItemGrid) shop.findControl(5204);
        // Picks the direction on each pass and stops after 12 presses, so a selection that never
        // reaches the slot ends the loop instead of hanging.
        for (int i = 0; i < 12 && bag.getSelectedIndex() != slot; i++) {
            GameHarness.press(bag.getSelectedIndex() < slot ? GameHarness.RIGHT : GameHarness.LEFT);
        }
        GameHarness.press('1');                                // 1.卖出, for half the price
        // Half of 300 comes back, so the net is -150 from the start: 1000 → 700 → 850.
        GameHarness.waitUntil("the sword sold", new GameHarness.Condition() {
            public boolean holds() { return bagSlotOf("青铜剑") < 0 && purse.silver == silver - 150; }
        });
        GameHarness.leaveScreens();
    }

    @Test
    public void rightKeyShowsTheNextMallTab() throws Exception {
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.choose((OptionList) GameHarness.waitFor(ConfirmWindow.class).findControl(1701), "道具商城");
        final OptionList goods = (OptionList) GameHarness.waitFor(ShopPage.class).findControl(6203);
        // The first page must be filled and no message showing before RIGHT, so the key turns the
        // tab.
        GameHarness.waitUntil("the first page", new GameHarness.Condition() {
            public boolean holds() { return goods.getItemCount() > 0 && !UiManager.isMessageShowing(); }
        });
        GameHarness.press(GameHarness.RIGHT);                  // the next tab, whose page count is not in yet
        // The gems tab is recognised only by 红宝石 appearing among the rows.
        GameHarness.waitUntil("the gems tab", new GameHarness.Condition() {
            public boolean holds() throws Exception { return GameHarness.rows(goods).toString().indexOf("红宝石") >= 0; }
        });
        GameHarness.leaveScreens();
    }

    /** Main menu → VIP菜单; returns the menu once the options of 4456 are in. */
    private static OptionList vipMenu() throws Exception {
        GameHarness.press(GameHarness.SOFT_LEFT);
        final OptionList menu = (OptionList) GameHarness.waitFor(ConfirmWindow.class).findControl(1701);
        GameHarness.choose(menu, "VIP菜单");
        // Choosing VIP菜单 refills the same list, so the menu is ready once VIP商店 shows among its
        // rows.
        GameHarness.waitUntil("the VIP menu", new GameHarness.Condition() {
            public boolean holds() throws Exception { return GameHarness.rows(menu).toString().indexOf("VIP商店") >= 0; }
        });
        return menu;
    }

    private static void openVipOffers() throws Exception {
        GameHarness.choose(vipMenu(), "VIP充值");
        final OptionList offers = (OptionList) GameHarness.waitFor(PurchaseScreen.class).findControl(3608);
        // Waits for the offers so that FIRE acts on the first one.
        GameHarness.waitUntil("the offers", new GameHarness.Condition() {
            public boolean holds() { return offers.getItemCount() > 0; }
        });
    }

    @Test
    public void vipShopOpensOnlyAfterBuyingVip() throws Exception {
        GameHarness.choose(vipMenu(), "VIP商店");
        GameHarness.waitForMessage("非VIP用户");
        GameHarness.leaveScreens();
        openVipOffers();
        GameHarness.press(GameHarness.FIRE);                   // VIP七天 at 0 gold
        GameHarness.waitForMessage("金币余额不足！");
        // The message must close first, or SOFT_RIGHT would go to the message rather than the
        // list.
        GameHarness.waitForMessageToClose();
        GameHarness.press(GameHarness.SOFT_RIGHT);             // F2 leaves the list
        GameHarness.waitUntil("the list closed", new GameHarness.Condition() {
            public boolean holds() { return !(UiManager.getTopScreen() instanceof PurchaseScreen); }
        });
        GameHarness.leaveScreens();
        // Gives exactly the price, so a successful purchase leaves 100 - 100 = 0 gold.
        GameHarness.setGold(100);
        openVipOffers();
        GameHarness.press(GameHarness.FIRE);                   // VIP七天, 100 gold
        GameHarness.waitUntil("VIP bought", new GameHarness.Condition() {
            public boolean holds() { return GameCanvas.player.getOwner().gold == 0; }
        });
        GameHarness.leaveScreens();
        GameHarness.choose(vipMenu(), "VIP商店");
        GameHarness.waitFor(ShopScreen.class);
        GameHarness.leaveScreens();
    }
}
