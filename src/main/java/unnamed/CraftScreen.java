/*
 * Runs a crafting screen: the player picks a category, the screen asks the server for that
 * category's craftable items, lists them, and sends craft orders. Picking a category or pressing
 * confirm calls sendCraftRequest (packet 2809), and the 2810 reply fills per-category arrays
 * indexed by tabIndex before switching the layout to the item list. Activating an item either
 * shows a cached detail label or requests one (2516/2517), and the reply is cached by the item's
 * position in craftableIds. Craft orders go out as 2518, and a successful 2519 reply clears the
 * current tab's cached details. tabIndex must be set before each 2810 or 2517 reply arrives,
 * because replies are stored under whatever tabIndex holds at that moment.
 */
package unnamed;

import java.util.Vector;
import ixvobex.GameCanvas;
import ixvobex.UiManager;

// 打造界面，显示可打造的物品列表和详细信息
public final class CraftScreen extends ScreenBase {
    private OptionList itemList;
    private OptionList categoryList;
    /**
     * Filled by the 2810 reply; rows are addressed as page * 300 + list index, so 300 is the page
     * size used throughout.
     */
    private Item[][] items = new Item[10][]; // 多栏物品
    /**
     * Per item, the first byte of each material pair; the details dialog uses it both as an index
     * into qualityNames and as the palette colour index.
     */
    private byte[][][] materialTypes = new byte[10][][];
    /**
     * Per item, the short of each material pair; the details dialog shows it through
     * Item.toPercentText as the rate column.
     */
    private short[][][] materialCounts = new short[10][][];
    /**
     * Server ids per item, sent as the object id in craft orders and matched against craftableIds
     * to find the detail cache slot.
     */
    private int[][] itemIds = new int[10][];
    private int page = 0;
    private int pageCount = 0;
    /**
     * Per tab, the distinct item ids kept by addCraftable; an id's position here is the index into
     * resultLabels for that tab.
     */
    private Vector[] craftableIds = new Vector[10];
    /**
     * Per tab, the cache of detail labels built from 2517 replies; it is cleared after a
     * successful craft.
     */
    private RichText[][] resultLabels = new RichText[10][];
    /**
     * Position in craftableIds of the item whose details were last requested; the 2517 reply
     * stores its label here.
     */
    private int selectedIndex;
    private int tabIndex;
    /**
     * Sent as the second int of every 2809 request; it stays 0 until triggerSoftKey sets it.
     */
    private int craftId = 0;
    private PageLabel pageLabel;
    /**
     * Set only by enterCraftMode; it shifts category codes by 10 and makes equipment selection
     * show the details dialog instead of ordering at once.
     */
    private boolean craftMode = false;
    /**
     * Indexed by the material type byte when the details dialog is built in craft mode.
     */
    private static final String[] qualityNames = { "普通", "黄色", "绿色", "蓝色", "紫色", "水绿", "红色" };
    /**
     * Sum of the param values passed to onLayout; once above 10, the help text may be shown one
     * time.
     */
    private int idleTime = 0;
    private boolean firstTick = true;

    public final void triggerSoftKey(int id) {
        // The stored id goes into each later category request, so call this before the player
        // picks a category.
        this.craftId = id;
    }

    public final boolean loadResources() {
        super.loadResources();
        // The post-increment means the help pops up automatically only while the counter read 0 or
        // 1, so only on the first two loads of this screen.
        this.enabled2 = false;
        this.titleVisible = true;
        this.dirty = GameCanvas.getInstance().saveFlagC++ < 2;
        this.helpText = RichText.create(
                "上下键：切换成品" + "NEWLINE" + "中键：成品查看" + "NEWLINE"
                        + "查看：*/#翻页" + "NEWLINE" + "左软键：合成操作" + "NEWLINE"
                        + "右软键：关闭界面",
                GameConfig.boardWidth - 60);
        this.itemList = (OptionList) this.findControl(1207);
        this.categoryList = (OptionList) this.findControl(1211);
        // The same sprite sheet is attached to every category entry; addCustomIcon receives the
        // entry index so each row can pick its own frame.
        Sprite engSprite = Sprite.load("uires/_hecheng00", 1);
        this.categoryList.clear();
        this.categoryList.setItems(
                new String[] { "武器", "头部", "身体", "手部", "腿部", "脚部", "饰品", "素材", "宝石", "其他" });
        for (int i = 0; i < this.categoryList.getItemCount(); i++) {
            this.categoryList.addCustomIcon(engSprite, new Integer(i));
        }
        this.itemList.clear();
        this.itemList.enableNotify(true);
        this.itemList.hideArrow(true);
        this.itemList.drawSelection = false;
        // Starts in the category view; the 2810 reply later switches to the item view, and
        // setupLayout switches back.
        this.setupLayout();
        this.pageLabel = (PageLabel) this.findControl(10080);
        this.pageLabel.setText("1/1");
        return true;
    }

    private void setupLayout() {
        // Category view: shows controls in the range 0 to 50 and the category list 1211, and hides
        // everything from 50 up, which is the reverse of what the 2810 handler does.
        this.setFlag(1048576, true);
        this.titleBgEnabled = false;
        this.hasSideBars = false;
        this.hideRange(50, 99900);
        this.showRange(0, 50);
        this.showControl(1211, true);
    }

    public final void onLayout(int type, int action, int x, int y, int param) {
        // 自定义坐标映射
        if (action == 0) {
            // Touch input arrives as action 0 with flag bits in x and y; they are stripped before
            // hit-testing against fixed screen rectangles.
            if (Util.shareFlagN(x, y)) {
                int realX = Util.stripFlags(x);
                int realY = Util.stripFlagsCopy(y);
                if (this.categoryList.getFocused()) {
                    // In the category view, the two bottom buttons map to confirm (18) and close
                    // (19); the close tap also has its coordinates replaced with -1 before they go
                    // to the base class.
                    if (Util.pointInRect(realX, realY, 95, 564, 55, 52)) {
                        action = 18;
                    } else if (Util.pointInRect(realX, realY, 210, 564, 55, 52)) {
                        action = 19;
                        x = -1;
                        y = -1;
                    }
                } else if (realY > 44 && realY < 94) {
                    if (realX < 115 && realX > 50) {
                        action = 15;
                    } else if (realX > 200 && realX < 265) {
                        action = 16;
                    }
                }
            }
        }
        boolean handled = false;
        if (this.itemList.getFocused()) {
            switch (action) {
                case 11:
                    // Paging wraps around: with pageCount 2 and page 0, action 11 gives -1, which
                    // becomes 1.
                    --this.page;
                    if (this.page < 0) {
                        this.page = this.pageCount - 1;
                    }
                    this.refreshPage(this.page);
                    break;
                case 12:
                    ++this.page;
                    if (this.page >= this.pageCount) {
                        this.page = 0;
                    }
                    this.refreshPage(this.page);
                    break;
            }
        } else if (this.categoryList.getFocused()) {
            switch (action) {
                case 18:
                    // The request takes its index from the argument, while tabIndex is set right
                    // after; the reply only arrives later, so the items land in the selected
                    // category's slot.
                    this.sendCraftRequest(this.categoryList.getSelectedIndex());
                    this.tabIndex = this.categoryList.getSelectedIndex();
                    break;
                case 19:
                    // Marking the action as handled keeps the base class from also processing the
                    // close after the screen has been replaced.
                    handled = true;
                    UiManager.getInstance().openScreen(-1);
                    break;
            }
        }
        if (!handled) {
            super.onLayout(type, action, x, y, param);
        }
        // 累计时间超过10后显示一次帮助描述
        this.idleTime += param;
        if (this.idleTime > 10 && this.firstTick) {
            this.firstTick = false;
            if (this.dirty) {
                UiManager.getInstance().showPagedList(this.helpText, this);
            }
        }
    }

    public final void onSelectionChanged(int id) {
        if (id == 18) {
            if (this.itemList.getFocused()) {
                if (this.items[this.tabIndex] != null) {
                    int selIndex = this.itemList.getSelectedIndex();
                    Item item;
                    // Catalog types 1 and 9 are crafted one at a time; every other type asks for a
                    // quantity, and the answer comes back through onAction with type 5.
                    if ((item = this.items[this.tabIndex][this.page * 300 + selIndex])
                            .getCatalogType() == 1
                            || item.getCatalogType() == 9) {
                        String msg = "";
                        if (this.craftMode) {
                            int realIndex = this.page * 300 + this.itemList.getSelectedIndex();
                            // The columns sit at 60% and 80% of a dialog that is 90% of
                            // boardWidth; with boardWidth 240 that is 216 wide, with tabs at 129
                            // and 172.
                            int columnWidth1 = GameConfig.boardWidth * 9 / 10 * 6 / 10;
                            int columnWidth2 = (GameConfig.boardWidth * 9 / 10 << 3) / 10;
                            msg = msg + RichText.colorTag(0) + "装备名称" + RichText.locateTag(columnWidth1)
                                    + "品质" + RichText.locateTag(columnWidth2) + "几率" + "NEWLINE";
                            // Each material pair becomes one row that repeats the crafted item's
                            // icon and name, with a quality label and rate taken from the pair. An
                            // item that came with no materials still shows one row, because of its
                            // 0/0 placeholder.
                            for (int j = 0; j < this.materialTypes[this.tabIndex][realIndex].length; ++j) {
                                // 逐个材料
                                byte type = this.materialTypes[this.tabIndex][realIndex][j];
                                short rate = this.materialCounts[this.tabIndex][realIndex][j];
                                String pre = "";
                                String iconStr = GameCanvas
                                        .getIconPath((this.items[this.tabIndex][realIndex]).catalogType);
                                pre = pre
                                        + RichText.spriteTag(iconStr, (this.items[this.tabIndex][realIndex]).templateId);
                                if ((this.items[this.tabIndex][realIndex]).quality == 0) {
                                    pre = pre + RichText.colorTag(16777215);
                                } else {
                                    pre = pre + RichText.colorTag(GameConfig.palette[type]);
                                }
                                msg = msg + pre + (this.items[this.tabIndex][realIndex]).name
                                        + RichText.locateTag(columnWidth1) + RichText.colorTag(0)
                                        + qualityNames[type] + RichText.locateTag(columnWidth2) + Item.toPercentText(rate)
                                        + "NEWLINE";
                            }
                            UiManager.getInstance().showDialogWithMode(this, "打造详情", msg, GameConfig.boardWidth * 9 / 10);
                        } else {
                            // Outside craft mode, equipment is ordered right away with a count of
                            // 1 and no confirmation.
                            this.sendCraftOrder(
                                    this.itemIds[this.tabIndex][this.page * 300 + this.itemList.getSelectedIndex()], 1,
                                    0);
                        }
                    } else {
                        // 询问打造数量
                        UiManager.getInstance().showInput(this, "请输入打造数量:", "", -1, -1);
                    }
                }
                this.invalidate();
            }
        } else if (id == 19) { // 点击“关闭界面”按钮
            if (!this.itemList.getFocused()) {
                UiManager.getInstance().openScreen(-1);
            } else {
                // When the item list has focus, close returns to the category view instead of
                // leaving the screen.
                this.setupLayout();
            }
        }
    }

    protected final boolean isInNormalArea(int x, int y) {
        // Hit area for the bottom-left corner: one cell wide and cellGap tall along the bottom
        // edge.
        return Util.pointInRect(x, y, this.left, this.top + this.height - GameConfig.cellGap, GameConfig.cellSize,
                GameConfig.cellGap);
    }

    protected final boolean isInAltArea(int x, int y) {
        // Mirror of isInNormalArea for the bottom-right corner.
        return Util.pointInRect(x, y, this.left + this.width - GameConfig.cellSize,
                this.top + this.height - GameConfig.cellGap, GameConfig.cellSize, GameConfig.cellGap);
    }

    public final void onAction(byte type, Widget widget) {
        this.invalidate();
        if (type == 1) {
            if (this.categoryList.getFocused()) { // 点击物品类别列表
                this.sendCraftRequest(this.categoryList.getSelectedIndex());
                this.tabIndex = this.categoryList.getSelectedIndex();
            } else if (this.itemList.getFocused() && this.items[this.tabIndex] != null) {
                int size = this.craftableIds[this.tabIndex].size();
                int realIndex = 300 * this.page + this.itemList.getSelectedIndex();
                int index = -1;
                // The item's server id is looked up linearly in craftableIds, and its position
                // there is the key into the detail cache.
                for (int i = 0; i < size; ++i) {
                    Integer val;
                    if ((val = (Integer) this.craftableIds[this.tabIndex].elementAt(i)).intValue() == this.itemIds[this.tabIndex][realIndex]) {
                        index = i;
                        break;
                    }
                }
                if (index >= 0) {
                    this.selectedIndex = index;
                    if (this.resultLabels == null) {
                        return;
                    }
                    // A cached label is shown without any network traffic; it stays valid until a
                    // successful craft clears the tab.
                    if (this.resultLabels[this.tabIndex][index] != null) {
                        UiManager.getInstance().showPagedList(this.resultLabels[this.tabIndex][index], this);
                        return;
                    }
                    Integer val = (Integer) this.craftableIds[this.tabIndex].elementAt(index);
                    PacketWriter pw;
                    (pw = new PacketWriter()).writeId(2516);
                    pw.writeInt(GameCanvas.player.slot);
                    pw.writeInt(val.intValue());
                    pw.send(GameCanvas.connection);
                    UiManager.getInstance().showMessages("正在请求详细信息...", new short[] { 2517 });
                } else {
                    UiManager.getInstance().showError("没有选中任何物品!");
                }
            }
        } else {
            int count;
            if (type == 5) {
                // 打造数量
                count = ((TextInputField) widget).getIntValue();
                Item item;
                // Any count up to grade is accepted, including zero and negative input, as
                // returned by getIntValue.
                if (count <= (item = this.items[this.tabIndex][this.page * 300 + this.itemList.getSelectedIndex()]).grade) {
                    this.sendCraftOrder(this.itemIds[this.tabIndex][this.page * 300 + this.itemList.getSelectedIndex()],
                            count, 0);
                } else {
                    UiManager.getInstance().showError("输入物品已超过上限.最大上限为" + item.grade);
                }
            } else {
                // 确认后打造一件
                if (type == 3) {
                    // Type 3 orders a single unit of the selected item.
                    count = 1;
                    this.sendCraftOrder(this.itemIds[this.tabIndex][this.page * 300 + this.itemList.getSelectedIndex()],
                            count, 0);
                }
            }
        }
    }

    private void refreshPage(int page) {
        // The label is updated before the null check, so the page counter changes even when the
        // tab has no items yet.
        this.pageLabel.setText((this.page + 1) + "/" + this.pageCount);
        if (this.items[this.tabIndex] == null) {
            return;
        }
        this.invalidate();
        int count = this.items[this.tabIndex].length;
        this.itemList.clear();
        // Each row puts the name at the left, maxStack at 50% of the list width and extraWeight as
        // a percentage at 80%.
        int columnWidth1 = this.itemList.width * 50 / 100;
        int columnWidth2 = this.itemList.width * 80 / 100;
        for (int i = 0; i < count; ++i) {
            String pre = "";
            Item item = this.items[this.tabIndex][page * 300 + i];
            String iconStr = GameCanvas.getIconPath(item.catalogType);
            pre = pre + RichText.spriteTag(iconStr, item.templateId);
            // Quality 0 uses the fixed colour 16777215; any other quality indexes
            // GameConfig.palette.
            if (item.quality == 0) {
                pre = pre + RichText.colorTag(16777215);
            } else {
                pre = pre + RichText.colorTag(GameConfig.palette[item.quality]);
            }
            String text = pre + item.name;
            text = text + RichText.colorTag(0) + RichText.locateTag(columnWidth1) + item.maxStack
                    + RichText.locateTag(columnWidth2) + Item.toPercentText(item.extraWeight);
            RichText label = RichText.create(text, GameConfig.boardWidth);
            this.itemList.addCustomItem(label);
        }
    }

    private void addCraftable(int combId) {
        boolean exists = false;
        // The vector is created on first use and is never cleared, so ids from earlier 2810
        // replies for the same tab stay in it.
        if (this.craftableIds[this.tabIndex] == null) {
            this.craftableIds[this.tabIndex] = new Vector();
        }
        int size = this.craftableIds[this.tabIndex].size();
        for (int i = 0; i < size; ++i) {
            Integer val;
            if ((val = (Integer) this.craftableIds[this.tabIndex].elementAt(i)).intValue() == combId) {
                exists = true;
            }
        }
        // Duplicates are skipped, so one position corresponds to one distinct id even if the
        // server repeats an id.
        if (!exists) {
            this.craftableIds[this.tabIndex].addElement(new Integer(combId));
        }
    }

    private void sendCraftRequest(int categoryIndex) {
        PacketWriter pw;
        (pw = new PacketWriter()).writeId(2809);
        pw.writeInt(GameCanvas.player.slot);
        pw.writeInt(craftId);
        // In craft mode the category code is offset by 10: for example, the second entry (index 1)
        // is sent as 11.
        if (this.craftMode) {
            pw.writeByte2(categoryIndex + 10);
        } else {
            pw.writeByte2(categoryIndex);
        }
        pw.send(GameCanvas.connection);
        // The progress message waits for 2810, which handleMessage uses to fill the item list.
        UiManager.getInstance().showMessages("正在请求打造信息...",
                new short[] { 2810 });
    }

    private static void sendCraftOrder(int objId, int count, int extra) {
        PacketWriter pw;
        (pw = new PacketWriter()).writeId(2518);
        pw.writeInt(GameCanvas.player.slot);
        pw.writeInt(objId);
        pw.writeByte2(count);
        pw.writeInt(0);
        pw.send(GameCanvas.connection);
        UiManager.getInstance().showMessages("正在打造物品...",
                new short[] { 2519 });
    }

    public final boolean handleMessage(PacketReader pr) {
        String str;
        switch (pr.getCommand()) {
            case 2810: { // 返回可打造的物品列表
                // Switches to the item view: the reverse of setupLayout, with focus moved to the
                // item list 1207.
                this.setFlag(1048576, false);
                this.titleBgEnabled = true;
                this.hasSideBars = true;
                this.showRange(50, 99900);
                this.hide(1208);
                this.hideRange(0, 50);
                this.hide(1211);
                this.setSelected(1207); // 物品列表
                int itemCount = pr.readByte(); // 物品总数
                // The count is a signed byte, so at most 127 and never more than one page of 300.
                // A count of 0 gives pageCount 0, and a negative count skips filling the arrays.
                this.pageCount = itemCount / 300 + (itemCount % 300 == 0 ? 0 : 1);
                this.page = 0;
                if (itemCount > 0) {
                    this.items[this.tabIndex] = new Item[itemCount];
                    this.materialTypes[this.tabIndex] = new byte[itemCount][];
                    this.materialCounts[this.tabIndex] = new short[itemCount][];
                    this.itemIds[this.tabIndex] = new int[itemCount];
                    // The fields must be read in wire order: id, type, icon, grade, quality, name,
                    // maxStack, extraWeight, material count, then that many (byte, short) pairs.
                    for (int idx = 0; idx < itemCount; ++idx) {
                        int id = pr.readInt();
                        byte type = pr.readByte();
                        short iconId = pr.readShort();
                        byte gradeId = pr.readByte();
                        byte qualityId = pr.readByte(); // 品质
                        String name = pr.readString();
                        this.items[this.tabIndex][idx] = new Item();
                        this.itemIds[this.tabIndex][idx] = id;
                        this.items[this.tabIndex][idx].templateId = iconId;
                        this.items[this.tabIndex][idx].name = name;
                        this.items[this.tabIndex][idx].catalogType = type;
                        this.items[this.tabIndex][idx].quality = qualityId;
                        // The byte read as gradeId becomes grade, which is the upper limit
                        // checked against the quantity typed in onAction type 5.
                        this.items[this.tabIndex][idx].grade = gradeId;
                        this.items[this.tabIndex][idx].maxStack = pr.readInt();
                        this.items[this.tabIndex][idx].extraWeight = pr.readShort();
                        byte matCount;
                        // An empty material list is stored as one 0/0 pair, so later code can
                        // index the first element without a length check.
                        if ((matCount = pr.readByte()) == 0) {
                            this.materialTypes[this.tabIndex][idx] = new byte[1];
                            this.materialCounts[this.tabIndex][idx] = new short[1];
                            this.materialTypes[this.tabIndex][idx][0] = (byte) 0;
                            this.materialCounts[this.tabIndex][idx][0] = (short) 0;
                        } else {
                            this.materialTypes[this.tabIndex][idx] = new byte[matCount];
                            this.materialCounts[this.tabIndex][idx] = new short[matCount];
                            for (int j = 0; j < matCount; ++j) {
                                byte mType = pr.readByte();
                                short mCount = pr.readShort();
                                this.materialTypes[this.tabIndex][idx][j] = mType;
                                this.materialCounts[this.tabIndex][idx][j] = mCount;
                            }
                        }
                        this.addCraftable(id);
                    }
                    if (this.craftableIds[this.tabIndex] != null
                            && this.craftableIds[this.tabIndex].size() > 0) {
                        // The cache is reallocated to the current number of distinct ids, so every
                        // earlier cached label for this tab is dropped.
                        this.resultLabels[this.tabIndex] = new RichText[this.craftableIds[this.tabIndex].size()];
                    }
                    // The new list always opens at page 0, which matches the page reset a few
                    // lines up.
                    this.refreshPage(0);
                } else {
                    this.itemList.clear();
                }
                return true;
            }
            case 2517: { // 请求某个物品的合成所需材料信息的结果
                Item item = new Item();
                // Reply to 2516: the header, then catalog-specific fields, the material list and
                // the silver cost, read in that order.
                int combId = pr.readInt();
                byte quality = pr.readByte();
                byte grade = pr.readByte();
                byte catalogType = pr.readByte();
                byte weaponType = pr.readByte();
                byte equipType = pr.readByte();
                item.quality = quality;
                item.grade = grade;
                item.catalogType = catalogType;
                // The fifth and sixth bytes go to bindFlags and jobRequirement; bindFlags later
                // picks the bind status line.
                item.bindFlags = weaponType;
                item.jobRequirement = equipType;
                // The returned id replaces the one stored for the selected row; name and gem array
                // come from the list entry, and the gem array is shared by reference.
                Item originalItem = this.items[this.tabIndex][this.itemList.getSelectedIndex()];
                this.itemIds[this.tabIndex][this.itemList.getSelectedIndex()] = combId;
                item.name = originalItem.name;
                item.inlays = originalItem.inlays;
                // Which extra fields follow depends on the catalog type: 1 or 9 carry durability,
                // hole count, hole kinds and stats; 5 carries extra slots and stats; 7 carries
                // riding, enhance and timing fields.
                if (item.getCatalogType() == 1 || item.getCatalogType() == 9) {
                    short durability = pr.readShort();
                    item.spriteCount = pr.readByte();
                    item.readSpriteKinds(pr, item.spriteCount);
                    item.durability = durability;
                    item.durability = durability;
                    item.readStatBits(pr);
                } else if (item.getCatalogType() == 5) {
                    item.extraSlots = pr.readByte();
                    item.readStatBits(pr);
                } else if (item.getCatalogType() == 7) {
                    item.beingRidden = pr.readByte() != 0;
                    item.enhanceLevel = pr.readByte();
                    item.singTime = pr.readUnsignedShort();
                    item.strengthenable = pr.readByte() != 0;
                    item.readStatBits(pr);
                }
                byte reqCount = pr.readByte(); // 需要的材料的种类数量
                String[] reqNames = new String[reqCount];
                byte[] reqCounts = new byte[reqCount];
                short[] haveCounts = new short[reqCount];
                short[] reqIconId = new short[reqCount];
                byte[] reqIconType = new byte[reqCount];
                byte[] reqQuality = new byte[reqCount];
                for (int i = 0; i < reqCount; ++i) {
                    byte reqIconTypeVal = pr.readByte();
                    byte reqQualityVal = pr.readByte();
                    short reqIconIdVal = pr.readShort();
                    String reqName = pr.readString();
                    byte reqCountVal = pr.readByte();
                    short haveCountVal = pr.readShort();
                    reqNames[i] = reqName;
                    reqCounts[i] = reqCountVal;
                    haveCounts[i] = haveCountVal;
                    reqIconId[i] = reqIconIdVal;
                    reqIconType[i] = reqIconTypeVal;
                    reqQuality[i] = reqQualityVal;
                }
                int moneyCost = pr.readInt();
                // The header lines are the name in its quality colour, the bind status in colour
                // 65280, and the required level.
                str = RichText.colorTag(GameConfig.palette[item.quality]) + item.name + "NEWLINE";
                str = str + RichText.colorTag(65280)
                        + item.getBindStatus(item.bindFlags)
                        + "NEWLINE";
                str = str + RichText.colorTag(0) + "需要等级:" + item.grade + "NEWLINE";
                if (item.getCatalogType() == 1) {
                    str = str + "耐久:" + item.durability + "NEWLINE";
                    String pre = str + "镶嵌:";
                    if (originalItem.inlays != null) {
                        // For each hole, indices below inlays.length draw the gem icon from set 5;
                        // the rest draw an empty socket from set 4, frame 42 when the hole kind is
                        // 1 and 60 otherwise.
                        int freeHoles = item.spriteCount;
                        for (int i = 0; i < freeHoles; ++i) {
                            short spriteState;
                            if (i < item.inlays.length) {
                                pre = pre + "[ASPRITE_START"
                                        + GameCanvas.getIconPath(5) + "," + item.inlays[i].spare + "/ASPRITE_END]";
                            } else {
                                pre = pre + "[ASPRITE_START" + GameCanvas.getIconPath(4)
                                        + ","
                                        + (spriteState = item.spriteKinds[i] == 1 ? (short) 42 : (short) 60)
                                        + "/ASPRITE_END]";
                            }
                        }
                        pre = pre + "NEWLINE";

                        for (int i = 0; i < item.inlays.length; ++i) {
                            if (originalItem.inlays[i] != null) {
                                pre = pre + "[ASPRITE_START" + GameCanvas.getIconPath(5) + ","
                                        + item.inlays[i].spare + "/ASPRITE_END]NEWLINE";
                                Vector attrs = item.inlays[i].describeStats();
                                int size = attrs.size();
                                // 属性名与属性值成对存放
                                for (int j = 0; j < size; j += 2) {
                                    pre = pre + (String) attrs.elementAt(j) + ":"
                                            + (String) attrs.elementAt(j + 1);
                                    // Pairs are separated by newlines, except after the last pair
                                    // of the last gem; for example, two gems with one pair each
                                    // give one newline between them.
                                    if (j != size - 2 || i < item.inlays.length - 1) {
                                        pre = pre + "NEWLINE";
                                    }
                                }
                            }
                        }
                    } else if (item.spriteCount > 0) {
                        for (int i = 0; i < item.spriteCount; ++i) {
                            pre = pre + "[ASPRITE_START"
                                    + GameCanvas.getIconPath(4) + ","
                                    + (item.spriteKinds[i] == 1 ? 42 : 60) + "/ASPRITE_END]";
                        }
                    } else {
                        pre = pre + "无";
                    }

                    str = pre + "NEWLINE";
                    String prefixString = str + "----装备属性:" + "NEWLINE";
                    str = prefixString + item.getStatText();
                }

                // 打印出所需材料情况
                str = str + "NEWLINE" + "素材需求:" + "NEWLINE";

                // Each material row shows its icon, name and required count, then the held count
                // in parentheses; the held count is coloured 14034984 when it is below the
                // required count.
                for (int i = 0; i < reqNames.length; i++) {
                    str = str + RichText.spriteTag(GameCanvas.getIconPath(reqIconType[i]), reqIconId[i])
                            + RichText.colorTag(GameConfig.palette[reqQuality[i]]) + reqNames[i]
                            + reqCounts[i] + RichText.colorTag(0) + "(" + "持有"
                            + RichText.colorTag(0)
                            + (reqCounts[i] > haveCounts[i] ? RichText.colorTag(14034984)
                                    : RichText.colorTag(0))
                            + haveCounts[i] + RichText.colorTag(0) + ")"
                            + "NEWLINE";
                }

                str = str + "银币:" + moneyCost;
                RichText label = RichText.create(str, 180);
                // The label is cached under selectedIndex, which was set by onAction just before
                // the request, and is shown at once.
                this.resultLabels[this.tabIndex][this.selectedIndex] = label;
                UiManager.getInstance().showPagedList(label, this);
                return true;
            }
            case 2519: { // 合成物品结果
                PacketReader _pr = pr;
                byte success = _pr.readByte(); // 1：成功
                str = _pr.readString(); // 合成消息
                if (success == 1) {
                    // Cached labels include held material counts, so after a success they are
                    // released and the next view sends a new request.
                    for (int i = 0; i < this.resultLabels[this.tabIndex].length; i++) {
                        if (this.resultLabels[this.tabIndex][i] != null) {
                            this.resultLabels[this.tabIndex][i].release();
                            this.resultLabels[this.tabIndex][i] = null;
                        }
                    }
                }
                // The server message is shown in every case, whether or not the craft succeeded.
                UiManager.getInstance().showError(str);
                return true;
            }
        }
        return false;
    }

    public final void enterCraftMode(boolean choose) {
        // Needs loadResources to have run first, since it uses categoryList, and it should come
        // before any category request because craftMode changes the category code.
        this.craftMode = true;
        ((TextItem) this.findControl(10108)).setText("打造目标");
        this.categoryList.clear();
        // Craft mode offers only the seven equipment categories, and the icons are added again
        // because clear removed them.
        this.categoryList.setItems(new String[] { "武器", "头部", "身体", "手部", "腿部", "脚部", "饰品" });
        Sprite engSprite = Sprite.load("uires/_hecheng00", 1);
        for (int i = 0; i < this.categoryList.getItemCount(); i++) {
            this.categoryList.addCustomIcon(engSprite, new Integer(i));
        }
    }

    public final void setTitle(String titleText) {
        this.title = titleText;
    }

    public final void setType(int i) {
        // Whatever the argument, the result is leftFrame set to 20.
        this.leftFrame = 20;
    }
}
