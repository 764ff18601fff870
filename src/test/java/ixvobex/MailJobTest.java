/*
 * Drives the mail client through the harness in two tests that share one world, entered once for
 * the class, with screens cleared before each test. The first mails 300 silver to the player's own
 * role and waits for the purse to drop. It then reopens the box, reads the mail and takes the
 * attachment until the purse is back to its starting amount. The second fills the attachment slot,
 * empties it again and checks after sending that the bag still holds the item. Most screen steps
 * go through menu, which focuses a screen's option list before choosing, and noMessage, which
 * waits until nothing is on top.
 */
package ixvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.RichTextList;
import unnamed.Inventory;
import unnamed.ItemGrid;
import unnamed.ItemPickScreen;
import unnamed.MailComposeScreen;
import unnamed.MailDetailScreen;
import unnamed.MailScreen;
import unnamed.OptionList;
import unnamed.ScreenBase;

/**
 * Job: 邮件 → 新建邮件 sends the player a mail with 300 silver, which leaves the
 * purse; 查看邮件 reads it and 提取附件 takes the silver back. An attachment put in and taken
 * out again is not mailed.
 */
public class MailJobTest {
    /**
     * Entered once per class, so the world carries over between tests; each test reads its own
     * baseline instead of assuming starting amounts.
     */
    @BeforeClass
    public static void enterWorld() throws Exception {
        GameHarness.newPlayerInWorld();
    }

    @Before
    public void backToWorld() throws Exception {
        // Each test then starts from the world view rather than from screens an earlier test left
        // open.
        GameHarness.leaveScreens();
    }

    @Test
    public void sendMailWithSilverReadItAndTakeIt() throws Exception {
        // Baseline for both waits: with 1000 silver, the purse must fall to 700 after sending and
        // return to 1000 after taking the attachment.
        final int silver = GameCanvas.player.getOwner().silver;
        GameHarness.openActionEntry("邮件");
        ScreenBase box = GameHarness.waitFor(MailScreen.class);
        noMessage();

        menu(box, 2810, "新建邮件");
        final ScreenBase compose = GameHarness.waitFor(MailComposeScreen.class);
        // Addressed to the player's own role, so the mail and its silver arrive in this same box.
        GameHarness.type(compose, 3109, GameCanvas.player.label);
        GameHarness.type(compose, 3108, "银币");
        GameHarness.type(compose, 3111, "300");
        // Fire on the body (3112) opens its input form.
        GameHarness.press(GameHarness.UP);
        GameHarness.waitUntil("the body", new GameHarness.Condition() {
            public boolean holds() { return compose.getSelectedId() == 3112; }
        });
        GameHarness.press(GameHarness.FIRE);
        GameHarness.submitForm("一路平安", "确定");
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitForMessage("邮件发送成功!");
        // Polled rather than asserted, since the purse is not required to change in the same frame
        // as the success message.
        GameHarness.waitUntil("the silver to leave the purse", new GameHarness.Condition() {
            public boolean holds() { return GameCanvas.player.getOwner().silver == silver - 300; }
        });
        // The box is reopened only after every screen has closed.
        GameHarness.waitUntil("the world with no screen up", new GameHarness.Condition() {
            public boolean holds() { return !UiManager.getInstance().hasActiveScreen() && UiManager.getTopScreen() == null; }
        });
        GameHarness.openActionEntry("邮件");
        box = GameHarness.waitFor(MailScreen.class);
        final OptionList mails = (OptionList) box.findControl(2809);
        // The subject 银币 typed earlier is what identifies the sent mail among the box's rows.
        GameHarness.waitUntil("the mail in the box", new GameHarness.Condition() {
            public boolean holds() throws Exception { return GameHarness.rows(mails).toString().indexOf("银币") >= 0; }
        });
        noMessage();
        menu(box, 2810, "查看邮件");
        ScreenBase mail = GameHarness.waitFor(MailDetailScreen.class);
        noMessage();
        // The first item of the detail's rich-text list must carry the body entered in the form.
        assertEquals("一路平安", GameHarness.text(((RichTextList) mail.findControl(2917)).items.elementAt(0)));
        menu(mail, 2918, "提取附件");
        GameHarness.waitForMessage("提取成功.");
        GameHarness.waitUntil("the silver to come back", new GameHarness.Condition() {
            public boolean holds() { return GameCanvas.player.getOwner().silver == silver; }
        });
        assertEquals(silver, GameCanvas.player.getOwner().silver);
    }

    /** Fire on the filled attachment slot takes the item out again: the mail goes without it. */
    @Test
    public void attachmentTakenOutStaysInTheBag() throws Exception {
        // Counted before the slot is filled; 292 checks that the pick screen starts on index 0,
        // the slot holding this item.
        final int potions = Inventory.getInstance().countById(101);    // 小还丹, bag slot 0
        GameHarness.openActionEntry("邮件");
        ScreenBase box = GameHarness.waitFor(MailScreen.class);
        noMessage();
        menu(box, 2810, "新建邮件");
        final ScreenBase compose = GameHarness.waitFor(MailComposeScreen.class);
        GameHarness.type(compose, 3109, "路人甲");
        GameHarness.type(compose, 3108, "便条");
        GameHarness.pressUntil(GameHarness.UP, "the attachment slot", () -> compose.getSelectedId() == 3110);
        GameHarness.press(GameHarness.FIRE);
        ScreenBase pick = GameHarness.waitFor(ItemPickScreen.class);
        assertEquals(0, ((ItemGrid) pick.findControl(2003)).getSelectedIndex());
        menu(pick, 2004, "选择");
        GameHarness.waitFor(MailComposeScreen.class);
        final ItemGrid slot = (ItemGrid) compose.findControl(3110);
        assertTrue(slot.hasSelectedItem());
        // FIRE is pressed until the slot reports no item, instead of relying on a single press.
        GameHarness.pressUntil(GameHarness.FIRE, "the slot emptied", () -> !slot.hasSelectedItem());
        GameHarness.pressUntil(GameHarness.DOWN, "the body", () -> compose.getSelectedId() == 3112);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.submitForm("不寄了", "确定");
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitForMessage("邮件发送成功!");
        GameHarness.leaveScreens();
        // The box's list (4156) comes after the bag that the send changes, if it does.
        GameHarness.openActionEntry("邮件");
        GameHarness.waitFor(MailScreen.class);
        noMessage();
        // An unchanged count shows the item was not mailed, and the name confirms slot 0 still
        // holds it.
        assertEquals(potions, Inventory.getInstance().countById(101));
        assertEquals("小还丹", Inventory.getInstance().getItem(0).name);
    }

    /** The screen's menu (left soft key) and its entry. */
    private static void menu(ScreenBase screen, int listId, String entry) throws Exception {
        final OptionList list = (OptionList) screen.findControl(listId);
        GameHarness.waitUntil("the menu", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                // SOFT_LEFT is pressed only while the list lacks focus, so later polls do not
                // press it again once the menu is up.
                if (!list.getFocused()) {
                    GameHarness.press(GameHarness.SOFT_LEFT);
                }
                return list.getFocused();
            }
        });
        GameHarness.choose(list, entry);
    }

    /**
     * Called after a screen opens and before its menu is used, so no message sits over the screen.
     */
    private static void noMessage() throws Exception {
        GameHarness.waitUntil("no message up", new GameHarness.Condition() {
            public boolean holds() { return !UiManager.isMessageShowing() && UiManager.getTopScreen() == null; }
        });
    }
}
