/*
 * Guild detail screen. loadGuildDetail sends a request for one guild, and handleMessage fills the
 * labels when the 4321 reply arrives. loadResources must run first, because it looks up the
 * buttons, labels and two popup lists that the other methods use. refreshButton opens a popup of
 * member actions. Confirming leave as position 1 asks the server for members (4314) and opens a
 * second popup of role-2 names, and the chosen name is sent with sendGuildRank. Confirm dialogs
 * for small donations and for leaving come back into onAction as negative action codes.
 */
package unnamed;

import java.util.Hashtable;

import ixvobex.GameCanvas;
import ixvobex.PacketSender;
import ixvobex.UiManager;

public final class GuildScreen
        extends ScreenBase {

    /**
     * Filled by loadGuildDetail (id) and by the 4321 reply (the other fields); its id is compared
     * with the player's guild before any menu action runs.
     */
    private GuildInfo guildInfo;
    /**
     * Popup holding the member action labels; onAction dispatches on the selected label text, so
     * the strings added in loadResources must match the ones compared there.
     */
    private OptionList memberList;
    /**
     * Popup listing role-2 members from the 4314 reply; its selected entry is the name sent with
     * sendGuildRank.
     */
    private OptionList donationList;
    private FramedPanel refreshButton;
    private FramedPanel backButton;
    private TextItem nameLabel, announcementLabel;
    private PageLabel levelLabel, contributionLabel, fundLabel,
            rankLabel, memberCountLabel;
    /**
     * Last amount typed into the input field, kept so that a confirmed donation under 10000 (reply
     * code 1) can still send it later.
     */
    private int donationAmount;
    /**
     * Role-2 members from 4314 replies, keyed by name; only its size decides whether the successor
     * popup opens.
     */
    private Hashtable membersByName;

    public GuildScreen() {
        guildInfo = new GuildInfo();
        memberList = null;
        donationList = null;
        refreshButton = null;
        backButton = null;
        donationAmount = 0;
        membersByName = new Hashtable();
    }

    /**
     * Stores the id, sets refreshButton focus to the inverse of locked, shows a wait message tied
     * to 4321, and sends packet 4320 with the player id and then the guild id. refreshButton is
     * null until loadResources has run.
     */
    public final void loadGuildDetail(int guildId, boolean locked) {
        guildInfo.id = guildId;
        refreshButton.setFocused(!locked);
        UiManager.showMessage("正在请求公会详情", (short) 4321);
        int playerId = GameCanvas.player.attributes;
        int guild = guildId;
        int player2 = playerId;
        PacketWriter writer;
        (writer = new PacketWriter()).writeId(4320);
        writer.writeInt(player2);
        writer.writeInt(guild);
        writer.send(GameCanvas.connection);
    }

    /**
     * Clears the seven text labels, then caches the controls and rebuilds the member menu; 审核成员 is
     * added only for guild positions up to 2, matching the check in onAction. Both popups start
     * deactivated and the selection starts on control 5904.
     */
    public final boolean loadResources() {
        ((TextItem) findControl(10178)).setText("");
        ((TextItem) findControl(10179)).setText("");
        ((PageLabel) findControl(10184)).setText("");
        ((PageLabel) findControl(10186)).setText("");
        ((PageLabel) findControl(10187)).setText("");
        ((PageLabel) findControl(10188)).setText("");
        ((PageLabel) findControl(10217)).setText("");
        titleVisible = true;
        memberList = (OptionList) findControl(5909);
        donationList = (OptionList) findControl(5911);
        refreshButton = (FramedPanel) findControl(5907);
        backButton = (FramedPanel) findControl(5908);
        bringToFront(memberList);
        memberList.deactivate();
        memberList.clear();
        memberList.addItem("成员列表");
        memberList.addItem("贡献公会");
        if (GameCanvas.player.guildPosition <= 2) {
            memberList.addItem("审核成员");
        }
        memberList.addItem("退出公会");
        memberList.sizeToLabels();
        donationList.sizeToLabels();
        bringToFront(donationList);
        donationList.deactivate();
        setSelected(5904);
        nameLabel = (TextItem) findControl(10178);
        announcementLabel = (TextItem) findControl(10179);
        levelLabel = (PageLabel) findControl(10184);
        contributionLabel = (PageLabel) findControl(10186);
        fundLabel = (PageLabel) findControl(10187);
        rankLabel = (PageLabel) findControl(10188);
        memberCountLabel = (PageLabel) findControl(10217);
        scrollable = false;
        return super.loadResources();
    }

    /**
     * Hit test for a strip cellSize wide and cellGap high at the bottom-left corner of the screen.
     */
    protected final boolean isInNormalArea(int x, int y) {
        return Util.pointInRect(x, y, left, top + height - GameConfig.cellGap,
                GameConfig.cellSize, GameConfig.cellGap);
    }

    /**
     * Same strip size as isInNormalArea but at the bottom-right corner; for example left 0, width
     * 240 and cellSize 40 give a rect starting at x 200 and 40 wide.
     */
    protected final boolean isInAltArea(int x, int y) {
        return Util.pointInRect(x, y, left + width - GameConfig.cellSize,
                top + height - GameConfig.cellGap, GameConfig.cellSize,
                GameConfig.cellGap);
    }

    /**
     * While no popup is focused, the buttons and the donation input are handled. Once a popup is
     * focused, the back button closes both popups and a popup selection runs its item. The
     * negative-action check at the end runs in every case.
     */
    public final void onAction(byte action, Widget widget) {
        if (!memberList.getFocused() &&
                !donationList.getFocused()) {
            if (widget == refreshButton) {
                memberList.setFocused(true);
                setSelected(memberList.getKind());
            } else if (widget == backButton) {
                UiManager.getInstance().goBack();
            } else if (action == 5) {
                donationAmount = ((TextInputField) widget).getIntValue();
                if (donationAmount < 10000) {
                    UiManager.getInstance().showConfirm(
                            this,
                            "",
                            "注意，不足10000将无法获得个人工会贡献度",
                            UiManager.bitwiseNot((byte) 1));
                } else {
                    UiManager.showMessage("", (short) 4302);
                    PacketSender.sendGuildDonate(GameCanvas.player.attributes,
                            donationAmount);
                }
            }
        } else if (widget == backButton) {
            memberList.deactivate();
            donationList.deactivate();
        } else if (widget == memberList) {
            GuildScreen guild = this;
            byte role;
            memberList.deactivate();
            // Menu actions are refused when the viewed guild is not the player's own.
            if (GameCanvas.player.guildId != guild.guildInfo.id) {
                UiManager.showError("非公会成员不能操作！");
            } else {
                String item;
                if ((item = guild.memberList.getSelectedItem()).equals("成员列表")) {
                    UiManager.getInstance().openScreen(58);
                } else if (item.equals("贡献公会")) {
                    UiManager.showError("此功能暂不开放");
                } else if (item.equals("审核成员")) {
                    // The position is checked again here, although the item is only added for
                    // positions up to 2.
                    if (GameCanvas.player.guildPosition <= 2) {
                        UiManager.getInstance().openScreen(60);
                    } else {
                        UiManager.showError("你没有权限");
                    }
                } else if (item.equals("退出公会")) {
                    GuildScreen owner = guild;
                    String message;
                    // Position 1 gets a message about naming a successor; the confirm reply (code
                    // 2) later branches on the same position.
                    if ((role = (byte) GameCanvas.player.guildPosition) == 1) {
                        message = "退出公会需指定接手职位的副会长人选。退出公会吗？";
                    } else {
                        message = "如果退出公会，你的人物也会失去当前公会所拥有的公会技能及贡献度。3天后，可以再次加入或创建其他公会。退出公会吗？";
                    }
                    UiManager.getInstance().showConfirm(owner,
                            "", message,
                            UiManager.bitwiseNot((byte) 2));
                }
            }
        } else if (widget == donationList) {
            GuildScreen guild = this;
            String name = guild.donationList.getSelectedItem();
            guild.membersByName.get(name);
            // Sends the chosen name with rank byte 1 and closes the popup; the wait message uses
            // code 4302.
            UiManager.showMessage("", (short) 4302);
            PacketSender.sendGuildRank(GameCanvas.player.attributes, name, (byte) 1);
            guild.donationList.deactivate();
        }
        // Confirm replies arrive as negative actions. bitwiseNot maps them back to the 1 and 2
        // passed to showConfirm above: 1 sends the held donation and 2 leaves the guild.
        if (UiManager.isNegativeByte(action)) {
            byte role;
            switch (UiManager.bitwiseNot(action)) {
                case 1:
                    UiManager.showMessage("", (short) 4302);
                    PacketSender.sendGuildDonate(GameCanvas.player.attributes,
                            donationAmount);
                    break;
                case 2:
                    // A position-1 member first fetches the member list (reply 4314) to pick a
                    // successor. Others leave the screen and send packet 4324 with the player id.
                    if ((role = (byte) GameCanvas.player.guildPosition) == 1) {
                        UiManager.showMessage("请稍候...", (short) 4314);
                        PacketSender.sendGuildMembersRequest(GameCanvas.player.attributes);
                    } else {
                        UiManager.getInstance().goBack();
                        UiManager.showMessages("", new short[]{4302,
                                2047});
                        int playerId = GameCanvas.player.attributes;
                        PacketWriter writer2;
                        (writer2 = new PacketWriter()).writeId(4324);
                        writer2.writeInt(playerId);
                        writer2.send(GameCanvas.connection);
                    }
                    break;
            }
        }
    }

    /**
     * Returns true for the commands handled here and false otherwise, so other handlers can take
     * the packet.
     */
    public final boolean handleMessage(PacketReader reader) {
        short command;
        switch (command = reader.getCommand()) {
            case 4302: {
                byte sub;
                // Only sub-code 28 closes the screen, but every 4302 reply is consumed.
                switch (sub = reader.readByte()) {
                    case 28:
                        UiManager.getInstance().goBack();
                        break;
                }
                return true;
            }
            case 4314: {
                PacketReader packet = reader;
                GuildScreen guild = this;
                GuildRole member;
                donationList.clear();
                // The count is a signed byte, so a value above 127 reads as negative and the loop
                // adds nothing.
                byte count = packet.readByte();
                // Each entry is a role byte, a name, an unsigned-short contribution, one ignored
                // byte and an int id. Every field is read even for skipped members, so the next
                // entry stays aligned.
                for (int i1 = 0; i1 < count; i1++) {
                    (member = new GuildRole()).role = packet.readByte();
                    member.name = packet.readString();
                    member.contribution = packet.readUnsignedShort();
                    packet.readByte();
                    member.memberId = packet.readInt();
                    if (member.role == 2) {
                        guild.donationList.addItem(member.name);
                        guild.membersByName.put(member.name, member);
                    }
                }
                guild.donationList.sizeToLabels();
                // The successor popup opens only when at least one role-2 member is known;
                // otherwise the leader is told a deputy is needed.
                if (guild.membersByName.size() > 0) {
                    guild.donationList.setFocused(true);
                    guild.setSelected(guild.donationList.getKind());
                } else {
                    UiManager.showError("必须有指定的副会长接手，会长才能转任并退出公会。");
                }
                break;
            }
            case 4321: {
                // Fields are read in wire order; the type byte is masked with 255 so that it stays
                // in 0 to 255. The rank label is always set to 0.
                guildInfo.name = reader.readString();
                guildInfo.amount = reader.readByte();
                guildInfo.description = reader.readString();
                guildInfo.type = (short) (reader.readByte() & 255);
                guildInfo.price = reader.readInt();
                guildInfo.level = reader.readUnsignedShort();
                GuildScreen guild = this;
                guild.nameLabel.setText(guild.guildInfo.name);
                guild.memberCountLabel.setText(String.valueOf(guild.guildInfo.amount));
                guild.announcementLabel.setText(guild.guildInfo.description);
                guild.fundLabel.setText(String.valueOf(guild.guildInfo.type));
                guild.levelLabel.setText(String.valueOf(guild.guildInfo.price));
                guild.contributionLabel.setText(String.valueOf(guild.guildInfo.level));
                guild.rankLabel.setText(String.valueOf(0));
                break;
            }
            case 4325: {
                // Donation result: the fund as an int and the player's own contribution as an
                // unsigned short, shown together in one message.
                int fund = reader.readInt();
                int contribution = reader.readUnsignedShort();
                UiManager.showError("成功增加公会储备金" + fund + "，自身增加了公会贡献度" +
                        contribution + "点！");
                break;
            }
            default:
                return false;
        }
        return true;
    }
}
