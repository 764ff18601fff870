/*
 * Lists the party members held in GameCanvas.partyMembers in memberMenu and opens a per-member
 * popup, actionMenu, whose entries depend on whether the player leads the team: five for a leader,
 * three otherwise, with the first three at the same indexes in both. Opening the popup captures
 * the highlighted member in selectedMember, and each entry acts on that member by sending a
 * packet, opening a chat form or showing a character screen. refreshMembers rebuilds the list on
 * load and whenever onData comes from GameCanvas, and leaves the screen once the party is empty.
 */
package unnamed;

import java.util.Vector;

import ixvobex.GameCanvas;
import ixvobex.MyMIDlet;
import ixvobex.PacketSender;
import ixvobex.UiManager;

// Team member list screen - shows current party members with actions
// (send message, add friend, view status, transfer leader, remove)
public final class MemberListScreen extends ScreenBase {
	/**
	 * Same Vector object as GameCanvas.partyMembers, so its indexes line up with the rows built by
	 * refreshMembers.
	 */
	private Vector members = null;
	
	private OptionList memberMenu = null;

	/**
	 * Member the open popup acts on; set when the popup opens and kept by refreshMembers while the
	 * popup is focused.
	 */
	private TeamMember selectedMember = null;
	

	private OptionList actionMenu = null;

	// initializes UI and loads team member list into option menu
	public final boolean loadResources() {
		this.enabled2 = false;
		this.titleVisible = true;
		this.setActive(true);
		super.loadResources();
		this.findControl(5408).deactivate();
		this.setSelected(5404);
		this.setLeftRightIds(5405, 5403);
		this.members = GameCanvas.getInstance().partyMembers;
		this.memberMenu = (OptionList)this.findControl(5404);
		this.actionMenu = (OptionList)this.findControl(5408);
		this.actionMenu.sizeToLabels();
		this.bringToFront(this.actionMenu);
		this.refreshMembers();
		return true;
	}

	// touches outside the vertical range of control 10197 become key code 19
	public final void onLayout(int sourceId, int keyCode, int x, int y, int payload) {
		int touchY;
		if (keyCode == 0 && Util.shareFlagN(x, y)) {
			touchY = Util.stripFlagsCopy(y);
			MemberListScreen self = this;
			keyCode = 0;
			// Touches above or below control 10197 become key 19 with coordinates -1; e.g. top 40,
			// height 100: y 150 or 30 becomes 19, y 120 stays 0.
			if ((touchY != -1 && (touchY > ((TextItem)self.findControl(10197)).top
					+ ((TextItem)self.findControl(10197)).height
					|| touchY < ((TextItem)self.findControl(10197)).top)))
				{
				keyCode = 19;
			}
			if (keyCode == 19) {
				x = -1;
				y = -1;
			}
		}

		super.onLayout(sourceId, keyCode, x, y, payload);
	}

	public final void onData(Object source) {
		if (source instanceof GameCanvas) {
			this.refreshMembers();
		}

		UiManager.getInstance();
		UiManager.clearMessage();
	}

	protected final boolean isInNormalArea(int x, int y) {
		// Rectangle starts at x 0, cellGap above the bottom of control 10197, sized by cellSize
		// and cellGap.
		return Util.pointInRect(x, y, 0, (((TextItem)this.findControl(10197)).top
			+ ((TextItem)this.findControl(10197)).height - GameConfig.cellGap)
			, GameConfig.cellSize, GameConfig.cellGap);
	}

	protected final boolean isInAltArea(int x, int y) {
		Widget tip = this.findControl(10197);
		// Same strip but right-aligned inside control 10197, e.g. left 0, width 240, cellSize 40
		// starts at x 200.
		return Util.pointInRect(x, y, tip.left + tip.width - GameConfig.cellSize
			, tip.top + tip.height - GameConfig.cellGap, GameConfig.cellSize, GameConfig.cellGap);
	}

	public final void onAction(byte actionId, Widget widget) {
		if (this.actionMenu.getFocused()) {
			// action menu is open - handle selection or close
			if (actionId == 1) {
				OptionList actionMenu = this.actionMenu;
				{
					MemberListScreen selfMember = this;
					int sel = actionMenu.getSelectedIndex();
					// Leadership is checked again at selection time, and indexes 3 and 4 exist
					// only in the leader switch.
					boolean isLeader = GameCanvas.getInstance().isTeamLeader();
					if (isLeader) {
						switch (sel) {
							case 0: // send message
								ChatInputForm chatInput = new ChatInputForm("\u53D1\u9001\u804A\u5929",
									"(\u5185\u5BB9\u5C11\u4E8E30\u4E2A\u5B57)", 30, 1,
									GameCanvas.getInstance(), null, 3, 0,
									selfMember.selectedMember.name, true);
								MyMIDlet.setDisplayable(chatInput);
								break;
							case 1: // add as friend
								PacketSender.sendAddFriend(selfMember.selectedMember.name, (byte)0);
								break;
							case 2: // view status
								// Status view needs the member's unit from EntityManager; without
								// it an error is shown instead.
								BattleUnit unit = (BattleUnit)EntityManager.getInstance()
									.findById(selfMember.selectedMember.id);
								if (unit != null) {
									UiManager.getInstance().showScreen(new CharacterScreen(unit), "06_1");
								} else {
									UiManager.showError("\u67E5\u770B\u5931\u8D25");
								}
								break;
							case 3: // transfer leader
								int leaderId = GameCanvas.player.attributes;
								int targetId = selfMember.selectedMember.id;
								// Leader transfer is packet 2904 carrying the player's own
								// attributes value, then the target member id.
								PacketWriter pkt = new PacketWriter();
								pkt.writeId(2904);
								pkt.writeInt(leaderId);
								pkt.writeInt(targetId);
								pkt.send(GameCanvas.connection);
								break;
							case 4: // remove from team
								int selfId = GameCanvas.player.attributes;
								PacketSender.sendTeamLeave(selfId, selfMember.selectedMember.id);
								break;
						}
					} else {
						switch (sel) {
							case 0: // send message
								ChatInputForm chatInput = new ChatInputForm("\u53D1\u9001\u804A\u5929",
									"(\u5185\u5BB9\u5C11\u4E8E30\u4E2A\u5B57)", 30, 1,
									GameCanvas.getInstance(), null, 3, 0,
									selfMember.selectedMember.name, true);
								MyMIDlet.setDisplayable(chatInput);
								break;
							case 1: // add as friend
								PacketSender.sendAddFriend(selfMember.selectedMember.name, (byte)0);
								break;
							case 2: // view status
								BattleUnit unit = (BattleUnit)EntityManager.getInstance()
									.findById(selfMember.selectedMember.id);
								if (unit != null) {
									UiManager.getInstance().showScreen(new CharacterScreen(unit), "06_1");
								} else {
									UiManager.showError("\u67E5\u770B\u5931\u8D25");
								}
								break;
						}
					}

					// Any choice closes the popup and returns focus to the member list.
					actionMenu.deactivate();
					selfMember.setSelected(5404);
				}
			} else if (widget == this.findControl(5403)) {
				// close action menu
				this.actionMenu.deactivate();
				this.setSelected(5404);
			}
		} else if (actionId == 1 || widget == this.findControl(5405)) {
			OptionList actionMenu = this.actionMenu;
			{
				String[] itemLabels;
				if (GameCanvas.getInstance().isTeamLeader()) {
					String[] leaderLabels = new String[5];
					itemLabels = leaderLabels;
					itemLabels[0] = "\u53D1\u9001\u6D88\u606F";
					itemLabels[1] = "\u52A0\u4E3A\u597D\u53CB";
					itemLabels[2] = "\u67E5\u770B\u72B6\u6001";
					itemLabels[3] = "\u8F6C\u8BA9\u961F\u957F";
					itemLabels[4] = "\u5F00\u9664\u51FA\u961F";
				} else {
					itemLabels = new String[3];
					itemLabels[0] = "\u53D1\u9001\u6D88\u606F";
					itemLabels[1] = "\u52A0\u4E3A\u597D\u53CB";
					itemLabels[2] = "\u67E5\u770B\u72B6\u6001";
				}

				actionMenu.clear();
				// Height is itemHeight per entry plus getContentWidth, e.g. 5 entries of 18 with 6
				// gives 96.
				actionMenu.height = itemLabels.length * actionMenu.itemHeight + actionMenu.getContentWidth();
				actionMenu.updateFont();
				actionMenu.setItems(itemLabels);
				this.actionMenu.setFocused(true);
				this.setSelected(5408);
				// Captured after the popup is focused, so a later refreshMembers keeps this
				// member.
				this.selectedMember = (TeamMember)this.members.elementAt(this.memberMenu.getSelectedIndex());
			}
		} else if (widget == this.findControl(5403)) {
			// Control 5403 with no popup open leaves through openScreen(-1).
			UiManager.getInstance().openScreen(-1);
		}
	}

	// builds/refreshes the member option menu from current teams state
	private void refreshMembers() {
		Vector party = GameCanvas.getInstance().partyMembers;
		// An empty party leaves the screen instead of showing an empty list.
		if (party.size() > 0) {
			Sprite teamIcon = Sprite.load("uires/teamIcon", Sprite.defaultScale);
			int prevSelected = this.memberMenu.getSelectedIndex();
			this.memberMenu.clear();
			int idx = 0;
			while (idx < party.size()) {
				TeamMember entry = (TeamMember)party.elementAt(idx);
				this.memberMenu.addItem(entry.toString());
				// Each row gets the team icon with role minus one as its argument, e.g. role 2
				// passes 1.
				this.memberMenu.addCustomIcon(teamIcon, new Integer(entry.role - 1));
				idx++;
			}

			if (this.memberMenu.getItemCount() > 0) {
				// The previous selection is clamped into the new range, e.g. index 4 with 3
				// members becomes 2.
				int clampedIdx = Util.clamp(0, prevSelected, this.memberMenu.getItemCount() - 1);
				this.memberMenu.setSelectedIndex(clampedIdx);
				// The member chosen for an open action menu is kept.
				if (!this.actionMenu.getFocused()) {
					this.selectedMember = (TeamMember)party.elementAt(this.memberMenu.getSelectedIndex());
				}
			} else {
				this.selectedMember = null;
			}

			if (!this.actionMenu.getFocused()) {
				// The member list is shown only while the popup is closed.
				this.showControl(this.memberMenu.getKind(), true);
			}
		} else {
			UiManager.getInstance().openScreen(-1);
		}
	}
}
