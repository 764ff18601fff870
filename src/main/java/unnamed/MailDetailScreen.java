/*
 * Shows one mail's details and drives its reply, save, delete and attachment-claim actions.
 * handleMessage parses server replies into the UnitConfig in mailState, records the outcome in its
 * level (1 detail loaded, 2 claimed, 3 deleted, 4 saved) and calls refresh. onData branches on
 * that level: it fills the controls for 1 and 2, and for 3 and 4 updates the parent MailScreen's
 * list before going back. The left soft key, or a tap on the attachment grid, opens a popup built
 * from the mail state whose entries send the matching requests. loadResources must run first, as
 * it binds the control fields and creates mailState.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ixvobex.GameCanvas;
import ixvobex.PacketSender;
import ixvobex.UiManager;

public final class MailDetailScreen extends ScreenBase {
	private ScrollingTextBox statusBar;
	
	
	/**
	 * Shows the attachment coin count as text; onData writes "0" or the cost, and the claim path
	 * parses it back with Integer.parseInt.
	 */
	private PageLabel attachCountField;
	private TextItem subjectLabel;

	private RichTextList attachmentBox;

	/**
	 * Optional list given through setListener; onData clears its flag bit 4 and calls markUnread
	 * on it after a claim.
	 */
	private MessageList listener;

	private ItemGrid attachmentList;

	/**
	 * Popup of mail actions; whether it is focused decides what the soft keys, the select action
	 * and paint do.
	 */
	private OptionList optionMenu;

	private FramedPanel toggleIcon;

	/**
	 * Written by handleMessage and read by onAction, handleMenuChoice and onData; a fresh instance
	 * is made on each loadResources, and handleMessage ignores every packet while it is null.
	 */
	private UnitConfig mailState;

	public final boolean loadResources() {
		((PageLabel)this.findControl(2915)).setText("");
		((TextItem)this.findControl(2908)).setText("");
		((TextItem)this.findControl(2910)).setText("");
		((TextItem)this.findControl(2912)).setText("");
		((RichTextList)this.findControl(2917)).clear();
		this.titleVisible = true;
		this.mailState = new UnitConfig();
		this.mailState.setCurrent(this, false);
		this.toggleIcon = (FramedPanel)this.findControl(10160);
		this.subjectLabel = (TextItem)this.findControl(2901);
		this.subjectLabel.setText("");
		this.statusBar = (ScrollingTextBox)this.findControl(2919);

		this.attachCountField = (PageLabel)this.findControl(2915);
		this.attachCountField.setText("");
		this.attachmentList = (ItemGrid)this.findControl(2916);
		this.attachmentList.setTipRequested(true);
		this.attachmentBox = (RichTextList)this.findControl(2917);
		this.attachmentBox.clear();
		this.optionMenu = (OptionList)this.findControl(2918);
		this.bringToFront(this.optionMenu);
		this.statusBar.extra = 15391680;
		this.statusBar.start("每封邮件有效期14天，保存邮件可以避免被系统自动删除。但仍会占用一封邮件容量.", -1);
		return super.loadResources();
	}

	public final void onLayout(int sourceId, int keyCode, int x, int y, int payload) {
		boolean consumed = false;
		// Key code 17 is handled as a left soft key press and is not passed to the base handler;
		// every other input goes to super.
		if (keyCode == 17) {
			consumed = true;
			this.onAction((byte)0, this.softKeyLeft);
		}
		if (!consumed) {
			 super.onLayout(sourceId, keyCode, x, y, payload);
		}
	}

	public final void paint(Graphics g) {
		super.paint(g);
		if (!this.optionMenu.getFocused()) {
			this.attachmentList.paintExtra(g);
		}
	}

	public final void onAction(byte actionCode, Widget widget) {
		// A tap on the attachment grid is treated as the left soft key, so it either opens the
		// menu or runs its selection.
		if (widget == this.attachmentList) {
			widget = this.softKeyLeft;
		}

		if (widget == this.softKeyLeft) {
			if (!this.optionMenu.getFocused()) {
				// build popup menu based on current mail state
				MailDetailScreen self = this;
				Vector options = new Vector();
				// Reply is offered only when flag is false; handleMessage sets flag for sender
				// type 0.
				if (self.mailState.flag == false) {
					options.addElement("\u56DE\u590D");
				}
				if (self.mailState.equipped == false) {
					options.addElement("\u4FDD\u5B58\u90AE\u4EF6");
				}
				// Claim is offered while a coin amount or an item remains; a successful claim
				// zeroes cost and clears effect, which removes this entry.
				if (self.mailState.cost > 0 || self.mailState.effect != null) {
					options.addElement("\u63D0\u53D6\u9644\u4EF6");
				}
				options.addElement("\u5220\u9664\u90AE\u4EF6");

				String[] itemList = new String[options.size()];
				for (int idx = 0; idx < itemList.length; idx++) {
					itemList[idx] = (String)options.elementAt(idx);
				}

				// Width is the delete label's text width plus getContentWidth; height is
				// itemHeight per entry plus the same amount, e.g. 4 entries of height 20 with 8
				// gives 88.
				self.optionMenu.width = self.font.stringWidth("\u5220\u9664\u90AE\u4EF6") + self.optionMenu.getContentWidth();
				self.optionMenu.height = self.optionMenu.itemHeight * itemList.length + self.optionMenu.getContentWidth();
				self.optionMenu.setBounds((GameConfig.boardWidth - self.optionMenu.width) / 2, (GameConfig.screenWidth - self.optionMenu.height) / 2, 0, 0);
				self.optionMenu.updateFont();
				self.optionMenu.setItems(itemList);
				self.optionMenu.sizeToLabels();
				self.showControl(2918, true);
				self.optionMenu.resetSelection();
			} else {
				this.handleMenuChoice();
			}
		} else if (widget == this.softKeyRight) {
			if (!this.optionMenu.getFocused()) {
				UiManager.getInstance().goBack();
			} else {
				MailDetailScreen self = this;
				self.hide(2918);
			}
		} else if (actionCode == 1) {
			if (this.optionMenu.getFocused()) {
				this.handleMenuChoice();
			}
		} else if (actionCode == 3) {
			// Action code 3 sends the delete request for the mail id in mailState.count and passes
			// reply command 4162 to showMessages; the delete entry in handleMenuChoice only opens
			// a confirmation targeting this screen.
			PacketSender.sendMailDelete(this.mailState.count);
			UiManager.getInstance();
			UiManager.showMessages("\u5220\u9664\u90AE\u4EF6", new short[]{ 4162 });
		}

		this.invalidate();
	}

	// handles "reply", "save", "delete" and "claim attachment" actions
	private void handleMenuChoice() {
		// Dispatch compares the selected label text, so these literals must match the ones added
		// in onAction.
		String selected = this.optionMenu.getSelectedItem();
		boolean skipHide = false;
		if (selected.equals("\u56DE\u590D")) {
			// Reply opens screen 31 addressed to the sender label and leaves the popup as it is,
			// because skipHide becomes true.
			MailComposeScreen composeScreen = (MailComposeScreen)UiManager.getInstance().openScreen(31);
			composeScreen.setRecipient(this.mailState.label);
			skipHide = true;
		} else if (selected.equals("\u4FDD\u5B58\u90AE\u4EF6")) {
			PacketSender.sendMailSave(this.mailState.count);
			UiManager.getInstance();
			UiManager.showMessages("\u4FDD\u5B58\u6B64\u4FE1", new short[]{ 4166 });
			if (this.getParent() != null) {
				MailScreen parentMail = (MailScreen)this.getParent();
				parentMail.mailManager.markRead(this.mailState.count);
				parentMail.refreshList();
			}
		} else if (selected.equals("\u5220\u9664\u90AE\u4EF6")) {
			// Delete only asks for confirmation; the request itself is sent in onAction on action
			// code 3.
			UiManager.getInstance().showConfirm(this, "\u5220\u9664\u90AE\u4EF6", "\u4F60\u786E\u5B9A\u5220\u9664\u6B64\u90AE\u4EF6");
		} else if (selected.equals("\u63D0\u53D6\u9644\u4EF6")) {
			MailDetailScreen self = this;
			int coinAmount = Integer.parseInt(self.attachCountField.getText());
			boolean hasAttachment = false;
			if (coinAmount > 0 || self.mailState.effect != null) {
				hasAttachment = true;
			} else {
				UiManager.getInstance();
				UiManager.showError("\u6B64\u90AE\u4EF6\u6CA1\u6709\u9644\u4EF6.");
			}

			if (hasAttachment) {
				// A claim is refused once the inventory count equals its capacity.
				if (Inventory.getInstance().getCount() == Inventory.getInstance().getCapacity()) {
					// inventory is full
					UiManager.getInstance();
					UiManager.showError("\u80CC\u5305\u5DF2\u6EE1");
				} else {
					int mailId = self.mailState.count;
					// Builds the claim request by hand: command 4167, the player's attributes
					// value, then the mail id; reply 4168 is handled in handleMessage.
					PacketWriter writer = new PacketWriter();
					writer.writeId(4167);
					writer.writeInt(GameCanvas.player.attributes);
					writer.writeInt(mailId);
					writer.send(GameCanvas.connection);
					UiManager.getInstance();
					UiManager.showMessages("\u63D0\u53D6\u90AE\u4EF6", new short[]{ 4168 });
				}
			}
		}

		if (!skipHide) {
			MailDetailScreen self = this;
			self.hide(2918);
		}
	}

	public final void setListener(MessageList ml) {
		this.listener = ml;
		this.listener.setCurrent(this, false);
		return;
	}

	public final void onData(Object source) {
		if (mailState.level != 1 && mailState.level != 2) {
			// A call from the listener with flag bit 4 set clears that bit and then goes back
			// whatever the level, e.g. flags 6 becomes 2.
			if (this.listener != null && source == this.listener 
				&& (this.listener.flags & 4) != 0) {
				this.listener.flags = this.listener.flags & (~4);
			} else {
				// Level 3 removes the mail from the parent list, lowers unreadCount by one and
				// goes back at once.
				if (this.mailState.level == 3) {
					// email was deleted on server - remove from list and go back
					if (this.getParent() != null) {
						MailScreen parentMail = (MailScreen)this.getParent();
						parentMail.mailManager.deleteMessage(this.mailState.count);
						parentMail.refreshList();
						MessageList manager = parentMail.mailManager;
						manager.unreadCount--;
					}
					UiManager.getInstance().goBack();
					return;
				}

				// Any other level, such as the reset value 0, returns without going back.
				if (this.mailState.level != 4) {
					return;
				}
				// email was saved on server - mark as saved and go back
				if (this.getParent() != null) {
					MailScreen parentMail = (MailScreen)this.getParent();
					parentMail.mailManager.markRead(this.mailState.count);
					parentMail.refreshList();
					MessageList listMgr = parentMail.mailManager;
					listMgr.unreadCount--;
				}
			}

			UiManager.getInstance().goBack();
		} else {
			// populate UI with received mail data
			MailDetailScreen self = this;
			((TextItem)self.findControl(2908)).setText(self.mailState.label);
			((TextItem)self.findControl(2910)).setText(self.mailState.description);
			((TextItem)self.findControl(2912)).setText(self.mailState.name);
			// Slot 0 and the rich text box are cleared first so an earlier fill does not remain
			// when this mail has no item.
			self.attachmentList.clearItem(0);
			self.attachmentBox.clear();
			self.attachmentBox.addItem(self.mailState.tag);
			self.attachCountField.setText("0");
			self.toggleIcon.frameIndex = self.mailState.enabled ? 0 : 1;
			RichText icon = RichText.create(self.mailState.icon, self.font.stringWidth(self.mailState.icon) + 16);
			self.subjectLabel.setRichText(icon);
			if (self.mailState.cost > 0) {
				self.attachCountField.setText("" + self.mailState.cost);
			}

			if (self.mailState.effect != null) {
				self.attachmentList.clearItem(0);
				RichText tag = RichText.create(self.mailState.effect.name, self.font.stringWidth(self.mailState.effect.name) + 10);
				self.attachmentList.setItem(0, self.mailState.effect.templateId, GameCanvas.getIconPath(self.mailState.effect.catalogType), self.mailState.effect.grade, tag, -1, self.mailState.effect);
			}

			// after the attachment was claimed, update the mail list entry
			if (this.listener != null && this.mailState.level == 2) {
				this.listener.markUnread(this.mailState.count);
				if (this.getParent() != null) {
					((MailScreen)this.getParent()).refreshList();
				}
			}

			// reset level so subsequent onData calls aren't misinterpreted
			this.mailState.level = 0;
		}
	}

	// handles mail detail (4158), delete result (4162),
	// save result (4166), and attachment claim result (4168)
	public final boolean handleMessage(PacketReader reader) {
		// Returns false when mailState is null or the command is not one of the four handled, and
		// true for all four even on failure.
		if (this.mailState != null) {
			UnitConfig state = this.mailState;
			PacketReader input = reader;
			switch (reader.getCommand()) {
				// Fields are read in this order: id, icon text, enabled byte (0 means enabled),
				// sender type, sender name only for type 1, body, saved byte, a day count only
				// when saved is 0, attachment byte, item fields only when it is 1, cost, tag byte,
				// tag text only when it is 1.
				case 4158:
					// parse mail detail response
					state.count = input.readInt(); // mail id
					state.icon = input.readString();
					state.enabled = input.readByte() == 0;
					byte senderType = input.readByte();
					state.flag = senderType == 0;
					state.label = "\u7CFB\u7EDF";
					if (senderType == 1) {
						state.label = input.readString(); // sender name
					}

					state.name = input.readString(); // mail body
					byte equippedFlag = input.readByte();
					state.equipped = equippedFlag == 1;
					state.description = "\u6C38\u4E45";
					if (equippedFlag == 0) {
						state.description = input.readInt() + "\u5929"; // days remaining
					}

					byte hasAttach = input.readByte();
					if (hasAttach == 1) {
						// read attachment item info
						short tplId = input.readShort();
						short itemId = (short)tplId;
						String itemName = input.readString();
						byte itemType = input.readByte();
						byte itemGrade = input.readByte();
						state.effect = new Item();
						state.effect.templateId = itemId;
						state.effect.name = itemName;
						state.effect.catalogType = itemType;
						state.effect.grade = itemGrade;
					}

					state.cost = input.readInt();
					byte hasTag = input.readByte();
					state.tag = "\u65E0\u5185\u5BB9";
					if (hasTag == 1) {
						state.tag = input.readString();
					}

					if (state.flag) {
						state.label = "\u7CFB\u7EDF";
					}

					state.level = 1;
					state.refresh();
					return true;

				case 4162:
					// parse delete result
					byte delSuccess = input.readByte();
					if (delSuccess == 1) {
						input.readInt(); // mail id from response (unused)
						UiManager.getInstance();
						UiManager.showError("\u5220\u9664\u6210\u529F.");
						state.level = 3;
						state.refresh();
					} else {
						UiManager.getInstance();
						UiManager.showError("\u5220\u9664\u5931\u8D25.");
					}
					return true;

				case 4166:
					// parse save result
					byte saveSuccess = input.readByte();
					// Save result uses 0 for failure; any other byte is success and is followed by
					// the mail id.
					if (saveSuccess == 0) {
						UiManager.getInstance();
						UiManager.showError("\u4FDD\u5B58\u5931\u8D25.");
					} else {
						input.readInt(); // mail id from response (unused)
						UiManager.getInstance();
						UiManager.showError("\u4FDD\u5B58\u6210\u529F.");
						state.level = 4;
						state.refresh();
					}
					return true;

				case 4168:
					// parse attachment claim result
					byte claimSuccess = input.readByte();
					if (claimSuccess == 0) {
						UiManager.getInstance();
						UiManager.showError("\u63D0\u53D6\u5931\u8D25.");
					} else {
						// Success clears effect and cost so the claim entry is no longer offered,
						// and level 2 makes onData redisplay the emptied attachment.
						state.level = 2;
						state.effect = null;
						state.cost = 0;
						UiManager.getInstance();
						UiManager.showError("\u63D0\u53D6\u6210\u529F.");
						state.refresh();
					}
					return true;
			}
		}
		return false;
	}
}
