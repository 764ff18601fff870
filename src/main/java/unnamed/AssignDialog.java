/*
 * Dialog in which the player picks one reward item to hand in a task. setRewards fills the grid
 * from a Vector of items and records the task and talk identifiers. onAction then submits the
 * chosen item's uid, backs out, or asks for the selected item's details. setRewards must run
 * before any action, since onAction reads the rewards vector.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ixvobex.GameCanvas;
import ixvobex.PacketSender;
import ixvobex.UiManager;

public final class AssignDialog extends ScreenBase {

    /**
     * Task identifier sent with the submission and passed to the tutorial guide's task event.
     */
    private int boxId;

    /**
     * Value sent with the follow-up talk request when more submissions remain.
     */
    private int boxSlot;

    private ItemGrid rewardList;

    private Vector rewards;

    /**
     * Count of further submissions; setRewards resets it to zero and each confirmed submission
     * lowers it by one.
     */
    private int remaining;

    public final boolean loadResources() {
        titleVisible = false;
        enabled2 = false;
        rewardList = (ItemGrid) findControl(2305);
        // Selection starts at index 3; onAction treats any index at or past the number of rewards
        // as nothing chosen.
        rewardList.setSelectedIndex(3);
        rewardList.setTipRequested(true);
        // The hint label is turned off when there is no tutorial guide or once the guide has
        // finished.
        if (GameCanvas.tutorialGuide == null
                || GameCanvas.tutorialGuide.isFinished()) {
            ((TextItem) findControl(99999)).deactivate();
        }
        return super.loadResources();
    }

    public final void paint(Graphics graphics) {
        super.paint(graphics);
    }

    /**
     * Hit strip along the bottom-left edge, cellSize wide and cellGap tall; e.g. left 10, top 20,
     * height 100, cellGap 16 and cellSize 40 give a 40 by 16 rectangle at (10, 104).
     */
    protected final boolean isInNormalArea(int paramInt1, int paramInt2) {
        return Util.pointInRect(paramInt1, paramInt2, left, top + height
                - GameConfig.cellGap, GameConfig.cellSize, GameConfig.cellGap);
    }

    /**
     * Same strip at the bottom-right corner, starting cellSize before the right edge; with left
     * 10, width 200 and cellSize 40 it begins at x 170.
     */
    protected final boolean isInAltArea(int paramInt1, int paramInt2) {
        return Util.pointInRect(paramInt1, paramInt2, left + width
                - GameConfig.cellSize, top + height - GameConfig.cellGap,
                GameConfig.cellSize, GameConfig.cellGap);
    }

    public final void onAction(byte action, Widget control) {
        int index;
        // Kind 2306 confirms the choice and kind 2307 backs out. Action 2 on any other control
        // asks the server for the selected reward's details.
        if (control.getKind() == 2306) {
            if ((index = rewardList.getSelectedIndex()) >= rewards.size()) {
                UiManager.showError("请选中奖劢的物品");
                return;
            }
            Item localItemData = (Item) rewards.elementAt(index);
            // The byte 1 and the item's uid go with the task identifier. The tutorial guide then
            // gets event 4 for this task, and player listeners are notified before the dialog
            // closes.
            PacketSender.sendTaskSubmit(boxId, (byte) 1, localItemData.uid);
            if (GameCanvas.tutorialGuide != null) {
                GameCanvas.tutorialGuide.onTaskEvent(boxId, 4);
            }
            GameCanvas.player.notifyListeners();
            UiManager.getInstance().openScreen(-1);
            remaining -= 1;
            // The follow-up talk request and its wait message are sent only while submissions
            // remain.
            if (remaining > 0) {
                PacketSender.sendTalk(boxSlot);
                UiManager.showMessages("", new short[] { 2802 });
            }
        } else if (control.getKind() == 2307) {
            UiManager.getInstance().goBack();
        } else if (action == 2) {
            if ((index = rewardList.getSelectedIndex()) < rewards.size()) {
                Item localItemData = (Item) rewards.elementAt(index);
                PacketSender.sendRewardDetailRequest(localItemData.uid);
                UiManager.getInstance().showMessages("查看物品奖劢", new short[] { 2961 });
            }
        }
    }

    public final void setRewards(int paramInt1, int paramInt2,
            Vector paramVector) {
        remaining = 0;
        boxId = paramInt1;
        boxSlot = paramInt2;
        rewards = paramVector;
        int i = 0;
        Item localItemData;
        // Old cells are released first, so no item from a previous list stays in the grid.
        rewardList.releaseItems();
        while (i < rewards.size()) {
            localItemData = (Item) rewards.elementAt(i);
            // Items of catalog type 1 or 9 get their name coloured from the palette by quality;
            // all others pass -1 as the colour.
            if ((localItemData.getCatalogType() == 1)
                    || (localItemData.getCatalogType() == 9)) {
                rewardList
                        .setItem(
                                i,
                                localItemData.templateId,
                                GameCanvas.getIconPath((int) localItemData.catalogType),
                                localItemData.grade,
                                localItemData.getNameLabel(),
                                GameConfig.palette[localItemData.quality],
                                localItemData);
            } else {
                rewardList.setItem(
                        i,
                        localItemData.templateId,
                        GameCanvas.getIconPath((int) localItemData.catalogType),
                        localItemData.grade, localItemData.getNameLabel(), -1,
                        localItemData);
            }
            i++;
        }
    }
}
