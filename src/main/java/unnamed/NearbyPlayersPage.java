/*
 * Lists players near the local player and offers actions on each one. loadResources sends request
 * 2115 and waits on command 2116. The page stays unclosable until handleMessage has parsed that
 * reply into rich-text rows and into two hashtables that map a row index to a player id and to a
 * name. Action 17 or 18 first focuses the action menu. A second press dispatches on the chosen
 * label to view, team invite, trade, add friend or mail, then returns focus to the list.
 */
package unnamed;

import java.util.Hashtable;

import ixvobex.GameCanvas;
import ixvobex.PacketSender;
import ixvobex.UiManager;

public final class NearbyPlayersPage extends ScreenBase {
    private OptionList playerList;
    private OptionList actionMenu;
    private Hashtable playerIdMap;
    private Hashtable playerNameMap;

    public NearbyPlayersPage() {
        this.playerIdMap = new Hashtable();
        this.playerNameMap = new Hashtable();
    }

    public final boolean loadResources() {
        this.titleVisible = true;
        this.closable = false;
        this.playerList = (OptionList) this.findControl(2708);
        this.selectControl(this.playerList);
        this.actionMenu = (OptionList) this.findControl(2709);
        this.actionMenu.sizeToLabels();
        this.bringToFront(this.actionMenu);
        // Request layout: command id 2115 followed by one int, the local player's attributes
        // value, sent over GameCanvas.connection.
        int playerId = GameCanvas.player.attributes;
        PacketWriter writer;
        (writer = new PacketWriter()).writeId(2115);
        writer.writeInt(playerId);
        writer.send(GameCanvas.connection);
        // Passes the reply command 2116, which handleMessage consumes.
        UiManager.showMessage(null, (short) 2116);
        return super.loadResources();
    }

    public final void onSelectionChanged(int id) {
        NearbyPlayersPage page;
        switch (id) {
            case 17:
            case 18:
                if (this.actionMenu.getFocused()) {
                    page = this;
                    String action = this.actionMenu.getSelectedItem();
                    int index = page.playerList.getSelectedIndex();
                    // Both maps are keyed by the list row index, using the same index that
                    // handleMessage used to fill them.
                    Integer playerId = (Integer) page.playerIdMap.get(new Integer(index));
                    String playerName = (String) page.playerNameMap.get(new Integer(index));
                    if (action.equals("查看")) {
                        BattleUnit unit;
                        // Viewing needs the player's entity in EntityManager; if it is absent
                        // nothing opens, but the menu still closes below.
                        if ((unit = (BattleUnit) EntityManager.getInstance().findById(playerId)) != null) {
                            UiManager.getInstance().showScreen(new CharacterScreen(unit), "06_1");
                            CharacterScreen screen;
                            (screen = (CharacterScreen) UiManager.getInstance().getCurrentScreen())
                                    .onData(page);
                        }
                    } else if (action.equals("组队")) {
                        PacketSender.sendTeamInvite(GameCanvas.player.attributes, playerId.intValue());
                    } else if (action.equals("交易")) {
                        PacketSender.sendTradeRequest(playerId.intValue());
                    } else if (action.equals("好友")) {
                        PacketSender.sendAddFriend(playerName, (byte) 0);
                    } else if (action.equals("邮件")) {
                        MailComposeScreen mailScreen;
                        (mailScreen = (MailComposeScreen) UiManager.getInstance().openScreen(31))
                                .onData(page);
                        mailScreen.setRecipient(playerName);
                    }

                    // Every action path, including a label that matches no branch, ends by closing
                    // the menu and refocusing the list.
                    page.actionMenu.deactivate();
                    page.selectControl(page.playerList);
                    return;
                }

                this.actionMenu.setFocused(true);
                this.selectControl(this.actionMenu);
                break;
            case 19:
                // Action 19 closes an open menu first; only a second 19 leaves the page.
                if (this.actionMenu.getFocused()) {
                    this.actionMenu.deactivate();
                    this.selectControl(this.playerList);
                    return;
                }

                UiManager.getInstance().goBackAndRefresh();
        }

    }

    public final boolean handleMessage(PacketReader packet) {
        switch (packet.getCommand()) {
            case 2116:
                byte count;
                // An empty reply leaves the page at once with an error, so closable stays false
                // and the list is not touched.
                if ((count = packet.readByte()) == 0) {
                    UiManager.getInstance().goBackAndRefresh();
                    UiManager.showError("你周围没有其他玩家！");
                    return true;
                }

                this.playerList.clear();

                // Each record is read as int id, string name, byte icon, byte level and byte flag;
                // this order must match the sender.
                for (int i = 0; i < count; ++i) {
                    int playerId = packet.readInt();
                    String s = packet.readString();
                    byte iconId = packet.readByte();
                    byte level = packet.readByte();
                    boolean online = packet.readByte() != 0;
                    StringBuffer buf;
                    (buf = new StringBuffer()).append(RichText.colorTag(this.playerList.frameColor));
                    buf.append(RichText.locateTag(11));
                    buf.append(RichText.jobIconTag(iconId));
                    buf.append(RichText.locateTag(64));
                    buf.append(new StringBuffer().append(level).append("级").toString());
                    buf.append(RichText.locateTag(123));
                    buf.append(s);
                    buf.append(RichText.locateTag(207));
                    buf.append(online ? RichText.closeTag() : "");
                    RichText entryText = RichText.create(buf.toString(), this.playerList.width);
                    this.playerList.addCustomItem(entryText);
                    this.playerIdMap.put(new Integer(i), new Integer(playerId));
                    this.playerNameMap.put(new Integer(i), s);
                }

                // The page becomes closable only once a non-empty list has been built.
                this.closable = true;
                return true;
            default:
                return false;
        }
    }
}
