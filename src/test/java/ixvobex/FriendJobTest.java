package ixvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.CountdownDialog;
import unnamed.FriendListScreen;
import unnamed.OptionList;

/**
 * Job: the friend list (社交 → 关系列表) adds the stand-in's player 路人甲, refuses a
 * name with no role, chats privately with the friend, who answers, and deletes him.
 */
public class FriendJobTest {
    @Test
    public void addChatAndDeleteFriend() throws Exception {
        // A fresh role starts with no friends, so the counts 1 and 0 below are exact.
        GameHarness.newPlayerInWorld();
        GameHarness.openActionEntry("社交");
        unnamed.ScreenBase menu = GameHarness.waitFor(unnamed.ConfirmWindow.class);
        GameHarness.choose((OptionList) menu.findControl(1701), "关系列表");
        FriendListScreen screen = (FriendListScreen) GameHarness.waitFor(FriendListScreen.class);
        final OptionList friends = (OptionList) screen.findControl(2708);
        OptionList actions = (OptionList) screen.findControl(2709);
        // A message or a screen still on top would take the soft key, so the test waits until both
        // are gone before each action.
        noMessage();

        // 添加好友 asks for the name in a form.
        action(actions, "添加好友");
        GameHarness.submitForm("路人甲", "确定");
        GameHarness.waitForMessage("添加好友成功!");
        // Exactly one friend after the first add.
        assertEquals(1, friends.getItemCount());
        assertTrue(GameHarness.rows(friends).get(0).toString().indexOf("路人甲") >= 0);
        noMessage();

        // A name that no role has is refused.
        action(actions, "添加好友");
        GameHarness.submitForm("无名之人", "确定");
        GameHarness.waitForMessage("角色不存在!");
        // After the refused name, the list still holds only the one friend.
        assertEquals(1, friends.getItemCount());
        noMessage();

        // 私聊 goes to the friend, who answers on the private channel.
        action(actions, "私聊");
        GameHarness.submitForm("在吗", "发送");
        // The friend's answer is checked in the chat log, not on a screen.
        GameHarness.waitForChatLine("我是路人甲");

        // 删除好友 asks first, then takes him off the list.
        action(actions, "删除好友");
        GameHarness.waitUntil("the confirm", new GameHarness.Condition() {
            public boolean holds() { return UiManager.getTopScreen() instanceof CountdownDialog; }
        });
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForMessage("删除成功!");
        assertEquals(0, friends.getItemCount());
    }

    /** The left soft key opens the actions (again, if the key was dropped); picks the entry. */
    private static void action(final OptionList actions, String entry) throws Exception {
        GameHarness.waitUntil("the actions", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                // A key pressed in a frame that opens or closes a screen is dropped, so it is
                // pressed again until the actions have the focus.
                if (!actions.getFocused()) {
                    GameHarness.press(GameHarness.SOFT_LEFT);
                }
                return actions.getFocused();
            }
        });
        GameHarness.choose(actions, entry);
    }

    /**
     * Waits until neither a message nor a top screen is up, so the next key reaches the friend
     * list.
     */
    private static void noMessage() throws Exception {
        GameHarness.waitUntil("no message up", new GameHarness.Condition() {
            public boolean holds() { return !UiManager.isMessageShowing() && UiManager.getTopScreen() == null; }
        });
    }
}
