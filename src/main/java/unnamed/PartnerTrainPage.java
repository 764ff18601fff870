/*
 * Lets the player retrain a partner's personality for a fixed 2000 silver plus an item.
 * loadResources clears and deactivates controls, sets the cost text and hint, and asks for
 * commands 2819 and 4607. A 2819 reply stores the personality, partner id and trait name, then
 * redraws through refreshView. Action 17 or 18 opens a confirm dialog. Its confirm reply in
 * onAction checks silver and personality before sending command 4620, then asks for the same two
 * commands again.
 */
package unnamed;

import ixvobex.GameCanvas;
import ixvobex.UiManager;

public final class PartnerTrainPage extends ScreenBase {
    private ItemGrid portraitView;
    private ItemGrid portraitIcon;
    private TextItem nameLabel;
    private TextItem infoLabel;
    private byte personality;
    private Companion partner;
    private int partnerId;
    private String partnerName;

    /**
     * Indexed by the trait byte minus one: trait 1 gives the first name and 5 the last, and
     * anything outside 1 to 5 gives the fallback text.
     */
    private static final String[] personalityNames = {"凶猛", "睿智", "机敏", "憨厚", "乖巧"};

    public PartnerTrainPage() {
        this.personality = -1;
        this.partnerId = -1;
        this.partnerName = "";
    }

    public final boolean loadResources() {
        super.loadResources();
        this.titleVisible = true;
        ((PageLabel) this.findControl(10141)).setText("");
        ((PageLabel) this.findControl(10144)).setText("");
        ((TextItem) this.findControl(1413)).setText("");
        ((TextItem) this.findControl(1414)).setText("");
        this.hide(1423);
        this.findControl(10141).deactivate();
        this.findControl(10142).deactivate();
        this.findControl(10144).deactivate();
        this.findControl(10138).deactivate();
        this.findControl(1415).deactivate();
        this.findControl(1428).deactivate();
        this.findControl(1418).deactivate();
        this.findControl(1418).deactivate();
        ((TextItem) this.findControl(1416)).setText("消耗银币：");
        ((PageLabel) this.findControl(1417)).setText("2000");
        this.nameLabel = (TextItem) this.findControl(1413);
        this.infoLabel = (TextItem) this.findControl(1414);
        this.portraitView = (ItemGrid) this.findControl(1411);
        this.portraitIcon = (ItemGrid) this.findControl(1412);
        this.title = "伙伴调教";
        this.leftFrame = 14;
        RichText hintText = RichText.create("性格：凶猛、睿智、机敏、憨厚、乖巧。性格对伙伴属性有不同方向的数值加成。", 235);
        ((TextItem) this.findControl(10214)).setRichText(hintText);
        ((TextItem) this.findControl(10214)).top -= 10;
        this.bringToFront(this.findControl(10214));
        UiManager.showMessages("", new short[]{2819, 4607});
        return true;
    }

    public final void onSelectionChanged(int id) {
        switch (id) {
            case 17:
            case 18: {
                this.invalidate();
                // Both reply codes go through UiManager.bitwiseNot, so onAction can tell them from
                // plain action codes with UiManager.isNegativeByte and undo the transform before
                // its switch.
                UiManager.showConfirm(this, "道具消耗确认", "调教需要消耗道具“伙伴调教药”和2000银币。确实要调教吗？", UiManager.bitwiseNot((byte) 1), UiManager.bitwiseNot((byte) 2));
                break;
            }
            case 19:
                UiManager.getInstance().goBackAndRefresh();
        }

    }

    public final void onAction(byte code, Widget target) {
        if (UiManager.isNegativeByte(code)) {
            switch (UiManager.bitwiseNot(code)) {
                case 1:
                    PartnerTrainPage page = this;
                    int canTrain;
                    // Training is blocked with an error when silver is below 2000, and silently
                    // while personality is still -1, that is, before any 2819 reply.
                    if (GameCanvas.player.getOwner().silver < 2000) {
                        UiManager.showError("银币不足！");
                        canTrain = 0;
                    } else {
                        canTrain = page.personality == -1 ? 0 : 1;
                    }

                    if (canTrain != 0) {
                        int playerId = GameCanvas.player.attributes;
                        byte id = this.personality;
                        PacketWriter writer;
                        (writer = new PacketWriter()).writeId(4620);
                        writer.writeInt(playerId);
                        writer.writeByte2(id);
                        writer.send(GameCanvas.connection);
                        // Requests the page data again after the send.
                        UiManager.showMessages("", new short[]{2819, 4607});
                    }
                default:
                    break;
            }
        } else if (code == 1) {
            // A plain action code 1 takes the same confirm path as actions 17 and 18.
            this.onSelectionChanged(18);
        }

    }

    public final void setPartner(Companion partner) {
        this.partner = partner;
        this.refreshView();
    }

    private void refreshView() {
        this.invalidate();
        // Both grids show the same partner icon, and only after a 2819 reply has set partnerId.
        if (this.partnerId != -1) {
            this.portraitView.setItem(0, this.partnerId, GameCanvas.getIconPath(8), 1, null, -1, null);
            this.portraitIcon.setItem(0, this.partnerId, GameCanvas.getIconPath(8), 1, null, -1, null);
        }

        if (this.partner != null) {
            // Name line: a white colour tag, the partner label, then the trait name at offset 80;
            // the info line puts "?" in that slot.
            RichText nameText = RichText.create(new StringBuffer().append(RichText.colorTag(16777215)).append(this.partner.label).append(RichText.locateTag(80)).append(this.partnerName.length() > 0 ? this.partnerName : "").toString(), 240);
            this.nameLabel.setRichText(nameText);
            RichText infoText = RichText.create(new StringBuffer().append(RichText.colorTag(16777215)).append(this.partner.label).append(RichText.locateTag(80)).append("?").toString(), 240);
            this.infoLabel.setRichText(infoText);
        }

    }

    public final boolean handleMessage(PacketReader packet) {
        switch (packet.getCommand()) {
            case 2819:
                // Reply layout: personality byte, partner id short, trait byte.
                this.personality = packet.readByte();
                this.partnerId = packet.readShort();
                byte traitIndex = packet.readByte();
                this.partnerName = traitIndex > 0 && traitIndex <= 5 ? personalityNames[traitIndex - 1] : "未知";
                this.refreshView();
                return true;
            default:
                return false;
        }
    }
}
