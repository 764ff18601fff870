/*
 * Task list screen with four modes chosen by setMode. Mode 0 lets a task be abandoned or expanded
 * to its goals, mode 1 inserts a task into a ChatInputForm, mode 2 accepts a task under a shared
 * taskId, and mode 3 navigates to a task. setMode sets the title and sends the matching request.
 * Replies pass through handleMessage into a RecordList, which calls onData back with itself: state
 * 0 rebuilds one cursor row per task, and state 1 expands the selected task's goal rows. The
 * centre key opens a per-mode option menu whose picks onAction handles, and the menu and the
 * expanded rows are shared state across these methods.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ixvobex.GameCanvas;
import ixvobex.MyMIDlet;
import ixvobex.PacketSender;
import ixvobex.UiManager;

public final class TaskListScreen extends ScreenBase {
    /**
     * Holds 0, 1, 2 or 3, set only by setMode. It chooses the menu labels, the request sent, the
     * back behaviour and which action-7 branch runs.
     */
    private int taskMode;
    private RecordList taskList;
    private OptionList taskMenu;
    private ScrollableItemList taskCursor;
    /**
     * Cursor index of the task whose goal rows are shown, or -1 when no task is expanded.
     */
    private int expandedIndex;
    /**
     * Kind for the next task row. It starts at 2113 and is not reset when onData rebuilds the
     * list, so kinds keep rising across reloads.
     */
    private int nextItemId;
    /**
     * Kind of the row that was selected when the menu opened; it is handed back to the cursor if
     * the menu is cancelled.
     */
    private int selectedRow;
    private PageLabel countLabel;
    private boolean menuOpen;
    /**
     * Goal rows currently inserted under the expanded task, or null.
     */
    private Widget[] taskItems;
    /**
     * Kind for the next goal row. toggleExpand resets it to 2150 on every call, so goal rows are
     * numbered 2150, 2151 and so on.
     */
    private int itemIdBase;
    /**
     * Adds up the last argument of each onLayout call; once the total passes 10, the help pages
     * may show a single time.
     */
    private int idleTicks;
    private boolean introPending;
    /**
     * Id passed to setMode; it is sent with shared-task requests and given to the detail screen
     * only in mode 2.
     */
    private int taskId;
    /**
     * Chat form that receives inserted tasks and that returnToParent shows again; it is null until
     * setReturnScreen is called.
     */
    private ChatInputForm returnScreen;

    public TaskListScreen() {
        this.expandedIndex = -1;
        this.nextItemId = 2113;
        this.selectedRow = 0;
        this.itemIdBase = 2150;
        this.idleTicks = 0;
        this.introPending = true;
        this.taskId = -1;
        this.returnScreen = null;
    }

    @Override
    public final boolean loadResources() {
        this.taskMenu = (OptionList) this.findControl(2111);
        this.countLabel = (PageLabel) this.findControl(2103);
        // Help is flagged for the first two loads: a shared counter of 0 or 1 gives true, 2 or
        // more gives false, and the counter rises on every load.
        this.dirty = GameCanvas.getInstance().saveFlagB++ < 2;
        this.helpText = RichText.create("\u4e0a\u4e0b\u952e\uff1a\u5207\u6362\u4efb\u52a1NEWLINE\u4e2d\u952e\uff1a\u4efb\u52a1\u5bfb\u8defNEWLINE\u5de6\u8f6f\u952e\uff1a\u67e5\u770b\u653e\u5f03NEWLINE\u53f3\u8f6f\u952e\uff1a\u5173\u95ed\u754c\u9762", GameConfig.boardWidth - 60);
        // The list rows live in this separate cursor widget, which paint and onLayout drive
        // directly.
        this.taskCursor = new ScrollableItemList(238, 226, this, 1, 62);
        this.taskList = new RecordList();
        // Registers this screen with the list, which is why onData receives the list itself.
        this.taskList.setCurrent(this, false);
        this.findControl(2108).deactivate();
        this.findControl(2112).deactivate();
        return super.loadResources();
    }

    /**
     * Each row takes the current nextItemId as its kind and slot nextItemId - 1 in the cursor, and
     * then the counter advances.
     */
    private void addTitleItem(final String s) {
        final TextItem item = new TextItem(s, 238, 24, 1048576, -1, true);
        item.setKind(this.nextItemId);
        item.extra = 15391680;
        item.highlightColor = -1;
        item.highlighted2 = true;
        this.taskCursor.addItem(item, this.nextItemId - 1);
        ++this.nextItemId;
    }

    private void closeMenu() {
        this.menuOpen = false;
        this.hide(2111);
    }

    @Override
    public final void onLayout(final int n, final int n2, final int n3, final int n4, final int n5) {
        boolean b = false;
        if (this.taskCursor != null) {
            // While the menu is open the cursor gets no input, so keys reach the menu through the
            // base class.
            if (!this.menuOpen) {
                b = this.taskCursor.handleInput(n, n2, n3, n4);
            }
            // The label shows a 1-based position over a total that drops by one while
            // getScrollOffset is positive: the cursor at index 2 of 5 rows with offset 0 reads
            // 3/5.
            final int n6 = this.taskCursor.adjustedIndex() + ((this.taskCursor.count() > 0) ? 1 : 0);
            final int n7 = Util.clamp(0, n6, n6);
            this.countLabel.setText(new StringBuffer().append(n7).append("/").append(this.taskCursor.count() + ((this.taskCursor.getScrollOffset() > 0) ? -1 : 0)).toString());
        }
        // Input the cursor has consumed is not passed on to the base class.
        if (!b) {
            super.onLayout(n, n2, n3, n4, n5);
        }
        this.idleTicks += n5;
        // The help pages show once per screen, after more than 10 accumulated units, and only when
        // dirty is set.
        if (this.idleTicks > 10 && this.introPending) {
            this.introPending = false;
            if (this.dirty) {
                UiManager.getInstance();
                UiManager.showPagedList(this.helpText, this);
            }
        }
    }

    @Override
    public final void paint(final Graphics graphics) {
        super.paint(graphics);
        this.taskCursor.paint(graphics);
        if (this.menuOpen) {
            this.taskMenu.paint(graphics);
        }
    }

    @Override
    public final void onSelectionChanged(final int n) {
        if (n == 18) {
            // With the menu up, the centre key acts as a pick, the same as action 1.
            if (this.taskMenu.getActive()) {
                this.onAction((byte)1, this.taskMenu);
                return;
            }
            // The menu opens only when there is at least one row and, outside mode 3, once the
            // goal groups exist.
            if (this.taskCursor.count() > 0 && (this.taskList.recordGroups != null || this.taskMode == 3)) {
                this.taskMenu.clear();
                String[] array = null;
                if (this.taskMode == 0) {
                    array = new String[] { "\u67e5\u770b\u4efb\u52a1", "\u653e\u5f03\u4efb\u52a1" };
                }
                else if (this.taskMode == 1) {
                    array = new String[] { "\u67e5\u770b\u4efb\u52a1", "\u63d2\u5165" };
                }
                else if (this.taskMode == 2) {
                    array = new String[] { "\u67e5\u770b\u4efb\u52a1", "\u63a5\u4efb\u52a1" };
                }
                else if (this.taskMode == 3) {
                    array = new String[] { "\u5bfb\u8def" };
                }
                // The menu width fits the first label plus getContentWidth as padding, which also
                // pads the height; the menu is then centred on both axes.
                this.taskMenu.width = this.font.stringWidth(array[0]) + this.taskMenu.getContentWidth();
                this.taskMenu.height = this.taskMenu.itemHeight * array.length + this.taskMenu.getContentWidth();
                this.taskMenu.left = (GameConfig.boardWidth - this.taskMenu.width) / 2;
                this.taskMenu.top = (GameConfig.screenWidth - this.taskMenu.height) / 2;
                this.taskMenu.updateFont();
                this.taskMenu.setItems(array);
                // Remembered so that cancelling the menu puts the cursor back on this row.
                this.selectedRow = this.taskCursor.getSelectedItem().getKind();
                this.taskMenu.focusChanged(false);
                this.showControl(2111, true);
                this.menuOpen = true;
            }
        }
        else if (n == 19) {
            // Back with the menu closed: mode 1 returns to the chat form, and every other mode
            // closes all screens.
            if (!this.menuOpen) {
                if (this.taskMode != 1) {
                    UiManager.getInstance().openScreen(-1);
                    return;
                }
                this.returnToParent();
            }
            else {
                // Back with the menu open only closes the menu and reselects the saved row.
                this.closeMenu();
                this.taskCursor.notifyOwner(this.selectedRow);
            }
        }
    }

    @Override
    public final void onAction(final byte b, final Widget widget) {
        // Action 1 is a menu pick; the menu is closed before the pick is handled.
        if (b == 1) {
            if (this.taskMenu.getActive()) {
                this.closeMenu();
                final String selectedItem = this.taskMenu.getSelectedItem();
                if (this.taskList.records.size() <= 0) {
                    return;
                }
                // Every pick acts on the record at the cursor's adjustedIndex.
                final TaskEntry taskEntry2 = (TaskEntry) this.taskList.records.elementAt(this.taskCursor.adjustedIndex());
                if (selectedItem.equals("\u67e5\u770b\u4efb\u52a1")) {
                    final TaskDetailScreen taskDetailScreen = (TaskDetailScreen) UiManager.getInstance().openScreen(22);
                    taskDetailScreen.setParent(this);
                    // The detail screen gets taskId only in mode 2 (0 otherwise), plus the task's
                    // value.
                    taskDetailScreen.requestTaskAccept((this.taskMode == 2) ? this.taskId : 0, taskEntry2.value);
                }
                else if (selectedItem.equals("\u653e\u5f03\u4efb\u52a1")) {
                    final String text = new StringBuffer().append("\u4f60\u786e\u5b9a\u653e\u5f03").append(taskEntry2.label).append("?").toString();
                    // The confirm dialog gets this screen as its owner; the abandon itself is
                    // carried out by the action-3 branch below.
                    UiManager.getInstance().showConfirm(this, "\u653e\u5f03\u4efb\u52a1", text);
                }
                else if (selectedItem.equals("\u63d2\u5165")) {
                    final TaskEntry taskEntry3 = (TaskEntry) this.taskList.records.elementAt(this.taskCursor.adjustedIndex());
                    // Two strings go to the chat form, a tagged one and a display one: level 12,
                    // tag T, label Q and value 305 give [TASK_START[12]TQ,305/TASK_END] and
                    // [12]TQ.
                    final String string = new StringBuffer().append("[TASK_START[").append(taskEntry3.level).append("]").append(PlayerProfile.tagLabel(taskEntry3.type)).append(taskEntry3.label).append(",").append(taskEntry3.value).append("/TASK_END]").toString();
                    final String string2 = new StringBuffer().append("[").append(taskEntry3.level).append("]").append(PlayerProfile.tagLabel(taskEntry3.type)).append(taskEntry3.label).toString();
                    this.returnScreen.insertTask(string, string2);
                    this.returnToParent();
                }
                else if (selectedItem.equals("\u63a5\u4efb\u52a1")) {
                    // Accept request 2965 carries the player attributes, the shared taskId and
                    // then the task's value; afterwards 2966 is passed to showMessage.
                    final PacketWriter writer;
                    (writer = new PacketWriter()).writeId(2965);
                    writer.writeInt(GameCanvas.player.attributes);
                    writer.writeInt(this.taskId);
                    writer.writeInt(taskEntry2.value);
                    writer.send(GameCanvas.connection);
                    UiManager.showMessage(null, (short)2966);
                }
                else if (selectedItem.equals("\u5bfb\u8def") && this.taskCursor.count() > 0) {
                    final TaskEntry taskEntry4 = (TaskEntry) this.taskList.records.elementAt(this.taskCursor.adjustedIndex());
                    // The navigation target is the entry's count, width and height fields, passed
                    // through unchanged.
                    FriendNavigator.getInstance().moveTo(taskEntry4.count, taskEntry4.width, taskEntry4.height);
                    UiManager.getInstance().openScreen(-1);
                }
            }
        }
        else if (b == 3) {
            // Action 3 abandons the task under the cursor, hides the path and clears the
            // navigator's map id, then removes the record and its row.
            final int value = ((TaskEntry) this.taskList.records.elementAt(this.taskCursor.adjustedIndex())).value;
            PacketSender.sendTaskAbandon(value);
            GameCanvas.player.hidePath();
            FriendNavigator.getInstance().mapId = 0;
            this.taskList.removeRecord(this.taskCursor.adjustedIndex());
            // If the removed task was the expanded one, its goal rows are taken out too and the
            // offset is reset to 0.
            if (this.taskCursor.adjustedIndex() != this.taskCursor.getScrollOffset() - 1) {
                this.removeItems(new Widget[] { this.taskCursor.getItem(this.taskCursor.adjustedIndex()) });
                this.taskCursor.deleteItem(this.taskCursor.adjustedIndex());
            }
            else {
                this.removeItems(new Widget[] { this.taskCursor.getItem(this.taskCursor.adjustedIndex()) });
                this.taskCursor.deleteItem(this.taskCursor.adjustedIndex());
                this.taskCursor.removeItems(this.taskItems);
                this.taskCursor.setScrollOffset(0);
            }
        }
        else if (b == 7 && this.taskMode == 3) {
            // Action 7 in mode 3 navigates straight to the task without going through the menu.
            if (this.taskList.records.size() > 0) {
                final TaskEntry taskEntry5 = (TaskEntry) this.taskList.records.elementAt(this.taskCursor.adjustedIndex());
                FriendNavigator.getInstance().moveTo(taskEntry5.count, taskEntry5.width, taskEntry5.height);
                UiManager.getInstance().openScreen(-1);
            }
        }
        else if (b == 7 && this.taskMode == 0) {
            if (this.taskCursor.count() <= 0 || this.taskList.recordGroups == null) {
                return;
            }
            // Goals not fetched yet: the index is stored on the list and a request is sent. The
            // reply returns through handleMessage and then onData with state 1, which expands the
            // row.
            if (this.taskList.recordGroups[this.taskCursor.adjustedIndex()] == null) {
                final int value2 = ((TaskEntry) this.taskList.records.elementAt(this.taskCursor.adjustedIndex())).value;
                this.taskList.groupIndex = this.taskCursor.adjustedIndex();
                PacketSender.sendTaskGoalsRequest(value2);
                UiManager.getInstance();
                UiManager.showMessages("", new short[] { 2957 });
            }
            else if (this.taskCursor.adjustedIndex() == this.taskCursor.getScrollOffset() - 1) {
                // The cursor is inside the expanded task, and selected index minus offset gives
                // the goal index: offset 3 with index 5 gives goal 2, while index 2 gives -1 and
                // collapses the task.
                int selectedIndex = this.taskCursor.getSelectedIndex() - this.taskCursor.getScrollOffset();
                if (selectedIndex < 0 || selectedIndex >= this.taskCursor.getItemCount()) {
                    this.toggleExpand();
                    return;
                }
                final Vector vector;
                if ((vector = this.taskList.recordGroups[this.taskCursor.adjustedIndex()]).size() > 0) {
                    selectedIndex = this.taskCursor.getSelectedIndex() - this.taskCursor.getScrollOffset();
                    final ItemTemplate itemTemplate = (ItemTemplate) vector.elementAt(selectedIndex);
                    // A goal row navigates to its template's defense, quality and durability
                    // fields.
                    FriendNavigator.getInstance().moveTo(itemTemplate.defense, itemTemplate.quality, itemTemplate.durability);
                    UiManager.getInstance().openScreen(-1);
                }
            }
            else {
                this.toggleExpand();
            }
        }
    }

    private void removeItems(final Widget[] array) {
        for (int i = 0; i < array.length; ++i) {
            this.removeControl(array[i]);
        }
    }

    /**
     * Expands the task under the cursor, replacing any goal rows already shown, or collapses the
     * task if it is the one already expanded.
     */
    private void toggleExpand() {
        final int adjustedIndex = this.taskCursor.adjustedIndex();
        this.itemIdBase = 2150;
        if (this.expandedIndex != adjustedIndex) {
            final int size = this.taskList.recordGroups[this.taskCursor.adjustedIndex()].size();
            if (this.taskItems != null) {
                this.taskCursor.removeItems(this.taskItems);
                this.removeItems(this.taskItems);
            }
            this.taskItems = new Widget[size];
            final String[] array = new String[size];
            int n = 0;
            for (int i = 0; i < size; ++i) {
                final ItemTemplate itemTemplate;
                // Row text is a help icon, the description with a bracketed suffix of iconKey,
                // quality and durability, and then a path icon placed at boardWidth - 43.
                if ((itemTemplate = (ItemTemplate)this.taskList.recordGroups[adjustedIndex].elementAt(i)).description != null || !itemTemplate.description.equals("")) {
                    array[i] = RichText.imageClipTag("uires/wenhao14", 4);
                    String substring = new StringBuffer().append(itemTemplate.description).append("[").append(itemTemplate.iconKey).append(itemTemplate.quality).append(":").append(itemTemplate.durability).append("]").toString();
                    int n2 = 13;
                    // Text longer than 13 chars keeps the longest prefix of at most 13 chars that
                    // is no wider than 160 px, plus "...": if 13 chars measure 170 px and 12 chars
                    // measure 150 px, 12 chars are kept.
                    if (substring.length() > 13) {
                        while (this.font.stringWidth(substring.substring(0, n2)) > 160 && n2 >= 0) {
                            --n2;
                        }
                        substring = new StringBuffer().append(substring.substring(0, n2)).append("...").toString();
                    }
                    array[i] = new StringBuffer().append(array[i]).append(substring).toString();
                    final String[] array2 = array;
                    final int n3 = i;
                    array2[n3] = new StringBuffer().append(array2[n3]).append(RichText.locateTag(GameConfig.boardWidth - 43)).append(RichText.imageClipTag("uires/_renwuxunlu41", 1)).toString();
                    if (n < this.font.stringWidth(array[i])) {
                        n = this.font.stringWidth(array[i]);
                    }
                    final Widget[] taskItems = this.taskItems;
                    final int n4 = i;
                    final String string = array[i];
                    final TextItem textItem;
                    (textItem = new TextItem(new StringBuffer().append(RichText.locateTag(14)).append(string).toString(), 238, 24, 0, -1, true)).frameColor = 4279941;
                    textItem.setKind(this.itemIdBase++);
                    textItem.extra = 13090217;
                    textItem.fillColor = 16051677;
                    textItem.highlightColor = -1;
                    textItem.highlighted2 = true;
                    taskItems[n4] = textItem;
                }
            }
            this.expandedIndex = adjustedIndex;
            // The goal rows go in after the task's own row.
            this.taskCursor.insertItems(this.taskItems, adjustedIndex);
        }
        else {
            // Collapsing resets the offset, so the count label and the abandon branch no longer
            // treat any row as expanded.
            this.expandedIndex = -1;
            this.taskCursor.setScrollOffset(0);
            if (this.taskItems != null) {
                this.taskCursor.removeItems(this.taskItems);
                this.removeItems(this.taskItems);
            }
            this.taskItems = null;
        }
    }

    private void returnToParent() {
        // Leaves this screen, then shows the chat form that opened mode 1.
        UiManager.getInstance().goBack();
        MyMIDlet.setDisplayable(this.returnScreen);
    }

    @Override
    public final void onData(final Object o) {
        // Only callbacks from this screen's own list are handled.
        if (o != this.taskList) {
            return;
        }
        // State 0 is a full reload: the cursor is cleared and refilled, with a single placeholder
        // row when there are no tasks.
        if (this.taskList.state == 0) {
            this.taskCursor.clear();
            if (this.taskList.records.size() <= 0) {
                this.addTitleItem("\u5f53\u524d\u6ca1\u6709\u4efb\u52a1");
            }
            else {
                final String[] array = new String[this.taskList.records.size()];
                for (int i = 0; i < array.length; ++i) {
                    final TaskEntry taskEntry2 = (TaskEntry) this.taskList.records.elementAt(i);
                    array[i] = NameFormatter.getWenhaoIcon(taskEntry2.quality);
                    final String[] array2 = array;
                    final int n = i;
                    // Each row holds an icon chosen by quality, a coloured tag and level, the
                    // label, and a path icon at boardWidth - 43 (frame 1 in mode 3, frame 0
                    // otherwise).
                    array2[n] = new StringBuffer().append(array2[n]).append(RichText.colorTag(12861747)).append(PlayerProfile.tagLabel(taskEntry2.type)).append("[").append(taskEntry2.level).append("]").append(RichText.colorTag(2631721)).append(taskEntry2.label).append(RichText.locateTag(GameConfig.boardWidth - 43)).append(RichText.imageClipTag("uires/_renwuxunlu41", (this.taskMode == 3) ? 1 : 0)).toString();
                    this.addTitleItem(array[i]);
                }
            }
            this.taskList.state = 0;
        }
        else if (this.taskList.state == 1) {
            // A goal group has arrived: expands whichever row the cursor is on, then puts the list
            // back to state 0.
            this.toggleExpand();
            this.taskList.state = 0;
        }
    }

    @Override
    public final boolean handleMessage(final PacketReader packetReader) {
        // Every packet goes to the list, whose answer decides whether it counts as handled.
        return this.taskList.handlePacket(packetReader);
    }

    /**
     * Call right after opening the screen: sets the title and sends the request for the mode. Any
     * mode other than 1, 2 or 3 is loaded the same way as mode 0.
     */
    public final void setMode(final int taskMode, final int taskId) {
        this.taskMode = taskMode;
        this.taskId = taskId;
        if (this.taskMode == 1) {
            super.title = "\u63d2\u5165\u4efb\u52a1";
            PacketSender.sendRefresh();
            UiManager.showMessage(null, (short)2955);
        }
        else if (this.taskMode == 2) {
            super.title = "\u5171\u4eab\u4efb\u52a1";
            // Mode 2 request 2963 carries the player attributes and taskId; afterwards 2964 is
            // passed to showMessage.
            final PacketWriter writer;
            (writer = new PacketWriter()).writeId(2963);
            writer.writeInt(GameCanvas.player.attributes);
            writer.writeInt(taskId);
            writer.send(GameCanvas.connection);
            UiManager.showMessage(null, (short)2964);
        }
        else if (this.taskMode == 3) {
            super.title = "\u53ef\u63a5\u4efb\u52a1";
            PacketSender.sendAvailableTasksRequest(GameCanvas.player.attributes);
            UiManager.showMessage(null, (short)2968);
        }
        else {
            super.title = "\u5f53\u524d\u4efb\u52a1";
            PacketSender.sendRefresh();
            UiManager.showMessage(null, (short)2955);
        }
    }

    /**
     * Must be called before a mode-1 insert or back, since both use the chat form.
     */
    public final void setReturnScreen(final ChatInputForm returnScreen) {
        this.returnScreen = returnScreen;
    }
}
