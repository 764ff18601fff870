package ixvobex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.AmountScreen;
import unnamed.CountdownDialog;
import unnamed.FriendListPage;
import unnamed.GuildListScreen;
import unnamed.GuildMemberScreen;
import unnamed.GuildScreen;
import unnamed.OptionList;
import unnamed.ScreenBase;

/**
 * Job: at level 30, 村长's 创建公会 takes 10000 silver and makes the player the
 * guild's leader; 公会列表 lists the guild; the leader accepts 路人甲's application (审核成员)
 * and 成员列表 shows both. Rules: the client refuses an empty name, the server a role under 30.
 */
public class GuildJobTest {
    @Test
    public void createGuildAcceptApplicantAndListMembers() throws Exception {
        GameHarness.newPlayerInWorld();
        // Taken before both refusals so the test can show the failed attempt cost nothing.
        final int silver = GameCanvas.player.getOwner().silver;

        // The client checks the name's length before it asks the server.
        createGuild("");
        GameHarness.waitForMessage("名称不符合规范。");
        closeMessage();

        // The server refuses a role under level 30, and nothing is paid.
        createGuild("桃园会");
        // This refusal arrives as a chat line, not as a message box.
        GameHarness.waitForChatLine("等级不足30级");
        assertEquals(0, GameCanvas.player.guildId);
        assertEquals(silver, GameCanvas.player.getOwner().silver);
        closeMessage();

        // 聊天's stand-in commands: level 30 and enough silver.
        GameHarness.say("*level 30");
        GameHarness.say("*silver 25000");
        // The commands take effect later; the guild is only created once both values hold, or the
        // server would refuse again.
        GameHarness.waitUntil("level 30 and 25000 silver", new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.player.level == 30 && GameCanvas.player.getOwner().silver == 25000;
            }
        });
        createGuild("桃园会");
        GameHarness.waitUntil("the player to lead a guild", new GameHarness.Condition() {
            public boolean holds() { return GameCanvas.player.guildId > 0; }
        });
        assertEquals(1, GameCanvas.player.guildPosition);
        // 25000 silver minus the 10000 cost leaves exactly 15000.
        GameHarness.waitUntil("the cost to be paid", new GameHarness.Condition() {
            public boolean holds() { return GameCanvas.player.getOwner().silver == 15000; }
        });
        closeMessage();

        GameHarness.npcOption("村长", "公会列表");
        waitForRow((OptionList) GameHarness.waitFor(GuildListScreen.class).findControl(5709), "桃园会");
        // Leaves the guild list so the social panel can be opened from the world.
        GameHarness.press(GameHarness.SOFT_RIGHT);

        // 路人甲 has applied to the new guild: 审核成员 accepts him.
        OptionList applicants = (OptionList) guildMenu("审核成员", FriendListPage.class).findControl(6009);
        waitForRow(applicants, "路人甲");
        closeMessage();
        // The left soft key opens the applicant page's menu, whose entries are in list 6016.
        GameHarness.press(GameHarness.SOFT_LEFT);
        ScreenBase page = GameHarness.screen();
        GameHarness.choose((OptionList) page.findControl(6016), "批准");
        // The applicant drops off the review list once the approval is processed.
        GameHarness.waitUntil("the applicant to leave the list", new GameHarness.Condition() {
            public boolean holds() throws Exception { return GameHarness.rows(applicants).toString().indexOf("路人甲") < 0; }
        });
        GameHarness.press(GameHarness.SOFT_RIGHT);

        OptionList members = (OptionList) guildMenu("成员列表", GuildMemberScreen.class).findControl(0x16b1);
        waitForRow(members, "路人甲");
        // The leader's own row is listed next to the new member.
        waitForRow(members, GameCanvas.player.label);
    }

    /** 村长 → 创建公会, confirms the notice and enters the name in the input box. */
    private static void createGuild(String name) throws Exception {
        GameHarness.npcOption("村长", "创建公会");
        GameHarness.waitUntil("the notice", new GameHarness.Condition() {
            public boolean holds() { return UiManager.getTopScreen() instanceof CountdownDialog; }
        });
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil("the name box", new GameHarness.Condition() {
            public boolean holds() { return UiManager.getTopScreen() instanceof AmountScreen; }
        });
        GameHarness.nextFrame();
        ScreenBase box = UiManager.getTopScreen();
        GameHarness.type(box, 903, name);
        GameHarness.click(box, 901);
    }

    /** 社交 → 公会面板, then the panel's menu (left soft key) entry; returns the screen it opens. */
    private static ScreenBase guildMenu(String entry, Class opens) throws Exception {
        // 社交 is only opened from the world, so any earlier screen must be gone first.
        GameHarness.waitUntil("the world with no screen up", new GameHarness.Condition() {
            public boolean holds() { return !UiManager.getInstance().hasActiveScreen(); }
        });
        GameHarness.openActionEntry("社交");
        ScreenBase menu = GameHarness.waitFor(unnamed.ConfirmWindow.class);
        GameHarness.choose((OptionList) menu.findControl(1701), "公会面板");
        ScreenBase panel = GameHarness.waitFor(GuildScreen.class);
        closeMessage();
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.choose((OptionList) panel.findControl(5909), entry);
        return GameHarness.waitFor(opens);
    }

    /**
     * Matches a substring of all rows joined, so any row containing the text counts.
     */
    private static void waitForRow(final OptionList list, final String text) throws Exception {
        GameHarness.waitUntil("a row with " + text, new GameHarness.Condition() {
            public boolean holds() throws Exception { return GameHarness.rows(list).toString().indexOf(text) >= 0; }
        });
    }

    /**
     * Presses nothing; it only waits until no message and no top screen are up.
     */
    private static void closeMessage() throws Exception {
        GameHarness.waitUntil("no message up", new GameHarness.Condition() {
            public boolean holds() { return !UiManager.isMessageShowing() && UiManager.getTopScreen() == null; }
        });
    }
}
