package ixvobex;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

import org.junit.Test;

import unnamed.ChatMenuScreen;
import unnamed.OptionList;
import unnamed.ScreenBase;

/**
 * Job: 聊天 → 频道发言 says a line on 世界 and it comes back into the chat log. A second
 * line, on 地区, sent within 5 s of the first stays in its form; once 5 s have passed it goes out.
 */
public class ChatJobTest {
    @Test
    public void saysOnWorldAndRegionAtMostOnceIn5s() throws Exception {
        GameHarness.newPlayerInWorld();
        GameHarness.openActionEntry("聊天");
        ScreenBase chat = GameHarness.waitFor(ChatMenuScreen.class);

        // Channel 0 is 世界.
        Form form = openForm(chat, "大家好", 0);
        send(form);
        // The 5 s rule counts from this first send.
        long said = System.currentTimeMillis();
        waitForLine("[世]", "大家好");

        form = openForm(chat, "附近有人吗", 1);
        send(form);
        // The second send must fall well inside the 5 s, or the form staying up would prove
        // nothing; 4000 ms leaves a second to spare.
        assertTrue("the second line came too late to test the 5 s rule", System.currentTimeMillis() - said < 4000);
        Thread.sleep(500);
        // The same form still current means the game kept the line back rather than sending it.
        assertSame(form, display().getCurrent());
        assertTrue(GameHarness.chatLines().indexOf("附近有人吗") < 0);

        // Waits until 5.2 s after the first send, 200 ms past the rule. The max(0, ...) is needed
        // because Thread.sleep throws on a negative time.
        Thread.sleep(Math.max(0, said + 5200 - System.currentTimeMillis()));
        // The same form, with its text and channel still set, is sent again.
        send(form);
        waitForLine("[区]", "附近有人吗");
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MyMIDlet.midlet).getDisplayAccess();
    }

    /** The chat screen's menu (left soft key) → 频道发言: the form, with the text typed and the channel (0 世界, 1 地区) picked. */
    private static Form openForm(ScreenBase chat, String text, int channel) throws Exception {
        final OptionList menu = (OptionList) chat.findControl(1908);
        GameHarness.waitUntil("the chat menu", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                // A key pressed while a screen opens can be dropped, so the soft key is pressed
                // again until the menu has the focus.
                if (!menu.getFocused()) {
                    GameHarness.press(GameHarness.SOFT_LEFT);
                }
                return menu.getFocused();
            }
        });
        GameHarness.choose(menu, "频道发言");
        GameHarness.waitUntil("the chat form", new GameHarness.Condition() {
            public boolean holds() { return display().getCurrent() instanceof Form; }
        });
        Form form = (Form) display().getCurrent();
        ((TextField) form.get(0)).setString(text);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(channel, true);
        return form;
    }

    /** Picks 发送 on the form, as the device's soft key does. */
    private static void send(Form form) {
        // The commands come from the current UI, as the device lists them, and go out through
        // commandAction as a soft key would send them.
        java.util.Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            if ("发送".equals(c.getLabel())) {
                display().commandAction(c, form);
                return;
            }
        }
        throw new AssertionError("no command 发送");
    }

    /** Waits for a chat log line with both texts (the channel's tag and what was said). */
    private static void waitForLine(final String tag, final String text) throws Exception {
        GameHarness.waitUntil("the chat line " + tag + text, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                // The text is split into lines so that the tag and the text must be on the same
                // line.
                String[] lines = GameHarness.chatLines().split("\n");
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i].indexOf(tag) >= 0 && lines[i].indexOf(text) >= 0) {
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
