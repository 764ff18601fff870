/*
 * Runs the player-to-player trade screen: the local bag grid, one grid for the player's own offer
 * and one for the other side's, two gold fields, two lock indicators and a pop-up option menu.
 * Selection key 18 opens the menu that showItemMenu builds from the focused grid, and
 * handleMenuChoice turns the chosen label into placing, removing, viewing, discarding, splitting,
 * locking or cancelling. Offering or removing an item moves it between Inventory and trade.wallet
 * and sends command 2859 or 2860. The other side's items, gold and lock states arrive in
 * handleMessage and are stored in trade.reserve, and onData redraws them when a GoldWallet update
 * comes in. A bag cell whose item value is zero or more counts as already offered, which
 * placeItem, refreshSlots and the menu all check.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import ixvobex.GameCanvas;
import ixvobex.PacketSender;
import ixvobex.UiManager;

public final class InventoryScreen extends ScreenBase {

    private ItemGrid bagPanel;
    /**
     * Index 0 shows the local player's offer, backed by trade.wallet; index 1 shows the other
     * side's, backed by trade.reserve.
     */
    private ItemGrid[] tradePanels = new ItemGrid[2];
    private TextInputField[] countFields = new TextInputField[2];
    private FramedPanel[] tradeButtons = new FramedPanel[2];
    /**
     * Index 0 shows trade.coins, index 1 the player's gold, and index 2 free slots over capacity.
     */
    private PageLabel[] labels = new PageLabel[3];
    private OptionList menu;
    private GoldWallet trade;
    /**
     * Control kind that had focus when the menu opened; it picks which set of choices
     * handleMenuChoice accepts and is reselected by closeMenu.
     */
    private int menuAction;

    public final boolean loadResources() {
        // Labels 1618 to 1620, both gold boxes and both name texts are blanked before any control
        // is bound, so no text from an earlier trade remains.
        for (int i = 0; i < 3; i++)
            ((PageLabel) findControl(i + 1618)).setText("");
        ((TextInputField) findControl(1609)).setText("");
        ((TextInputField) findControl(1611)).setText("");
        ((TextItem) findControl(1604)).setText("");
        ((TextItem) findControl(1605)).setText("");
        bagPanel = (ItemGrid) findControl(1621); //DISPLAY_PANEL
        for (int i = 0; i < 2; i++)
            tradePanels[i] = (ItemGrid) findControl(i + 1606); //DISPLAY_PANEL
        for (int i = 0; i < 2; i++) {
            tradeButtons[i] = (FramedPanel) findControl(i + 1613);
            // Both lock indicators start deactivated and are only focused again when a side
            // reaches state 1.
            tradeButtons[i].deactivate();
        }
        for (int i = 0; i < 3; i++)
            labels[i] = (PageLabel) findControl(i + 1618); //TEXT_LABEL
        countFields[0] = (TextInputField) findControl(1609); //TRADE_GOLD_BOX
        // The own gold box starts at "0" so that getIntValue has a number before the player types.
        countFields[0].setText("0");
        countFields[0].setInputMode(2);
        countFields[1] = (TextInputField) findControl(1611); //TRADE_GOLD_BOX
        menu = (OptionList) findControl(1626); //LIST_MENU
        bringToFront(menu);
        trade = new GoldWallet();
        trade.switchTo(this);
        // The grid must be sized to the bag capacity before refreshSlots writes into it by
        // position.
        bagPanel.initItems(Inventory.getInstance().getCapacity());
        refreshSlots();
        labels[0].setText("" + trade.coins);
        labels[1].setText("" + GameCanvas.player.getOwner().gold);
        // Free over total, so capacity 30 with 12 items shows "18/30".
        labels[2].setText(
                (Inventory.getInstance().getCapacity() - Inventory.getInstance().getCount()) + "/" + Inventory.getInstance().getCapacity());
        return super.loadResources();
    }

    public final void onLayout(int i, int j, int k, int l, int i1) {
        // Once the own wallet reaches state 3, layout events are ignored entirely, including the
        // base class handling.
        if (trade.wallet.getState() == 3) {
            return;
        }
        super.onLayout(i, j, k, l, i1);
        switch (j) {
            case 1:
                // For event 1, focus toggles between the bag grid (1621) and the own trade grid
                // (1606), unless the menu is focused or the gold box is active, in which case
                // nothing moves.
                if (menu.getFocused() || countFields[0].getActive()) {
                } else if (bagPanel.getActive()) {
                    setSelected(1606);
                } else {
                    setSelected(1621);
                }
                break;
            default:
                break;
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
        // Grid extras are drawn only while no paged list screen exists and at least one of the
        // three grids is active.
        if (!PagedListScreen.isCreated() && (bagPanel.getActive() || tradePanels[0].getActive() || tradePanels[1].getActive())) {
            bagPanel.paintExtra(g);
            tradePanels[0].paintExtra(g);
            tradePanels[1].paintExtra(g);
        }
    }

    public final void onSelectionChanged(int i) {
        // Code 18 opens or confirms the option menu; code 19 closes the menu if it is open and
        // otherwise sends a trade lock with value 3.
        if (i == 18) {
            if (menu.getFocused()) {
                handleMenuChoice();
                return;
            }

            if (bagPanel.getActive()) {
                Item item = Inventory.getInstance().getItem(bagPanel.getSelectedIndex());
                // slots already offered in the trade get no item options
                if (bagPanel.getItemValue(bagPanel.getSelectedIndex()) >= 0)
                    showItemMenu(null);
                else
                    showItemMenu(item);
            } else if (tradePanels[0].getActive() || tradePanels[1].getActive())
                showItemMenu(trade.wallet.getItem(tradePanels[0].getSelectedIndex()));
            else if (countFields[0].getActive())
                showItemMenu(null);
        } else if (i == 19) {
            if (menu.getFocused()) {
                closeMenu();
                return;
            }

            PacketSender.sendTradeLock((byte) 3);
        }
    }

    public final void onAction(byte actionId, Widget control) {
        // Action 2 acts on the active grid directly: place from the bag, remove from the own
        // offer, or show the other side's item with the reserve owner's id.
        if (actionId == 2) { //post menu
            if (bagPanel.getActive())
                placeItem();
            else if (tradePanels[0].getActive())
                unequipItem();
            else if (tradePanels[1].getActive() && trade.reserve.getItem(tradePanels[1].getSelectedIndex()) != null)
                showItemInfo(trade.reserve.getItem(tradePanels[1].getSelectedIndex()), trade.reserve.getOwnerId());
        } else {
            // The typed amount is capped at the player's gold before spending, so 800 typed with
            // 500 gold becomes 500; the box then shows the wallet's gold and labels[0] shows
            // trade.coins.
            if (control.getKind() == 1609) { //TRADE_GOLD_BOX
                if (countFields[0].getIntValue() > GameCanvas.player.getOwner().gold)
                    countFields[0].setText(String.valueOf(GameCanvas.player.getOwner().gold));
                trade.spend(countFields[0].getIntValue());
                countFields[0].setText("" + trade.wallet.getGold());
                labels[0].setText("" + trade.coins);
                return;
            }

            if (actionId == 5) { //edit dialog ok
                Item item = Inventory.getInstance().getItem(bagPanel.getSelectedIndex());
                int i = ((TextInputField) control).getIntValue();
                if (i > 0) {
                    // The split is addressed by the item's typeCode, its bag position, with the
                    // count from the input box.
                    PacketSender.sendSplit(item.typeCode, i);
                    UiManager.showMessages("正在分拆物品...", new short[]{2502, 2511});
                    selectControl(bagPanel);
                    return;
                } else {
                    UiManager.showError("分拆失败,分拆数量不能为0");
                }
            } else if (actionId == 6) { //edit dialog cancel
                selectControl(bagPanel);
                return;
            } else if (actionId == 3) { //confirm dialog ok
                Item item = Inventory.getInstance().getItem(bagPanel.getSelectedIndex());
                selectControl(bagPanel);
                // A non-null reason blocks the discard and is shown instead of sending anything.
                String s = item.getDiscardBlockReason();
                if (s != null) {
                    UiManager.showError(s);
                    return;
                } else {
                    PacketSender.sendDiscard(item.typeCode);
                    UiManager.showMessages("丢弃物品...", new short[]{2508, 2047, 2511});
                }
            } else if (actionId == 4) { //confirm dialog cancel
                selectControl(bagPanel);
                return;
            } else if (actionId == 1) { //option menu ok
                handleMenuChoice();
                return;
            }
        }
    }

    /**
     * Does nothing when the selected bag cell is already marked as offered.
     */
    private void placeItem() { 
        int src = bagPanel.getSelectedIndex();
        if (bagPanel.getItemValue(src) < 0) {
            int slot = -1;
            Item item = Inventory.getInstance().getItem(src);
            if (item != null) {
                String reason = item.getTradeBlockReason();
                if (reason == null) {
                    // addItem returns the wallet slot or -1; command 2859 is sent only when a slot
                    // was found, carrying player id, item uid and slotIndex.
                    if ((slot = trade.wallet.addItem(item)) != -1) {
                        PacketWriter writer = new PacketWriter();
                        writer.setCommand(2859);
                        writer.writeInt(GameCanvas.player.attributes);
                        writer.writeInt(item.uid);
                        writer.writeInt(item.slotIndex);
                        writer.send(GameCanvas.connection);
                    }
                } else {
                    UiManager.showError(reason);
                }
            }
            // The grid is updated only when a slot was granted and the bag item is still present
            // and not bind-locked.
            if (slot >= 0) {
                Item placed = Inventory.getInstance().getItem(src);
                if (placed != null && !placed.isBindLocked()) {
                    // mark the bag slot as offered in the trade
                    bagPanel.setItemValue(src, 0xff00ff);
                    // Any change to the offer resets both lock indicators.
                    tradeButtons[0].deactivate();
                    tradeButtons[1].deactivate();
                    // The colour is -1 for catalog types other than 1 and 9, and otherwise the
                    // palette entry for the item's quality.
                    tradePanels[0].setItem(
                            slot,
                            placed.templateId,
                            GameCanvas.getIconPath(placed.catalogType),
                            placed.grade,
                            placed.getNameLabel(),
                            placed.getCatalogType() != 1 && placed.getCatalogType() != 9
                                    ? -1 : GameConfig.palette[placed.quality],
                            placed);
                }
            }
        }
    }

    private void unequipItem() {
        int index = tradePanels[0].getSelectedIndex();
        // The grid cell is cleared even when the wallet has no item at that index.
        tradePanels[0].clearItem(index);
        Item item = trade.wallet.getItem(index);
        if (item != null) {
            // Removes the offered mark from the bag cell at the item's typeCode, so the item can
            // be offered again.
            bagPanel.clearItemValue(item.typeCode, -1);
            Item removed = trade.wallet.takeItem(index);
            if (removed != null) {
                // The removed item goes back into Inventory before command 2860 tells the server,
                // with the same three ints as 2859.
                Inventory.getInstance().put(removed);
                PacketWriter writer = new PacketWriter();
                writer.setCommand(2860);
                writer.writeInt(GameCanvas.player.attributes);
                writer.writeInt(removed.uid);
                writer.writeInt(removed.slotIndex);
                writer.send(GameCanvas.connection);
            }
            tradeButtons[0].deactivate();
        }
    }

    private void handleMenuChoice() {
        String item = menu.getSelectedItem();
        // Choices compare against the exact label strings from showItemMenu, so a label changed in
        // one place but not the other silently does nothing.
        if (menuAction == 1621) //DISPLAY_PANEL
        {
            Item item1 = Inventory.getInstance().getItem(bagPanel.getSelectedIndex());
            if (item.equals("放上物品")) {
                placeItem();
            }
            else if (item.equals("丢弃物品")) {
                UiManager.getInstance().showConfirm(this, item1.name, "是否丢弃？");
            }
            else if (item.equals("查看物品")) {
                showItemInfo(Inventory.getInstance().getItem(bagPanel.getSelectedIndex()), GameCanvas.player.attributes);
            }
            else if (item.equals("拆分物品")) {
                UiManager.getInstance().showInput(this, "请输入分拆数量(" + item1.grade + ")", "", -1, -1);
            }
        } else if (menuAction == 1606) //DISPLAY_PANEL
        {
            if (item.equals("卸下物品")) {
                unequipItem();
            }
            else if (item.equals("查看物品")) {
                showItemInfo(trade.wallet.getItem(tradePanels[0].getSelectedIndex()), GameCanvas.player.attributes);
            }
        }
        // Lock and cancel are checked apart from menuAction, so they work from any grid.
        if(item.equals("锁定交易"))
        {
            // Same cap-and-spend steps as the gold box action, so the current amount is applied
            // before locking.
            if (countFields[0].getIntValue() > GameCanvas.player.getOwner().gold)
                countFields[0].setText(String.valueOf(GameCanvas.player.getOwner().gold));
            trade.spend(countFields[0].getIntValue());
            countFields[0].setText("" + trade.wallet.getGold());
            labels[0].setText("" + trade.coins);
            // Mode 1 is set and the own indicator focused only when the wallet is not already in
            // state 1.
            if (trade.wallet.getState() != 1) {
                trade.setMode((byte) 1);
                tradeButtons[0].setFocused(true);
            }
        }
        else if(item.equals("取消交易"))
        {
            trade.setMode((byte) 3);
        }

        // Runs for every choice, including labels that matched nothing.
        closeMenu();
    }

    /**
     * Redraws unmarked bag cells from Inventory and then refreshes the free-slot label.
     */
    private void refreshSlots() {
        for (int i = 0, len = Inventory.getInstance().getCapacity(); i < len; i++) {
            Item item = Inventory.getInstance().getItem(i);
            if (item != null && bagPanel.getItemValue(i) < 0) {
                // An item is drawn at its typeCode rather than the loop index; a typeCode at or
                // past capacity is only logged.
                if (item.typeCode < Inventory.getInstance().getCapacity()) {
                    bagPanel.setItem(
                            item.typeCode,
                            item.templateId,
                            GameCanvas.getIconPath(item.catalogType),
                            item.grade,
                            item.getNameLabel(),
                            item.getCatalogType() != 1 && item.getCatalogType() != 9
                                    ? -1 : GameConfig.palette[item.quality],
                            item);
                    continue;
                } else {
                    System.out.println("物品位置有错*******" + item.typeCode);
                    continue;
                }
            }
            // Cells that are empty or marked as offered get their existing value written back
            // unchanged.
            bagPanel.setItemValue(i, bagPanel.getItemValue(i));
        }
        labels[2].setText((Inventory.getInstance().getCapacity() - Inventory.getInstance().getCount()) + "/" + Inventory.getInstance().getCapacity());
    }

    /**
     * The second argument is the item owner's id; items owned by the local player open the paged
     * list at once, other items only when a tooltip already exists.
     */
    private void showItemInfo(Item item, int i) {
        if(i == GameCanvas.player.attributes)
        {
            UiManager.getInstance();
            UiManager.showPagedList(item.getTooltip(), this);
        }else if(item.getTooltip() != null){
            UiManager.getInstance();
            UiManager.showPagedList(item.getTooltip(), this);
        }
        // Stored before any request, so the detail reply can be matched to this item.
        PagedListScreen.pendingEvent = item;
        // details not loaded yet: request them from the server
        if (item.tooltip == null) {
            PacketSender.sendItemDetailRequest(i, item.uniqueId);
            UiManager.getInstance();
            UiManager.showMessages("正在请求详细查看信息...", new short[]{2513});
        } else if (item.getCatalogType() == 9) {
            PacketSender.sendItemDetailRequest(GameCanvas.player.attributes, item.uniqueId);
            UiManager.getInstance();
            UiManager.showMessages("正在请求详细查看信息...", new short[]{2513});
        }
    }

    public final void onData(Object obj) {
        if (obj instanceof Inventory) {
            refreshSlots();
        } else if (obj instanceof GoldWallet) {
            // trade.pending is the reserve slot last changed by an add or remove from the other
            // side; a null item there means that cell was emptied.
            Item item = trade.reserve.getItem(trade.pending);
            if (item != null) {
                tradePanels[1].setItem(
                        trade.pending,
                        item.templateId,
                        GameCanvas.getIconPath(item.catalogType),
                        item.grade,
                        item.getNameLabel(),
                        item.getCatalogType() != 1 && item.getCatalogType() != 9
                                ? -1 : GameConfig.palette[item.quality],
                        item);
            } else{
                tradePanels[1].clearItem(trade.pending);
            }
            countFields[1].setText("" + trade.reserve.getGold());
            // State 1 focuses a side's indicator and state 2 deactivates it; each side is checked
            // on its own.
            if (trade.reserve.getState() == 1)
                tradeButtons[1].setFocused(true);
            if (trade.wallet.getState() == 1)
                tradeButtons[0].setFocused(true);
            if (trade.reserve.getState() == 2)
                tradeButtons[1].deactivate();
            if (trade.wallet.getState() == 2)
                tradeButtons[0].deactivate();
            // States 3 and 4 close the screen, and state 4 also shows a message.
            if ((trade.wallet.getState() == 3 || trade.wallet.getState() == 4)) {
                UiManager.getInstance().openScreen(-1);
                if (trade.wallet.getState() == 4) {
                    UiManager.getInstance();
                    UiManager.showError("交易完成");
                }
            }
        } else if (obj instanceof Item) {
            Item source = (Item) obj;
            Item item = trade.reserve.findById(source.uniqueId);
            // Detail text is applied only to a reserve item with the same uniqueId, and only when
            // the source's uid equals the reserve owner id.
            if (item != null && source != null
                    && source.uid == trade.reserve.getOwnerId()) {
                item.buildTooltip(source.description);
                UiManager.getInstance();
                UiManager.showPagedList(item.getTooltip(), this);
            }
        }
    }

    private void showItemMenu(Item item) {
        // Taken from the control focused when the menu opens, and used later by handleMenuChoice
        // and closeMenu.
        menuAction = focused2.getKind();
        String[] items;
        // An item of catalog type other than 1 or 9 in the bag also gets the split choice; an
        // empty or already offered cell offers only the lock choice.
        if (bagPanel.getActive()) {
            if (item != null) {
                if (item.getCatalogType() != 1 && item.getCatalogType() != 9) {
                    items = new String[]{
                            "放上物品",//0
                            "丢弃物品",//1
                            "查看物品",//2
                            "锁定交易",//3
                            "拆分物品",//4
                    };
                } else {
                    items = new String[]{
                            "放上物品",//0
                            "丢弃物品",//1
                            "查看物品",//2
                            "锁定交易",//3
                    };
                }
            } else {
                items = new String[]{"锁定交易"};
            }
        } else if (item != null) {
            items = new String[]{
                    "卸下物品",
                    "查看物品",
                    "取消交易",
            };
        } else {
            items = new String[]{"锁定交易"};
        }
        menu.clear();
        // Height is rows times row height plus padding on both sides, so four rows of 20 with
        // padding 6 give 92.
        menu.height = items.length * menu.itemHeight + (menu.getPaddingY() << 1);
        menu.setBounds(menu.left, ((GameConfig.screenWidth - menu.height) >> 1), -1, -1);
        menu.updateFont();
        menu.setItems(items);
        menu.sizeToLabels();
        showControl(1626, true);
    }

    /**
     * Hides the menu and gives focus back to the control stored in menuAction.
     */
    private void closeMenu() {
        hide(1626);
        setSelected(menuAction);
    }

    public final void onTradeUpdate(int i, String s) {
        // Stores the other side's id on the reserve, which later lets command 2862 and the item
        // detail reply tell the two sides apart.
        trade.reserve.setOwnerId(i);
        ((TextItem) findControl(1604)).setText(((PlayerInfo) GameCanvas.player).label);
        ((TextItem) findControl(1605)).setText(s);
    }

    public final boolean handleMessage(PacketReader packet) {
        String reason;
        switch (packet.getCommand()) {
            // The leading fields arrive in a fixed order; the catalog type then decides the
            // trailing ones, as in the bag packet, with extra price, expiry and uniqueId fields.
            case 2856:
                // the other side offered an item
                int uid = packet.readInt();
                int slotIndex = packet.readInt();
                int uniqueId = packet.readInt();
                String name = packet.readString();
                byte grade = packet.readByte();
                byte quality = packet.readByte();
                byte typeCode = packet.readByte();
                byte requiredLevel = packet.readByte();
                byte catalogType = packet.readByte();
                byte bindFlags = packet.readByte();
                int price = packet.readInt();
                byte jobRequirement = packet.readByte();
                byte expireType = packet.readByte();
                int expireTime = packet.readInt();
                Item item = new Item();
                item.setExpire(expireType, expireTime);
                // templateId keeps the low 16 bits of uid, the same rule the bag uses.
                item.templateId = (short) uid;
                item.uid = uid;
                item.slotIndex = slotIndex;
                item.name = name;
                item.grade = grade;
                item.quality = quality;
                item.typeCode = typeCode;
                item.requiredLevel = requiredLevel;
                item.catalogType = catalogType;
                item.price = price;
                item.jobRequirement = jobRequirement;
                item.bindFlags = bindFlags;
                item.uniqueId = uniqueId;
                // Types 1 and 9 also carry a count of inlays, each with a short, a name, a tier
                // and two stat deltas read in that order.
                if (item.getCatalogType() == 1 || item.getCatalogType() == 9) {
                    byte quantity = packet.readByte();
                    short durability = packet.readShort();
                    short itemType = packet.readShort();
                    byte stackable = packet.readByte();
                    item.extraFlag = stackable;
                    item.durability = durability;
                    item.weight = itemType;
                    item.enhanceLevel = quantity;
                    byte enhance1 = packet.readByte();
                    item.spriteCount = enhance1;
                    item.readSpriteKinds(packet, enhance1);
                    item.readStatBits(packet);
                    byte inlayCount = packet.readByte();
                    item.setInlaySlots(inlayCount);
                    for (int k3 = 0; k3 < inlayCount; k3++) {
                        item.inlays[k3] = new StatBlock();
                        item.inlays[k3].spare = packet.readShort();
                        item.inlays[k3].name = packet.readString();
                        item.inlays[k3].tier = packet.readByte();
                        item.inlays[k3].applyStatDelta(packet);
                        item.inlays[k3].applyStatDelta(packet);
                    }
                } else if (item.getCatalogType() == 5) {
                    byte endurance = packet.readByte();
                    item.extraSlots = endurance;
                    item.readStatBits(packet);
                } else if (item.getCatalogType() == 7) {
                    byte pet_state = packet.readByte();
                    byte petLevel = packet.readByte();
                    int experience = packet.readUnsignedShort();
                    byte morphable = packet.readByte();
                    item.beingRidden = pet_state != 0;
                    item.enhanceLevel = petLevel;
                    item.singTime = experience;
                    item.strengthenable = morphable != 0;
                    item.readStatBits(packet);
                }
                // The reserve slot index is saved in trade.pending so the GoldWallet update in
                // onData knows which cell to redraw.
                trade.pending = trade.reserve.addItem(item);
                // A new item puts the other side in state 2, which deactivates their lock
                // indicator.
                trade.reserve.setState(2);
                trade.refresh();
                return true;
            case 2857:
                // the other side withdrew an item
                int itemCode = packet.readInt();
                int uniqueId1 = packet.readInt();
                // removeItem returns the slot that changed, and onData clears that cell when it is
                // now empty.
                trade.pending = trade.reserve.removeItem(itemCode, uniqueId1);
                trade.refresh();
                return true;
            case 2854:
                reason = packet.readString();
                UiManager.getInstance();
                UiManager.showError(reason);
                return true;
            case 2865:
                int coins = packet.readInt();
                // Coins are added, not replaced; labels[0] is only rewritten by the gold box
                // action, the lock choice or loadResources.
                trade.coins += coins;
                return true;
            case 2862:
                int uc = packet.readInt();
                byte status = packet.readByte();
                // The status goes to the reserve when the id equals the other side's owner id, and
                // to the own wallet otherwise.
                if (uc == trade.reserve.getOwnerId())
                    trade.reserve.setState(status);
                else
                    trade.wallet.setState(status);
                trade.refresh();
                return true;
            case 2863:
                int coins2 = packet.readInt();
                // Replaces the other side's gold; onData copies it into the second gold box.
                trade.reserve.setGold(coins2);
                trade.refresh();
                return true;
        }
        return false;
    }
}
