/*
 * Lists fighters from MatchManager's candidate lists, leaving out the local player, and opens an
 * action submenu for the chosen one. setTarget must run before input, because it fills the menu
 * and the parallel targetIds array whose positions match the menu rows. A first confirm, by action
 * 18 or code 1, shows the submenu. A second confirm runs handleMenuChoice, which acts on the
 * highlighted fighter and then closes the submenu.
 */
package unnamed;

import ixvobex.GameCanvas;
import ixvobex.PacketSender;
import ixvobex.UiManager;

public final class PlayerMenuPage extends ScreenBase {
	private int targetId;
	private OptionList submenu;
	private OptionList menu;
	private int[] targetIds;

	public PlayerMenuPage() {
	}

	public final boolean loadResources() {
		this.submenu = (OptionList) this.findControl(3405);
		this.submenu.sizeToLabels();
		this.submenu.setFlag(65536, true);
		this.bringToFront(this.submenu);
		this.menu = (OptionList) this.findControl(3404);
		return super.loadResources();
	}

	private boolean tryHandleMenuAction() {
		if (!this.submenu.getFocused()) {
			// The targetId passed to setTarget is used as the submenu row to highlight.
			this.submenu.setSelectedIndex(this.targetId);
			this.showControl(3405, true);
			return true;
		}

		return false;
	}

	public final void setTarget(String title, int targetId) {
		this.title = title;
		this.targetId = targetId;
		PlayerMenuPage page = this;
		int listCount = MatchManager.getInstance().candidateLists.length;
		page.menu.clear();
		// Sized from the first two lists minus one slot for the excluded local player; for
		// example, lists of 3 and 4 give 6 slots.
		page.targetIds = new int[MatchManager.getInstance().candidateLists[0].length + MatchManager.getInstance().candidateLists[1].length - 1];
		int filled = 0;

		for (int list = 0; list < listCount; ++list) {
			int entryCount = MatchManager.getInstance().candidateLists[list].length;

			for (int entry = 0; entry < entryCount; ++entry) {
				MatchFighter candidate = MatchManager.getInstance().candidateLists[list][entry];
				// The local player is left out of the menu.
				if (GameCanvas.player.attributes != candidate.playerId) {
					page.menu.addItem(candidate.name);
					// filled advances only for included fighters, so targetIds[i] holds the id for
					// menu row i.
					page.targetIds[filled++] = candidate.playerId;
				}
			}
		}

	}

	public final void onSelectionChanged(int id) {
		switch (id) {
			case 18: {
				boolean handled = this.tryHandleMenuAction();
				if (!handled) {
					this.handleMenuChoice();
				}
				break;
			}
			case 19: {
				// Action 19 closes an open submenu first, and otherwise leaves the page.
				if (this.submenu.getFocused()) {
					PlayerMenuPage page = this;
					page.hide(3405);
					page.setSelected(3404);
				} else {
					UiManager.getInstance().goBackAndRefresh();
				}
			}
		}

	}

	protected final boolean isInNormalArea(int x, int y) {
		return Util.pointInRect(x, y, this.left, this.top + this.height - GameConfig.cellGap, GameConfig.cellSize, GameConfig.cellGap);
	}

	protected final boolean isInAltArea(int x, int y) {
		return Util.pointInRect(x, y, this.left + this.width - GameConfig.cellSize, this.top + this.height - GameConfig.cellGap, GameConfig.cellSize, GameConfig.cellGap);
	}

	public final void onAction(byte code, Widget source) {
		switch (code) {
			case 1: {
				boolean handled = this.tryHandleMenuAction();
				if (!handled) {
					this.handleMenuChoice();
				}
				break;
			}
			default:
				break;
		}

	}

	private void handleMenuChoice() {
		String choice;
		if ((choice = this.submenu.getSelectedItem()).equals("查看")) {
			BattleUnit unit;
			(unit = new BattleUnit(this.targetIds[this.menu.getSelectedIndex()], this.targetIds[this.menu.getSelectedIndex()], "")).unitType = 1;
			UiManager.getInstance().showScreen(new CharacterScreen(unit), "06_1");
		} else if (choice.equals("添加好友")) {
			PacketSender.sendAddFriend(this.menu.getSelectedItem(), (byte) 0);
		} else if (choice.equals("添加仇人")) {
			UiManager.showError("暂不开放");
		} else if (choice.equals("邀请入会")) {
			// Guild invites need guildPosition 2 or lower; otherwise an error is shown.
			if (GameCanvas.player.guildPosition <= 2) {
				PacketSender.sendGuildInvite(GameCanvas.player.attributes, this.targetIds[this.menu.getSelectedIndex()]);
			} else {
				UiManager.showError("你没有权限");
			}
		}

		PlayerMenuPage page = this;
		page.hide(3405);
		page.setSelected(3404);
	}
}
