/*
 * Role creation screen with three preset slots, each with an animated preview figure.
 * loadResources reads each slot's description from /player.properties and places one PlayerInfo
 * above each slot's icon control; it must run before paint draws anything. Taps, key presses and
 * focus moves all end in selectRole, which swaps the description text and shows the chosen slot's
 * figure. Confirming sends a create request with the typed name and the slot's role id.
 * handleMessage takes the server's reply and, on success, makes that slot the local player, saves
 * its id and moves on to loading.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import ixvobex.AccountInfo;
import ixvobex.GameCanvas;
import ixvobex.SaveManager;
import ixvobex.UiManager;

public final class RoleSelectScreen extends ScreenBase {
    private TextInputField nameInput;
    /**
     * One preview figure per slot: index i belongs to icon control 413 + i and to role id i + 1.
     */
    private PlayerInfo[] slots;
    private int selectedIndex;
    private int cursor;
    /**
     * Kind of the last widget that got action 18, or -1 before the first one; onAction uses it to
     * tell moves between slot icons apart from moves coming from other controls.
     */
    private int lastSelected;
    private String[] slotNames;
    private FramedPanel[] slotIcons;
    private boolean started;
    /**
     * Milliseconds since the last random animation (animTick) and since the last variant change
     * (cycleTick); both advance only while inputEnabled is true.
     */
    private int animTick;
    private int cycleTick;
    private int cycleCount;
    /**
     * Cleared once a create request has been sent, which stops the idle animation cycling in
     * paint.
     */
    private boolean inputEnabled;

    public RoleSelectScreen() {
        this.slots = new PlayerInfo[3];
        this.selectedIndex = 0;
        this.cursor = 0;
        this.lastSelected = -1;
        this.slotNames = new String[3];
        this.slotIcons = new FramedPanel[3];
        this.started = false;
        this.animTick = 0;
        this.cycleTick = 0;
        this.cycleCount = 0;
        this.inputEnabled = true;
    }

    @Override
    public final boolean loadResources() {
        PropertyTable propertyTable = null;
        try {
            propertyTable = new PropertyTable();
            propertyTable.load(this.getClass().getResourceAsStream("/player.properties"));
        } catch (final IOException iOException) {
            final IOException ex = iOException;
            iOException.printStackTrace();
            System.out.println("Exception: file not found:loading_tips.properties");
        }
        // Keys run from player_01 to player_03, and each slot's description is the third
        // comma-separated field of its value.
        for (int i = 1; i < this.slotNames.length + 1; ++i) {
            this.slotNames[i - 1] = Util.splitString(propertyTable.getProperty("player_0" + i), ',')[2];
        }
        this.slotIcons[0] = (FramedPanel) this.findControl(413);
        this.slotIcons[1] = (FramedPanel) this.findControl(414);
        this.slotIcons[2] = (FramedPanel) this.findControl(415);
        for (int j = 0; j < this.slots.length; ++j) {
            this.slots[j] = new PlayerInfo(0, 0, GameCanvas.localPlayerId, "");
            this.slots[j].setState(1);
            this.slots[j].editing = 1;
            // The figure sits at the icon's horizontal centre, 10 px above its top: an icon at
            // left 20, width 80 and top 100 puts it at (60, 90).
            final int n = this.slotIcons[j].left + this.slotIcons[j].width / 2;
            final int n2 = this.slotIcons[j].top - 5;
            this.slots[j].position.set(n, n2 - 5);
            // Role ids are 1-based (slot j gets j + 1), and each starts at variant 0.
            this.slots[j].setRole(j + 1, 0, 0);
        }
        final RichTextList textBox3 = (RichTextList) this.findControl(406);
        textBox3.clear();
        textBox3.addItemsSplit(this.slotNames[this.selectedIndex]);
        // Centres the description box horizontally on the board.
        textBox3.left = (GameConfig.boardWidth - textBox3.width) / 2;
        textBox3.updateFont();
        // Hides and deactivates control 11403 so that slot 0 starts as the selected one, matching
        // selectedIndex 0.
        this.focusSlot(0);
        (this.nameInput = (TextInputField) this.findControl(412)).highlightColor = 0;
        this.nameInput.setText("\u6309\u4e2d\u952e\u53d6\u540d");
        // started is set only after the base load, so paint skips every frame until all the
        // controls above exist.
        super.loadResources();
        this.started = true;
        return this.started;
    }

    /**
     * Shows control 11403 + n. selectRole shows all three of these controls and then hides the
     * chosen one with focusSlot.
     */
    private void triggerSoftKey(final int n) {
        this.show(11403 + n);
    }

    /**
     * Undoes triggerSoftKey for one slot: hides control 11403 + n and deactivates it.
     */
    private void focusSlot(final int n) {
        this.hide(11403 + n);
        this.findControl(11403 + n).deactivate();
    }

    @Override
    public final void paint(final Graphics graphics) {
        if (!this.started) {
            return;
        }
        super.paint(graphics);
        // Only the selected slot's figure is advanced by the frame time and drawn; the other two
        // are left alone.
        for (int i = 0; i < this.slots.length; ++i) {
            if (i == this.selectedIndex) {
                this.slots[i].body.setSpeed(GameCanvas.frameDeltaMs);
                this.slots[i].draw(graphics);
            }
        }
        if (this.inputEnabled) {
            this.animTick += GameCanvas.frameDeltaMs;
            // animTick keeps growing while an animation plays and resets only when a finished
            // sprite gets a new random skill animation, so the gap between animations is at least
            // 512 ms.
            if (this.animTick > 512) {
                final AnimationSprite sprite = this.slots[this.selectedIndex].body;
                if (sprite.isDone()) {
                    sprite.setAnimation(BattleUnit.randomSkillId());
                    this.animTick = 0;
                }
            }
            this.cycleTick += GameCanvas.frameDeltaMs;
            // About every 1280 ms, once idle, the slot switches to the next of six variants;
            // cycleCount wraps within 0..5.
            if (this.cycleTick > 1280) {
                final AnimationSprite sprite2 = this.slots[this.selectedIndex].body;
                if (sprite2.isDone()) {
                    // cycleCount++ passes the old value: with a count of 3 the figure shows
                    // variant 3 and the counter becomes 4 before the wrap.
                    this.slots[this.selectedIndex].setRole(this.selectedIndex + 1, 0, this.cycleCount++);
                    this.cycleCount = Util.wrapIndex(0, this.cycleCount, 5);
                    this.cycleTick = 0;
                }
            }
        }
    }

    @Override
    public final void onSelectionChanged(final int n) {
        switch (n) {
            // Confirm: an empty name only shows an error and sends nothing.
            case 18: {
                final RoleSelectScreen roleSelectScreen = this;
                final String text = roleSelectScreen.nameInput.getText();
                if (text.equals("")) {
                    UiManager.getInstance();
                    UiManager.showError("\u8bf7\u8f93\u5165\u89d2\u8272\u540d.");
                    break;
                }
                // Request 2008 carries the local player id, the name, the 1-based role id of the
                // selected slot and a trailing 0.
                final int n2 = roleSelectScreen.selectedIndex + 1;
                final int localPlayerId = GameCanvas.localPlayerId;
                final int n3 = 0;
                final int n4 = n2;
                final String string = text;
                final int n5 = n3;
                final int value = localPlayerId;
                final PacketWriter writer;
                (writer = new PacketWriter()).writeId(2008);
                writer.writeInt(value);
                writer.writeString(string);
                writer.writeByte2(n4);
                writer.writeByte2(n5);
                writer.send(GameCanvas.connection);
                UiManager.getInstance();
                // showMessages gets 2013 and 2047 along with the text; 2013 is also the reply
                // command that handleMessage handles.
                UiManager.showMessages("\u6b63\u5728\u521b\u5efa\u89d2\u8272...", new short[]{2013, 2047});
                // While the request is pending, idle cycling stops and the chosen figure goes back
                // to variant 0.
                roleSelectScreen.inputEnabled = false;
                roleSelectScreen.slots[roleSelectScreen.selectedIndex].editing = 1;
                roleSelectScreen.slots[roleSelectScreen.selectedIndex].setRole(1 + roleSelectScreen.selectedIndex, 0, 0);
                break;
            }
            // Moves focus into the name field and passes key 17 on to the field's own onLayout.
            case 17:
                if (!this.nameInput.getFocused()) {
                    this.selectControl(this.nameInput);
                    this.nameInput.onLayout(17, 17, -1, -1, 0);
                    break;
                }
                break;
            // Back: returns to the parent screen if one is set, otherwise opens screen 3.
            case 19:
                if (this.getParent() != null) {
                    UiManager.getInstance().goBackAndRefresh();
                    break;
                }
                UiManager.getInstance().openScreen(3);
                break;
        }
    }

    @Override
    public final void onLayout(final int softKey, final int n, final int touchX, final int touchY, final int n2) {
        int visible = n;
        // Only events with n equal to 0 whose coordinates pass Util.shareFlagN are hit-tested
        // here; all events still reach the base class afterwards.
        if (n == 0 && Util.shareFlagN(touchX, touchY)) {
            final int x = Util.stripFlags(touchX);
            final int y = Util.stripFlagsCopy(touchY);
            final int n3 = x;
            final RoleSelectScreen roleSelectScreen = this;
            // Accepts taps on the board strictly between y 82 and y 270. The slot is picked by 120
            // px column: x 130 gives column 1 and control 414, while x 360 and beyond matches no
            // slot.
            if (n3 >= 0 && y >= 0 && n3 < GameConfig.boardWidth && y < GameConfig.screenWidth && y > 82 && y < 270) {
                switch (n3 / 120) {
                    case 0:
                        roleSelectScreen.setSelected(413);
                        roleSelectScreen.selectRole(413);
                        break;
                    case 1:
                        roleSelectScreen.setSelected(414);
                        roleSelectScreen.selectRole(414);
                        break;
                    case 2:
                        roleSelectScreen.setSelected(415);
                        roleSelectScreen.selectRole(415);
                        break;
                }
            }
            visible = 0;
        }
        super.onLayout(softKey, visible, touchX, touchY, n2);
    }

    @Override
    public final void onAction(final byte b, final Widget widget) {
        final int kind = widget.getKind();
        // Action 18 on a slot icon changes the role only when the previous action-18 widget was
        // none or another slot icon. Coming from any other control just puts the selection back on
        // the current slot's icon (413 + selectedIndex).
        if (b == 18) {
            if (kind == 413 || kind == 414 || kind == 415) {
                if (this.lastSelected == -1 || this.lastSelected == 413 || this.lastSelected == 414 || this.lastSelected == 415) {
                    this.selectRole(kind);
                } else {
                    final int n = 413 + this.selectedIndex;
                    if (this.getSelectedId() != n) {
                        this.setSelected(n);
                    }
                }
            }
            // Recorded for every widget that gets action 18, not only for slot icons.
            this.lastSelected = widget.getKind();
        }
    }

    @Override
    public final boolean handleMessage(final PacketReader reader) {
        final short command;
        switch (command = reader.getCommand()) {
            // Reply to the create request: a status short, then the new role's id.
            case 2013: {
                final short short1 = reader.readShort();
                final int int1 = reader.readInt();
                switch (short1) {
                    // Success: the selected slot's figure becomes the global player, named from
                    // the input field and given the returned id, before all screens close.
                    case 2013: {
                        final String text = this.nameInput.getText();
                        ((PlayerInfo) (GameCanvas.player = this.slots[this.selectedIndex])).label = text;
                        GameCanvas.player.slot = int1;
                        GameCanvas.player.state = 1;
                        UiManager.getInstance().openScreen(-1);
                        // The new id is stored as the selected role in the saved account data
                        // before loading starts.
                        final AccountInfo data = SaveManager.getInstance("SK2010JKL").getData();
                        data.selectedRoleId = GameCanvas.player.slot;
                        SaveManager.getInstance("SK2010JKL").save();
                        GameCanvas.getInstance().enterLoading();
                        GameCanvas.getInstance().pauseFrame(30, "\u68c0\u67e5\u66f4\u65b0");
                        break;
                    }
                    // Status 2014 only shows an error, and nothing else is reset, so inputEnabled
                    // stays false.
                    case 2014: {
                        UiManager.getInstance();
                        UiManager.showError("\u89d2\u8272\u5df2\u7ecf\u5b58\u5728!");
                        break;
                    }
                }
                // Any 2013 command counts as handled, whatever its status; every other command
                // returns false.
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Ids 413 to 415 map to slots 0 to 2. Any other id leaves selectedIndex unchanged, but
     * everything below still runs.
     */
    private void selectRole(final int n) {
        switch (n) {
            case 413:
                this.selectedIndex = 0;
                break;
            case 414:
                this.selectedIndex = 1;
                break;
            case 415:
                this.selectedIndex = 2;
                break;
        }
        final RoleSelectScreen roleSelectScreen = this;
        ((RichTextList) this.findControl(406)).clear();
        ((RichTextList) roleSelectScreen.findControl(406)).addItemsSplit(roleSelectScreen.slotNames[roleSelectScreen.selectedIndex]);
        // editing is reset on all three slots, not only on the newly selected one.
        roleSelectScreen.slots[0].editing = 1;
        roleSelectScreen.slots[1].editing = 1;
        roleSelectScreen.slots[2].editing = 1;
        final AnimationSprite sprite = roleSelectScreen.slots[roleSelectScreen.selectedIndex].body;
        // Starts a random skill animation at once, so paint's 512 ms timer waits until that
        // animation ends.
        sprite.setAnimation(BattleUnit.randomSkillId());
        // Shows controls 11403 to 11405, then hides only the selected one, so the two unselected
        // ones stay visible.
        roleSelectScreen.triggerSoftKey(0);
        roleSelectScreen.triggerSoftKey(1);
        roleSelectScreen.triggerSoftKey(2);
        roleSelectScreen.focusSlot(roleSelectScreen.selectedIndex);
    }
}
