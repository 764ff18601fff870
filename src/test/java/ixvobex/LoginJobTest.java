package ixvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.LoginScreen;
import unnamed.OptionList;
import unnamed.ServerListScreen;

/** Job: choose a server, register, log in. */
public class LoginJobTest {
    @Test
    public void registerThenLogInWithTheSameAccount() throws Exception {
        GameHarness.start();
        String account = GameHarness.freshName("acc");
        GameHarness.register(account, "secret1");
        // Registering stores the account in the save, and the login form is later filled from it.
        assertEquals(account, SaveManager.getInstance("SK2010JKL").getData().accountName);
        GameHarness.press(GameHarness.SOFT_RIGHT);

        // A server under maintenance is refused with the client's own message.
        GameHarness.pickServer("开始游戏", "龙门三区");
        GameHarness.waitForMessage("请关注公告，稍后再试。");
        ServerListScreen list = (ServerListScreen) GameHarness.waitFor(ServerListScreen.class);
        // The server list is chosen from only after the refusal message has closed.
        GameHarness.waitForMessageToClose();
        GameHarness.choose((OptionList) list.findControl(1003), "桃源一区");

        // The login form is filled from the saved account; a wrong password is refused.
        LoginScreen login = (LoginScreen) GameHarness.waitFor(LoginScreen.class);
        assertEquals(account, ((unnamed.TextInputField) login.findControl(2412)).getText());
        GameHarness.type(login, 2411, "wrong99");
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForMessage("密码错误");
        // A wrong password leaves the login screen up, so the same form is filled again below.
        assertTrue(GameHarness.screen() instanceof LoginScreen);
        GameHarness.waitForMessageToClose();

        GameHarness.type(login, 2411, "secret1");
        GameHarness.press(GameHarness.FIRE);
        GameHarness.roleList();
    }
}
