package ixvobex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.MainMenu;
import unnamed.OptionList;
import unnamed.WelcomeScreen;

/** Job: the program starts to the welcome screen and, on its enter button, the main menu. */
public class StartJobTest {
    @Test
    public void startsToWelcomeThenMainMenu() throws Exception {
        GameHarness.start();
        GameHarness.waitFor(WelcomeScreen.class);
        GameHarness.press(GameHarness.FIRE);
        // The cast relies on waitFor returning the screen it waited for.
        MainMenu menu = (MainMenu) GameHarness.waitFor(MainMenu.class);
        OptionList entries = (OptionList) menu.findControl(102);
        assertEquals(5, entries.getItemCount());
        // The selection is checked before any key moves it.
        assertEquals("开始游戏", entries.getSelectedItem());
    }
}
