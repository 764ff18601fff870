package ixvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.RichTextList;
import unnamed.CountdownDialog;
import unnamed.RoleScreen;
import unnamed.RoleSelectScreen;
import unnamed.TextItem;

/** Job: create a role and enter the game, a taken name is refused, delete a role. */
public class RoleJobTest {
    @Test
    public void createEnterRefuseTakenNameAndDelete() throws Exception {
        GameHarness.start();
        GameHarness.register(GameHarness.freshName("acc"), "secret1");
        final String name = GameHarness.freshName("hero");
        GameHarness.createRole(name);
        // The player in the world carries the new role's name.
        assertEquals(name, GameCanvas.player.label);
        GameHarness.settleWorld();

        final RoleScreen roles = GameHarness.changeRole();
        // Control 1 shows the first slot's role name.
        assertEquals(name, ((TextItem) roles.findControl(1)).getText());

        // The second slot is empty: creating a role there with the same name is refused.
        GameHarness.press(GameHarness.DOWN);
        // 303 is the second slot's id.
        GameHarness.waitUntil("the second slot", () -> roles.getSelectedId() == 303);
        GameHarness.press(GameHarness.FIRE);
        final RoleSelectScreen create = (RoleSelectScreen) GameHarness.waitFor(RoleSelectScreen.class);
        // A tap on the name field focuses it and leaves the class as it is.
        String job = GameHarness.text(((RichTextList) create.findControl(406)).items.elementAt(0));
        unnamed.Widget field = create.findControl(412);
        // The tap lands in the middle of the field's bounds.
        GameHarness.tap(field.left + field.width / 2, field.top + field.height / 2);
        GameHarness.waitUntil("the name field", () -> create.getSelectedId() == 412);
        assertEquals(job, GameHarness.text(((RichTextList) create.findControl(406)).items.elementAt(0)));
        GameHarness.type(create, 412, name);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitForMessage("角色已经存在");
        assertTrue(GameHarness.screen() instanceof RoleSelectScreen);
        GameHarness.waitUntil("the message to close", () -> GameHarness.message() == null);
        // The right soft key is pressed until the role list shows, as one press may not be enough.
        GameHarness.pressUntil(GameHarness.SOFT_RIGHT, "the role list", () -> GameHarness.screen() instanceof RoleScreen);
        GameHarness.roleList();

        // Key 0 on the role and the confirm delete it from the list.
        GameHarness.press(GameHarness.UP);
        // 302 is the first slot's id.
        GameHarness.waitUntil("the first slot", () -> roles.getSelectedId() == 302);
        GameHarness.press('0');
        GameHarness.waitUntil("the confirm", () -> UiManager.getTopScreen() instanceof CountdownDialog);
        GameHarness.press(GameHarness.FIRE);
        // An empty name in control 1 means the first slot no longer holds a role.
        GameHarness.waitUntil("the role to leave the list", () -> "".equals(((TextItem) roles.findControl(1)).getText()));
    }
}
