/*
 * A picker screen that shows a grid of cells and, depending on mode, lets the player take an
 * inventory item or an emote sprite. showMode sets the mode and title. refreshList fills the grid
 * for that mode, paint rewrites the prompt line, and onAction sends the choice on. The choice can
 * be inserted into the chat box that opened the picker, attached to the parent mail screen, or
 * used to open the inlay or refine screen. loadResources must run before any of these, because it
 * looks up the menu, grid and dialog controls they all use.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import ixvobex.GameCanvas;
import ixvobex.MyMIDlet;
import ixvobex.PacketSender;
import ixvobex.UiManager;

public final class ItemPickScreen extends ScreenBase {

    private OptionList menu;
    private ItemGrid itemGrid;
    private RichTextList dialog;

    /**
     * Mode 3 is also handled: refreshList, paint and onAction do nothing for it except on the back
     * key.
     */
    private byte mode; // 0=插入物品, 1=表情, 2=为上级界面选物品, 4=精炼, 5=镶嵌, 6=强化坐骑, 7=拆卸
    /**
     * Sprite resource whose module count sizes the emote grid in mode 1; sendChatItem also writes
     * it into each emote tag.
     */
    private String spritePath = "uires/biaoqin";
    /**
     * Stored by triggerSoftKey and passed on to every inlay or refine screen opened from this
     * picker.
     */
    private int sourceIndex = 0;

    /**
     * 聊天框来源，当点击此MenuItem时，恢复创建当前物品选择对话框的聊天框
     */
    private ChatInputForm chatBox = null;
    /**
     * Rebuilt on every paint for modes other than 3; nothing else reads it.
     */
    private String hint = null;

    public ItemPickScreen() {
        super(0, 0, 0, -1);
    }

    /**
     * Only records the index; it takes effect when a follow-up screen is opened.
     */
    public final void triggerSoftKey(int index) {
        this.sourceIndex = index;
    }

    /**
     * Set the mode before refreshList, paint or onAction, since all three branch on it; control
     * 2002 must be a TextItem.
     */
    public final void showMode(byte mode, String title) {
        this.mode = mode;
        ((TextItem) findControl(2002)).setText(title);
    }

    // 刷新列表
    public final void refreshList() {
        // Modes 0 and 2 show the whole inventory (the else branch below); every other mode is
        // handled here.
        if (this.mode != 0 && this.mode != 2) {
            if (this.mode == 1) {
                Sprite sprite;
                (sprite = new Sprite()).loadResource(this.spritePath);
                int frameCount = sprite.getModuleCount();
                this.itemGrid.initItems(frameCount);
                this.itemGrid.releaseItems();

                for (int i = 0; i < this.itemGrid.getItemCount(); ++i) {
                    this.itemGrid.setItem(i, i, this.spritePath, 0, (RichText) null, -1, null);
                }

                return;
            }

            // Mode 3 leaves the grid as it was.
            if (this.mode == 3) {
                return;
            }

            int capacity;
            Item item;
            // Modes 4, 5, 7 and 6 each size the grid to inventory capacity and keep only matching
            // items. addItemToGrid places a match at its own typeCode cell, while a non-matching
            // slot clears cell i.
            if (this.mode == 4) {
                capacity = Inventory.getInstance().getCapacity();
                this.itemGrid.initItems(capacity);

                for (int i = 0; i < capacity; ++i) {
                    // Refine mode keeps catalog type 1, the same type applyItemAction requires.
                    if ((item = Inventory.getInstance().getItem(i)) != null && item.catalogType == 1) {
                        this.addItemToGrid(item);
                    } else {
                        this.itemGrid.clearItem(i);
                    }
                }
            } else if (this.mode == 5) {
                capacity = Inventory.getInstance().getCapacity();
                this.itemGrid.initItems(capacity);

                for (int i = 0; i < capacity; ++i) {
                    // Inlay mode keeps items with a nonzero spriteCount, the field applyItemAction
                    // checks before opening the inlay panel.
                    if ((item = Inventory.getInstance().getItem(i)) != null && item.spriteCount != 0) {
                        this.addItemToGrid(item);
                    } else {
                        this.itemGrid.clearItem(i);
                    }
                }
            } else if (this.mode == 7) {
                capacity = Inventory.getInstance().getCapacity();
                this.itemGrid.initItems(capacity);

                for (int i = 0; i < capacity; ++i) {
                    // Dismantle mode keeps items whose inlaySlotCount is nonzero.
                    if ((item = Inventory.getInstance().getItem(i)) != null && item.inlaySlotCount != 0) {
                        this.addItemToGrid(item);
                    } else {
                        this.itemGrid.clearItem(i);
                    }
                }
            } else if (this.mode == 6) {
                capacity = Inventory.getInstance().getCapacity();
                this.itemGrid.initItems(capacity);

                for (int i = 0; i < capacity; ++i) {
                    // Mount mode keeps catalog type 7, matching the check in onAction's mode 6
                    // branch.
                    if ((item = Inventory.getInstance().getItem(i)) != null && item.catalogType == 7) {
                        this.addItemToGrid(item);
                    } else {
                        this.itemGrid.clearItem(i);
                    }
                }
            }
        } else {
            // With an empty inventory only a bag request is sent; the grid is filled later by
            // onData when an Inventory object arrives.
            if (Inventory.getInstance().isEmpty()) {
                PacketSender.sendBagRequest(GameCanvas.player.attributes);
            } else {
                this.fillItemGrid();
            }

        }
    }

    /**
     * Caches the controls the other methods use. The options menu is sized to its labels and
     * brought to the front so it draws over the grid.
     */
    public final boolean loadResources() {
        this.menu = (OptionList) this.findControl(2004);
        this.itemGrid = (ItemGrid) this.findControl(2003);
        this.menu.sizeToLabels();
        this.bringToFront(this.menu);
        this.dialog = (RichTextList) this.findControl(10125);
        return super.loadResources();
    }

    /**
     * Each paint clears the dialog and adds one prompt for the current mode, so the list never
     * holds more than that single line.
     */
    public final void paint(Graphics graphics) {
        super.paint(graphics);
        if (this.mode != 0 && this.mode != 2) {
            if (this.mode == 1) {
                if (this.dialog == null) {
                    return;
                }

                this.dialog.clear();
                this.hint = RichText.colorTag(53157) + "请选择插入的表情。";
                this.dialog.addItem(this.hint);
            } else if (this.mode == 4) {
                if (this.dialog == null) {
                    return;
                }

                this.dialog.clear();
                this.hint = RichText.colorTag(53157) + "请选择精炼的装备。";
                this.dialog.addItem(this.hint);
            } else if (this.mode == 5) {
                if (this.dialog == null) {
                    return;
                }

                this.dialog.clear();
                this.hint = RichText.colorTag(53157) + "请选择镶嵌的装备。";
                this.dialog.addItem(this.hint);
            } else if (this.mode == 7) {
                if (this.dialog == null) {
                    return;
                }

                this.dialog.clear();
                this.hint = RichText.colorTag(53157) + "请选择要拆卸的装备。";
                this.dialog.addItem(this.hint);
            } else if (this.mode == 6) {
                if (this.dialog == null) {
                    return;
                }

                this.dialog.clear();
                this.hint = RichText.colorTag(53157) + "请选择要强化的坐骑。";
                this.dialog.addItem(this.hint);
            }
        } else {
            // The grid's extra drawing is skipped while a PagedListScreen exists, such as the item
            // info list opened by showItemInfo.
            if (!PagedListScreen.isCreated()) {
                this.itemGrid.paintExtra(graphics);
            }

            if (this.dialog == null) {
                return;
            }

            this.dialog.clear();
            this.hint = RichText.colorTag(53157) + "请选择插入的物品。";
            this.dialog.addItem(this.hint);
        }

    }

    /**
     * Leaves this screen and shows the chat box that opened it, so setChatBox must have been
     * called first.
     */
    private void closeScreen() {
        UiManager.getInstance().goBack();
        MyMIDlet.setDisplayable(this.chatBox);
    }

    /**
     * Shared by modes 4, 5 and 7. The selected cell index is read as an inventory slot, and the
     * slot must hold a catalog type 1 item. screenId 13 leads to inlay or dismantle and 14 leads
     * to refine; other ids do nothing.
     */
    private void applyItemAction(int screenId) {
        Item item = Inventory.getInstance().getItem(this.itemGrid.getSelectedIndex());
        // With no selected cell nothing happens, not even an error.
        if (this.itemGrid.hasSelectedItem()) {
            if (item != null && item.getCatalogType() == 1) {
                if (screenId == 13) {
                    if (item.spriteCount > 0) {
                        if (this.mode == 5) {
                            // The item is full once inlays holds at least spriteCount entries. For
                            // example, spriteCount 3 with 2 inlays opens the panel, while 3 inlays
                            // shows the error.
                            if (item.inlays == null || item.inlays.length < item.spriteCount) {
                                GemInlayPanel inlayPanel;
                                (inlayPanel = (GemInlayPanel) UiManager.getInstance().openScreen(screenId)).openForEquipment(item, (byte) 0);
                                inlayPanel.triggerSoftKey(this.sourceIndex);
                                inlayPanel.onData(this);
                                return;
                            }

                            UiManager.showError("此物品镶嵌已满!");
                        } else if (item.inlays == null) {
                            UiManager.getInstance();
                            UiManager.showError("该装备未镶嵌宝石!");
                        } else {
                            GemInlayPanel dismantlePanel;
                            (dismantlePanel = (GemInlayPanel) UiManager.getInstance().openScreen(screenId)).openForEquipment(item, GemInlayPanel.MODE_DISMANTLE);
                            dismantlePanel.triggerSoftKey(this.sourceIndex);
                            dismantlePanel.onData(this);
                        }
                    } else {
                        UiManager.getInstance();
                        UiManager.showError("该装备没有孔槽!");
                    }

                    return;
                }

                if (screenId == 14) {
                    // Level 9 is the cap: an item at level 8 still opens the refine screen, and
                    // one at level 9 gets the error.
                    if (item.enhanceLevel >= 9) {
                        UiManager.getInstance();
                        UiManager.showError("此装备升级已满!");
                        return;
                    }

                    // Items with extraFlag 6 are rejected with the message below instead of being
                    // refined.
                    if (item.extraFlag != 6) {
                        RefineScreen refineScreen;
                        (refineScreen = (RefineScreen) UiManager.getInstance().openScreen(screenId)).showEquipment(item);
                        refineScreen.triggerSoftKey(this.sourceIndex);
                        refineScreen.onData(this);
                        return;
                    }

                    UiManager.getInstance();
                    UiManager.showError("时装不能精炼！");
                    return;
                }
            } else if (item == null) {
                UiManager.getInstance();
                UiManager.showError("此位置没有任何物品!");
                return;
            } else {
                UiManager.getInstance();
                UiManager.showError("此物品不是装备!");
                return;
            }

        }
    }

    /**
     * Dispatches on widget kind first: 2005 confirms a cell and 2006 goes back. After that, event
     * 2 shows details or inserts an emote, and event 1 runs the options menu.
     */
    public final void onAction(byte eventType, Widget widget) {
        int kind = widget.getKind();
        Item item;
        if (kind == 2005) {
            if (this.mode == 0 || this.mode == 2) {
                // In modes 0 and 2, event 23 while the options menu has focus runs the chosen
                // option. Otherwise the menu (control 2004) opens, but only over an occupied slot.
                if (eventType == 23 && this.menu != null && this.menu.getFocused()) {
                    this.handleSelection();
                    return;
                }

                if ((item = Inventory.getInstance().getItem(this.itemGrid.getSelectedIndex())) != null) {
                    this.showControl(2004, true);
                }

                return;
            }

            if (this.mode == 1) {
                this.sendChatItem();
                return;
            }

            if (this.mode == 3) {
                return;
            }

            if (this.mode == 4) {
                this.applyItemAction(14);
                return;
            }

            if (this.mode == 5) {
                this.applyItemAction(13);
                return;
            }

            if (this.mode == 7) {
                this.applyItemAction(13);
                return;
            }

            // Mount mode repeats applyItemAction's checks inline, requiring catalog type 7 and
            // opening screen 14 without calling onData.
            if (this.mode == 6) {
                item = Inventory.getInstance().getItem(this.itemGrid.getSelectedIndex());
                if (this.itemGrid.hasSelectedItem()) {
                    if (item != null && item.getCatalogType() == 7) {
                        if (item.enhanceLevel >= 9) {
                            UiManager.showError("该坐骑已训练到极限。");
                            return;
                        }

                        RefineScreen refineScreen;
                        (refineScreen = (RefineScreen) UiManager.getInstance().openScreen(14)).showEquipment(item);
                        refineScreen.triggerSoftKey(this.sourceIndex);
                        return;
                    }

                    if (item == null) {
                        UiManager.showError("此位置没有任何物品!");
                        return;
                    }

                    UiManager.showError("此物品不是坐骑!");
                }

                return;
            }

            return;
        }

        // Mode 2 returns to its parent with a refresh. Modes 0, 1 and 3 go back to the chat box,
        // and modes 4 to 7 call openScreen(-1).
        if (kind == 2006) {
            if (this.mode == 2) {
                UiManager.getInstance().goBackAndRefresh();
            } else if (this.mode != 5 && this.mode != 4 && this.mode != 7 && this.mode != 6) {
                this.closeScreen();
            } else {
                UiManager.getInstance().openScreen(-1);
            }

            return;
        }

        // Event 2 shows the slot's details in modes 0 and 2 and inserts the emote in mode 1; the
        // other modes ignore it.
        if (eventType == 2) {
            if (this.mode != 0 && this.mode != 2) {
                if (this.mode == 1) {
                    this.sendChatItem();
                    return;
                }

                return;
            }

            this.showItemInfo(Inventory.getInstance().getItem(this.itemGrid.getSelectedIndex()));
            return;
        }

        // Event 1 runs the options menu whatever the mode is.
        if (eventType == 1) {
            this.handleSelection();
            return;
        }

    }

    public final void releaseMemory() {
        super.releaseMemory();
    }

    /**
     * Encodes the chosen cell as an emote tag holding spritePath and the cell index, so cell 4
     * gives "[ASPRITE_START" + spritePath + ",4/ASPRITE_END]". The tag is inserted into the chat
     * box before the picker closes.
     */
    private void sendChatItem() {
        int selectedIndex = this.itemGrid.getSelectedIndex();
        String emote = "[ASPRITE_START" + this.spritePath + "," + selectedIndex + "/ASPRITE_END]";
        this.chatBox.insertEmote(emote, "");
        this.closeScreen();
    }

    /**
     * Option 0 inserts or attaches the item and does nothing on an empty slot. Option 1 shows
     * details, then hides the menu and refocuses the grid.
     */
    private void handleSelection() {
        int option = this.menu.getSelectedIndex();
        Item item = Inventory.getInstance().getItem(this.itemGrid.getSelectedIndex());
        switch (option) {
            case 0:
                if (item != null) {
                    String text;
                    if (this.mode != 2) {
                        Item picked = item;
                        // The chat link is an icon tag built from catalog type and templateId,
                        // then a colour tag, then an item tag with name, uid and slotIndex.
                        String icon = "[ASPRITE_START" + GameCanvas.getIconPath(picked.catalogType) + "," + picked.templateId + "/ASPRITE_END]";
                        int color = 16777215;
                        // Quality 0 keeps the default colour; any higher quality indexes the
                        // palette, so quality 2 uses palette[2].
                        if (picked.quality > 0) {
                            color = GameConfig.palette[picked.quality];
                        }

                        text = icon + RichText.colorTag(color) + "[ITME_START" + picked.name + "," + picked.uid + "," + picked.slotIndex + "/ITME_END]";
                        this.chatBox.insertItem(text, picked.name);
                        this.closeScreen();
                        return;
                    }

                    // In mode 2 the item is handed to the parent MailComposeScreen only when
                    // getMailBlockReason returns null; otherwise the reason is shown and focus
                    // goes back to the grid.
                    if ((text = item.getMailBlockReason()) == null) {
                        ((MailComposeScreen) this.getParent()).setAttachment(item);
                        UiManager.getInstance().goBack();
                        return;
                    }

                    // On a blocked attachment the menu closes and focus returns to the grid so
                    // another item can be picked.
                    UiManager.showError(text);
                    this.hide(2004);
                    this.setSelected(2003);
                    return;
                }
                break;
            case 1:
                this.showItemInfo(item);
                this.hide(2004);
                this.setSelected(2003);
                break;
            default:
                break;
        }

    }

    /**
     * Ignores a null item. The paged list opens at once with the current tooltip and records the
     * item as pendingEvent. A tooltip that is still null also triggers a detail request and a
     * waiting message.
     */
    private void showItemInfo(Item item) {
        if (item != null) {
            UiManager.getInstance();
            UiManager.showPagedList(item.getTooltip(), this);
            PagedListScreen.pendingEvent = item;
            if (item.tooltip == null) {
                PacketSender.sendItemDetailRequest(GameCanvas.player.attributes, item.uniqueId);
                UiManager.getInstance();
                UiManager.showMessages("正在请求详细查看信息...", new short[]{2513});
            }
        }
    }

    /**
     * Unfiltered fill used by modes 0 and 2: occupied slots go through addItemToGrid and empty
     * ones are cleared.
     */
    private void fillItemGrid() {
        int capacity = Inventory.getInstance().getCapacity();
        this.itemGrid.initItems(capacity);

        for (int i = 0; i < capacity; ++i) {
            Item item;
            if ((item = Inventory.getInstance().getItem(i)) != null) {
                this.addItemToGrid(item);
            } else {
                this.itemGrid.clearItem(i);
            }
        }

    }

    /**
     * Only an Inventory refills the grid; any other data is ignored.
     */
    public final void onData(Object data) {
        if (data instanceof Inventory) {
            this.fillItemGrid();
        }

    }

    /**
     * The cell index is the item's typeCode, so items at or beyond capacity are skipped; with
     * capacity 30, typeCode 30 is dropped. Catalog type 17 is never shown. Types 1 and 9 get a
     * quality palette colour and the rest pass -1.
     */
    private void addItemToGrid(Item it) {
        if (it.typeCode < Inventory.getInstance().getCapacity()) {
            RichText nameLabel = it.getNameLabel();
            if (it.catalogType != 17) {
                if (it.getCatalogType() != 1 && it.getCatalogType() != 9) {
                    this.itemGrid.setItem(it.typeCode, it.templateId, GameCanvas.getIconPath(it.catalogType), it.grade, nameLabel, -1, it);
                } else {
                    this.itemGrid.setItem(it.typeCode, it.templateId, GameCanvas.getIconPath(it.catalogType), it.grade, nameLabel, GameConfig.palette[it.quality], it);
                }
            }
        }
    }

    /**
     * Must be called before any mode 0 or 1 insertion or close, since those write to this chat
     * box.
     */
    public final void setChatBox(ChatInputForm chatPanel) {
        this.chatBox = chatPanel;
    }
}
