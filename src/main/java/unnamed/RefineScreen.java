/*
 * Refines equipment and trains mounts: items whose catalogType is 7 are mounts and take the
 * training path, and all others take the refine path. showEquipment sets selected and fills the
 * current and next level panels, success rate, silver cost and failure penalty. The first time it
 * shows a catalogType 1 item, it also asks the server for base values. Confirm keys 17/18 in
 * onSelectionChanged check the item and send either a refine packet through tryRefine or a
 * training packet. handleMessage applies each reply and calls showEquipment again, so key handling
 * depends on showEquipment having set selected first.
 */
package unnamed;

import java.util.Vector;
import ixvobex.GameCanvas;
import ixvobex.PacketSender;
import ixvobex.UiManager;

// Refine/enhance screen — upgrades equipment using refine stones.
public final class RefineScreen extends ScreenBase {

    /** Silver that each refine level costs, as shown and as charged. */
    private static final int[] REFINE_COST = {0x8d, 0xf0, 0x171, 0x1fe, 0x2f9, 0x3e7, 0x492, 0x5aa, 0x725, 0};
    /**
     * Item being refined or trained; its enhanceLevel indexes REFINE_COST, the rate tables and the
     * stone tier.
     */
    private Item selected;
    /**
     * Item picked from trainList into slot 0 of equipList; onData reads its description, and a
     * refine reply resets it to null.
     */
    private Item chosenItem;
    private ItemGrid equipList;
    /**
     * Lists the inventory items with ids 0x2b2a..0x2b33, held in entries in the same order as its
     * cells.
     */
    private ItemGrid trainList;
    /**
     * Four base values filled from the 0x9dd reply in the order physAtk, physDef, magicAtk,
     * magicDef; null until showEquipment allocates it for a catalogType 1 item.
     */
    private int[] protections;
    private PageLabel plusLabel;
    /**
     * Items behind trainList; cell i shows entries element i, so the selected index reads straight
     * back from it.
     */
    private Vector entries = new Vector();
    private TextItem detailLabel;
    private OptionList modeTabs;
    /**
     * Sent as the bag field of the refine packet; set through triggerSoftKey.
     */
    private int bagIndex = 0;
    /**
     * Stone names, indexed by stone tier 0..2, which is enhanceLevel / 3 clamped.
     */
    private String[] refineNames = {"低级精炼石", "中级精炼石", "高级精炼石"};
    private int[] refineItemIds = {0x2bbc, 0x2bbd, 0x2bbe};
    private String[] luckNames = {"", "精炼幸运符", "保底幸运符"};
    /**
     * Indexed by mode code; slot 0 is never looked up, because normal mode (code 0) needs no luck
     * item.
     */
    private int[] luckItemIds = {0, 0x2bc9, 0x2bca};
    /**
     * Fallback ids that findRefineItem and findLuckItem check when the item with the primary id at
     * the same index is not in the inventory.
     */
    private int[] refineItemIdsAlt = {0x2c45, 0x2c46, 0x2c47};
    private int[] luckItemIdsAlt = {0, 0x2c4b, 0x2c4c};

    private TextItem infoLabel;
    private PageLabel defenseLabel;
    private PageLabel costLabel;

    public RefineScreen() {
        // Names of the bound variants; not used.
        String[] boundRefineNames = {"低级精炼石（绑）", "中级精炼石（绑）", "高级精炼石（绑）"};
        String[] boundLuckNames = {"", "精炼幸运符（绑）", "陈年擦刀布（绑）"};
    }

    // Set selected bag index for refine operation.
    public final void triggerSoftKey(int index) {
        bagIndex = index;
    }

    /**
     * Label texts are cleared before super.loadResources, and the controls are cached after it;
     * then the train list is filled from inventory.
     */
    public final boolean loadResources() {
        titleVisible = true;
        ((PageLabel) findControl(10141)).setText("");
        ((PageLabel) findControl(10144)).setText("");
        ((PageLabel) findControl(1417)).setText("");
        ((PageLabel) findControl(1418)).setText("");
        ((TextItem) findControl(1413)).setText("");
        ((TextItem) findControl(1414)).setText("");

        super.loadResources();

        plusLabel = (PageLabel) findControl(1415);
        equipList = (ItemGrid) findControl(1420);

        // Mode tabs
        modeTabs = (OptionList) findControl(1426);
        // The tab labels must match the strings tryRefine compares, because the selected label is
        // what sets the mode code.
        modeTabs.clear();
        modeTabs.addItem("普通精炼");
        modeTabs.addItem("幸运精炼");
        modeTabs.addItem("幸运保底");
        modeTabs.sizeToLabels();
        bringToFront(modeTabs);

        // Detail label
        detailLabel = (TextItem) findControl(1421);
        detailLabel.setText((String) null);

        trainList = (ItemGrid) findControl(1427);
        // Fills entries before refreshTrainList builds one grid cell per element.
        Inventory.getInstance().collectIdRange(entries, 0x2b2a, 0x2b33);
        refreshTrainList();
        hide(1423);
        defenseLabel = (PageLabel) findControl(10141);
        costLabel = (PageLabel) findControl(10144);
        infoLabel = (TextItem) findControl(10138);
        return true;
    }

    /**
     * Runs four checks in order (not at max level, enough silver, a stone of the right tier, a
     * luck item for the lucky modes) and stops at the first failure with an error. If all pass, it
     * sends the refine packet, shows a waiting message listing reply ids, hides the tabs and
     * restores focus to equipList.
     */
    private void tryRefine() {
        String mode = modeTabs.getSelectedItem();
        int modeCode = 0;
        // Mode code 0 is normal refine, 1 lucky refine and 2 lucky guaranteed; this code indexes
        // luckNames and the luck id arrays.
        if (mode.equals("幸运精炼")) modeCode = 1;
        else if (mode.equals("幸运保底")) modeCode = 2;

        boolean valid = true;
        if (selected.enhanceLevel >= 9) {
            valid = false;
            UiManager.showError("已精炼到最高等级！");
        }

        if (valid) {
            int totalGold = GameCanvas.player.getOwner().silver;
            if (totalGold < REFINE_COST[selected.enhanceLevel]) {
                valid = false;
                UiManager.showError("银币不足！");
            }
        }

        if (valid) {
            // Stone tier from level: level 0–2 gives 0, level 4 gives 4/3 = 1, level 8 gives 2,
            // and the clamp keeps the result within 0..2.
            int stoneIdx = Util.clamp(0, selected.enhanceLevel / 3, 2);
            int stoneId = findRefineItem(stoneIdx);
            if (stoneId == -1) {
                valid = false;
                UiManager.showError("你的背包里没有" + refineNames[stoneIdx] + "请到商城购买!");
            } else if (modeCode > 0) {
                int luckId = findLuckItem(modeCode);
                if (luckId == -1) {
                    valid = false;
                    UiManager.showError("你的背包里没有" + luckNames[modeCode] + "请到商城购买!");
                }
            }
        }

        if (valid) {
            // Repeats the same lookups as the checks above to get the uniqueIds for the packet.
            int stoneIdx = Util.clamp(0, selected.enhanceLevel / 3, 2);
            int stoneId = findRefineItem(stoneIdx);
            // Stays 0 in the packet when normal mode uses no luck item.
            int luckItemId = 0;
            if (modeCode > 0)
                luckItemId = findLuckItem(modeCode);
            Item item = selected;
            int bag = bagIndex;
            int lid = luckItemId;
            int sid = stoneId;
            PacketWriter w = new PacketWriter();
            w.writeId(0x9da);
            w.writeInt(GameCanvas.player.attributes);
            w.writeInt(bag);
            w.writeByte2(item.typeCode);
            w.writeInt(sid);
            w.writeInt(lid);
            w.send(GameCanvas.connection);
            UiManager.getInstance();
            UiManager.showMessages("正在发送精炼消息...", new short[]{0x9db, 0x7ff});
            hide(1426);
            setSelected(equipList.getKind());
        }
    }

    /**
     * Keys 17 and 18 confirm and key 19 goes back. For equipment, confirm refines when the tabs
     * have focus, does nothing in trainList and otherwise opens the tabs. Mounts are checked in
     * order (trainable, below level 9, enough silver for trainCost, not being ridden) before the
     * training packet is sent.
     */
    public final void onSelectionChanged(int keyCode) {
        if (keyCode == 18 || keyCode == 17) {
            invalidate();
            if (selected.catalogType != 7) {
                if (modeTabs.getFocused()) {
                    tryRefine();
                } else if (trainList.getFocused()) {
                    // Nothing to do while the item list is focused.
                } else {
                    showControl(1426, true);
                }
            } else {
                boolean valid = true;
                if (!selected.strengthenable) {
                    valid = false;
                    UiManager.showError("该坐骑不可训练。");
                } else if (selected.enhanceLevel >= 9) {
                    valid = false;
                    UiManager.showError("该坐骑已训练到极限。");
                } else {
                    int cost = trainCost();
                    if (cost > GameCanvas.player.getOwner().silver) {
                        valid = false;
                        UiManager.showError("身上银币不够训练。");
                    } else if (selected.beingRidden) {
                        valid = false;
                        UiManager.showError("训练必须先下坐骑！");
                    }
                }
                if (valid) {
                    int playerId = GameCanvas.player.attributes;
                    byte itemType = selected.typeCode;
                    int id = playerId;
                    PacketWriter w = new PacketWriter();
                    w.writeId(0x9e5);
                    w.writeInt(id);
                    w.writeByte2(itemType);
                    w.send(GameCanvas.connection);
                    UiManager.getInstance();
                    UiManager.showMessages("正在发送精炼消息...", new short[]{0x9e6, 0x9cf});
                    hide(1426);
                    setSelected(equipList.getKind());
                }
            }
        } else if (keyCode == 19) {
            if (modeTabs.getFocused()) {
                hide(1426);
                setSelected(equipList.getKind());
            } else if (trainList.getFocused()) {
                hide(1427);
                setSelected(equipList.getKind());
            } else {
                UiManager.getInstance().goBackAndRefresh();
            }
        }
    }

    /**
     * Action 2 moves the item chosen in trainList into slot 0 of equipList. If its description is
     * missing it asks the server for it, and onData fills detailLabel later. Action 1 refines, and
     * action 22 opens screen -1.
     */
    public final void onAction(byte action, Widget source) {
        if (action == 2) {
            if (trainList.getFocused()) {
                int selIdx = trainList.getSelectedIndex();
                Item item;
                // Ignores a selection past the end of entries, such as an empty padding cell.
                if (selIdx < entries.size() && (item = (Item) entries.elementAt(selIdx)) != null) {
                    chosenItem = item;
                    RichText nameLayout = RichText.create(item.name, font.stringWidth(item.name) + 10);
                    equipList.setItem(0, item.templateId, GameCanvas.getIconPath(item.catalogType), 1, nameLayout, -1, item);
                    if (chosenItem.description == null) {
                        PacketSender.sendItemDetailRequest(GameCanvas.player.attributes, item.uniqueId);
                        UiManager.getInstance();
                        UiManager.showMessages("正在请求详细查看信息...", new short[]{
                                0x9d1});
                    } else {
                        detailLabel.setRichText(RichText.create(item.description, 170));
                    }
                }
                hide(1427);
                setSelected(equipList.getKind());
            }
            invalidate();
        } else if (action == 22) {
            UiManager.getInstance().openScreen(-1);
        } else if (action == 1) {
            tryRefine();
            invalidate();
        }
    }

    /**
     * An Item reply means the detail request has returned, so the text comes from
     * chosenItem.description. An Inventory reply refreshes the parent bag screen.
     */
    public final void onData(Object data) {
        if (data instanceof Item) {
            invalidate();
            detailLabel.setRichText(RichText.create(chosenItem.description, 170));
        } else if (data instanceof Inventory) {
            if (getParent() != null) {
                ((ItemBagScreen) getParent()).refreshBag();
            }
        }
    }

    /**
     * Lays the grid out with at least 9 cells and a height of 8 + 20 per row of 9. For example, 10
     * entries give 10 cells and 2 rows, so the height is 48. The grid is placed just below
     * focused2.
     */
    private void refreshTrainList() {
        trainList.releaseItems();
        trainList.resetSelection();
        int entryCount = entries.size();
        if (entryCount > 0) {
            int gridCols = entryCount < 9 ? 9 : entryCount;
            trainList.initItems(gridCols);
            int gridRows = 8 + (entryCount / 9 + (entryCount % 9 == 0 ? 0 : 1)) * 20;
            trainList.setPosition(trainList.width, gridRows);
            trainList.setBounds(trainList.left, focused2.top + focused2.height, -1, -1);
            for (int i = 0; i < entryCount; i++) {
                Item item = (Item) entries.elementAt(i);
                RichText nameLayout = RichText.create(item.name, font.stringWidth(item.name) + 10);
                trainList.setItem(i, item.templateId, GameCanvas.getIconPath(item.catalogType), item.grade, nameLayout, -1, item);
            }
        }
    }

    /**
     * Current and next levels are capped at 9. For example, level 3 shows +3 and +4, while level 9
     * shows +9 twice.
     */
    public final void showEquipment(Item selected) {
        invalidate();
        this.selected = selected;
        ((ItemGrid) findControl(1411)).setItem(0, selected.templateId, GameCanvas.getIconPath(selected.catalogType), 1, null, -1, selected);
        ((TextItem) findControl(1413)).setText(this.selected.name);
        ((PageLabel) findControl(1428)).setText("+" + (this.selected.enhanceLevel >= 9 ? 9 : this.selected.enhanceLevel));
        ((ItemGrid) findControl(1412)).setItem(0, selected.templateId, GameCanvas.getIconPath(selected.catalogType), 1, null, -1, selected);
        ((TextItem) findControl(1414)).setText(this.selected.name);
        plusLabel.setText("+" + (this.selected.enhanceLevel + 1 >= 9 ? 9 : this.selected.enhanceLevel + 1));

        int baseValue = 0;
        if (protections != null) {
            if (protections[1] != 0 || protections[3] != 0)
                ((TextItem) findControl(1416)).setText("防御:");
            // The base value is the first non-zero of the four protections.
            if (protections[0] != 0) baseValue = protections[0];
            else if (protections[1] != 0) baseValue = protections[1];
            else if (protections[2] != 0) baseValue = protections[2];
            else if (protections[3] != 0) baseValue = protections[3];
            if (this.selected.catalogType != 7) {
                // curLvl is one below the level because calcDefense adds one. With level 3 and
                // base 100: index 3 gives 110 and index 4 gives 117, so the panel shows 110 and
                // +7.
                int curLvl = this.selected.enhanceLevel >= 9 ? 8 : this.selected.enhanceLevel - 1;
                int nextLvl = this.selected.enhanceLevel >= 9 ? 9 : this.selected.enhanceLevel;
                int curVal = calcDefense(baseValue, curLvl);
                int nextVal = calcDefense(baseValue, nextLvl);
                ((PageLabel) findControl(1417)).setText(curVal + "");
                ((PageLabel) findControl(1418)).setText("+" + (nextVal - curVal));
            }
        }
        if (this.selected.catalogType == 7) {
            ((TextItem) findControl(1416)).setText("所有属性");
            ((PageLabel) findControl(1418)).setText("+20%");
        }
        int costValue;
        if (this.selected.catalogType != 7) {
            // Success rate by level, 0 outside 0..9; level 0 shows 95%.
            defenseLabel.setText((this.selected.enhanceLevel >= 0 && this.selected.enhanceLevel < 10
                    ? (new int[]{95, 85, 64, 42, 26, 14, 7, 5, 1, 0})[this.selected.enhanceLevel] : 0) + "%");
            costLabel.setText(REFINE_COST[this.selected.enhanceLevel] + "");
            // Penalty text: levels 1–2 keep the level, 3–5 drop by one, and 6–9 drop by two (shown
            // as +0 when chosenItem is null); any other level shows none.
            infoLabel.setRichText(RichText.create("惩罚:" + RichText.colorTag(0x813c29) +
                    (this.selected.enhanceLevel == 1 || this.selected.enhanceLevel == 2 ?
                            "保持原级" : (this.selected.enhanceLevel == 3 || this.selected.enhanceLevel == 4 || this.selected.enhanceLevel == 5 ?
                                    "降回 +" + (this.selected.enhanceLevel - 1) : (this.selected.enhanceLevel == 6 || this.selected.enhanceLevel == 7 || this.selected.enhanceLevel == 8 || this.selected.enhanceLevel == 9 ?
                                            "降回 +" + (chosenItem != null ? this.selected.enhanceLevel - 2 : 0) :
                                                    "无"))),
                    GameConfig.boardWidth));
        } else {
            // Mount success rate by training level.
            defenseLabel.setText((new String[]{"90%", "80%", "70%", "50%", "40%", "30%", "20%", "10%", "6%", "0%"})[this.selected.enhanceLevel]);
            costValue = trainCost() * 1;
            costLabel.setText("" + costValue);
            // Mount failure penalty: levels 0–2 lose one level, 3–5 lose two, and 6–8 fall to 0.
            infoLabel.setRichText(RichText.create(this.selected.enhanceLevel < 3 ? "失败后训练等级降低1级。" :
                    (this.selected.enhanceLevel < 6 ? "注意，失败后训练等级降低2级。" :
                            (this.selected.enhanceLevel < 9 ? "警告！失败后训练等级降到0级！" :
                                    "该坐骑已训练到极限。")), GameConfig.boardWidth));
        }
        // Asks for base values only once, when protections is still null. The array is allocated
        // before sending so that the 0x9dd handler can write into it.
        if (protections == null && this.selected.catalogType == 1) {
            protections = new int[4];
            byte itemType = this.selected.typeCode;
            PacketWriter w = new PacketWriter();
            w.writeId(0x9dc);
            w.writeInt(GameCanvas.player.attributes);
            w.writeByte2(itemType);
            w.send(GameCanvas.connection);
            UiManager.getInstance();
            UiManager.showMessages("正在请求精炼消息...", new short[]{0x9dd});
        }
        // Mounts switch the title to training and change leftFrame.
        if (selected.catalogType == 7) {
            title = selected.catalogType == 7 ? "坐骑训练" : title;
            leftFrame = 12;
        }
    }

    /**
     * Percent table indexed by level + 1, with integer division. For example, base 50 at level 4
     * uses index 5 (126): 50 + 26*50/100 = 63. An index outside 0..9 gives a multiplier of 0.
     */
    private int calcDefense(int baseVal, int level) {
        int multiplier = level + 1 >= 0 && level + 1 < 10
                ? (new int[]{100, 103, 106, 110, 117, 126, 140, 163, 198, 262})[level + 1] : 0;
        int bonus = multiplier - 100;
        return baseVal + bonus * baseVal / 100;
    }

    /**
     * Each handled reply updates selected and calls showEquipment to redraw; unknown commands
     * return false.
     */
    public final boolean handleMessage(PacketReader pr) {
        short cmd = pr.getCommand();
        switch (cmd) {
            case 0x9db:
                byte result = pr.readByte();
                pr.readByte();
                byte newLevel = pr.readByte();
                // Re-reads the inventory range, since a refine uses up items.
                Inventory.getInstance().collectIdRange(entries, 0x2b2a, 0x2b33);
                refreshTrainList();
                // Stat shorts arrive only for the stats that are non-zero, in this fixed order, so
                // the read order must stay the same.
                if (selected.physAtk != 0) selected.physAtk = pr.readShort();
                if (selected.physDef != 0) selected.physDef = pr.readShort();
                if (selected.magicAtk != 0) selected.magicAtk = pr.readShort();
                if (selected.magicDef != 0) selected.magicDef = pr.readShort();
                if (result == 1) {
                    UiManager.getInstance();
                    UiManager.showError("精炼成功!" + selected.name + "提升了" + (newLevel - selected.enhanceLevel) + "级");
                } else {
                    UiManager.getInstance();
                    UiManager.showError("精炼失败!" + selected.name + "降低了" + (selected.enhanceLevel - newLevel) + "级");
                }
                selected.enhanceLevel = newLevel;
                if (selected.tooltip != null) {
                    selected.buildTooltip(selected.description);
                }
                equipList.clearItem(0);
                detailLabel.setRichText((RichText) null);
                chosenItem = null;
                if (selected.enhanceLevel >= 9) {
                    UiManager.getInstance();
                    UiManager.showError("此装备已精炼到最高等级!");
                }
                showEquipment(selected);
                return true;
            case 0x9dd:
                pr.readByte();
                // The same conditional read order as in the refine reply, stored as base values
                // for showEquipment.
                if (selected.physAtk != 0) protections[0] = pr.readShort();
                if (selected.physDef != 0) protections[1] = pr.readShort();
                if (selected.magicAtk != 0) protections[2] = pr.readShort();
                if (selected.magicDef != 0) protections[3] = pr.readShort();
                showEquipment(selected);
                return true;
            case 0x9e6:
                byte trainResult = pr.readByte();
                byte trainLevel = pr.readByte();
                if (trainResult == 1) {
                    UiManager.showError("恭喜！坐骑训练非常成功！");
                } else {
                    UiManager.showError("可惜，差一点训练成功。");
                }
                // The server's level replaces the local one whether training succeeded or failed.
                selected.enhanceLevel = trainLevel;
                showEquipment(selected);
                return true;
        }
        return false;
    }

    /**
     * Costs (level + 1) * 100 below level 8, for example 300 at level 2. Level 8 costs 9*100 + 100
     * = 1000, and level 9 or above costs 0.
     */
    private int trainCost() {
        int cost = 0;
        if (selected.enhanceLevel < 8) {
            cost = (1 + selected.enhanceLevel) * 100;
        } else if (selected.enhanceLevel < 9) {
            cost = (1 + selected.enhanceLevel) * 100 + 100;
        }
        return cost;
    }

    // Find refine stone by level; falls back to the alternate id.
    private int findRefineItem(int level) {
        int id1 = refineItemIds[level];
        int id2 = refineItemIdsAlt[level];
        Item item = Inventory.getInstance().findById(id1);
        Item altItem = Inventory.getInstance().findById(id2);
        // The primary id wins when both are present. The inventory uniqueId is returned, as the
        // packet needs, or -1 when neither is found.
        if (item != null) return item.uniqueId;
        else if (altItem != null) return altItem.uniqueId;
        return -1;
    }

    // Find luck item by mode index; falls back to the alternate id.
    private int findLuckItem(int mode) {
        int itemId = luckItemIds[mode];
        Item item = Inventory.getInstance().findById(itemId);
        int altId = luckItemIdsAlt[mode];
        Item altItem = Inventory.getInstance().findById(altId);
        // Same precedence as findRefineItem; returns the uniqueId, or -1 when neither id is held.
        if (item != null) return item.uniqueId;
        else if (altItem != null) return altItem.uniqueId;
        return -1;
    }

}
