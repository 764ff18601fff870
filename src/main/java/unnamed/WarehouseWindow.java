/*
 * Screen for moving items between the Inventory, shown in warehouseList, and an EntryCache, shown
 * in bagList. loadResources wires the controls and starts a fresh cache. Server packets are passed
 * to the cache, and onData redraws the grids when Inventory, EntryCache or PlayerInfo data
 * arrives. Popups and codes passed to onLayout lead to handleMenuChoice for the Inventory side and
 * triggerSoftKey for the cache side; these send requests and show wait messages. savedCursor
 * records the focused control before a popup opens so the focus can return to it.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import ixvobex.GameCanvas;
import ixvobex.PacketSender;
import ixvobex.UiManager;

public final class WarehouseWindow extends ScreenBase {

    /**
     * Control identifiers looked up with findControl; each grid's up and down keys point at the
     * other grid's identifier.
     */
    private static final int CTRL_WAREHOUSE_LIST = 5204;

    private static final int CTRL_MONEY_TEXT = 5205;

    private static final int CTRL_BAG_LIST = 5216;

    private static final int CTRL_WAREHOUSE_COUNT = 5219;

    private static final int CTRL_BAG_COUNT = 5209;

    private static final int CTRL_PAGE_INDICATOR = 5210;

    private static final int CTRL_WAREHOUSE_MENU = 5211;

    private static final int CTRL_BAG_MENU = 5217;

    private ItemGrid warehouseList = null;

    private ItemGrid bagList = null;

    private PageLabel warehouseLabel = null;

    private PageLabel bagCountLabel = null;

    private PageLabel pageLabel = null;

    private ScrollingTextBox hintLabel = null;

    private OptionList warehouseMenu = null;

    private OptionList bagMenu = null;

    private EntryCache warehouse = null;

    /**
     * Control id focused before a popup opened, restored when the popup closes; it starts on the
     * bag grid.
     */
    private int savedCursor = CTRL_BAG_LIST;

    /**
     * Running sum of onLayout's last argument; once it passes 10 the one-time help check runs.
     */
    private int scrollAccum = 0;

    /**
     * Cleared by the help check, so that check runs at most once per window instance.
     */
    private boolean firstScroll = true;

    public WarehouseWindow() {
        new Hashtable();
    }

    public final boolean loadResources() {
        ((PageLabel) findControl(CTRL_WAREHOUSE_COUNT)).setText("");
        ((PageLabel) findControl(CTRL_PAGE_INDICATOR)).setText("");
        // saveFlagD is post-incremented, so dirty is true for the first two loads (counter 0 and
        // 1) and false from the third on; it gates the automatic help page.
        dirty = GameCanvas.getInstance().saveFlagD++ < 2;
        // Help text is wrapped to the board width less 60.
        helpText = RichText.create("方向键：切换物品NEWLINE0键：切换仓库/背包NEWLINE1键：存入/取出NEWLINE2键/中键：查看NEWLINE左软键/中键：菜单NEWLINE右软键：关闭界面",
                GameConfig.boardWidth - 60);
        super.loadResources();
        titleVisible = true;
        warehouseList = (ItemGrid) findControl(CTRL_WAREHOUSE_LIST);
        bagList = (ItemGrid) findControl(CTRL_BAG_LIST);
        warehouseLabel = (PageLabel) findControl(CTRL_WAREHOUSE_COUNT);
        bagCountLabel = (PageLabel) findControl(CTRL_BAG_COUNT);
        pageLabel = (PageLabel) findControl(CTRL_PAGE_INDICATOR);
        hintLabel = (ScrollingTextBox) findControl(CTRL_MONEY_TEXT);
        warehouseMenu = (OptionList) findControl(CTRL_WAREHOUSE_MENU);
        bagMenu = (OptionList) findControl(CTRL_BAG_MENU);
        // Both popups start hidden; only openWarehouseMenu and openBagMenu show them.
        warehouseMenu.deactivate();
        bagMenu.deactivate();
        // Order matters: triggerSoftKey treats index 0 as view, 1 as take out and 2 as sort.
        String[] items = new String[] { "2.查看", "1.取出", "5.整理" };
        bagMenu.setItems(items);
        // Height is rows times row height plus twice getContentWidth; e.g. 3 rows of 20 with a
        // content width of 4 give 68.
        bagMenu.height = items.length * bagMenu.itemHeight + bagMenu.getContentWidth()
                * 2;
        // An empty Inventory triggers a bag request, so the grid is filled when the data reaches
        // onData.
        if (Inventory.getInstance().isEmpty()) {
            PacketSender.sendBagRequest(GameCanvas.player.attributes);
        }
        PlayerInfo localPlayerData = GameCanvas.player;
        warehouseLabel.setText(new StringBuffer().append("")
                .append(localPlayerData.getOwner().count).toString());
        bagCountLabel.setText(new StringBuffer().append("")
                .append(Inventory.getInstance().getCount()).toString());
        hintLabel.start(new StringBuffer()
                .append(RichText.colorTag(0)).append("中键买卖，0键切换窗口 * 标签前翻 # 标签后翻")
                .toString(), -1);
        setSelected(CTRL_BAG_LIST);
        // Up or down on either grid jumps to the other grid.
        bagList.upKeyCode = CTRL_WAREHOUSE_LIST;
        bagList.downKeyCode = CTRL_WAREHOUSE_LIST;
        warehouseList.upKeyCode = CTRL_BAG_LIST;
        warehouseList.downKeyCode = CTRL_BAG_LIST;
        // A new EntryCache is made on each load; switchTo and clear run before handleMessage can
        // pass packets to it.
        warehouse = new EntryCache();
        warehouse.switchTo(this);
        warehouse.clear();
        return true;
    }

    /**
     * Shows the tooltip at once in a paged list and stores the item as pendingEvent. Items with no
     * tooltip yet, and every item of catalog type 9, are requested again by the player's
     * attributes and unique id while a wait message runs. A null item only shows an error.
     */
    private void showItemDetail(Item paramItemData) {
        if (paramItemData != null) {
            UiManager.getInstance().showPagedList(paramItemData.getTooltip(), this);
            PagedListScreen.pendingEvent = paramItemData;
            if (paramItemData.tooltip == null) {
                PacketSender.sendItemDetailRequest(
                        GameCanvas.player.attributes, paramItemData.uniqueId);
                UiManager.showMessages("正在请求详细查看信息...",
                        new short[] { 2513, 4507 });
            } else if (paramItemData.getCatalogType() == 9) {
                PacketSender.sendItemDetailRequest(
                        GameCanvas.player.attributes, paramItemData.uniqueId);
                UiManager.getInstance().showMessages("正在请求详细查看信息...",
                        new short[] { 2513 });
            }
        } else {
            UiManager.showError("该位置没有道具！");
        }
    }

    public final void releaseMemory() {
        super.releaseMemory();
        SpriteImage.clearShared();
    }

    public final void paint(Graphics paramGraphics) {
        super.paint(paramGraphics);
        // The grid overlay is drawn only while no paged list exists, and only for the active grid.
        if (!PagedListScreen.isCreated()) {
            if (warehouseList.getActive()) {
                warehouseList.paintExtra(paramGraphics);
            } else if (bagList.getActive()) {
                bagList.paintExtra(paramGraphics);
            }
        }
    }

    /**
     * Every packet for this screen is handled by the EntryCache, and its result is returned
     * unchanged.
     */
    public final boolean handleMessage(PacketReader paramInPacket) {
        return warehouse.handlePacket(paramInPacket);
    }

    public final void onSelectionChanged(int paramInt) {
        // Code 19 closes whichever popup has focus and restores savedCursor, or closes the screen
        // when none has. Code 18 carries out the focused popup's selection, or opens the popup for
        // the active grid.
        if (paramInt == 19) {
            if (warehouseMenu.getFocused()) {
                warehouseMenu.deactivate();
                setSelected(savedCursor);
                invalidate();
            } else if (bagMenu.getFocused()) {
                bagMenu.deactivate();
                setSelected(savedCursor);
                invalidate();
            } else {
                UiManager.getInstance().openScreen(-1);
            }
        } else if (paramInt == 18) {
            // The warehouse popup is answered by its label text, the bag popup by its index.
            if (warehouseMenu.getFocused()) {
                warehouseMenu.deactivate();
                handleMenuChoice(warehouseMenu.getSelectedItem());
                setSelected(savedCursor);
            } else if (bagMenu.getFocused()) {
                bagMenu.deactivate();
                triggerSoftKey(bagMenu.getSelectedIndex());
                setSelected(savedCursor);
            } else {
                if (warehouseList.getActive()) {
                    openWarehouseMenu();
                } else if (bagList.getActive()) {
                    openBagMenu();
                }
            }
        }
    }

    public final void onAction(byte paramByte, Widget paramControl) {
        int i;
        // While a popup has focus, only actions coming from that popup are handled and anything
        // else is dropped.
        if (warehouseMenu.getFocused()) {
            if (paramControl == warehouseMenu) {
                warehouseMenu.deactivate();
                handleMenuChoice(warehouseMenu.getSelectedItem());
                setSelected(savedCursor);
                return;
            }
        } else if (bagMenu.getFocused()) {
            if (paramControl == bagMenu) {
                bagMenu.deactivate();
                triggerSoftKey(bagMenu.getSelectedIndex());
                setSelected(savedCursor);
                return;
            }
        } else {
            // Action 2 on a grid opens that grid's popup.
            if (paramControl == warehouseList) {
                switch (paramByte) {
                    case 2:
                        openWarehouseMenu();
                        break;
                }
            } else if (paramControl == bagList) {
                switch (paramByte) {
                    case 2:
                        openBagMenu();
                        break;
                }
            } else if (paramByte == 5) {
                UiManager.getInstance().showError("仓库错误代码：0");
            } else if (paramControl.getKind() == 5221) {
                // Kind 5221 takes the selected entry out of the cache, but only while the bag grid
                // is active and the slot holds an entry.
                if (bagList.getActive()) {
                    i = bagList.getSelectedIndex();
                    Item localItemData;
                    if ((localItemData = warehouse.getEntry(i)) != null) {
                        triggerSoftKey(1);
                    }
                }
            } else if (paramByte == 6) {
                selectControl(bagList);
            }
            // 3: discard confirmed
            if (paramByte == 3) {
                // This branch runs after the chain above, whatever the control. Focus moves to the
                // inventory grid, and the selected item is discarded by type code unless
                // getDiscardBlockReason returns a message, which is shown instead.
                selectControl(warehouseList);
                i = warehouseList.getSelectedIndex();
                Inventory localInventory = Inventory.getInstance();
                Item localItemData = localInventory.getItem(i);
                String str;
                if ((str = localItemData.getDiscardBlockReason()) == null) {
                    PacketSender.sendDiscard((int) localItemData.typeCode);
                    UiManager.showMessages("正在发送物品...",
                            new short[] { 2508, 2511, 4507 });
                } else {
                    UiManager.showError(str);
                }
            }
        }
    }

    /**
     * Carries out an Inventory-side choice by label. Labels must match those in openWarehouseMenu
     * and onLayout exactly, since an unknown label does nothing. Focus always ends on the
     * inventory grid.
     */
    private void handleMenuChoice(String paramString) {
        hideControl(warehouseMenu);
        int i = warehouseList.getSelectedIndex();
        Inventory localInventory = Inventory.getInstance();
        Item localItemData = localInventory.getItem(i);
        if (paramString.equals("2.查看")) {
            showItemDetail(localItemData);
        } else if (paramString.equals("1.存入")) {
            if (localItemData != null) {
                // A request for slot information is sent only while the warehouse is not full;
                // otherwise the space error is shown.
                if (!warehouse.isFull()) {
                    // The deposit request carries the inventory slot index.
                    EntryCache.requestSlotInfo(i);
                } else {
                    UiManager.showError("仓库空间不足，请整理仓库！");
                }
            } else {
                UiManager.getInstance().showError("该位置没有道具！");
            }
        } else if (paramString.equals("5.整理")) {
            int j = 0;
            // A result of 2 shows the empty-bag message; any other result shows the wait message.
            if ((j = localInventory.sendCleanupRequest()) == 2) {
                UiManager.showError("空背包无需整理！");
            } else {
                UiManager.showMessages("正在整理中...",
                        new short[] { 2504 });
            }
        } else if (paramString.equals("8.丢弃")) {
            if (localItemData != null) {
                // Only a confirmation is shown here; the discard itself is sent by onAction's
                // action 3 branch.
                UiManager.getInstance().showConfirm(
                        this,
                        "丢弃物品",
                        new StringBuffer().append("是否丢弃")
                                .append(RichText.colorTag(16711680))
                                .append(localItemData.name)
                                .append(RichText.colorTag(0)).append("？")
                                .toString());
            } else {
                UiManager.showError("该位置没有道具！");
            }
        }
        selectControl(warehouseList);
    }

    /**
     * Carries out a cache-side choice by index: 0 views, 1 takes out, 2 sorts. Any other index
     * only hides the popup and refocuses the bag grid.
     */
    private void triggerSoftKey(int paramInt) {
        hideControl(bagMenu);
        int i = bagList.getSelectedIndex();
        Item localItemData = warehouse.getEntry(i);
        switch (paramInt) {
            case 0:
                showItemDetail(localItemData);
                break;
            case 1:
                if (localItemData != null) {
                    // Taking an item out needs free room in the Inventory, not in the cache.
                    if (!Inventory.getInstance().isFull()) {
                        EntryCache.sendSlotRemoval(bagList.getSelectedIndex());
                    } else {
                        UiManager.showError("背包空间不足，请整理背包！");
                    }
                } else {
                    UiManager.showError("该位置没有道具！");
                }
                break;
            case 2:
                // Sorting an empty cache only shows an error.
                if (warehouse.getCount() > 0) {
                    // The sort request is built here as packet 4506 carrying the player's
                    // attributes; showMessages then gets 4501 and 4507.
                    int j = GameCanvas.player.attributes;
                    PacketWriter localNetServer;
                    (localNetServer = new PacketWriter()).writeId(4506);
                    localNetServer.writeInt(j);
                    localNetServer.send(GameCanvas.connection);
                    UiManager.showMessages("正在整理中...",
                            new short[] { 4501, 4507 });
                } else {
                    UiManager.showError("空背包无需整理！");
                }
                break;
        }
        selectControl(bagList);
    }

    /**
     * Rebuilds the inventory grid with one cell per capacity slot, filled or cleared. The page
     * label then shows count/capacity, e.g. "12/40".
     */
    private void refreshWarehouse() {
        Inventory localInventory = Inventory.getInstance();
        warehouseList.initItems(localInventory.getCapacity());
        for (int i = 0; i < localInventory.getCapacity(); i++) {
            Item localItemData;
            if ((localItemData = localInventory.getItem(i)) != null) {
                warehouseList
                        .setItem(
                                i,
                                localItemData.templateId,
                                GameCanvas
                                        .getIconPath((int) localItemData.catalogType),
                                localItemData.grade, localItemData.getPriceLabel(),
                                -1, localItemData);
            } else {
                warehouseList.clearItem(i);
            }
        }
        pageLabel.setText(new StringBuffer().append("")
                .append(localInventory.getCount()).append("/")
                .append(localInventory.getCapacity()).toString());
    }

    /**
     * Inventory and PlayerInfo updates refresh only the inventory grid; an EntryCache update
     * rebuilds the bag grid as well and invalidates the screen.
     */
    public final void onData(Object paramObject) {
        if ((paramObject instanceof Inventory)) {
            refreshWarehouse();
        } else if ((paramObject instanceof EntryCache)) {
            int j;
            EntryCache localBagView;
            // Grid size is the larger of capacity and count, so entries beyond capacity still get
            // a cell; capacity 30 with count 32 gives 32 cells.
            j = Math.max(
                    (localBagView = warehouse).getCapacity(),
                    localBagView.getCount());
            bagList.initItems(j);
            for (int i = 0; i < j; i++) {
                Item localItemData;
                if ((localItemData = localBagView.getEntry(i)) != null) {
                    bagList.setItem(
                            i,
                            localItemData.templateId,
                            GameCanvas
                                    .getIconPath((int) localItemData.catalogType),
                            localItemData.grade, localItemData.getPriceLabel(),
                            -1, localItemData);
                } else {
                    bagList.clearItem(i);
                }
            }
            refreshWarehouse();
            invalidate();
        } else if ((paramObject instanceof PlayerInfo)) {
            refreshWarehouse();
        }
    }

    /**
     * Dispatches on the second argument: 3 views, 1 switches grids, 2 deposits or takes out, 6
     * sorts, and 9 discards on the Inventory side only. Any other code goes to the superclass. A
     * still-active popup counts as its grid. The help check after the dispatch runs on every call.
     */
    public final void onLayout(int paramInt1, int paramInt2, int paramInt3,
            int paramInt4, int paramInt5) {
        if (paramInt2 == 3) {
            if (warehouseList.getActive() || warehouseMenu.getActive()) {
                handleMenuChoice("2.查看");
            } else if ((bagList.getActive()) || (bagMenu.getActive())) {
                triggerSoftKey(0);
            }
        } else if (paramInt2 == 1) {
            if (warehouseList.getActive() || warehouseMenu.getActive()) {
                setSelected(bagList.getKind());
            } else if ((bagList.getActive()) || (bagMenu.getActive())) {
                setSelected(warehouseList.getKind());
            }
        } else if (paramInt2 == 2) {
            if (warehouseList.getActive() || warehouseMenu.getActive()) {
                handleMenuChoice("1.存入");
            } else if ((bagList.getActive()) || (bagMenu.getActive())) {
                triggerSoftKey(1);
            }
        } else if (paramInt2 == 6) {
            if (warehouseList.getActive() || warehouseMenu.getActive()) {
                handleMenuChoice("5.整理");
            } else if ((bagList.getActive()) || (bagMenu.getActive())) {
                triggerSoftKey(2);
            }
        } else if (paramInt2 == 9) {
            if (warehouseList.getActive() || warehouseMenu.getActive()) {
                handleMenuChoice("8.丢弃");
            }
        } else {
            super.onLayout(paramInt1, paramInt2, paramInt3, paramInt4, paramInt5);
        }
        // show the help tip once, after enough elapsed ticks
        if (((this.scrollAccum += paramInt5) > 10)
                && (firstScroll)) {
            // Cleared before the dirty test, so later calls skip the help even when dirty was
            // false.
            firstScroll = false;
            if (dirty) {
                UiManager.getInstance().showPagedList(helpText, this);
            }
        }
    }

    private void openWarehouseMenu() {
        int i = warehouseList.getSelectedIndex();
        Inventory localInventory;
        // No popup opens while the Inventory is empty.
        if (!(localInventory = Inventory.getInstance()).isEmpty()) {
            // savedCursor is taken before focus moves to the popup.
            savedCursor = getSelectedId();
            warehouseMenu.clear();
            Item localItemData;
            // An occupied slot offers view, deposit, sort and discard, and an empty slot only
            // sort; height uses the same row formula as the bag popup.
            if ((localItemData = localInventory.getItem(i)) != null) {
                warehouseMenu
                        .setItems(new String[] { "2.查看", "1.存入", "5.整理", "8.丢弃" });
                warehouseMenu.height = 4
                        * warehouseMenu.itemHeight + warehouseMenu.getContentWidth()
                        * 2;
            } else {
                warehouseMenu
                        .setItems(new String[] { "5.整理" });
                warehouseMenu.height = warehouseMenu.itemHeight
                        + warehouseMenu.getContentWidth() * 2;
            }
            warehouseMenu.setFocused(true);
            WarningLog.warnIf(warehouseMenu.getVisibleRows() > 0, "弹出菜单不应该是空的！");
            warehouseMenu.setSelectedIndex(0);
            setSelected(CTRL_WAREHOUSE_MENU);
        }
    }

    /**
     * Unlike the warehouse popup, this one opens even when the cache is empty and keeps the three
     * fixed items set in loadResources.
     */
    private void openBagMenu() {
        savedCursor = getSelectedId();
        bagMenu.setFocused(true);
        WarningLog.warnIf(bagMenu.getVisibleRows() > 0, "弹出菜单不应该是空的！");
        bagMenu.setSelectedIndex(0);
        setSelected(CTRL_BAG_MENU);
    }
}
