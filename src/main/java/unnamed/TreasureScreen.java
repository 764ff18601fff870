/*
 * Treasure box screen: one grid shows the box's slots and another shows the player's inventory.
 * loadResources creates a BagState, passes this screen to its switchTo and requests the box
 * contents. After that, handleMessage hands packets to the BagState, and onData redraws both
 * grids. Each layout pass ticks the box timer, shows the remaining time and leaves once it runs
 * out; picking up a box slot needs phase 1 and time left. The inventory grid opens a popup menu
 * for viewing, tidying and discarding items, also reachable by keys 3, 6 and 9.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import ixvobex.GameCanvas;
import ixvobex.PacketSender;
import ixvobex.UiManager;

public final class TreasureScreen
        extends ScreenBase {

    /**
     * Shows the treasure box slots (control 5105), filled from treasureBox.slots in refreshViews.
     */
    private ItemGrid bagGrid;
    /**
     * Shows the player's Inventory (control 5103), resized to its capacity on each refresh.
     */
    private ItemGrid warehouseGrid;
    /**
     * Null until loadResources; handleMessage and triggerSoftKey do nothing while it is null.
     */
    private BagState treasureBox;
    private OptionList menuList;
    /**
     * Control id reselected when the popup menu closes; starts at the box grid 5105 and is set to
     * the current selection when the menu opens.
     */
    private int returnViewId;
    private TextItem capacityLabel;
    private PageLabel weightLabel;
    /**
     * Started in loadResources and checked in onLayout to repaint once more than 1000 units have
     * elapsed.
     */
    private Stopwatch refreshTimer;

    public TreasureScreen() {
        bagGrid = null;
        warehouseGrid = null;
        treasureBox = null;
        menuList = null;
        returnViewId = 5105;
        capacityLabel = null;
        weightLabel = null;
        refreshTimer = new Stopwatch();
    }

    public final BagState getTreasureBox() {
        return treasureBox;
    }

    /**
     * After the base release, sends packet 2704 with the player id and the box's trade id;
     * treasureBox must already exist, so loadResources must have run.
     */
    public final void releaseMemory() {
        super.releaseMemory();
        int playerId = GameCanvas.player.attributes;
        int tradeId = treasureBox.tradeId;
        int player2 = playerId;
        PacketWriter writer;
        (writer = new PacketWriter()).writeId(2704);
        writer.writeInt(player2);
        writer.writeInt(tradeId);
        writer.send(GameCanvas.connection);
    }

    public final void paint(Graphics graphics) {
        super.paint(graphics);
        boolean drawn;
        // Skipped while a PagedListScreen exists. The inventory grid draws its extra only when the
        // box grid drew none, so at most one of them shows.
        if (!PagedListScreen.isCreated() &&
                !(drawn = bagGrid.paintExtra(graphics))) {
            warehouseGrid.paintExtra(graphics);
        }
    }

    public final boolean loadResources() {
        ((TextItem) findControl(5108)).setText("");
        ((PageLabel) findControl(5107)).setText("0");
        ((PageLabel) findControl(10146)).setText("0");
        ((PageLabel) findControl(10147)).setText("0");
        ((PageLabel) findControl(10148)).setText("1/1");
        enabled2 = false;
        titleVisible = true;
        // Base resources load before the controls are looked up below.
        super.loadResources();
        bagGrid = (ItemGrid) findControl(5105);
        warehouseGrid = (ItemGrid) findControl(5103);
        menuList = (OptionList) findControl(5110);
        menuList.setFlag(65536, false);
        menuList.sizeToLabels();
        bringToFront(menuList);
        menuList.deactivate();
        // Selection starts on the box grid. The key targets set next link the grids: down from the
        // box reaches the inventory, and either up or down from the inventory returns to the box.
        setSelected(5105);
        ((ItemGrid) bagGrid).downKeyCode = 5103;
        ((ItemGrid) warehouseGrid).upKeyCode = 5105;
        ((ItemGrid) warehouseGrid).downKeyCode = 5105;
        capacityLabel = (TextItem) findControl(5108);
        weightLabel = (PageLabel) findControl(5107);
        findControl(5106);
        weightLabel.setText("0");
        capacityLabel.setText("");
        // The inventory is requested only when empty, since it is shared through
        // Inventory.getInstance.
        if (Inventory.getInstance().isEmpty()) {
            PacketSender.sendBagRequest(GameCanvas.player.attributes);
        }
        // A fresh box state is made on each load; the wait message is tied to reply 2701.
        treasureBox = new BagState();
        treasureBox.switchTo(this);
        UiManager.showMessages("正在请求宝箱信息...",
                new short[]{2701});
        refreshTimer.start();
        return true;
    }

    /**
     * Advances the box timer and shows timeLeft >> 8 (for example, 1280 shows 5). Leaves the
     * screen once the time reaches zero or below.
     */
    public final void triggerSoftKey(int softKey) {
        if (treasureBox != null) {
            treasureBox.tick(softKey);
            weightLabel.setText("" + (treasureBox.timeLeft >> 8));
            if (treasureBox.timeLeft <= 0) {
                UiManager.getInstance().goBackAndRefresh();
            }
        }
    }

    public final void onLayout(int x, int key, int width, int height,
                               int softKey) {
        super.onLayout(x, key, width, height, softKey);
        triggerSoftKey(softKey);
        int keyCode = key;
        TreasureScreen screen = this;
        // Keys 3, 6 and 9 run menu actions 0, 1 and 2 directly while the inventory grid or the
        // menu is active.
        if (warehouseGrid.getActive() ||
                screen.menuList.getActive()) {
            switch (keyCode) {
                case 3:
                    screen.handleMenuAction(0);
                    break;
                case 6:
                    screen.handleMenuAction(1);
                    break;
                case 9:
                    screen.handleMenuAction(2);
                    break;
            }
        }
        // The stopwatch is stopped to read elapsed time; once past 1000 it marks the screen for repaint and
        // restarts, otherwise it keeps counting from the same start.
        refreshTimer.stop();
        if (refreshTimer.getElapsed() > 1000) {
            invalidate();
            refreshTimer.start();
        }
    }

    /**
     * Without the menu, key 19 opens screen -1 and key 18 picks up the selected box slot. With the
     * menu focused, key 19 closes it and returns to returnViewId.
     */
    public final void onSelectionChanged(int key) {
        if (!menuList.getFocused()) {
            if (key == 19) {
                UiManager.getInstance().openScreen(-1);
                return;
            }
            if (key == 18) {
                int selected = bagGrid.getSelectedIndex();
                // Empty slots do nothing. Otherwise pickup needs phase 1 and time left, and an
                // error names whichever check failed.
                if (treasureBox.slots[selected] != null) {
                    if (treasureBox.phase == 1) {
                        if (treasureBox.timeLeft > 0) {
                            treasureBox.requestSplit(selected);
                            UiManager.showMessages("正在拾取中...",
                                    new short[]{2703, 2047});
                            return;
                        }
                        UiManager.showError("操作时间结束，请重新排队！");
                        return;
                    }
                    UiManager.showError("你没有拾取权限！");
                }
                return;
            }
        } else if (key == 19) {
            menuList.deactivate();
            setSelected(returnViewId);
        }
    }

    /**
     * The menu branch is separate from the grid branches, but the action-3 discard at the end runs
     * for any widget.
     */
    public final void onAction(byte action, Widget widget) {
        if (!menuList.getFocused()) {
            if (widget == bagGrid) {
                switch (action) {
                    case 2:
                        int selected = bagGrid.getSelectedIndex();
                        Item item;
                        if ((item = treasureBox.slots[selected]) != null) {
                            UiManager.getInstance();
                            UiManager.showPagedList(item.getTooltip(), this);
                            // With no cached tooltip, detail is requested with packet 2706
                            // (player, trade id, item uid, slot index), and the screen waits for
                            // reply 2707.
                            if (item.tooltip == null) {
                                int playerId = GameCanvas.player.attributes;
                                int tradeId = treasureBox.tradeId;
                                int uid = item.uid;
                                int slotIndex = item.slotIndex;
                                int player2 = playerId;
                                int trade2 = tradeId;
                                int uid2 = uid;
                                PacketWriter writer;
                                (writer = new PacketWriter()).writeId(2706);
                                writer.writeInt(player2);
                                writer.writeInt(trade2);
                                writer.writeInt(uid2);
                                writer.writeInt(slotIndex);
                                writer.send(GameCanvas.connection);
                                UiManager.showMessages(
                                        "正在请求详细查看信息...",
                                        new short[]{2707});
                            }
                        }
                        break;
                }
            } else if (widget == warehouseGrid) {
                switch (action) {
                    case 2:
                        // Remembers where to return, then opens the menu at its first entry.
                        returnViewId = getSelectedId();
                        menuList.setFocused(true);
                        WarningLog.warnIf(menuList.getVisibleRows() > 0,
                                "弹出菜单不应该是空的！");
                        menuList.setSelectedIndex(0);
                        setSelected(5110);
                        break;
                }
            }
        } else if (widget == menuList) {
            menuList.deactivate();
            handleMenuAction(menuList.getSelectedIndex());
            setSelected(returnViewId);
        }
        // Action 3 discards the selected inventory slot, unless the item gives a block reason,
        // which is shown instead.
        if (action == 3) {
            int selected = warehouseGrid.getSelectedIndex();
            Item item;
            if ((item = Inventory.getInstance().getItem(selected)) != null) {
                String reason;
                if ((reason = item.getDiscardBlockReason()) != null) {
                    UiManager.showError(reason);
                    return;
                }
                PacketSender.sendDiscard(selected);
            } else {
                UiManager.showError("格子里面没有物品！");
            }
        }
    }

    /**
     * Runs one menu entry on the selected inventory slot: 0 shows details, 1 tidies the bag and 2
     * asks whether to discard.
     */
    private void handleMenuAction(int menuIndex) {
        int selected = warehouseGrid.getSelectedIndex();
        Inventory inv;
        Item item = (inv = Inventory.getInstance()).getItem(selected);
        switch (menuIndex) {
            case 0:
                Item item2 = item;
                TreasureScreen screen = this;
                if (item2 != null) {
                    UiManager.getInstance();
                    UiManager.showPagedList(item2.getTooltip(), screen);
                    // Details not yet loaded are requested by unique id, and the screen waits for
                    // reply 2513.
                    if (item2.tooltip == null) {
                        PacketSender.sendItemDetailRequest(GameCanvas.player.attributes,
                                item2.uniqueId);
                        UiManager.showMessages("正在请求详细查看信息...",
                                new short[]{2513});
                    }
                } else {
                    UiManager.showError("该位置没有道具！");
                }
                break;
            case 1:
                int result;
                // A result of 2 means there is nothing to tidy; any other result waits for reply
                // 2504.
                if ((result = inv.sendCleanupRequest()) == 2) {
                    UiManager.getInstance();
                    UiManager.showError("空背包无需整理！");
                    break;
                }
                UiManager.getInstance();
                UiManager.showMessages("正在整理中...", new short[]{2504});
                break;
            case 2:
                Item item3;
                if ((item3 = Inventory.getInstance().getItem(selected)) != null) {
                    UiManager.getInstance().showConfirm(this,
                            item3.name,
                            "是否丢弃？");
                    break;
                }
                UiManager.getInstance();
                UiManager.showError("格子里面没有物品！");
                break;
        }
    }

    /**
     * Before loadResources no packet is claimed; afterwards the BagState decides.
     */
    public final boolean handleMessage(PacketReader reader) {
        if (treasureBox == null) {
            return false;
        }
        return treasureBox.handlePacket(reader);
    }

    /**
     * Rebuilds the whole screen from shared state: the currency and bag count labels, the title
     * chosen by bagSize from BagState.STATE_NAMES, the remaining time and the owner name. Then it
     * fills every box and inventory slot, clearing empty ones so that stale icons do not remain.
     */
    private void refreshViews() {
        ((TextItem) findControl(5108)).setText("");
        ((PageLabel) findControl(10146)).setText(String.valueOf(GameCanvas.player.getOwner().gold));
        ((PageLabel) findControl(10147)).setText(String.valueOf(GameCanvas.player.coins));
        ((PageLabel) findControl(10148)).setText(Inventory.getInstance().getCount() +
                " / " +
                Inventory.getInstance().getCapacity());
        title = BagState.STATE_NAMES[treasureBox.bagSize];
        weightLabel.setText("" + (treasureBox.timeLeft >> 8));
        if (treasureBox.ownerName.length() > 0) {
            capacityLabel.setText(treasureBox.ownerName);
        } else {
            capacityLabel.setText("");
        }
        for (int i = 0; i < treasureBox.slots.length; i++) {
            Item item;
            if ((item = treasureBox.slots[i]) != null) {
                bagGrid.setItem(i, item.templateId,
                        GameCanvas.getIconPath((int) item.catalogType), item.grade,
                        item.getNameLabel(), -1, item);
            } else {
                bagGrid.clearItem(i);
            }
        }
        Inventory inv = Inventory.getInstance();
        // The grid is resized to the current capacity before filling, so a changed capacity is
        // picked up.
        warehouseGrid.initItems(inv.getCapacity());
        for (int i = 0; i < inv.getCapacity(); i++) {
            Item item;
            if ((item = inv.getItem(i)) != null) {
                warehouseGrid.setItem(i, item.templateId,
                        GameCanvas.getIconPath((int) item.catalogType), item.grade,
                        item.getNameLabel(), -1, item);
            } else {
                warehouseGrid.clearItem(i);
            }
        }
    }

    /**
     * Inventory and BagState updates both trigger a full refresh; the wait message is cleared
     * whatever the data object is.
     */
    public final void onData(Object o) {
        if (o instanceof Inventory) {
            refreshViews();
        } else if (o instanceof BagState) {
            refreshViews();
        }
        UiManager.getInstance();
        UiManager.clearMessage();
    }
}
