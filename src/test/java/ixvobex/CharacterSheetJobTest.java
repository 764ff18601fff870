package ixvobex;

import static ixvobex.GameHarness.FIRE;
import static ixvobex.GameHarness.RIGHT;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.CharacterScreen;
import unnamed.CountdownDialog;
import unnamed.EntityManager;
import unnamed.HomeScreen;
import unnamed.OptionList;
import unnamed.PageLabel;
import unnamed.PagedListScreen;
import unnamed.ScreenBase;
import unnamed.PlayerSkillScreen;
import unnamed.StatusScreen;
import unnamed.TextItem;

/** Job: the character sheet's three pages and adding a skill point. */
public class CharacterSheetJobTest {
    /**
     * The name of the role that enter() creates; every test in the class plays this one role.
     */
    private static String role;

    /**
     * One account and role serve the whole class, so exp and skill points that one test changes
     * carry over into the next.
     */
    @BeforeClass
    public static void enter() throws Exception {
        role = GameHarness.newPlayerInWorld();
    }

    @Before
    public void backToWorld() throws Exception {
        // Each test starts in the world with no screen up, whatever the last test left open.
        GameHarness.leaveScreens();
    }

    /** 人物 shows the role's name and the stand-in's figures (4061 → 4062); right turns to the status and unit pages. */
    @Test
    public void showsOwnSheet() throws Exception {
        GameHarness.openActionEntry("人物");
        final ScreenBase sheet = GameHarness.waitFor(CharacterScreen.class);
        // The sheet opens before its figures arrive; once control 607 reads "120", the other
        // controls hold the server's values too.
        GameHarness.waitUntil("the figures", new GameHarness.Condition() {
            public boolean holds() { return "120".equals(((PageLabel) sheet.findControl(607)).getText()); }
        });
        assertEquals(role, ((TextItem) sheet.findControl(616)).getText());
        assertEquals("1", ((PageLabel) sheet.findControl(606)).getText());
        GameHarness.press(RIGHT);
        GameHarness.waitFor(StatusScreen.class);
        GameHarness.press(RIGHT);
        GameHarness.waitFor(HomeScreen.class);
    }

    /** A wolf's 30 exp reach the role without a level-up (7048). JUnit's order runs it after
     *  showsOwnSheet, which needs full HP. */
    @Test
    public void getsExpForAKill() throws Exception {
        GameHarness.waitUntil("a wolf", new GameHarness.Condition() {
            public boolean holds() { return EntityManager.getInstance().findByName("野狼") != null; }
        });
        // The exp is read before the kill, so the wait compares against exp + 30 whatever earlier
        // tests gave.
        final int exp = GameCanvas.player.exp;
        GameHarness.defeat(EntityManager.getInstance().findByName("野狼"));
        GameHarness.waitUntil("the kill's exp", new GameHarness.Condition() {
            public boolean holds() { return GameCanvas.player.exp == exp + 30; }
        });
        // The role is still at level 1 after the 30 exp.
        assertEquals(1, GameCanvas.player.level);
    }

    /** 技能, then 加点 on the first skill and confirm: the stand-in's 2215 raises it to level 2 and leaves 4 points. */
    @Test
    public void addsSkillPoint() throws Exception {
        GameHarness.openActionEntry("技能");
        final ScreenBase skills = GameHarness.waitFor(PlayerSkillScreen.class);
        // These labels are read again after each wait below, so they can be fetched before their
        // text arrives.
        final PageLabel points = (PageLabel) skills.findControl(10115);
        final PageLabel level = (PageLabel) skills.findControl(30);
        // The first openings show the keys' help over the list; fire closes it.
        GameHarness.waitUntil("the skills and the keys' help", new GameHarness.Condition() {
            public boolean holds() {
                return "5".equals(points.getText()) && "1".equals(level.getText())
                        && UiManager.getTopScreen() instanceof PagedListScreen;
            }
        });
        GameHarness.press(FIRE);
        GameHarness.waitUntil("the help to close", new GameHarness.Condition() {
            public boolean holds() { return UiManager.getTopScreen() == null; }
        });
        // The help is gone, so this fire opens the menu on the first skill.
        GameHarness.press(FIRE);
        final OptionList menu = (OptionList) skills.findControl(5);
        GameHarness.waitUntil("the skill menu", new GameHarness.Condition() {
            public boolean holds() { return menu.getFocused(); }
        });
        assertEquals("加点", menu.getSelectedItem());
        GameHarness.press(FIRE);
        GameHarness.waitUntil("the confirmation", new GameHarness.Condition() {
            public boolean holds() { return UiManager.getTopScreen() instanceof CountdownDialog; }
        });
        // Confirming spends one point: 5 points become 4, and the skill goes from level 1 to 2.
        GameHarness.press(FIRE);
        GameHarness.waitUntil("the skill at level 2", new GameHarness.Condition() {
            public boolean holds() { return "2".equals(level.getText()); }
        });
        assertEquals("4", points.getText());
    }
}
