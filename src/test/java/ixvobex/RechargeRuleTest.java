package ixvobex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.ConfirmWindow;
import unnamed.CountdownDialog;
import unnamed.OptionList;

/**
 * Rule (issue 16): a card recharge (游戏充值 → 移动充值 → 充值10元) is sent and acknowledged, but
 * it is a billing service: the stand-in leaves it unpaid and no gold arrives.
 */
public class RechargeRuleTest {
    @Test
    public void rechargeSendsButAddsNoGold() throws Exception {
        GameHarness.newPlayerInWorld();
        int gold = GameCanvas.player.getOwner().gold;
        GameHarness.press(GameHarness.SOFT_LEFT);
        OptionList menu = (OptionList) GameHarness.waitFor(ConfirmWindow.class).findControl(1701);
        GameHarness.choose(menu, "游戏充值");
        GameHarness.choose(menu, "移动充值");
        GameHarness.choose(menu, "充值10元");
        GameHarness.submitForm(new String[] {"12345678", "8765"}, "确定");
        GameHarness.waitUntil("the sent notice", new GameHarness.Condition() {
            public boolean holds() { return UiManager.getTopScreen() instanceof CountdownDialog; }
        });
        GameHarness.waitForChatLine("充值未到账");
        assertEquals(gold, GameCanvas.player.getOwner().gold);
    }
}
