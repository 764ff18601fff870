/*
 * Loads a roster for the current player. loadResources sends request 4303 and waits for command
 * 4304, whose entries handleMessage appends to itemEntries before refreshList redraws the item
 * list. Confirming a row moves focus to the action list and remembers the chosen entry. Its three
 * actions open a character screen or send 4306 or 4305 with that entry's name. Command 4302 with
 * tip 14 or 16 removes the named entry, and back either closes the action list or leaves the
 * screen.
 */
package unnamed;

import java.util.Vector;

import ixvobex.GameCanvas;
import ixvobex.UiManager;

/**
 * Lists entries from command 4304, with an action menu for the selected entry.
 */
public final class FriendListPage extends ScreenBase {
	private OptionList actionList = null;
	private OptionList itemList = null;
	/**
	 * GuildRole entries in the order the server sent them; a row in itemList maps to index
	 * pageIndex*pageSize plus the row.
	 */
	private Vector itemEntries = new Vector();
	private GuildRole selectedItem = null;
	private int pageIndex = 0;
	private int pageCount = 0;
	private int pageSize = 10;
	public final boolean loadResources(){
		((OptionList)findControl(6009)).clear();
		super.loadResources();
		titleVisible = true;
		UiManager.getInstance();
		// The wait message is tied to command 4304, the reply to the 4303 request sent below.
		UiManager.showMessage("请稍候...", (short)4304);
		actionList = (OptionList)findControl(6016);
		itemList = (OptionList)findControl(6009);
		findControl(6015);
		// Starts with the action list hidden and the item list focused, so confirm keys reach the
		// item list first.
		actionList.deactivate();
		itemList.focusChanged(true);
		setSelected(itemList.getKind());
		int pid = GameCanvas.player.attributes;
		PacketWriter writer = new PacketWriter();
		writer.writeId(4303);
		writer.writeInt(pid);
		writer.send(GameCanvas.connection);
		return true;
	}

	public final boolean handleMessage(PacketReader reader){
		FriendListPage factionMemberPage;
		PacketReader reader1;
		factionMemberPage = this;
		reader1 = reader;
		switch(reader.getCommand()){
			case 4304:
				// Entries are appended to whatever itemEntries already holds.
				byte count = reader.readByte();
				for (int i = 0; i < count; i++) {
					GuildRole role = new GuildRole();
					role.level = reader.readByte();
					role.online = reader.readByte();
					role.name = reader.readString();
					itemEntries.addElement(role);
				}
				refreshList();
				break;
			case 4302:
				boolean participated;
				String subject;
				subject = "";
				// Reply layout: a tip id, a flag byte, then a name string only when the flag is
				// nonzero; otherwise the name stays empty.
				byte tipId = reader1.readByte();
				participated = reader1.readByte() != 0;
				if(participated)
				subject = reader1.readString();
				switch(tipId){
					case 14:
					case 16:
						String name = subject;
						// Only the first entry with a matching name is removed; other tip ids
						// leave the list unchanged.
						for(int index = 0; index < factionMemberPage.itemEntries.size(); index++) {
							GuildRole role = (GuildRole) factionMemberPage.itemEntries.elementAt(index);
							if(role.name.equals(name)){
								factionMemberPage.itemEntries.removeElementAt(index);
								break;
							}
						}

						factionMemberPage.refreshList();
						break;
				}
				break;
			default:
				return false;
		}
		return true;
	}

	public final void onSelectionChanged(int command){
		if(!actionList.getActive()){
			switch(command){
				case 18:
					// On an empty roster the confirm key is ignored, so elementAt is never called
					// on an empty vector.
					if(itemEntries.isEmpty())
						break;
					actionList.focusChanged(true);
					setSelected(actionList.getKind());
					int pos = itemList.getSelectedIndex();
					selectedItem = (GuildRole)itemEntries.elementAt(pageIndex * pageSize + pos);
					invalidate();
					break;
				case 19:
					UiManager.getInstance().openScreen(-1);
					break;
			}
		} else
		if(command == 19){
			// While the action list is open, only back is handled: it closes the list and gives
			// focus back to the item list.
			actionList.deactivate();
			setSelected(itemList.getKind());
			invalidate();
		}
	}

		public final void onAction(byte kind, final Widget action) {
			final FriendListPage friendListPage = this;
			// After any choice in the action list, the list closes and focus returns to the item
			// list.
			if (action == actionList && kind == 1) {
				int index = actionList.getSelectedIndex();
				switch (index) {
					// Builds the character from selectedItem's memberId, passed twice, and its
					// name.
					case 0: // 查看角色信息
					BattleUnit character = new BattleUnit(
							selectedItem.memberId,
							selectedItem.memberId,
							selectedItem.name);
					// 显示角色信息界面
					UiManager.getInstance().showScreen(
							new CharacterScreen(character), "06_1");
					break;
						
					case 1:
					// Both requests carry the player's id and the selected entry's name; the wait
					// message is tied to command 4302, whose tip may then remove the entry.
					UiManager.showMessage(
							"正在操作...", (short) 4302);
					int playerId = GameCanvas.player.attributes;
					String targetName = selectedItem.name;
					int pid = playerId;
					String name = targetName;
					PacketWriter writer = new PacketWriter();
					// 发送包含玩家ID和名称的数据包
					writer.writeId(4306);
					writer.writeInt(pid);
					writer.writeString(name);
					writer.send(GameCanvas.connection);
					break;
						
					case 2:
					UiManager.showMessage(
							"正在操作...", (short) 4302);
					int currentPlayerId = GameCanvas.player.attributes;
					String friendName = selectedItem.name;
					int playerId2 = currentPlayerId;
					String name2 = friendName;
					PacketWriter writer2 = new PacketWriter();
					// 发送包含玩家ID和名称的数据包
					writer2.writeId(4305);
					writer2.writeInt(playerId2);
					writer2.writeString(name2);
					writer2.send(GameCanvas.connection);
					break;
				}
				friendListPage.actionList.deactivate();
				friendListPage.itemList.focusChanged(true);
				friendListPage.setSelected(friendListPage.itemList.getKind());
				invalidate();
			} else {
				// Confirming a row in the item list does the same as key 18 in onSelectionChanged.
				if (action == itemList && kind == 1 &&
						!itemEntries.isEmpty()) {
					actionList.focusChanged(true);
					setSelected(actionList.getKind());
					int index = itemList.getSelectedIndex();
					selectedItem = (GuildRole) itemEntries.elementAt(pageIndex * pageSize + index);
				}
				invalidate();
			}
		}

	private void refreshList() {
		FriendListPage page = this;
		// Ceiling division: 23 entries with pageSize 10 give 2 plus 1, so 3 pages.
		page.pageCount = page.itemEntries.size() / page.pageSize;
		page.pageCount += page.itemEntries.size() % page.pageSize == 0 ? 0 : 1;
		page.itemList.clear();
		for (int i1 = 0; i1 < page.itemEntries.size(); i1++) {

			// Rows start at the current page's offset and stop once the index passes the last
			// entry; with pageIndex 0, every entry is listed.
			int index = page.pageIndex *page.pageSize +
					i1;
			if (index >= page.itemEntries.size())
				return;
			GuildRole guildMember1 = (GuildRole) page.itemEntries.elementAt(index);
			// The row text is "Lv " plus the online field, then the type name looked up from the
			// level field, then the name.
			page.itemList.addItem((("Lv " + guildMember1.online + " ") +
					BattleUnit.getTypeName(guildMember1.level) + " ") + guildMember1.name);

		}

	}
}
