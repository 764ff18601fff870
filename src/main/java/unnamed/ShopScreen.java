/*
 * Runs a shop screen in which the grid held in bagList shows the player's Inventory and the grid
 * held in shopList shows shop stock kept by a RankPanel. A tab bar picks the stock category, and
 * popup menus offer view, buy, sell and tidy. loadResources binds controls by numeric id, requests
 * data and fills both grids. Server replies pass through handleMessage into the RankPanel, and
 * onData then rebuilds the grids. Keys arrive through onSelectionChanged and onLayout and widget
 * events through onAction; both menus record menuReturnId so focus returns to the grid that opened
 * them.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import ixvobex.GameCanvas;
import ixvobex.PacketSender;
import ixvobex.UiManager;

public final class ShopScreen extends ScreenBase {
    private ItemGrid bagList = null;
    private ItemGrid shopList = null;
    private PageLabel bagCountLabel = null;
    private PageLabel bagInfoLabel = null;
    private SegmentedTabBar tabBar = null;
    private ScrollingTextBox hintBox = null;
    private OptionList bagMenu = null;
    private OptionList shopMenu = null;
    private RankPanel inventory = null;
    private FramedPanel pageIndicator = null;
    /**
     * Items already viewed. openItemDetail sends a request or sets pendingEvent only the first
     * time an item appears here.
     */
    private Hashtable viewedItems = new Hashtable();
    /**
     * Control id to select again when a popup menu closes; it starts at the shop grid.
     */
    private int menuReturnId = 5216;

    /**
     * Sum of elapsed values passed to onLayout; once it exceeds 10, the help popup is considered.
     */
    private int idleTicks = 0;
    /**
     * Limits the help popup to at most one showing per screen instance.
     */
    private boolean tipPending = true;

    public final boolean loadResources() {
        ((PageLabel) this.findControl(5219)).setText("");
        ((PageLabel) this.findControl(5210)).setText("");
        // saveFlagD is read before it is incremented, so dirty is true only on the first two
        // loads, and only then does the help text show by itself.
        this.dirty = GameCanvas.getInstance().saveFlagD++ < 2;
        this.helpText = RichText.create("上下键：切换物品NEWLINE左右键：切换物品NEWLINE*/#键：种类翻页NEWLINE中键：查看、购买NEWLINE左软键：菜单NEWLINE右软键：关闭界面", GameConfig.boardWidth - 60);
        super.loadResources();
        this.titleVisible = true;
        this.pageIndicator = (FramedPanel) this.findControl(5218);
        this.findControl(5208).deactivate();
        this.findControl(5209).deactivate();
        this.bagList = (ItemGrid) this.findControl(5204);
        this.shopList = (ItemGrid) this.findControl(5216);
        this.bagCountLabel = (PageLabel) this.findControl(5219);
        this.bagInfoLabel = (PageLabel) this.findControl(5210);
        this.tabBar = (SegmentedTabBar) this.findControl(5223);
        // The three tabs map to category codes 0, 1 and 5; the selected tab index is copied into
        // inventory.tab.
        this.tabBar.setItems(this.tabBar.width, 3, new String[]{"装备", "药品", "其他"}, new byte[]{0, 1, 5});
        this.hintBox = (ScrollingTextBox) this.findControl(5205);
        this.bagMenu = (OptionList) this.findControl(5211);
        this.shopMenu = (OptionList) this.findControl(5217);
        this.bagMenu.deactivate();
        this.shopMenu.deactivate();
        this.shopMenu.setItems(new String[]{"2.查看", "1.购买"});
        this.shopMenu.height = 2 * (this.shopMenu.itemHeight + this.shopMenu.getContentWidth());
        // An empty bag triggers a bag request; the reply reaches onData as an Inventory and
        // refills the bag grid.
        if (Inventory.getInstance().isEmpty()) {
            PacketSender.sendBagRequest(GameCanvas.player.attributes);
        }

        PlayerInfo player = GameCanvas.player;
        this.bagCountLabel.setText(new StringBuffer().append("").append(Inventory.getInstance().getCount()).toString());
        this.hintBox.start(new StringBuffer().append(RichText.colorTag(0)).append("中键买卖，0键切换窗口 * 标签前翻 # 标签后翻").toString(), -1);
        this.setSelected(5216);
        ((ItemGrid) this.shopList).upKeyCode = 5204;
        this.shopList.downKeyCode = 5204;
        ((ItemGrid) this.bagList).upKeyCode = 5216;
        this.bagList.downKeyCode = 5216;
        // The stock holder is cleared before the grids are first filled, so they start blank until
        // stock data arrives through onData.
        this.inventory = new RankPanel();
        this.inventory.switchTo(this);
        this.inventory.clearAll();
        ShopScreen self = this;
        self.refreshShopList();
        self.refreshBag();
        UiManager.getInstance();
        UiManager.showMessages("正在请求商店信息...", new short[]{2804});
        return true;
    }

    /**
     * Shows the item's tooltip, and on an item's first view fetches more. From the shop
     * (openDetail false) it sends packet 2805 with the player, the current group and the item's
     * uniqueId. From the bag it stores the item in PagedListScreen.pendingEvent and sends a detail
     * request if no tooltip is cached. Later views only show the tooltip, and a null item shows an
     * error.
     */
    private void openItemDetail(Item item, boolean openDetail) {
        this.inventory.selected = item;
        if (item != null) {
            UiManager.getInstance();
            UiManager.showPagedList(item.getTooltip(), this);
            if (this.viewedItems.get(item) == null) {
                this.viewedItems.put(item, new Integer(0));
                if (!openDetail) {
                    int playerId = GameCanvas.player.attributes;
                    int group = RankPanel.getCurrentGroup();
                    int uniqueId = item.uniqueId;
                    int groupCopy = group;
                    int playerCopy = playerId;
                    PacketWriter writer;
                    (writer = new PacketWriter()).writeId(2805);
                    writer.writeInt(playerCopy);
                    writer.writeInt(groupCopy);
                    writer.writeInt(uniqueId);
                    writer.send(GameCanvas.connection);
                    UiManager.showMessages("正在请求详细查看信息...", new short[]{2806});
                    return;
                }

                PagedListScreen.pendingEvent = item;
                if (item.tooltip == null) {
                    PacketSender.sendItemDetailRequest(GameCanvas.player.attributes, item.uniqueId);
                    UiManager.showMessages("正在请求详细查看信息...", new short[]{2513});
                    return;
                }
            }
        } else {
            UiManager.showError("该位置没有道具！");
        }

    }

    public final void releaseMemory() {
        super.releaseMemory();
        SpriteImage.clearShared();
    }

    public final void paint(Graphics graphics) {
        super.paint(graphics);
        // While a paged list is open neither grid is repainted; otherwise only the active grid is
        // drawn again over the base painting.
        if (!PagedListScreen.isCreated()) {
            if (this.bagList.getActive()) {
                this.bagList.paint(graphics);
                return;
            }

            if (this.shopList.getActive()) {
                this.shopList.paint(graphics);
                return;
            }
        }

    }

    public final boolean handleMessage(PacketReader reader) {
        return this.inventory.handlePacket(reader);
    }

    /**
     * Key ids: 11 and 12 step the stock tab back or forward, 1 toggles focus between the grids, 19
     * closes an open menu or else the screen, and 18 confirms a menu entry or opens the menu of
     * the active grid.
     */
    public final void onSelectionChanged(int id) {
        if (id == 11) {
            this.tabBar.selectPrevious();
            this.inventory.tab = this.tabBar.getSelectedIndex();
            this.refreshBag();
            this.invalidate();
        } else if (id == 12) {
            this.tabBar.selectNext();
            this.inventory.tab = this.tabBar.getSelectedIndex();
            this.refreshBag();
            this.invalidate();
        } else if (id == 1) {
            if (!this.bagList.getActive()) {
                this.hideControl(this.bagMenu);
                this.hideControl(this.shopMenu);
                // Focus moves to the bag grid with both menus hidden; if the bag grid is already
                // active, the shop grid is chosen instead.
                this.setSelected(this.bagList.getKind());
                return;
            }

            this.setSelected(this.shopList.getKind());
        } else if (id == 19) {
            if (this.bagMenu.getFocused()) {
                this.bagMenu.deactivate();
                this.setSelected(this.menuReturnId);
                this.invalidate();
                return;
            }

            if (this.shopMenu.getFocused()) {
                this.shopMenu.deactivate();
                this.setSelected(this.menuReturnId);
                this.invalidate();
                return;
            }

            // With no menu open, the back key leaves the shop.
            UiManager.getInstance().openScreen(-1);
        } else if (id == 18) {
            if (this.bagMenu.getFocused()) {
                this.bagMenu.deactivate();
                this.runMenuAction(this.bagMenu.getSelectedItem());
                this.setSelected(this.menuReturnId);
                return;
            }

            if (this.shopMenu.getFocused()) {
                this.shopMenu.deactivate();
                this.triggerSoftKey(this.shopMenu.getSelectedIndex());
                this.setSelected(this.menuReturnId);
                return;
            }

            if (this.bagList.getActive()) {
                this.openBagMenu();
            } else if (this.shopList.getActive()) {
                this.openShopMenu();
            }
        }

    }

    /**
     * Menu widgets are handled first. Otherwise action 2 on a grid opens its menu, action 5
     * carries the quantity typed into the input field, widget kind 5221 buys the selected shop
     * entry, and kind 5223 is the tab bar.
     */
    public final void onAction(byte action, Widget widget) {
        if (this.bagMenu.getFocused()) {
            if (widget == this.bagMenu) {
                this.bagMenu.deactivate();
                this.runMenuAction(this.bagMenu.getSelectedItem());
                this.setSelected(this.menuReturnId);
            }
        } else if (this.shopMenu.getFocused()) {
            if (widget == this.shopMenu) {
                this.shopMenu.deactivate();
                this.triggerSoftKey(this.shopMenu.getSelectedIndex());
                this.setSelected(this.menuReturnId);
            }
        } else {
            int quantity;
            if (widget == this.bagList) {
                switch (action) {
                    case 2:
                        this.openBagMenu();
                        break;
                }
            } else if (widget == this.shopList) {
                switch (action) {
                    case 2:
                        this.openShopMenu();
                        break;
                }
            } else if (action == 5) {
                quantity = ((TextInputField) widget).getIntValue();
                int index = this.shopList.getSelectedIndex();
                Item item;
                if ((item = this.inventory.getEntry(index)) != null) {
                    // Only quantities from 1 to 99 are sent; zero, negatives and 100 or more show
                    // an error.
                    if (quantity > 0 && quantity <= 99) {
                        RankPanel.sendTrade(item.uniqueId, quantity);
                    } else {
                        UiManager.getInstance();
                        UiManager.showError("数量错误，请重新输入！");
                    }
                } else {
                    UiManager.getInstance();
                    UiManager.showError("该位置没有道具！");
                }
            } else if (widget.getKind() == 5221) {
                if (this.shopList.getActive()) {
                    quantity = this.shopList.getSelectedIndex();
                    Item selectedItem;
                    if ((selectedItem = this.inventory.getEntry(quantity)) != null) {
                        this.triggerSoftKey(1);
                    }
                }
            } else if (widget.getKind() == 5223) {
                this.inventory.tab = this.tabBar.getSelectedIndex();
                this.refreshBag();
                this.invalidate();
            } else if (action == 6) {
                this.selectControl(this.shopList);
            }

            // Action 3 is checked for every widget outside the menus, after the branches above.
            if (action == 3) {
                quantity = this.bagList.getSelectedIndex();
                RankPanel.useItem(quantity);
            }
        }

    }

    /**
     * Entries are matched by exact text, so the labels must equal those set in openBagMenu and
     * passed by onLayout.
     */
    private void runMenuAction(String label) {
        this.hideControl(this.bagMenu);
        int index = this.bagList.getSelectedIndex();
        Inventory bag;
        Item item = (bag = Inventory.getInstance()).getItem(index);
        if (label.equals("2.查看")) {
            this.openItemDetail(item, true);
        } else {
            int result;
            if (label.equals("1.卖出")) {
                if (item != null) {
                    // Items of quality 2 or more ask for confirmation first; lower ones are sold
                    // at once through useItem.
                    if (item.quality >= 2) {
                        UiManager.getInstance().showConfirm(this, "", new StringBuffer().append("确定要出售").append(item.name).append("？").toString());
                    } else {
                        RankPanel.useItem(index);
                    }
                } else {
                    UiManager.getInstance();
                    UiManager.showError("该位置没有道具！");
                }
            } else if (label.equals("5.整理")) {
                // A result of 2 is reported as an empty bag that needs no tidying.
                if ((result = bag.sendCleanupRequest()) == 2) {
                    UiManager.getInstance();
                    UiManager.showError("空背包无需整理！");
                } else {
                    UiManager.getInstance();
                    UiManager.showMessages("正在整理中...", new short[]{2504});
                }
            }
        }

        this.selectControl(this.bagList);
    }

    /**
     * Action 0 views and action 1 buys the selected shop entry, matching the order of shopMenu's
     * entries and onLayout's keys.
     */
    private void triggerSoftKey(int action) {
        this.hideControl(this.shopMenu);
        int index = this.shopList.getSelectedIndex();
        Item item = this.inventory.getEntry(index);
        switch (action) {
            case 0:
                this.openItemDetail(item, false);
                break;
            case 1:
                if (item == null) {
                    UiManager.getInstance();
                    UiManager.showError("该位置没有道具！");
                    break;
                }

                int price = item.price;
                int currency;
                // A purchase needs currency of at least the unit price and a free bag slot; each
                // failed check shows an error and stops.
                if ((currency = this.inventory.getCurrency()) < price) {
                    UiManager.getInstance();
                    UiManager.showError(new StringBuffer().append(this.inventory.getCurrencyName()).append("不足，请重新购买！").toString());
                    break;
                }

                if (Inventory.getInstance().isFull()) {
                    UiManager.getInstance();
                    UiManager.showError("背包空间不足，请整理背包！");
                    break;
                }

                // Catalog types 1 and 9 are bought one at a time without a quantity prompt.
                if (item.getCatalogType() == 1 || item.getCatalogType() == 9) {
                    RankPanel.sendTrade(item.uniqueId, 1);
                    break;
                }

                // Shop type 2 passes 2 to the input dialog and other types pass 1; the typed
                // amount returns through onAction as action 5.
                if (this.inventory.type == 2) {
                    UiManager.getInstance().showInput(this, "请输入购买数量：", item.name, 2, price);
                } else {
                    UiManager.getInstance().showInput(this, "请输入购买数量：", item.name, 1, price);
                }
        }

        this.selectControl(this.shopList);
    }

    /**
     * Fills the shop grid from the RankPanel's current tab with at least 36 cells, so even an
     * empty tab shows a full grid, e.g. 40 entries make 40 cells. Cells without an entry are
     * cleared.
     */
    private void refreshBag() {
        int max = Math.max(36, this.inventory.getCount());
        this.shopList.initItems(max);

        for (int i = 0; i < max; ++i) {
            Item item;
            if ((item = this.inventory.getEntry(i)) != null) {
                this.shopList.setItem(i, item.templateId, GameCanvas.getIconPath(item.catalogType), item.grade, item.getPriceLabel(), -1, item);
            } else {
                this.shopList.clearItem(i);
            }
        }

        // Type 2 shows indicator frame 0 in place; other types move the indicator to the bag
        // grid's left edge and show frame 10 of a freshly loaded image.
        if (this.inventory.type == 2) {
            this.pageIndicator.frameIndex = 0;
        } else {
            this.pageIndicator.left = this.bagList.left;
            this.pageIndicator.image = SpriteImage.loadUncached("uires/_biaoshi30");
            this.pageIndicator.frameIndex = 10;
        }

    }

    /**
     * Despite its name, fills the bag grid from Inventory with one cell per capacity slot. It then
     * sets the used/capacity label and shows the shop currency in bagCountLabel.
     */
    private void refreshShopList() {
        Inventory bag = Inventory.getInstance();
        this.bagList.initItems(bag.getCapacity());

        for (int i = 0; i < bag.getCapacity(); ++i) {
            Item item;
            if ((item = bag.getItem(i)) != null) {
                this.bagList.setItem(i, item.templateId, GameCanvas.getIconPath(item.catalogType), item.grade, item.getPriceLabel(), -1, item);
            } else {
                this.bagList.clearItem(i);
            }
        }

        this.bagInfoLabel.setText(new StringBuffer().append("").append(bag.getCount()).append("/").append(bag.getCapacity()).toString());
        int currency = this.inventory.getCurrency();
        this.bagCountLabel.setText(String.valueOf(currency));
    }

    /**
     * Inventory and PlayerInfo updates refresh only the bag grid; RankPanel updates rebuild both
     * grids.
     */
    public final void onData(Object data) {
        if (data instanceof Inventory) {
            this.refreshShopList();
        } else if (data instanceof RankPanel) {
            if (this.inventory.getCount() == 0) {
                int tabCount = this.inventory.getTabCount();

                // Advance to the first tab that has entries
                for (int i = 0; i < tabCount && this.inventory.getCount() == 0; ++i) {
                    this.tabBar.selectNext();
                    this.inventory.tab = this.tabBar.getSelectedIndex();
                }
            }

            this.refreshBag();
            this.refreshShopList();
            this.invalidate();
        } else if (data instanceof PlayerInfo) {
            this.refreshShopList();
        }

    }

    /**
     * Keys 3, 2 and 6 act on whichever grid or menu is active: view, then sell or buy, then tidy
     * for the bag only. Other keys go to the base class. Every call adds elapsed toward the
     * one-time help popup.
     */
    public final void onLayout(int source, int key, int param3, int param4, int elapsed) {
        if (key == 3) {
            if (this.bagList.getActive() || this.bagMenu.getActive()) {
                this.runMenuAction("2.查看");
            } else if (this.shopList.getActive() || this.shopMenu.getActive()) {
                this.triggerSoftKey(0);
            }
        } else if (key == 2) {
            if (this.bagList.getActive() || this.bagMenu.getActive()) {
                this.runMenuAction("1.卖出");
            } else if (this.shopList.getActive() || this.shopMenu.getActive()) {
                this.triggerSoftKey(1);
            }
        } else if (key == 6) {
            if (this.bagList.getActive() || this.bagMenu.getActive()) {
                this.runMenuAction("5.整理");
            }
        } else {
            super.onLayout(source, key, param3, param4, elapsed);
        }

        this.idleTicks += elapsed;
        // The tip is used up on the first pass above 10, but it is shown only if dirty was set in
        // loadResources.
        if (this.idleTicks > 10 && this.tipPending) {
            this.tipPending = false;
            if (this.dirty) {
                UiManager.getInstance();
                UiManager.showPagedList(this.helpText, this);
            }
        }

    }

    /**
     * Does nothing when the bag is empty. Otherwise an occupied slot gets view, sell and tidy and
     * an empty slot gets tidy only, with the height sized to the entry count.
     */
    private void openBagMenu() {
        int index = this.bagList.getSelectedIndex();
        Inventory bag;
        if (!(bag = Inventory.getInstance()).isEmpty()) {
            this.menuReturnId = this.getSelectedId();
            this.bagMenu.clear();
            Item item;
            if ((item = bag.getItem(index)) != null) {
                this.bagMenu.setItems(new String[]{"2.查看", "1.卖出", "5.整理"});
                this.bagMenu.height = 3 * this.bagMenu.itemHeight + 2 * this.bagMenu.getContentWidth();
            } else {
                this.bagMenu.setItems(new String[]{"5.整理"});
                this.bagMenu.height = this.bagMenu.itemHeight + 2 * this.bagMenu.getContentWidth();
            }

            this.bagMenu.setFocused(true);
            WarningLog.warnIf(this.bagMenu.getVisibleRows() > 0, "弹出菜单不应该是空的！");
            this.bagMenu.setSelectedIndex(0);
            this.setSelected(5211);
        }

    }

    /**
     * The shop menu's entries are fixed in loadResources, so unlike openBagMenu it opens even when
     * no stock is shown.
     */
    private void openShopMenu() {
        this.menuReturnId = this.getSelectedId();
        this.shopMenu.setFocused(true);
        WarningLog.warnIf(this.shopMenu.getVisibleRows() > 0, "弹出菜单不应该是空的！");
        this.shopMenu.setSelectedIndex(0);
        this.setSelected(5217);
    }
}
