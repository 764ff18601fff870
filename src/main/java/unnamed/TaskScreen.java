/*
 * Runs a task screen with five tabs. Tabs 0 and 1 show server-backed record lists through a
 * scrollable menu box. Tabs 2 to 4 show activity lists in a rich text list. Each tab's data is
 * requested from the server on its first visit; replies arrive through handleMessage, or through
 * onData for record lists, and rebuild the rows. On tab 0, key 18 opens a two-option popup and
 * action 7 expands or collapses a record's goal rows in the menu box. On tabs 2 to 4, action 15
 * requests details for the selected activity, and each reply is cached for reuse.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TaskScreen extends ScreenBase {
    /**
     * Tab strip whose selected index picks the branch in refreshView, handleMessage,
     * onSelectionChanged and onAction.
     */
    private SegmentedTabBar tabBar;
    private RichTextList listView;
    /**
     * Activity entries for tabs 2, 3 and 4 at slots 0, 1 and 2. A null slot means the tab has not
     * been requested yet.
     */
    private Vector taskLists[] = new Vector[3];
    /**
     * Detail replies already received, matched by sequence against an activity's recordId so a
     * repeated request is answered locally.
     */
    private Vector pendingInfos;
    private RecordList questList;
    private RecordList chainList;
    /**
     * Whichever of questList or chainList the visible tab uses; onData ignores notifications from
     * any other list.
     */
    private RecordList currentList;
    /**
     * Created lazily on the first visit to tab 0 or 1, with the list view's bounds, so it is null
     * until then and every use outside those tabs checks for that.
     */
    private ScrollableItemList menuBox;
    /**
     * Child rows currently inserted under an expanded record, or null when nothing is expanded.
     */
    private Widget menuItems[];
    /**
     * Menu index of the expanded record; -1 means none, so the next toggle always expands.
     */
    private int expandedIndex = -1;
    /**
     * Kind id given to the next menu row; addMenuItem also passes the id just below it to addItem.
     */
    private int nextItemId = 2113;
    private OptionList popupMenu;
    private boolean popupOpen;
    /**
     * Kind of the menu row selected when the popup opened, passed back to the menu box when key 19
     * closes the popup.
     */
    private int savedSelection = 0;
    /**
     * Kind id for the next child row; toggleItemDetail resets it to 2150 on every call.
     */
    private int nextCommandId = 2150;

    public final boolean loadResources() {
        titleVisible = true;
        popupMenu = (OptionList)findControl(10076);
        tabBar = (SegmentedTabBar)findControl(6202);
        tabBar.showIcons = false;
        listView = (RichTextList)findControl(10132);
        listView.setMode(1);
        listView.highlightColor = 0xDECBA8;
        listView.setFocused(false);
        pendingInfos = new Vector();
        // Post-increments the shared counter, so dirty is true only while it read 0 or 1 before
        // this call: the first two loads see true, later loads false.
        dirty = ixvobex.GameCanvas.getInstance().saveFlagB++ < 2;
        helpText = RichText.create("\u4e0a\u4e0b\u952e\uff1a\u5207\u6362\u4efb\u52a1NEWLINE\u4e2d\u952e\uff1a\u4efb\u52a1\u5bfb\u8defNEWLINE\u5de6\u8f6f\u952e\uff1a\u67e5\u770b\u653e\u5f03NEWLINE\u53f3\u8f6f\u952e\uff1a\u5173\u95ed\u754c\u9762", GameConfig.boardWidth - 60);
        return super.loadResources();
    }

    /**
     * Appends one single-line row to the menu box and advances nextItemId, so successive rows get
     * consecutive kinds.
     */
    private void addMenuItem(String label) {
        TextItem item = new TextItem(label, 238, 24, 0x100000, -1, true);
        item.setKind(nextItemId);
        item.extra = 0xEADBC0;
        item.highlightColor = -1;
        item.highlighted2 = true;
        menuBox.addItem(item, nextItemId - 1);
        nextItemId++;
    }

    /**
     * Clears the flag before hiding control 10076, so paint and onLayout stop treating the popup
     * as open.
     */
    private void closePopup() {
        popupOpen = false;
        hide(10076);
    }

    /**
     * Rebuilds the view for the selected tab. Tabs 0 and 1 bind currentList and either send the
     * first request or replay onData with cached records. Tabs 2 to 4 either request activity type
     * selected-1 into a new vector or refill rows from the existing one.
     */
    private void refreshView() {
        listView.clear();
        int selected;
        switch (selected = tabBar.getSelectedIndex()) {
            case 0:
                ((TextItem)findControl(10131)).setText("\u3010\u5de6\u952e-\u83dc\u5355  \u4e2d\u952e-\u5bfb\u8def\u3011");
                leftFrame = 0;
                if (menuBox == null) {
                    menuBox = new ScrollableItemList(listView.width, listView.height, this, listView.left, listView.top);
                }
                listView.setFocused(false);
                // First visit: the new list is registered before the request goes out, so the
                // reply reaches this screen through onData.
                if (questList == null) {
                    questList = new RecordList();
                    currentList = questList;
                    currentList.setCurrent(this, false);
                    ixvobex.PacketSender.sendRefresh();
                    ixvobex.UiManager.showMessage(null, (short) 2955);
                } else {
                    currentList = questList;
                    currentList.setCurrent(this, false);
                    // Cached data is rendered synchronously by calling onData directly with the
                    // bound list.
                    onData(currentList);
                }
                menuBox.setVisible(true);
                break;

            case 1:
                ((TextItem)findControl(10131)).setText("\u3010\u5de6\u952e-\u5bfb\u8def  \u4e2d\u952e-\u5bfb\u8def\u3011");
                leftFrame = 0;
                if (menuBox == null) {
                    menuBox = new ScrollableItemList(listView.width, listView.height, this, listView.left, listView.top);
                }
                listView.setFocused(false);
                if (chainList == null) {
                    chainList = new RecordList();
                    currentList = chainList;
                    currentList.setCurrent(this, false);
                    ixvobex.PacketSender.sendAvailableTasksRequest(ixvobex.GameCanvas.player.attributes);
                    ixvobex.UiManager.showMessage(null, (short) 2968);
                } else {
                    currentList = chainList;
                    currentList.setCurrent(this, false);
                    onData(currentList);
                }
                menuBox.setVisible(true);
                break;
            case 2:
                ((TextItem)findControl(10131)).setText("\u3010\u5de6\u952e-\u5bfb\u8def  \u4e2d\u952e-\u67e5\u770b\u3011");
                leftFrame = 11;
                if (menuBox != null) {
                    menuBox.setVisible(false);
                }
                // Tab 2 uses slot 0 and request type 1. The vector is created before the request,
                // so handleMessage can append into it when the reply arrives.
                if (taskLists[selected - 2] == null) {
                    taskLists[selected - 2] = new Vector(16,8);
                    ixvobex.PacketSender.sendActivitiesRequest((byte) (selected - 1));
                    ixvobex.UiManager.showMessage(null, (short) 2128);
                } else {
                    fillRows(true);
                }
                listView.setFocused(true);
                showControl(listView, true);
                listView.resetScroll();
                bringToFront(listView);
                break;
            case 3:
            case 4:
                ((TextItem)findControl(10131)).setText("\u3010\u5de6\u952e-\u5bfb\u8def  \u4e2d\u952e-\u67e5\u770b\u3011");
                leftFrame = 11;
                if (menuBox != null) {
                    menuBox.setVisible(false);
                }
                // Tabs 3 and 4 map to slots 1 and 2 and request types 2 and 3, with smaller
                // vectors than tab 2.
                if (taskLists[selected - 2] == null) {
                    taskLists[selected - 2] = new Vector(8,4);
                    ixvobex.PacketSender.sendActivitiesRequest((byte) (selected - 1));
                    ixvobex.UiManager.showMessage(null, (short) 2128);
                } else {
                    fillRows(true);
                }
                listView.setFocused(true);
                showControl(listView, true);
                listView.resetScroll();
                bringToFront(listView);
                break;
            default:
                break;
        }
        // The column header above the right-hand values switches for tab 4, matching the yes/no
        // column fillRows writes for that tab.
        if (selected == 4) {
            ((TextItem)findControl(10130)).setText("\u662f\u5426\u5237\u65b0");
        } else {
            ((TextItem)findControl(10130)).setText("\u9002\u5408\u7b49\u7ea7");
        }
    }

    /**
     * Selects tab index and rebuilds it, without the repaint that onLayout does.
     */
    public final void triggerSoftKey(int index) {
        tabBar.setSelectedIndex(index);
        refreshView();
    }

    /**
     * Tabs 0 and 1 hand every packet to the bound record list. Otherwise command 2128 fills an
     * activity list and 2130 delivers a detail text; other commands return false as unhandled.
     */
    public final boolean handleMessage(PacketReader reader) {
        if (tabBar.getSelectedIndex() < 2) {
            return currentList.handlePacket(reader);
        }
        short cmd;
        switch (cmd = reader.getCommand()) {
            case 2128:
                byte listType = reader.readByte();
                // A reply is only parsed if its type still matches the open tab (type = tab - 1).
                // A late reply for another tab leaves that tab's vector untouched.
                if (listType == tabBar.getSelectedIndex() - 1) {
                    byte count = reader.readByte();
                    for (int i = 0; i < count; i++) {
                        ActivityEntry entry = new ActivityEntry();
                        entry.recordId = reader.readInt();
                        entry.label = reader.readString();
                        entry.flag = reader.readByte();
                        entry.kind = reader.readByte();
                        entry.amount = reader.readInt();
                        entry.width = reader.readShort();
                        entry.height = reader.readShort();
                        // Only tab 4 replies carry the extra level byte, so reading it on other
                        // tabs would misalign the stream.
                        if (4 == tabBar.getSelectedIndex()) {
                            entry.level = reader.readByte();
                        } else {
                            entry.level = 0;
                        }
                        // Entries whose range flag..kind contains the player's level are appended;
                        // the rest are pushed to the front. For example, at level 30 an entry
                        // 25-35 goes to the end and 40-50 goes to index 0.
                        if (entry.flag <= ixvobex.GameCanvas.player.level && entry.kind >= ixvobex.GameCanvas.player.level) {
                            taskLists[listType - 1].addElement(entry);
                        } else {
                            taskLists[listType - 1].insertElementAt(entry, 0);
                        }
                    }
                    fillRows(true);
                    listView.resetScroll();
                } else if (taskLists[listType - 1].isEmpty()) {
                    // The tab was left before its reply came, so it is asked for again on its next visit.
                    taskLists[listType - 1] = null;
                }
                invalidate();
                break;
            case 2130:
                int sequence = reader.readInt();
                String content = reader.readString();
                // The reply is cached before display, so requestDetail can reuse it for the same
                // sequence without a new round trip.
                ChatEntry info = new ChatEntry(this, sequence, content);
                pendingInfos.addElement(info);
                ixvobex.UiManager.getInstance();
                // buildDetailPanel reads the currently selected row, so the panel assumes the
                // selection has not moved since the request.
                ixvobex.UiManager.showPagedList(buildDetailPanel(info.label), this);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * On tabs 2 to 4, shows a cached detail for the selected activity, or sends command 2129 with
     * the player's attributes and the activity id and waits for reply 2130.
     */
    private void requestDetail() {
        if (tabBar.getSelectedIndex() > 1) {
            boolean found = false;
            // Rows map to the vector from the end: row r reads element size-1-r, so with 5 rows,
            // row 0 is element 4.
            int	taskId = ((ActivityEntry)taskLists[tabBar.getSelectedIndex() - 2].elementAt(listView.items.size() - listView.getSelectedIndex() - 1)).recordId;
            if (pendingInfos != null) {
                for (int j = 0; j < pendingInfos.size() && !found; j++) {
                    ChatEntry entry = (ChatEntry)pendingInfos.elementAt(j);
                    if (entry.sequence == taskId) {
                        ixvobex.UiManager.getInstance();
                        ixvobex.UiManager.showPagedList(buildDetailPanel(entry.label), this);
                        found = true;
                    }
                }
            }
            if (!found) {
                PacketWriter writer = new PacketWriter();
                writer.writeId(2129);
                writer.writeInt(ixvobex.GameCanvas.player.attributes);
                writer.writeInt(taskId);
                writer.send(ixvobex.GameCanvas.connection);
                ixvobex.UiManager.showMessages("\u6b63\u5728\u8bf7\u6c42\u8be6\u7ec6\u67e5\u770b\u4fe1\u606f...", new short[] {2130});
            }
        }
    }

    /**
     * The menu box sees input first while visible and no popup is open. Actions 11/15 and 12/16
     * then switch tabs regardless of that result, and only unhandled input falls through to the
     * base class.
     */
    public final void onLayout(int keyCode, int action, int keyState, int key3, int key4) {
        boolean handled;
        handled = false;
        if (menuBox != null && menuBox.isVisible() && !popupOpen) {
            handled = menuBox.handleInput(keyCode, action, keyState, key3);
        }
        switch (action) {
            case 11:
            case 15:
                tabBar.selectPrevious();
                refreshView();
                invalidate();
                listView.resetScroll();
                handled = true;
                break;

            case 12:
            case 16:
                tabBar.selectNext();
                refreshView();
                invalidate();
                listView.resetScroll();
                handled = true;
                break;
        }
        if (!handled) {
            super.onLayout(keyCode, action, keyState, key3, key4);
        }
    }

    /**
     * Key 18 acts on the selection per tab, key 19 closes the popup or leaves the screen, and keys
     * 13/14 only repaint while the list view is active.
     */
    public final void onSelectionChanged(int key) {
        if (key == 18) {
            TaskEntry rec1;
            switch (tabBar.getSelectedIndex()) {
                case 1:
                    if (currentList.records.size() <= 0) {
                        break;
                    }
                    // Tab 1 navigates to the selected record's stored coordinates (count, width,
                    // height) and closes the screen.
                    rec1 = (TaskEntry)currentList.records.elementAt(menuBox.getSelectedIndex());
                    FriendNavigator.getInstance().moveTo(rec1.count, rec1.width, rec1.height);
                    ixvobex.UiManager.getInstance().openScreen(-1);
                    break;
                case 0:
                    // The popup opens only when it is not already focused, there are rows, and
                    // goal groups exist; otherwise the key is treated as a popup confirmation
                    // through onAction.
                    if (!popupMenu.getFocused() && menuBox.count() > 0 && questList.recordGroups != null) {
                        popupMenu.clear();
                        String menuItems[];
                        menuItems = (new String[] {
                            "\u67e5\u770b\u4efb\u52a1", "\u653e\u5f03\u4efb\u52a1"
                        });
                        // Width is the first option's text width plus the content padding; height
                        // is one item height per option plus the same padding.
                        popupMenu.width = font.stringWidth(menuItems[0]) + popupMenu.getContentWidth();
                        popupMenu.height = popupMenu.itemHeight * menuItems.length + popupMenu.getContentWidth();
                        // Horizontally centred on boardWidth; vertically on screenWidth. With
                        // width 100 and boardWidth 240, left = 70.
                        popupMenu.left = (GameConfig.boardWidth - popupMenu.width) / 2;
                        popupMenu.top = (GameConfig.screenWidth - popupMenu.height) / 2;
                        popupMenu.updateFont();
                        bringToFront(popupMenu);
                        popupMenu.setItems(menuItems);
                        savedSelection = menuBox.getSelectedItem().getKind();
                        popupMenu.focusChanged(false);
                        showControl(10076, true);
                        popupOpen = true;
                    } else {
                        onAction((byte) 1, popupMenu);
                    }
                    break;
                case 2:
                case 3:
                case 4:
                    ActivityEntry rec;
                    // Uses the same reversed row-to-element mapping as requestDetail, then
                    // navigates to the activity's amount/width/height coordinates.
                    if ((rec = (ActivityEntry)taskLists[tabBar.getSelectedIndex() - 2].elementAt(listView.items.size() - listView.getSelectedIndex() - 1)) != null) {
                        FriendNavigator.getInstance().moveTo(rec.amount, rec.width, rec.height);
                        ixvobex.UiManager.getInstance().openScreen(-1);
                    } else
                        ixvobex.UiManager.showError("\u83b7\u53d6\u6d3b\u52a8\u5730\u70b9\u5931\u8d25");
                    break;
                default:
                    break;
            }
        } else if (key == 19) {
            if (!popupOpen) {
                ixvobex.UiManager.getInstance().openScreen(-1);
            } else {
                closePopup();
                // Hands the menu box back the row kind saved when the popup opened.
                menuBox.notifyOwner(savedSelection);
            }
        } else if (listView.getActive() && (key == 13 || key == 14)) {
            invalidate();
        }
    }

    /**
     * Unregisters this screen from every record list before the base cleanup, so later replies do
     * not call onData on a released screen.
     */
    public final void releaseMemory() {
        if (questList != null) {
            questList.removeListener(this);
        }
        if (chainList != null) {
            chainList.removeListener(this);
        }
        if (currentList != null) {
            currentList.removeListener(this);
        }
        super.releaseMemory();
        System.gc();
    }

    /**
     * The menu box and popup are not regular controls, so they are drawn after the base screen,
     * popup last so it stays on top.
     */
    public final void paint(Graphics g) {
        super.paint(g);
        if (menuBox != null) {
            menuBox.paint(g);
        }
        if (popupOpen) {
            popupMenu.paint(g);
        }
    }

    /**
     * Builds the detail panel from a comma-separated reply, which must hold at least four fields;
     * fields 0 to 3 go into four labelled lines under the selected activity's name.
     */
    private RichText buildDetailPanel(String infoText) {
        int colorCode = 0;
        String strings[] = Util.splitString(infoText, ',');
        String detail = "";
        ActivityEntry rec1 = (ActivityEntry)taskLists[tabBar.getSelectedIndex() - 2].elementAt(listView.items.size() - listView.getSelectedIndex() - 1);
        if (rec1.flag <= ixvobex.GameCanvas.player.level && rec1.kind >= ixvobex.GameCanvas.player.level) {
            colorCode = 1;
            detail = detail + RichText.colorTag(GameConfig.palette[2]);
        }
        // Centres the name in a panel three quarters of boardWidth wide. With boardWidth 240 and a
        // name 60 pixels wide: (180 - 60) / 2 = 60.
        int num = (GameConfig.boardWidth * 3) / 4 - GameConfig.smallFont.stringWidth(rec1.label);
        num /= 2;
        detail = detail + RichText.locateTag(num);
        detail = detail + rec1.label;
        // Colour is reset after the name only if it was set, so the labelled lines use the default
        // colour.
        if (colorCode != 0) {
            detail = detail + RichText.colorTag(0);
        }
        detail = detail + "NEWLINE\u5f00\u653e\u65f6\u95f4:" + strings[0];
        detail = detail + "NEWLINE\u9002\u5408\u7b49\u7ea7:" + strings[1];
        detail = detail + "NEWLINE\u73a9\u6cd5\u76ee\u7684:" + strings[2];
        detail = detail + "NEWLINE\u4ea7\u51fa\u5185\u5bb9:" + strings[3];
        RichText layout = RichText.create(detail, (GameConfig.boardWidth * 3) / 4);
        return layout;
    }

    /**
     * Removes each given widget from the screen's controls; the menu box rows themselves are
     * removed separately by the callers.
     */
    private void addMenuItems(Widget items[]) {
        for (int i = 0; i < items.length; i++) {
            removeControl(items[i]);
        }

    }

    /**
     * Action 1 applies the popup choice, 3 abandons the selected record, 7 navigates or expands
     * per tab, 15 requests activity details, and 23 rebuilds after a tab change on control 6202.
     */
    public final void onAction(byte action, Widget source) {
        TaskEntry rec1;
        if (action == 1) {
            if (popupMenu.getFocused()) {
                closePopup();
                String item = popupMenu.getSelectedItem();
                // adjustedIndex is used here, rather than the raw selection, to pick the record
                // behind the selected row.
                TaskEntry rec = (TaskEntry)questList.records.elementAt(menuBox.adjustedIndex());
                // The first option opens screen 22 for the record's value; the second asks for
                // confirmation, whose answer comes back as action 3.
                if (item.equals("\u67e5\u770b\u4efb\u52a1")) {
                    TaskDetailScreen shopScr;
                    shopScr = (TaskDetailScreen)ixvobex.UiManager.getInstance().openScreen(22);
                    shopScr.setParent(this);
                    shopScr.requestTaskAccept(0, rec.value);
                } else if (item.equals("\u653e\u5f03\u4efb\u52a1")) {
                    String delTaskStr = "\u4f60\u786e\u5b9a\u653e\u5f03" + rec.label + "?";
                    ixvobex.UiManager.getInstance().showConfirm(this, "\u653e\u5f03\u4efb\u52a1", delTaskStr);
                }
            }
        } else if (action == 3) { // abandon the selected quest
            // Abandons on the server and then removes the record locally, with its group slot.
            int recordIndex = menuBox.adjustedIndex();
            rec1 = (TaskEntry)currentList.records.elementAt(recordIndex);
            ixvobex.PacketSender.sendTaskAbandon(rec1.value);
            ixvobex.GameCanvas.player.clearPath();
            currentList.removeRecord(recordIndex);
            // When the selected row sits just before the scroll offset, the expanded child rows
            // are removed as well and the offset is reset to 0, since they belong to the deleted
            // record.
            if (menuBox.getSelectedIndex() == menuBox.getScrollOffset() - 1) {
                Widget widget[] = new Widget[1];
                widget[0] = menuBox.getItem(menuBox.getSelectedIndex());
                addMenuItems(widget);
                menuBox.deleteItem(menuBox.getSelectedIndex());
                menuBox.removeItems(menuItems);
                menuBox.setScrollOffset(0);
            } else {
                Widget widget[] = new Widget[1];
                widget[0] = menuBox.getItem(menuBox.getSelectedIndex());
                addMenuItems(widget);
                menuBox.deleteItem(menuBox.getSelectedIndex());
            }
            invalidate();
        } else if (action == 7 && tabBar.getSelectedIndex() == 1) {
            // Empty list does nothing; otherwise it navigates like key 18 on tab 1.
            if (currentList.records.size() <= 0) {
            } else {
                rec1 = (TaskEntry)currentList.records.elementAt(menuBox.getSelectedIndex());
                FriendNavigator.getInstance().moveTo(rec1.count, rec1.width,rec1.height);
                ixvobex.UiManager.getInstance().openScreen(-1);
            }
        } else if (action == 7 && tabBar.getSelectedIndex() == 0) { // Group or quest item selection
            if (menuBox.count() <= 0 || currentList.recordGroups == null) {
                return;
            }
            // Goals not yet loaded: the index is stored on the list and a request is sent. The
            // reply reaches onData with state 1, which then expands the rows.
            if (currentList.recordGroups[menuBox.adjustedIndex()] == null) {
                TaskEntry rec = (TaskEntry)currentList.records.elementAt(menuBox.adjustedIndex());
                int taskId = rec.value;
                currentList.groupIndex = menuBox.adjustedIndex();
                ixvobex.PacketSender.sendTaskGoalsRequest(taskId);
                ixvobex.UiManager.showMessages("", new short[] {2957});
            } else if (menuBox.adjustedIndex() == menuBox.getScrollOffset() - 1) {
                // Offset of the selection within the expanded child rows. Outside 0..count-1 it is
                // the header row itself, so the group collapses.
                int itemIndex = menuBox.getSelectedIndex() - menuBox.getScrollOffset();
                if (itemIndex < 0 || itemIndex >= menuBox.getItemCount()) {
                    toggleItemDetail();
                } else {
                    Vector group = currentList.recordGroups[menuBox.adjustedIndex()];
                    if (group.size() > 0) {
                        ItemTemplate entry;
                        // A child row navigates to that goal's defense/quality/durability
                        // coordinates.
                        entry = (ItemTemplate)group.elementAt(menuBox.getSelectedIndex() - menuBox.getScrollOffset());
                        FriendNavigator.getInstance().moveTo(entry.defense, entry.quality,entry.durability);
                        ixvobex.UiManager.getInstance().openScreen(-1);
                    }
                }
            } else {
                toggleItemDetail();
            }
        } else if (action == 15) {
            requestDetail();
        } else if (action == 23) { // Tab selection changed
            if (source.kind == 6202) {
                refreshView();
                invalidate();
                listView.resetScroll();
            }
        }
        invalidate();
    }

    /**
     * Rebuilds the menu only for the bound list. State 0 renders records as rows; state 1 means
     * goals arrived, so the pending record is expanded.
     */
    public final void onData(Object obj) {
        if (obj != currentList) {
            return;
        }
        if (currentList.state == 0) {
            menuBox.clear();
            if (currentList.records.size() <= 0) {
                addMenuItem("\u5f53\u524d\u6ca1\u6709\u4efb\u52a1");
                if (tabBar.getSelectedIndex() == 0) {
                    // An empty list on tab 0 simulates action 12, moving on to the next tab.
                    onLayout(0, 12, -1, -1, 0);
                }
            } else {
                String newRecords[] = new String[currentList.records.size()];
                for (int i = 0; i < newRecords.length; i++) {
                    TaskEntry rec = (TaskEntry)currentList.records.elementAt(i);
                    newRecords[i] = NameFormatter.getWenhaoIcon(rec.quality);
                    // Each row is quality icon, type tag and level in red, the label in dark text,
                    // then an icon aligned 43 pixels from the right edge of the list.
                    newRecords[i] = newRecords[i] + RichText.colorTag(0xC44133) + PlayerProfile.tagLabel(rec.type) + "[" + rec.level + "]";
                    newRecords[i] = newRecords[i] + RichText.colorTag(0x282829) + rec.label + RichText.locateTag(listView.width - 43) + RichText.imageClipTag("uires/_renwuxunlu41", tabBar.getSelectedIndex());
                    addMenuItem(newRecords[i]);
                }
            }
            // State is set back to 0 after each handled notification.
            currentList.state = 0;
        } else if (currentList.state == 1) {
            toggleItemDetail();
            currentList.state = 0;
        }
    }

    /**
     * Expands the selected record's goal rows, replacing any other expanded group, or collapses
     * them if that record is already expanded. It reads questList.recordGroups, so that group must
     * be loaded first.
     */
    private void toggleItemDetail() {
        int selectedIndex = menuBox.adjustedIndex();
        nextCommandId = 2150;
        if (expandedIndex != selectedIndex) {
            int itemCount = questList.recordGroups[menuBox.adjustedIndex()].size();
            // Rows of a previously expanded record are taken out of the menu box and the screen
            // before the new set is built.
            if (menuItems != null) {
                menuBox.removeItems(menuItems);
                addMenuItems(menuItems);
            }
            menuItems = new Widget[itemCount];
            String strings[] = new String[itemCount];
            int maxWidth = 0;
            for (int i = 0; i < itemCount; i++) {
                ItemTemplate entry;
                entry = (ItemTemplate)questList.recordGroups[selectedIndex].elementAt(i);
                if (entry.description == null && entry.description.equals("")) {
                } else {
                    strings[i] = RichText.imageClipTag("uires/wenhao14", 4);
                    String entryStr = entry.description + "[" + entry.iconKey + entry.quality + ":" + entry.durability + "]";
                    // Text over 13 characters is cut to the longest prefix of at most 13
                    // characters that fits in 160 pixels, then given an ellipsis.
                    int len = 13;
                    if (entryStr.length() > 13) {
                        // shorten until the text fits in 160 pixels
                        for (; font.stringWidth(entryStr.substring(0, len)) > 160 && len >= 0; len--) {
                        }
                        entryStr = entryStr.substring(0, len) + "...";
                    }
                    strings[i] = strings[i] + entryStr;
                    strings[i] = strings[i] + RichText.locateTag(listView.width - 43) + RichText.imageClipTag("uires/_renwuxunlu41", 1);
                    if (maxWidth < font.stringWidth(strings[i])) {
                        maxWidth = font.stringWidth(strings[i]);
                    }
                    // Child rows are indented by 14 pixels and drawn in their own frame and fill
                    // colours, so they stand apart from record rows.
                    menuItems[i] = new TextItem(RichText.locateTag(7 * 2) + strings[i], 238, 24, 0, -1, true);
                    ((TextItem)menuItems[i]).frameColor = 4279941;
                    ((TextItem)menuItems[i]).setKind(nextCommandId++);
                    ((TextItem)menuItems[i]).extra = 0xC7BDA9;
                    ((TextItem)menuItems[i]).fillColor = 0xF4EDDD;
                    ((TextItem)menuItems[i]).highlightColor = -1;
                    ((TextItem)menuItems[i]).highlighted2 = true;
                }
            }
            expandedIndex = selectedIndex;
            // Child rows are inserted at the expanded record's index and the index is remembered,
            // so a second toggle on it collapses.
            menuBox.insertItems(menuItems, selectedIndex);
        } else {
            expandedIndex = -1;
            // Collapsing also resets the scroll offset, which onAction compares against the
            // selection to detect an expanded header.
            menuBox.setScrollOffset(0);
            if (menuItems != null) {
                menuBox.removeItems(menuItems);
                addMenuItems(menuItems);
            }
            menuItems = null;
        }
    }

    /**
     * Rebuilds the list rows for tab 2, 3 or 4 from its vector in stored order, so the vector must
     * already exist.
     */
    private void fillRows(boolean dontCheck2) {
        int tType = tabBar.getSelectedIndex() - 2;
        listView.clear();
        int vid = tType;
        int size = taskLists[vid].size();
        for (int i = 0; i < size; i++) {
            ActivityEntry entry = (ActivityEntry)taskLists[vid].elementAt(i);
            String label = "";
            // An entry is coloured when the player's level lies between flag and kind inclusive,
            // the same test handleMessage uses when placing it.
            if (entry.flag <= ixvobex.GameCanvas.player.level && entry.kind >= ixvobex.GameCanvas.player.level) {
                label = label + RichText.colorTag(GameConfig.palette[2]);
            }
            label = label + entry.label;
            // Aligns the value column with control 10130, the header whose text refreshView sets.
            label = label + RichText.locateTag(findControl(10130).left - listView.left);
            if (tabBar.getSelectedIndex() == 4) {
                // On tab 4 a level of 0 gives one mark in palette colour 6; any other level gives
                // the other mark.
                if (entry.level == 0) {
                    label = label + RichText.colorTag(GameConfig.palette[6]);
                    label = label + "\u5426";
                } else {
                    label = label + "\u662f";
                }
            } else {
                // Other tabs show the level range as flag-kind, for example 10-20.
                label = label + entry.flag + "-" + entry.kind;
            }
            listView.addItem(label);
        }
    }
}
