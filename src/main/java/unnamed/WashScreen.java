/*
 * Runs the screen that rerolls a companion's quality. loadResources resets labels, fills list 1426
 * with two modes and shows a blank message tied to replies 2820 and 4607. A 2820 reply stores
 * type, slot and quality, then refresh fills both item grids and the labels. Picking a mode stores
 * chosenType 1 or 2 and opens a confirm dialog. A confirm result in onAction sends request 4621
 * once the silver and type checks pass, then waits on 2820 again so the screen updates.
 */
package unnamed;

import ixvobex.GameCanvas;
import ixvobex.UiManager;

public final class WashScreen extends ScreenBase {
    private ItemGrid leftPanel;
    private ItemGrid rightPanel;
    private TextItem titleLabel;
    private TextItem subtitleLabel;
    /**
     * Stays -1 until a 2820 reply arrives; onAction sends nothing while it is -1.
     */
    private byte selectedType = -1;
    private OptionList itemList;
    /**
     * 1 for normal and 2 for level-keeping mode, sent last in request 4621.
     */
    private byte chosenType;
    /**
     * Compared with the owner's silver; refresh and the dialogs state the same 500 as fixed text.
     */
    private int requiredCoins = 500;
    private Companion selectedItem;
    /**
     * -1 leaves both item grids unfilled in refresh.
     */
    private int selectedSlot = -1;
    /**
     * Values 1 to 6 pick a quality name in refresh; any other value shows none.
     */
    private byte quality = 0;

    public final boolean loadResources() {
        super.loadResources();
        this.titleVisible = true;
        ((PageLabel) this.findControl(10141)).setText("");
        ((PageLabel) this.findControl(10144)).setText("");
        ((TextItem) this.findControl(1413)).setText("");
        ((TextItem) this.findControl(1414)).setText("");
        ((PageLabel) this.findControl(1417)).setText("");
        ((TextItem) this.findControl(1416)).setText("");
        this.hide(1423);
        this.findControl(10141).deactivate();
        this.findControl(10142).deactivate();
        this.findControl(10144).deactivate();
        this.findControl(10138).deactivate();
        this.findControl(1418).deactivate();
        this.findControl(1415).deactivate();
        this.findControl(1428).deactivate();
        this.findControl(1417).deactivate();
        this.titleLabel = (TextItem) this.findControl(1413);
        this.subtitleLabel = (TextItem) this.findControl(1414);
        this.leftPanel = (ItemGrid) this.findControl(1411);
        this.rightPanel = (ItemGrid) this.findControl(1412);
        this.title = "伙伴洗品";
        this.leftFrame = 15;
        ((TextItem) this.findControl(10214)).setText("");
        this.itemList = (OptionList) this.findControl(1426);
        // Clearing first keeps the list at two entries when the screen loads again.
        this.itemList.clear();
        this.itemList.addItem("普通洗品");
        this.itemList.addItem("保级洗品");
        this.itemList.sizeToLabels();
        this.bringToFront(this.itemList);
        this.titleLabel.left -= 30;
        this.subtitleLabel.left -= 30;
        ((TextItem) this.findControl(1416)).left += 30;
        ((TextItem) this.findControl(10214)).top -= 10;
        UiManager.showMessages("", new short[]{2820, 4607});
        return true;
    }

    public final void onSelectionChanged(int key) {
        // Key 19 closes an open list or goes back; keys 17 and 18 act on the open list or open it.
        if (key != 18 && key != 17) {
            if (key == 19) {
                if (!this.itemList.getFocused()) {
                    UiManager.getInstance().goBackAndRefresh();
                } else {
                    this.itemList.deactivate();
                    this.invalidate();
                }
            }

        } else {
            this.invalidate();
            if (this.itemList.getFocused()) {
                WashScreen screen = this;
                String option = this.itemList.getSelectedItem();
                screen.invalidate();
                // The dialog's buttons carry the bitwiseNot codes of the mode's number and of 4.
                if (option.equals("普通洗品")) {
                    screen.chosenType = 1;
                    UiManager.showConfirm(screen, "道具消耗确认",
                            "普通洗品——消耗伙伴洗品药和500银币。确实要洗品吗？",
                            UiManager.bitwiseNot((byte) 1),
                            UiManager.bitwiseNot((byte) 4));
                } else if (option.equals("保级洗品")) {
                    screen.chosenType = 2;
                    UiManager.showConfirm(screen, "道具消耗确认",
                            "保级洗品——消耗保级洗品药和500银币。确实要洗品吗？",
                            UiManager.bitwiseNot((byte) 2),
                            UiManager.bitwiseNot((byte) 4));
                }

                // The list closes after any pick, even one matching neither mode.
                this.itemList.deactivate();
                this.invalidate();
            } else {
                this.showControl(this.itemList, true);
            }

        }
    }

    public final void onAction(byte action, Widget source) {
        // A negative action byte other than the second button's code is the confirm result,
        // matching the bitwiseNot codes given to showConfirm.
        if (UiManager.isNegativeByte(action) && action != UiManager.bitwiseNot((byte) 4)) {
            WashScreen screen = this;
            int coins;
            boolean canWash;
            // Silver is checked first: with 499 silver the error shows and nothing is sent, even
            // with a type set.
            if ((coins = GameCanvas.player.getOwner().silver) < screen.requiredCoins) {
                UiManager.showError("银币不足！");
                canWash = false;
            } else {
                // A missing type blocks the request without any message.
                canWash = screen.selectedType != -1 ? true : false;
            }

            if (canWash) {
                int playerId = GameCanvas.player.attributes;
                byte type = screen.selectedType;
                byte mode = screen.chosenType;
                PacketWriter packet;
                (packet = new PacketWriter()).writeId(4621);
                packet.writeInt(playerId);
                packet.writeByte2(type);
                packet.writeByte2(mode);
                packet.send(GameCanvas.connection);
                UiManager.showMessages("", new short[]{2820, 4607});
            }

        } else {
            // Action 1 behaves like key 18.
            if (action == 1) {
                this.onSelectionChanged(18);
            }

        }
    }

    /**
     * The labels stay unwritten until a companion is set, because refresh skips them while
     * selectedItem is null.
     */
    public final void setItem(Companion item) {
        this.selectedItem = item;
        this.refresh();
    }

    private void refresh() {
        this.invalidate();
        if (this.selectedSlot != -1) {
            // Both grids show the same slot with icon path 8.
            this.leftPanel.setItem(0, this.selectedSlot, GameCanvas.getIconPath(8), 1,
                    null, -1, null);
            this.rightPanel.setItem(0, this.selectedSlot, GameCanvas.getIconPath(8), 1,
                    null, -1, null);
        }

        if (this.selectedItem != null) {
            String qualityName = "";
            StringBuffer buffer = new StringBuffer()
                    .append(RichText.colorTag(16777215)).append(this.selectedItem.label)
                    .append(RichText.fontTag(80));
            // Example: quality 3 appends "杰出" after the companion's label in the title.
            switch (this.quality) {
                case 1:
                    qualityName = "普通";
                    break;
                case 2:
                    qualityName = "优秀";
                    break;
                case 3:
                    qualityName = "杰出";
                    break;
                case 4:
                    qualityName = "卓越";
                    break;
                case 5:
                    qualityName = "完美";
                    break;
                case 6:
                    qualityName = "究极";
            }

            RichText titleText = RichText.create(buffer.append(qualityName).toString(), 240);
            this.titleLabel.setRichText(titleText);
            // The subtitle repeats the label with "?" in place of a quality name.
            RichText subtitleText = RichText.create(
                    new StringBuffer().append(RichText.colorTag(16777215))
                            .append(this.selectedItem.label)
                            .append(RichText.fontTag(80)).append("?").toString(),
                    240);
            this.subtitleLabel.setRichText(subtitleText);
        }

        ((TextItem) this.findControl(1416)).setText("消耗银币: 500");
        RichText helpText = RichText
                .create(new StringBuffer().append(RichText.colorTag(0))
                        .append("品质分为：普通、优秀、杰出、卓越、完美、究极。").append("NEWLINE")
                        .append("保级洗品：当前到最高品质随机。").toString(), 235);
        ((TextItem) this.findControl(10214)).setRichText(helpText);
        this.bringToFront(this.findControl(10214));
    }

    /**
     * A 2820 reply is read as type byte, slot short and quality byte in that order before
     * refreshing; other commands return false.
     */
    public final boolean handleMessage(PacketReader reader) {
        switch (reader.getCommand()) {
            case 2820:
                this.selectedType = reader.readByte();
                this.selectedSlot = reader.readShort();
                this.quality = reader.readByte();
                this.refresh();
                return true;
            default:
                return false;
        }
    }
}
