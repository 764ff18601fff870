/*
 * Shows one category of titles at a time, chosen with a four-tab bar, in a two-column grid, with a
 * detail panel, a hint holding the player's current title and a pop-up action menu. Each tab's
 * list is held in itemData and is fetched on first use by requesting category tab index + 1.
 * Replies reach itemData through handleMessage, and onData then acts on itemData.state: 1 fills
 * the grid, 2 shows detail, and 3 redraws the cell and the hint, each resetting the state to 0.
 * Menu choices send change or take-off packets that carry the player's attributes value.
 */
package unnamed;

import ixvobex.GameCanvas;
import ixvobex.PacketSender;
import ixvobex.UiManager;

/**
 * Title screen: lists the titles of the selected category and lets the player
 * view, change or take off the current title.
 */
public final class PartnerTrainScreen extends ScreenBase {

    /**
     * Holds the per-tab lists plus currentList, selectedIndex and state, which the reply handling
     * shares with this screen; null until loadResources runs.
     */
    private GroupMenu itemData;
    private SegmentedTabBar tabBar;
    private ItemGrid listView;
    private OptionList actionMenu;
    private RichTextList infoPanel;
    private TextItem hintLabel;

    public final boolean loadResources() {
        ((RichTextList) findControl(2611)).clear();
        ((TextItem) findControl(2616)).setText("");
        tabBar = (SegmentedTabBar) findControl(2609);
        // Four tab labels with one byte each, passed through as given; tab index i later requests
        // category i + 1.
        tabBar.setItems(tabBar.width, 4,
                new String[]{"\u4efb\u52a1", "\u533a\u57df", "\u7ade\u6280", "\u7cfb\u7edf"},
                new byte[]{13, 11, 9, 3});
        infoPanel = (RichTextList) findControl(2611);
        actionMenu = (OptionList) findControl(2615);
        listView = (ItemGrid) findControl(2610);
        hintLabel = (TextItem) findControl(2616);
        showHint(GameCanvas.player.title);
        infoPanel.clear();
        // Makes two columns: each cell is half the grid width less 8, e.g. a width of 168 gives
        // cells of 80 by 20 pixels.
        listView.setCellSize((listView.width - 8) / 2, 20);
        listView.focusColor = 0x361f31;
        listView.updateFont();
        itemData = new GroupMenu();
        itemData.setCurrent(this, false);
        // Only the first tab is requested up front; the other tabs are requested when populateList
        // finds no list for them.
        PacketSender.sendTitleListRequest((byte) 1);
        UiManager.showMessages("\u8bf7\u6c42", new short[]{4007});
        return super.loadResources();
    }

    private void openActionMenu() {
        String[] labels;
        // The third entry, which sends the take-off packet, is offered only while the player has a
        // title.
        if (GameCanvas.player.title == null) {
            labels = new String[]{"\u67e5\u770b", "\u66f4\u6362"};
        } else {
            labels = new String[]{"\u67e5\u770b", "\u66f4\u6362", "\u5378\u4e0b"};
        }
        actionMenu.resetSelection();
        // Fits the rows plus padding above and below, e.g. itemHeight 20, three labels and padding
        // 4 give 68.
        actionMenu.height = actionMenu.itemHeight * labels.length + (actionMenu.getPaddingY() << 1);
        actionMenu.setItems(labels);
        actionMenu.sizeToLabels();
        bringToFront(actionMenu);
        showControl(2615, true);
    }

    public final void onLayout(int type, int key, int x, int y, int id) {
        boolean handled = false;
        // Tab keys are ignored while the action menu has focus, so they reach super.onLayout
        // instead.
        if (!actionMenu.getFocused()) {
            switch (key) {
                case 11:  // previous tab
                    tabBar.selectPrevious();
                    populateList();
                    handled = true;
                    break;
                case 12:  // next tab
                    tabBar.selectNext();
                    populateList();
                    handled = true;
                    break;
            }
        }
        if (!handled)
            super.onLayout(type, key, x, y, id);
    }

    private void populateList() {
        int tabIdx = tabBar.getSelectedIndex();
        infoPanel.clear();
        // A missing list empties the grid and asks the server for category tabIdx + 1; the grid is
        // filled later from onData.
        if (itemData.getListAt(tabIdx) == null) {
            listView.clearItems();
            PacketSender.sendTitleListRequest((byte) (tabIdx + 1));
            UiManager.showMessages("\u8bf7\u6c42", new short[]{4007});
        } else {
            int count = itemData.getListAt(tabIdx).length;
            // currentList comes from groupLists at tabIdx + 1, the same 1-based number the request
            // uses, while labels are read through getListAt(tabIdx).
            itemData.currentList = itemData.groupLists[tabIdx + 1];
            listView.initItems(count);
            listView.setSelectedIndex(0);
            for (int i = 0; i < count; i++) {
                String label = itemData.getListAt(tabIdx)[i].label;
                byte kind = itemData.currentList[i].kind;
                int w = font.stringWidth(label);
                // Kind 1 entries are green and others black; level 0 overrides either to grey, and
                // these are the same entries the change action refuses.
                int color = kind == 1 ? 0x138d45 : 0;
                if (itemData.currentList[i].level == 0)
                    color = 0xa0a0a0;
                // Each cell holds a coloured RichText laid out to the label's exact pixel width.
                RichText layout = RichText.create(
                        new StringBuffer().append(RichText.colorTag(color)).append(label).toString(), w);
                listView.setItemIcon(i, layout);
            }
        }
    }

    // Redraws the entry at index into the currently selected list cell.
    private void triggerSoftKey(int index) {
        // Reads the entry at index from currentList, so a tab must have been populated first; the
        // colour rule matches populateList.
        String label = itemData.currentList[index].label;
        byte kind = itemData.currentList[index].kind;
        int w = font.stringWidth(label);
        int color = kind == 1 ? 0x138d45 : 0;
        if (itemData.currentList[index].level == 0)
            color = 0xa0a0a0;
        RichText layout = RichText.create(
                new StringBuffer().append(RichText.colorTag(color)).append(label).toString(), w);
        listView.setItemIcon(listView.getSelectedIndex(), layout);
    }

    public final void onAction(byte code, Widget source) {
        // Kind 2612 acts as confirm: it runs the menu choice if the menu is open, opens the menu
        // if this tab's list is loaded, and otherwise shows an error.
        if (source.getKind() == 2612) {
            if (actionMenu.getFocused()) {
                executeAction();
            } else if (itemData.getListAt(tabBar.getSelectedIndex()) != null) {
                openActionMenu();
            } else {
                UiManager.getInstance();
                UiManager.showError("\u6682\u65e0\u79f0\u53f7!");
            }
        } else if (source.getKind() == 2613) {
            if (actionMenu.getFocused()) {
                hide(2615);
                setSelected(2610);
            } else {
                UiManager.getInstance().openScreen(-1);
            }
        } else if (code == 1) {
            if (actionMenu.getFocused()) {
                executeAction();
            } else if (itemData.getListAt(tabBar.getSelectedIndex()) == null) {
                UiManager.getInstance();
                UiManager.showError("\u6682\u65e0\u79f0\u53f7!");
            }
        } else if (code == 2) {
            if (itemData.getListAt(tabBar.getSelectedIndex()) != null)
                openActionMenu();
            else {
                UiManager.getInstance();
                UiManager.showError("\u6682\u65e0\u79f0\u53f7!");
            }
        } else if (code == 23) {
            populateList();
        }
    }

    private void executeAction() {
        String selectedAction = actionMenu.getSelectedItem();
        // The choice is matched by label text, so these strings must equal those set in
        // openActionMenu.
        if (selectedAction.equals("\u67e5\u770b")) {
            showDetail();
        } else if (selectedAction.equals("\u66f4\u6362")) {
            int idx = listView.getSelectedIndex();
            if (itemData.currentList[idx].level != 0) {
                itemData.selectedIndex = idx;
                int id = itemData.currentList[idx].number;
                PacketWriter pw = new PacketWriter();
                // Change request: id 4002, then the player's attributes int and the entry's number
                // as a short.
                pw.writeId(4002);
                pw.writeInt(GameCanvas.player.attributes);
                pw.writeShort(id);
                pw.send(GameCanvas.connection);
                UiManager.getInstance();
                UiManager.showMessages("\u66f4\u6362\u79f0\u53f7", new short[]{4001});
            } else {
                UiManager.showError("\u79f0\u53f7\u8fd8\u672a\u83b7\u5f97");
            }
        } else if (selectedAction.equals("\u5378\u4e0b")) {
            // Take-off request: id 4008 with only the player's attributes int; no message is
            // shown.
            PacketWriter pw = new PacketWriter();
            pw.writeId(4008);
            pw.writeInt(GameCanvas.player.attributes);
            pw.send(GameCanvas.connection);
        }
        // Every branch ends by closing the menu and returning focus to the grid, control 2610.
        hide(2615);
        setSelected(2610);
    }

    private void showDetail() {
        // Does nothing until a tab has been populated and currentList set.
        if (itemData.currentList != null) {
            int idx = listView.getSelectedIndex();
            // Cached text is shown at once; otherwise a 4004 request with number and kind is sent,
            // and onData state 2 calls this method again, which shows the text if the entry now
            // holds it.
            if (itemData.currentList[idx].text != null) {
                String text = itemData.currentList[idx].text;
                triggerSoftKey(idx);
                infoPanel.clear();
                infoPanel.addItem(text);
            } else {
                itemData.selectedIndex = idx;
                int id = itemData.currentList[idx].number;
                byte kind = itemData.currentList[idx].kind;
                PacketWriter pw = new PacketWriter();
                pw.writeId(4004);
                pw.writeInt(GameCanvas.player.attributes);
                pw.writeShort(id);
                pw.writeByte2(kind);
                pw.send(GameCanvas.connection);
                UiManager.getInstance();
                UiManager.showMessages("\u67e5\u770b\u8be6\u60c5", new short[]{4005});
            }
        }
    }

    public final void onData(Object data) {
        // The data argument is ignored; only itemData.state decides the reaction.
        if (itemData.state == 1) {
            populateList();
            itemData.state = 0;
        } else if (itemData.state == 2) {
            showDetail();
            itemData.state = 0;
        } else if (itemData.state == 3) {
            // State 3 follows a change: the selected cell is redrawn and the hint is updated from
            // player.title.
            int idx = listView.getSelectedIndex();
            this.triggerSoftKey(idx);
            showHint(GameCanvas.player.title);
            itemData.state = 0;
        }
    }

    /**
     * Shows the player's current title in the hint label.
     */
    private void showHint(String name) {
        if (name != null) {
            hintLabel.setText(name);
        } else {
            hintLabel.setText("\u6682\u65e0\u79f0\u53f7\u663e\u793a");
        }
    }

    public final boolean handleMessage(PacketReader reader) {
        // Before loadResources creates itemData, every packet is left unhandled.
        if (itemData != null)
            return itemData.handleResponse(reader);
        return false;
    }
}
