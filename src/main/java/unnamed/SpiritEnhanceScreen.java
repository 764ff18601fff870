/*
 * Shows one partner's spirit cultivation state: current and next level labels, attribute bonus,
 * spirit meter, required item and silver cost. The data arrives in reply 2817, which handleMessage
 * unpacks into fields and passes to refreshView, while setPartner supplies the partner whose label
 * is shown. Focus kinds 17 and 18, or action code 1, open a confirm dialog whose buttons come back
 * to onAction as bitwise-negated codes, and button 0 sends request 4625 with the slot from the
 * last reply.
 */
package unnamed;

import ixvobex.GameCanvas;
import ixvobex.UiManager;

/**
 * Partner cultivation screen.
 * Shows the partner's spirit level, attribute bonus, spirit meter and costs,
 * and asks for confirmation before raising the spirit.
 */
public final class SpiritEnhanceScreen extends ScreenBase {
    private ItemGrid equipList;
    private ItemGrid spiritList;
    private PageLabel infoBar;
    private TextItem currentLabel;
    private TextItem nextLabel;
    private TextItem bonusLabel;
    /**
     * Stays -1 until a 2817 reply sets it; while it is -1, confirming sends nothing.
     */
    private byte selectedSlot = -1;
    /**
     * Icon id for both grids, which are left untouched while it is -1.
     */
    private int partnerId = -1;
    private Companion partner;
    /**
     * Overwritten by each 2817 reply and used only in the cost text.
     */
    private int enhanceCost = 300;
    private byte enhanceLevel;
    private short currentSpirit;
    private short maxSpirit;
    /**
     * Both values are in hundredths of a percent and are shown divided by 100.
     */
    private short bonusAttr;
    private short targetAttr;

    public final boolean loadResources() {
        super.loadResources();
        titleVisible = true;
        ((PageLabel)findControl(10141)).setText("");
        ((PageLabel)findControl(10144)).setText("");
        ((TextItem)findControl(1413)).setText("");
        ((TextItem)findControl(1414)).setText("");
        ((TextItem)findControl(10138)).setText("");
        hide(1423);
        findControl(10141).deactivate();
        findControl(10142).deactivate();
        findControl(10144).deactivate();
        findControl(1415).deactivate();
        findControl(1428).deactivate();
        findControl(1417).deactivate();
        ((TextItem)findControl(1416)).setText("");
        bonusLabel = (TextItem)findControl(1416);
        currentLabel = (TextItem)findControl(1413);
        nextLabel = (TextItem)findControl(1414);
        equipList = (ItemGrid)findControl(1411);
        spiritList = (ItemGrid)findControl(1412);
        findControl(10138);
        title = "\u4f19\u4f34\u57f9\u517b";
        leftFrame = 16;
        infoBar = (PageLabel)findControl(1418);
        infoBar.deactivate();
        // The same message call made after a 4625 request, listing 2817 among its codes.
        UiManager.showMessages("", new short[]{(short)2817, (short)4607});
        ((TextItem)findControl(10214)).top -= 5;
        bonusLabel.left -= 10;
        infoBar.left += 10;
        return true;
    }

    public final void onSelectionChanged(int focusKind) {
        if (focusKind == 18 || focusKind == 17) {
            this.invalidate();
            // The button codes are encoded with bitwiseNot, so onAction can tell them apart from
            // ordinary action codes by their sign.
            UiManager.showConfirm(this, "\u7075\u6027\u63d0\u5347\u786e\u8ba4",
                "\u63d0\u5347\u4f19\u4f34\u7075\u6027\u9700\u8981\u6d88\u8017\u7075\u6027\u836f\u548c500\u94f6\u5e01\uff0c\u4f60\u786e\u8ba4\u63d0\u5347\u5417\uff1f",
                UiManager.bitwiseNot((byte)0), UiManager.bitwiseNot((byte)1));
        } else if (focusKind == 19) {
            UiManager.getInstance().goBackAndRefresh();
        }
    }

    public final void onAction(byte code, Widget source) {
        if (UiManager.isNegativeByte(code)) {
            // Undoing the bitwiseNot recovers the button number; only button 0 acts, and any
            // negative code returns without falling through.
            byte confirmResult = UiManager.bitwiseNot(code);
            if (confirmResult == 0) {
                boolean ok;
                // Silver is checked against a fixed 300, e.g. 299 silver shows an error and sends
                // nothing.
                if (GameCanvas.player.getOwner().silver < 300) {
                    UiManager.showError("\u94f6\u5e01\u4e0d\u8db3\uff01");
                    ok = false;
                } else {
                    ok = this.selectedSlot != -1;
                }
                if (ok) {
                    int id = GameCanvas.player.attributes;
                    byte slot = this.selectedSlot;
                    PacketWriter pw = new PacketWriter();
                    // Request 4625: the player's attributes int, then the slot byte.
                    pw.writeId(4625);
                    pw.writeInt(id);
                    pw.writeByte2(slot);
                    pw.send(GameCanvas.connection);
                    UiManager.showMessages("", new short[]{(short)2817, (short)4607});
                }
            }
            return;
        }
        if (code == (byte)1) {
            // Code 1 opens the same confirm dialog as focus kind 18.
            this.onSelectionChanged(18);
        }
    }

    public final void setPartner(Companion partner) {
        this.partner = partner;
        this.refreshView();
    }

    private void refreshView() {
        this.invalidate();
        // Both grids show the partnerId icon in cell 0.
        if (this.partnerId != -1) {
            equipList.setItem(0, this.partnerId, GameCanvas.getIconPath(8), 1, null, -1, null);
            spiritList.setItem(0, this.partnerId, GameCanvas.getIconPath(8), 1, null, -1, null);
        }
        if (this.partner != null) {
            RichText layout = RichText.create(
                (RichText.colorTag(16777215) + this.partner.label +
                 (("" + this.enhanceLevel).length() > 0 ? "+" + this.enhanceLevel : "")), 240);
            currentLabel.setRichText(layout);
            layout = RichText.create(
                (RichText.colorTag(16777215) + this.partner.label +
                 (("" + this.enhanceLevel).length() > 0 ? "+" + (1 + this.enhanceLevel) : "")), 240);
            nextLabel.setRichText(layout);
            layout = RichText.create((RichText.colorTag(16777215) +
                "\u63d0\u5347\u5168\u5c5e\u6027:" + this.bonusAttr / 100 + "%"), 240);
            bonusLabel.setRichText(layout);
            // The remaining gain up to the target, e.g. a target of 2000 and a bonus of 1250 show
            // 7%.
            infoBar.setText("" + (this.targetAttr - this.bonusAttr) / 100 + "%");
            String itemName = "";
            // Three level bands each pick a different item name; levels outside 0 to 8 leave the
            // name empty in the cost text.
            switch (this.enhanceLevel) {
                case 0: case 1: case 2:
                    itemName = "\u4f4e\u7ea7\u7075\u6c14\u836f"; break;
                case 3: case 4: case 5:
                    itemName = "\u4e2d\u7ea7\u7075\u6c14\u836f"; break;
                case 6: case 7: case 8:
                    itemName = "\u9ad8\u7ea7\u7075\u6c14\u836f"; break;
            }
            layout = RichText.create((RichText.colorTag(0) +
                "\u5f53\u524d\u7075\u6c14:" + this.currentSpirit + "/" + this.maxSpirit + "\u5145\u6ee1\u540e\u5347\u7ea7" +
                "NEWLINE" + "\u6d88\u8017\u9053\u5177:" + itemName + "NEWLINE" + "\u6d88\u8017\u94f6\u5e01:" + this.enhanceCost), 200);
            ((TextItem)findControl(10214)).setRichText(layout);
        }
    }

    public final boolean handleMessage(PacketReader reader) {
        // Only reply 2817 is handled. Its fields are read in a fixed order (byte, short, byte,
        // four shorts, int) that must match the reply layout.
        short cmd = reader.getCommand();
        switch (cmd) {
            case 2817:
                this.selectedSlot = reader.readByte();
                this.partnerId = reader.readShort();
                this.enhanceLevel = reader.readByte();
                this.currentSpirit = reader.readShort();
                this.maxSpirit = reader.readShort();
                this.bonusAttr = reader.readShort();
                this.targetAttr = reader.readShort();
                this.enhanceCost = reader.readInt();
                this.refreshView();
                return true;
            default:
                return false;
        }
    }
}
