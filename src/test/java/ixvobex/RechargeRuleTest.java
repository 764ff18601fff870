package ixvobex;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import unnamed.ConfirmWindow;
import unnamed.CountdownDialog;
import unnamed.OptionList;
import unnamed.TextItem;

/**
 * Job: a card recharge (游戏充值 → 移动充值 → 充值10元). The card form refuses an empty password
 * and a short card number; a filled one sends the request and tells the player so.
 */
public class RechargeRuleTest {
    @Test
    public void cardFormChecksThenSends() throws Exception {
        GameHarness.newPlayerInWorld();
        // The left soft key opens the main menu.
        GameHarness.press(GameHarness.SOFT_LEFT);
        OptionList menu = (OptionList) GameHarness.waitFor(ConfirmWindow.class).findControl(1701);
        GameHarness.choose(menu, "游戏充值");
        GameHarness.choose(menu, "移动充值");
        GameHarness.choose(menu, "充值10元");
        // The short number is checked after the empty password. Both messages land in item 2 of
        // the same form.
        Form form = (Form) GameHarness.fillForm(new String[] {"12345678", ""}, "确定").getCurrent();
        assertEquals("充值卡密码不能为空！", ((StringItem) form.get(2)).getText());
        // The form is not fetched again: the form read above must show the new message.
        GameHarness.fillForm(new String[] {"123", "8765"}, "确定");
        assertEquals("充值卡号太短！", ((StringItem) form.get(2)).getText());
        // With an eight-digit number and a password the form is sent instead of checked.
        GameHarness.submitForm(new String[] {"12345678", "8765"}, "确定");
        GameHarness.waitUntil("the sent notice", new GameHarness.Condition() {
            public boolean holds() { return UiManager.getTopScreen() instanceof CountdownDialog; }
        });
        assertEquals("充值已发送", ((TextItem) UiManager.getTopScreen().findControl(10172)).getText());
    }
}
