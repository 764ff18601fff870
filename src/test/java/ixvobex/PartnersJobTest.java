package ixvobex;

import static ixvobex.GameHarness.DOWN;
import static ixvobex.GameHarness.FIRE;
import static ixvobex.GameHarness.RIGHT;
import static ixvobex.GameHarness.SOFT_LEFT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AttributeScreen;
import unnamed.RichTextList;
import unnamed.CountdownDialog;
import unnamed.EvolutionPanel;
import unnamed.PartnerAndRankingScreen;
import unnamed.Inventory;
import unnamed.Item;
import unnamed.ItemGrid;
import unnamed.OptionList;
import unnamed.PageLabel;
import unnamed.PetScreen;
import unnamed.PetEquipScreen;
import unnamed.ScreenBase;
import unnamed.SkillPanel;
import unnamed.TextItem;
import unnamed.WashScreen;
import unnamed.Widget;

/** Job: the partner list from the character menu, summoning a partner, assigning its points, equipping and feeding it. */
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
                        && "未放出宠物！".equals(GameHarness.text(((RichTextList) dialog.findControl(803)).items.elementAt(0)));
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

    /**
     * 装配: key 1 puts the 伙伴护符 from the bag on the partner, whose attack the stand-in raises
     * by 8; key 4 feeds it the 伙伴项圈 after a confirmation.
     */
    @Test
    public void equipsAndFeedsPartner() throws Exception {
        openPartnerList();
        GameHarness.press(FIRE);
        GameHarness.press(DOWN);
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        final ScreenBase gear = GameHarness.waitFor(PetEquipScreen.class);
        final PageLabel attack = (PageLabel) gear.findControl(1129);
        GameHarness.waitUntil("the partner's figures", new GameHarness.Condition() {
            public boolean holds() { return !"0".equals(attack.getText()); }
        });
        final int before = Integer.parseInt(attack.getText());
        selectBagItem("伙伴护符");
        GameHarness.press(Canvas.KEY_NUM1);
        GameHarness.waitUntil("the attack with the 伙伴护符 on", new GameHarness.Condition() {
            public boolean holds() { return String.valueOf(before + 8).equals(attack.getText()); }
        });
        selectBagItem("伙伴项圈");
        GameHarness.press(Canvas.KEY_NUM4);
        GameHarness.waitUntil("the confirmation", new GameHarness.Condition() {
            public boolean holds() { return UiManager.getTopScreen() instanceof CountdownDialog; }
        });
        GameHarness.press(FIRE);
        GameHarness.waitForMessage("吃掉了伙伴项圈");
    }

    /**
     * 杂货商's 品质重置 with a partner out, 普通洗品 and 取消 on its confirmation: no wash goes out,
     * so the screen opened again shows the same quality and the silver is untouched.
     */
    @Test
    public void cancelledWashSpendsNothing() throws Exception {
        boolean wasOut = GameCanvas.player.mountEffect != null;
        if (!wasOut) {
            toggleFirstPartner(true);
        }
        int silver = GameCanvas.player.getOwner().silver;
        assertTrue(openWash().endsWith("优秀"));
        GameHarness.press(SOFT_LEFT);
        final OptionList modes = (OptionList) GameHarness.screen().findControl(1426);
        GameHarness.waitUntil("the wash modes", new GameHarness.Condition() {
            public boolean holds() { return modes.getFocused(); }
        });
        assertEquals("普通洗品", modes.getSelectedItem());
        GameHarness.press(FIRE);
        GameHarness.waitUntil("the confirmation", new GameHarness.Condition() {
            public boolean holds() { return UiManager.getTopScreen() instanceof CountdownDialog; }
        });
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.leaveScreens();
        // The stand-in answers in order: a wash sent on 取消 would be paid and answered before this.
        String again = openWash();
        assertEquals(silver, GameCanvas.player.getOwner().silver);
        assertTrue(again, again.endsWith("优秀"));
        if (!wasOut) {
            GameHarness.leaveScreens();
            toggleFirstPartner(false);
        }
    }

    /**
     * 杂货商's 技能开格 with a partner out shows the text of 小狼's 撕咬, longer than a page: right
     * turns to page 2, in the label and in what the text area draws, and left back to page 1.
     */
    @Test
    public void partnerSkillDescriptionTurnsItsPages() throws Exception {
        boolean wasOut = GameCanvas.player.mountEffect != null;
        if (!wasOut) {
            toggleFirstPartner(true);
        }
        GameHarness.npcOption("杂货商", "技能开格");
        ScreenBase skills = GameHarness.waitFor(SkillPanel.class);
        GameHarness.closeKeyHelp(skills);
        final PageLabel page = (PageLabel) skills.findControl(10119);
        Widget textArea = skills.findControl(2);
        GameHarness.waitUntil("the skill's text on the first of its pages", new GameHarness.Condition() {
            public boolean holds() {
                return page.getText().startsWith("1/") && !"1/1".equals(page.getText())
                        && UiManager.getTopScreen() == null && !UiManager.isMessageShowing();
            }
        });
        GameHarness.nextFrame();
        final String ofPages = page.getText().substring(1);
        int[] first = GameHarness.drawnPixels(skills, textArea);
        GameHarness.press(RIGHT);
        GameHarness.waitUntil("page 2", new GameHarness.Condition() {
            public boolean holds() { return ("2" + ofPages).equals(page.getText()); }
        });
        assertFalse(Arrays.equals(first, GameHarness.drawnPixels(skills, textArea)));
        GameHarness.press(GameHarness.LEFT);
        GameHarness.waitUntil("page 1 again", new GameHarness.Condition() {
            public boolean holds() { return ("1" + ofPages).equals(page.getText()); }
        });
        assertTrue(Arrays.equals(first, GameHarness.drawnPixels(skills, textArea)));
        GameHarness.leaveScreens();
        if (!wasOut) {
            toggleFirstPartner(false);
        }
    }

    /** Moves the bag's selection (right along the row) to the item of this name. */
    private static void selectBagItem(String name) throws Exception {
        int slot = -1;
        for (int i = 0; i < Inventory.getInstance().getCapacity() && slot < 0; i++) {
            Item item = Inventory.getInstance().getItem(i);
            if (item != null && name.equals(item.name)) {
                slot = i;
            }
        }
        assertTrue("no " + name + " in the bag", slot >= 0 && slot < 10);
        ItemGrid bag = (ItemGrid) GameHarness.screen().findControl(113);
        while (bag.getSelectedIndex() < slot) {
            GameHarness.press(RIGHT);
        }
        while (bag.getSelectedIndex() > slot) {
            GameHarness.press(GameHarness.LEFT);
        }
    }

    /** 招出/回 on the first partner, until it is out (or back); back in the world after. */
    private static void toggleFirstPartner(final boolean out) throws Exception {
        openPartnerList();
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        GameHarness.waitUntil("the partner " + (out ? "out" : "back"), new GameHarness.Condition() {
            public boolean holds() { return (GameCanvas.player.mountEffect != null) == out; }
        });
        GameHarness.leaveScreens();
    }

    /** 杂货商's 品质重置; returns the screen's title (partner and quality) once the stand-in has sent the quality. */
    private static String openWash() throws Exception {
        GameHarness.npcOption("杂货商", "品质重置");
        ScreenBase wash = GameHarness.waitFor(WashScreen.class);
        GameHarness.waitUntil("the partner's quality", new GameHarness.Condition() {
            public boolean holds() { return !UiManager.isMessageShowing(); }
        });
        GameHarness.nextFrame();
        java.lang.reflect.Field title = TextItem.class.getDeclaredField("richText");
        title.setAccessible(true);
        return GameHarness.text(title.get(wash.findControl(1413)));
    }

    private static OptionList openPartnerList() throws Exception {
        GameHarness.openActionEntry("伙伴");
        final PartnerAndRankingScreen list = (PartnerAndRankingScreen) GameHarness.waitFor(PartnerAndRankingScreen.class);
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
