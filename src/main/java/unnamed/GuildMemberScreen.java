/*
 * Shows the player's guild roster and runs per-member actions from two pop-up menus. loadResources
 * sends the roster request, and handleMessage appends the returned records to members before
 * refreshList fills the list. Confirming an entry stores selectedMember, which the action menu,
 * the rank menu and the expel confirmation all read afterwards. A rank change writes targetRank
 * before its request is sent, and the 4302 reply later applies that same targetRank to the member
 * named in the reply.
 */
package unnamed;

import java.util.Vector;

import ixvobex.GameCanvas;
import ixvobex.MyMIDlet;
import ixvobex.PacketSender;
import ixvobex.UiManager;

public final class GuildMemberScreen extends ScreenBase {
	private FramedPanel titleLabel;
	private FramedPanel pageLabel;
	private OptionList actionMenu;
	private OptionList rankMenu;
	private OptionList memberList;
	private Vector members;
	private GuildRole selectedMember;
	private byte targetRank;
	private int pageIndex;
	private int pageCount;
	/**
	 * Caps how many entries refreshList adds to memberList and is the divisor for pageCount.
	 */
	private int pageSize;

	public GuildMemberScreen() {
		super(0, 0, 0, -1);
		titleLabel = null;
		pageLabel = null;
		actionMenu = null;
		rankMenu = null;
		memberList = null;
		members = new Vector();
		selectedMember = null;
		targetRank = 0;
		pageIndex = 0;
		pageCount = 0;
		pageSize = 300;
	}

	public final boolean loadResources() {
		super.loadResources();

		UiManager.showMessage("正在请求公会成员", (short) 4314);

		titleLabel = (FramedPanel) findControl(0x16b3);
		pageLabel = (FramedPanel) findControl(0x16b4);
		actionMenu = (OptionList) findControl(0x16b8);
		rankMenu = (OptionList) findControl(0x16b9);
		memberList = (OptionList) findControl(0x16b1);

		findControl(0x16b7);

		// Both menus are sized, raised above the list and hidden, so the list starts as the only
		// focused control.
		actionMenu.sizeToLabels();
		rankMenu.sizeToLabels();
		bringToFront(actionMenu);
		bringToFront(rankMenu);

		actionMenu.deactivate();
		rankMenu.deactivate();
		memberList.setFocused(true);
		setSelected(memberList.getKind());

		PacketSender.sendGuildMembersRequest(GameCanvas.player.attributes);
		return true;
	}

	public final boolean handleMessage(PacketReader packet) {
		short s = packet.getCommand();
		switch (s) {
		case 4314:
			// The count is read as unsigned, so one reply holds 0 to 255 records, each being a
			// role byte, name, unsigned-short contribution, int id and one unused byte.
			int count = packet.readByte() & 0xff;
			for (int i = 0; i < count; i++) {
				GuildRole role = new GuildRole();
				role.role = packet.readByte();
				role.name = packet.readString();
				role.contribution = packet.readUnsignedShort();
				role.memberId = packet.readInt();
				packet.readByte();
				members.addElement(role);
			}
			refreshList();
			break;
		case 4302:
			byte action = packet.readByte();
			boolean hasName = packet.readByte() != 0;
			String name = "";
			if (hasName) {
				name = packet.readString();
			}
			// The reply carries the action and an optional name; without a name, name stays "" and
			// only matches a member whose name is empty.
			int matchIndex;
			switch (action) {
			case 20:
				for (matchIndex = 0; matchIndex < members.size(); matchIndex++) {
					GuildRole member = (GuildRole) members.elementAt(matchIndex);
					if (member.name.equals(name)) {
						// Applies the rank remembered from handleRankMenuConfirm, since the reply
						// names the member but does not carry the rank; only the first member with
						// that name changes.
						member.role = targetRank;
						break;
					}
				}
				refreshList();
				break;
			// Removes only the first member with the name; for any other action the reply is
			// consumed and the method still returns true.
			case 1:
				for (matchIndex = 0; matchIndex < members.size(); matchIndex++) {
					GuildRole member = (GuildRole) members.elementAt(matchIndex);
					if (member.name.equals(name)) {
						members.removeElementAt(matchIndex);
						break;
					}
				}
				refreshList();
			}
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Non-negative codes are widget confirmations; negative codes are dialog results decoded in
	 * handleNegativeKeyCode.
	 */
	public final void onAction(byte keyCode, Widget widget) {
	    if (!UiManager.isNegativeByte(keyCode)) {
	        handleConfirmAction(widget);
	    } else {
	        handleNegativeKeyCode(keyCode);
	    }
	}
	
	private void handleConfirmAction(Widget widget) {
	    if (widget == actionMenu) {
	        handleActionMenuConfirm();
	    } else if (widget == rankMenu) {
	        handleRankMenuConfirm();
	    } else if (widget == titleLabel) {
	    	// Ignored while the roster is empty or the rank menu is open; otherwise the
	    	// highlighted row becomes selectedMember for the following menu actions.
	    	if (!members.isEmpty() && !rankMenu.getFocused()) {
	        	actionMenu.setFocused(true);
	        	setSelected(actionMenu.getKind());
	        	// only the first page is ever shown
	            int memberIndex =  memberList.getSelectedIndex() + (0 * pageSize);
	            selectedMember = (GuildRole) members.elementAt(memberIndex);
	    	}
	    } else if (widget == pageLabel) {
	        handleRankMenuCancel();
	    }
	}
	
	private void handleActionMenuConfirm() {
	    // The menu closes and focus returns to the list before the checks below, so it closes even
	    // when the action is refused.
	    actionMenu.deactivate();
	    setSelected(memberList.getKind());
	    
	    // Compares the member id with the same player value sent in the roster request.
	    if (selectedMember.memberId == GameCanvas.player.attributes) {
	        UiManager.showError("不能对自己操作！");
	        return;
	    }
	    
	    int actionIndex = actionMenu.getSelectedIndex();
	    switch (actionIndex) {
	    case 0:
	        handleViewPlayerCard();
	        break;
	    case 1:
	        handleSendMessage();
	        break;
	    case 2:
	        handleAddFriend();
	        break;
	    case 3:
	        handleTrade();
	        break;
	    case 4:
	        handleViewMail();
	        break;
	    case 5:
	        handleInvite();
	        break;
	    case 6:
	        handleChangeRank();
	        break;
	    case 7:
	        handleExpel();
	        break;
	    }
	}
	
	private void handleViewPlayerCard() {
	    BattleUnit battleUnit = new BattleUnit(selectedMember.memberId, 
	                                         selectedMember.memberId, "");
	    CharacterScreen screen = new CharacterScreen(battleUnit);
	    UiManager.getInstance().showScreen(screen, "06_1");
	}
	
	private void handleSendMessage() {
	    ChatInputForm chatForm = new ChatInputForm("发送聊天", "(内容少于30个字)", 30, 1,
	                    GameCanvas.getInstance(), null, 1, 0, selectedMember.name, true);
	    MyMIDlet.setDisplayable(chatForm);
	}
	
	private void handleAddFriend() {
	    PacketSender.sendAddFriend(selectedMember.name, (byte) 0);
	    UiManager.showError("已发送加好友请求");
	}
	
	private void handleTrade() {
	    PacketSender.sendTeamInvite(
	                    GameCanvas.player.attributes,
	                    selectedMember.memberId);
	}
	
	private void handleViewMail() {
	    MailComposeScreen mailForm = (MailComposeScreen) UiManager.getInstance()
	                    .openScreen(31);
	    mailForm.fillForm(selectedMember.name, "", "");
	}
	
	private void handleInvite() {
	    UiManager.showError("暂未开放");
	}
	
	private void handleChangeRank() {
	    // Positions above 2 are refused here; handleRankMenuConfirm checks the chosen rank again.
	    if (GameCanvas.player.guildPosition > 2) {
	        UiManager.showError("你没有权限");
	    } else {
	        rankMenu.setFocused(true);
	        setSelected(rankMenu.getKind());
	        actionMenu.deactivate();
	    }
	}
	
	private void handleExpel() {
	    UiManager.getInstance().showConfirm(this, "",
	                    new StringBuffer().append("确认踢出").append(selectedMember.name)
	                                    .append("?").toString(),
	                    UiManager.bitwiseNot((byte) 1));
	}
	
	private void handleRankMenuConfirm() {
	    // Menu rows map to ranks from 2 upward, and the player's position must be strictly below
	    // the target: with position 2, row 0 gives rank 2 and is refused, while row 1 gives rank 3
	    // and is sent.
	    targetRank = (byte) (rankMenu.getSelectedIndex() + 2);
	    if (GameCanvas.player.guildPosition >= targetRank) {
	        UiManager.showError("你没有权限");
	        return;
	    }
	    UiManager.showMessage("正在操作...", (short) 4302);
	    PacketSender.sendGuildRank(GameCanvas.player.attributes,
	                    selectedMember.name, targetRank);
	}
	
	/**
	 * Closes whichever menu is open and returns focus to the list; with no menu open, it calls
	 * openScreen(-1) instead.
	 */
	private void handleRankMenuCancel() {
	    if (actionMenu.getFocused()) {
	        actionMenu.deactivate();
	        memberList.setFocused(true);
	        setSelected(memberList.getKind());
	    } else if (rankMenu.getFocused()) {
	        rankMenu.deactivate();
	        memberList.setFocused(true);
	        setSelected(memberList.getKind());
	    } else {
	        UiManager.getInstance().openScreen(-1);
	    }
	}
	
	private void handleNegativeKeyCode(byte keyCode) {
	    byte unsignedKeyCode = UiManager.bitwiseNot(keyCode);
	    // handleExpel tags its confirmation with UiManager.bitwiseNot((byte) 1), and the result
	    // arrives here through the same conversion as case 1. This case then sends request 4301
	    // with the player value and the member name, and the 4302 reply with action 1 removes the
	    // member.
	    switch (unsignedKeyCode) {
	    case 1:
	        UiManager.showMessage("正在操作...", (short) 4302);
	        int memberId = GameCanvas.player.attributes;
	        String memberName = selectedMember.name;
	        PacketWriter packet = new PacketWriter();
	        packet.writeId(4301);
	        packet.writeInt(memberId);
	        packet.writeString(memberName);
	        packet.send(GameCanvas.connection);
	        break;
	    }
	}

	public final void releaseMemory() {
		super.releaseMemory();
	}

	public final void onLayout(int keyCode, int layoutKey, int deltaX,
			int deltaY, int amount) {
		// Layout keys 17 and 18 are swapped by focus: key 17 becomes 18 while control 0x16b1 is
		// selected, and key 18 becomes 17 while any other control is selected.
		if (layoutKey == 17) {
			if (getSelectedId() == 0x16b1) {
				layoutKey = 18;
			}
		} else if (layoutKey == 18) {
			if (getSelectedId() != 0x16b1) {
				layoutKey = 17;
			}
		}
		super.onLayout(keyCode, layoutKey, deltaX, deltaY, amount);
	}

	private void refreshList() {
		// Rounds up: 301 members with pageSize 300 give 1 full page plus 1 partial page, so
		// pageCount is 2.
		pageCount = (members.size() / pageSize);
		pageCount += (members.size() % pageSize != 0 ? 1 : 0);
		memberList.clear();

		// The list is rebuilt from index 0 and stops at pageSize entries or at the end of members,
		// whichever comes first; each row shows the role name, the member name and the
		// contribution.
		for (int i = 0; i < pageSize; i++) {
			int memberIndex = 0 * pageSize + i;
			if (memberIndex >= members.size()) {
				break;
			}
			GuildRole member = (GuildRole) members.elementAt(memberIndex);
			memberList.addItem(new StringBuffer()
					.append(GuildRole.getRoleName(member.role)).append(" ")
					.append(member.name).append(" 贡献：").append(member.contribution)
					.toString());
		}
	}
}
