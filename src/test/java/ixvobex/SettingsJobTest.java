package ixvobex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.NetSettingsScreen;
import unnamed.OptionList;

/** Job: a switch changed in 设置游戏 (NetSettingsScreen) is saved and read back on a restart. */
public class SettingsJobTest {
    @Test
    public void changedSwitchIsSavedThroughSaveManager() throws Exception {
        GameHarness.start();
        GameHarness.choose((OptionList) GameHarness.toMainMenu().findControl(102), "设置游戏");
        NetSettingsScreen screen = (NetSettingsScreen) GameHarness.waitFor(NetSettingsScreen.class);
        final OptionList switches = (OptionList) screen.findControl(5508);
        assertEquals("联网方式", switches.getSelectedItem());
        assertEquals("CMNET(推荐)", switches.getLabel(0));
        GameHarness.press(GameHarness.FIRE);
        // FIRE on 联网方式 turns the switch from CMNET(推荐) to CMWAP.
        GameHarness.waitUntil("the switch to turn", () -> "CMWAP".equals(switches.getLabel(0)));
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.toMainMenu();

        // A restart reads the record store "SK2010JKL" again into the settings the game uses.
        GameCanvas.settings.networkMode = 0;
        SaveManager.getInstance("SK2010JKL").load();
        assertEquals(1, GameCanvas.settings.networkMode);
    }
}
