package ixvobex;

import static ixvobex.GameHarness.DOWN;
import static ixvobex.GameHarness.FIRE;
import static ixvobex.GameHarness.RIGHT;
import static ixvobex.GameHarness.SOFT_LEFT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AttributeScreen;
import unnamed.ChatLog2;
import unnamed.CountdownDialog;
import unnamed.EvolutionPanel;
import unnamed.GuildMemberScreen;
import unnamed.OptionList;
import unnamed.PageLabel;
import unnamed.PetScreen;
import unnamed.ScreenBase;
import unnamed.TextItem;

/** Job (issue 18): the partner list from the character menu, summoning a partner and assigning its points. */
public class PartnersJobTest {
    @BeforeClass
    public static void enter() throws Exception {
        GameHarness.newPlayerInWorld();
    }

    @Before
    public void backToWorld() throws Exception {
        GameHarness.leaveScreens();
    }

    /**
     * 伙伴 lists the stand-in's two partners; 招出/回 on the first one summons it to follow the
     * player. A partner upgrade (杂货商's 伙伴进化) is refused before and opens after.
     */
    @Test
    public void summonsPartner() throws Exception {
        GameHarness.npcOption("杂货商", "伙伴进化");
        GameHarness.waitUntil("the refusal", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                ScreenBase dialog = UiManager.getTopScreen();
                return dialog instanceof CountdownDialog
                        && "未放出宠物！".equals(GameHarness.text(((ChatLog2) dialog.findControl(803)).items.elementAt(0)));
            }
        });
        GameHarness.leaveScreens();
        final OptionList partners = openPartnerList();
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        GameHarness.waitUntil("the partner to follow the player", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameCanvas.player.mountEffect != null && GameHarness.rows(partners).get(0).toString().endsWith("招出中");
            }
        });
        assertTrue(GameHarness.rows(partners).get(1).toString().endsWith("休息"));
        GameHarness.leaveScreens();
        GameHarness.npcOption("杂货商", "伙伴进化");
        GameHarness.waitFor(EvolutionPanel.class);
    }

    /** 属性, the points page, one point on the first stat and 加点: the stand-in's reply shows the stat raised and a point fewer. */
    @Test
    public void assignsPoints() throws Exception {
        openPartnerList();
        GameHarness.press(FIRE);
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        GameHarness.waitFor(PetScreen.class);
        GameHarness.press(RIGHT);
        final ScreenBase points = GameHarness.waitFor(AttributeScreen.class);
        final PageLabel free = (PageLabel) points.findControl(10079);
        final PageLabel hp = (PageLabel) points.findControl(10001);
        GameHarness.waitUntil("the partner's points", new GameHarness.Condition() {
            public boolean holds() { return "5".equals(free.getText()) && "33".equals(hp.getText()); }
        });
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        GameHarness.waitUntil("the point pending on the first stat", new GameHarness.Condition() {
            public boolean holds() { return "33+31".equals(hp.getText()) && "4".equals(free.getText()); }
        });
        GameHarness.press(SOFT_LEFT);
        final OptionList menu = (OptionList) points.findControl(619);
        GameHarness.waitUntil("the points menu", new GameHarness.Condition() {
            public boolean holds() { return menu.getFocused(); }
        });
        assertEquals(Arrays.asList(new Object[] {"加点", "洗点"}), GameHarness.rows(menu));
        GameHarness.press(FIRE);
        GameHarness.waitUntil("the confirmation", new GameHarness.Condition() {
            public boolean holds() { return UiManager.getTopScreen() instanceof CountdownDialog; }
        });
        GameHarness.press(FIRE);
        GameHarness.waitUntil("the points the stand-in keeps", new GameHarness.Condition() {
            public boolean holds() { return "64".equals(hp.getText()); }
        });
        assertEquals("4", free.getText());
    }

    private static OptionList openPartnerList() throws Exception {
        GameHarness.openActionEntry("伙伴");
        final GuildMemberScreen list = (GuildMemberScreen) GameHarness.waitFor(GuildMemberScreen.class);
        final OptionList partners = (OptionList) list.findControl(2708);
        GameHarness.waitUntil("the partner list", new GameHarness.Condition() {
            public boolean holds() { return partners.getItemCount() == 2; }
        });
        assertEquals("伙伴", list.title);
        assertEquals("2/4(宠物个数/宠物栏个数)", ((TextItem) list.findControl(3508)).getText());
        assertTrue(GameHarness.rows(partners).get(0).toString().startsWith("小狼"));
        assertTrue(GameHarness.rows(partners).get(1).toString().startsWith("灵狐"));
        return partners;
    }
}
