/*
 * Keeps up to 15 pending requests as ListItem entries, read back newest first in pages of five.
 * handleMessage turns server packets into team-request (flags 1), trade-invite (flags 2) and
 * guild-invite (flags 5) entries through addMessage. acceptMessage and deleteMessage send the
 * matching answer and then call removeMessage, which keeps pageIndex and selectedIndex in range
 * and notifies screens. advanceTimeout must be fed elapsed time: it ages every entry until it
 * expires and runs the timer that decides whether a new entry shows the hint button. One shared
 * instance is used until reset drops it.
 */
package unnamed;

import java.util.Vector;

import ixvobex.GameCanvas;
import ixvobex.PacketSender;
import ixvobex.UiManager;

public final class MessageQueue extends Scene {
	private static MessageQueue instance;

	/**
	 * Entries in arrival order, oldest at index 0; getMessage reads from the end so slot 0 of page
	 * 0 is the newest.
	 */
	public Vector messages;

	/**
	 * Current page, -1 until the first entry is added; removeMessage steps it back when its page
	 * empties.
	 */
	private int pageIndex;

	/**
	 * Set by addMessage to the new entry's vector index or clamped by removeMessage; -1 makes
	 * getCurrentMessage return null.
	 */
	private int selectedIndex;

	/**
	 * Time since the hint button was last shown; Integer.MAX_VALUE means idle and is not advanced,
	 * and canAdd is true only while this is at most 3840.
	 */
	private int timeoutMs;

	/**
	 * When false, team requests (2905) are skipped; sendFlags reports it as bit 1.
	 */
	public boolean requestsEnabled;

	/**
	 * When false, trade invites (2852) are skipped; sendFlags reports it as bit 2.
	 */
	public boolean invitesEnabled;

	/**
	 * Set by packet 4159 or setUnreadCount and lowered by markRead, never below 0.
	 */
	private int unreadCount;

  public static MessageQueue getInstance() {
    if(instance == null) {
      instance = new MessageQueue();
    }

    return instance;
  }

  /**
   * The next getInstance builds a fresh queue with no entries and both settings on.
   */
  public static void reset() {
    instance = null;
  }

  private MessageQueue() {
    this.messages = new Vector(5, 5);
    this.pageIndex = -1;
    this.selectedIndex = -1;
    this.timeoutMs = Integer.MAX_VALUE;
    this.requestsEnabled = true;
    this.invitesEnabled = true;
    this.unreadCount = 0;
  }

  public final void advanceTimeout(int elapsed) {
    // The idle value stays pinned; any other value counts up, e.g. 3000 + 1000 = 4000 makes canAdd
    // false.
    if(this.timeoutMs >= Integer.MAX_VALUE) {
      this.timeoutMs = Integer.MAX_VALUE;
    } else {
      this.timeoutMs += elapsed;
    }

    // Entries age by the same elapsed time and past 38400 are dropped without any answer to the
    // server.
    for(int index = 0; index < this.messages.size(); ) {
      ListItem item;
      (item = (ListItem)this.messages.elementAt(index)).count += elapsed;
      // an entry past 38400 is removed, so the index is not stepped over
      if(item.count > 38400) {
        this.removeMessage(item);
        index -= 1;
      }

      ++index;
    }

  }

  public final int getCount() {
    return this.messages.size();
  }

  public final boolean nextPage() {
    // Moves on only while a later page exists, e.g. with 3 pages pageIndex stops at 2; returns
    // whether it moved.
    if(this.pageIndex < this.pageCount() - 1) {
      ++this.pageIndex;
      return true;
    }

    return false;
  }

  public final int pageCount() {
    // Ceiling of size / 5: 11 entries give 2 full pages plus 1, so 3; no entries give 0.
    int pages = this.messages.size() / 5;
    if(this.messages.size() % 5 != 0) {
      ++pages;
    }

    return pages;
  }

  public final boolean prevPage() {
    if(this.pageIndex > 0) {
      --this.pageIndex;
      return true;
    }

    return false;
  }

  public final void setSelectedIndex(int index) {
    this.selectedIndex = index;
  }

  public final ListItem getMessage(int slot) {
    ListItem message = null;
    if(!this.messages.isEmpty()) {
      int position;
      // Maps a slot on the current page to a vector index counted back from the newest: with 7
      // entries on page 1, slot 0 gives 7 - 1 - 0 - 5 = 1 and slot 1 gives 0.
      if((position = this.messages.size() - 1 - slot - this.pageIndex * 5) < this.messages.size()) {
        message = (ListItem)this.messages.elementAt(position);
      }

      return message;
    } else {
      return null;
    }
  }

  public final ListItem getCurrentMessage() {
    // Uses selectedIndex directly as a vector index, without the newest-first mapping of
    // getMessage.
    return this.selectedIndex != -1? (ListItem)this.messages.elementAt(this.selectedIndex):null;
  }

  public final int getPage() {
    return this.pageIndex;
  }

  public final int countOnPage(int page) {
    int count = 0;
    if(!this.messages.isEmpty()) {
      int remaining;
      // Entries left from this page onward, limited against 5 by Util.clamp: 7 entries leave 7
      // from page 0 and 2 on page 1.
      count = Util.clamp(remaining = this.messages.size() - page * 5, remaining, 5);
    }

    return count;
  }

  /**
   * Returns false only for unknown commands; known ones count as handled even when a disabled
   * setting skips the entry.
   */
  public final boolean handleMessage(PacketReader reader) {
    ListItem item;
    switch(reader.getCommand()) {
    case 2852:
      if(this.invitesEnabled) {
        int senderId = reader.readInt();
        String senderName = reader.readString();
        BattleUnit unit;
        // A trade invite is queued only if the sender id is found in EntityManager; its label,
        // getOffsetY value and type name fill the description, and index keeps the sender id for
        // the answer.
        if((unit = (BattleUnit)EntityManager.getInstance().findById(senderId)) != null) {
          (item = new ListItem()).flags = 2;
          item.title = senderName + "邀请你交易！";
          item.description = unit.label + "[LV" + unit.getOffsetY() + "]" + BattleUnit.getTypeName(unit.unitType) + "邀请你交易！";
          item.index = senderId;
          this.addMessage(item);
        }
      }
      break;
    case 2905:
      if(this.requestsEnabled) {
        int requesterId = reader.readInt();
        String requesterName = reader.readString();
        byte level;
        (item = new ListItem()).flags = 1;
        item.title = requesterName + "请求组队";
        item.description = requesterName + "[LV" + (level = reader.readByte()) + "]" + "请求组队！";
        item.index = requesterId;
        // When the queue is full the request is answered at once with code 3 instead of being
        // queued.
        if(!this.addMessage(item)) {
          PacketSender.sendTeamAnswer(requesterId, GameCanvas.player.attributes, (byte)3);
        }
      }
      break;
    case 4159:
      this.unreadCount = reader.readInt();
      break;
    case 4328:
      // For a guild invite, index keeps the inviter id and state the guild id; both go back in the
      // answer.
      int guildId = reader.readInt();
      int inviterId = reader.readInt();
      String guildName = reader.readString();
      (item = new ListItem()).flags = 5;
      item.title = "邀请入会";
      item.description = guildName;
      item.index = inviterId;
      item.state = guildId;
      this.addMessage(item);
      break;
    default:
      return false;
    }

    return true;
  }

  /**
   * The index argument is not used; each call lowers the count by one, clamped at 0.
   */
  public final void markRead(int index) {
    --this.unreadCount;
    if(this.unreadCount < 0) {
      this.unreadCount = 0;
    }

  }

  public final void setUnreadCount(int count) {
    this.unreadCount = count;
  }

  public final int getUnreadCount() {
    return this.unreadCount;
  }

  public final void acceptMessage(ListItem message) {
    WarningLog.warnIf(message != null, "断言失败：应该存在消息对象！");
    // Accept answers: team 0, trade 2, guild 1; flags 4 opens screen 29, reports the mail read and
    // shows message 4166; other flags are only removed.
    switch(message.flags) {
    case 1:
      PacketSender.sendTeamAnswer(message.index, GameCanvas.player.attributes, (byte)0);
      break;
    case 2:
      PacketSender.sendTradeAnswer(message.index, (byte)2);
      break;
    default:
      if(message.flags != 4) {
        if(message.flags != 5) {
          break;
        }

        PacketSender.sendGuildInviteAnswer(message.index, message.state, (byte)1);
        break;
      }

      UiManager.getInstance().openScreen(29);
      PacketSender.sendMailRead(message.index);
      UiManager.showMessage(null, (short)4166);
    }

    this.removeMessage(message);
  }

  public final void deleteMessage(ListItem message) {
    WarningLog.warnIf(message != null, "断言失败：应该存在消息对象！");
    // Decline answers: team 2, trade 1, guild 0; other flags are removed without a packet.
    switch(message.flags) {
    case 1:
      PacketSender.sendTeamAnswer(message.index, GameCanvas.player.attributes, (byte)2);
      break;
    case 2:
      PacketSender.sendTradeAnswer(message.index, (byte)1);
      break;
    case 5:
      PacketSender.sendGuildInviteAnswer(message.index, message.state, (byte)0);
    }

    this.removeMessage(message);
  }

  private void removeMessage(ListItem message) {
    this.messages.removeElement(message);
    // If the removal emptied the current page, the previous page is shown, e.g. deleting the only
    // entry on page 2 moves to page 1; with nothing left it reaches -1.
    if(this.countOnPage(this.pageIndex) == 0) {
      --this.pageIndex;
    }

    // Keeps the selection between 0 and the last slot of the shown page, or -1 when that page is
    // empty.
    if(this.countOnPage(this.pageIndex) > 0) {
      this.selectedIndex = Util.clamp(0, this.selectedIndex, this.countOnPage(this.pageIndex) - 1);
    } else {
      this.selectedIndex = -1;
    }

    UiManager.getInstance().notifyScreens(this);
  }

  public final boolean canAdd() {
    // True for 3840 after the hint was shown, so addMessage does not show it again; the idle value
    // makes it false.
    return this.timeoutMs <= 3840;
  }

  public final void resetTimer() {
    // Returns the timer to idle so the next added entry shows the hint again.
    this.timeoutMs = Integer.MAX_VALUE;
  }

  private boolean addMessage(ListItem message) {
    // A full queue of 15 rejects the entry and returns false, which handleMessage uses to
    // auto-answer team requests.
    if(this.messages.size() != 15) {
      // After a quiet spell a new entry restarts the timer, selects itself (its index equals the
      // size before the append) and shows the hint button.
      if(!this.canAdd()) {
        this.timeoutMs = 0;
        this.setSelectedIndex(this.messages.size());
        GameCanvas.getInstance().showHintButton();
      }

      this.messages.addElement(message);
      // The first entry opens page 0 from the initial -1.
      if(this.pageIndex < 0) {
        this.pageIndex = 0;
      }

      UiManager.getInstance().notifyScreens(this);
      return true;
    } else {
      return false;
    }
  }

  public final void sendFlags() {
    // Bit 1 marks team requests off and bit 2 trade invites off, e.g. both off gives 3; setFlags
    // reads the same bits back.
    byte flags = 0;
    if(!this.requestsEnabled) {
      flags = 1;
    }

    if(!this.invitesEnabled) {
      flags = (byte)(flags | 2);
    }

    int playerId = GameCanvas.player.attributes;
    byte flagByte = flags;
    int senderId = playerId;
    PacketWriter writer;
    (writer = new PacketWriter()).writeId(2052);
    writer.writeInt(senderId);
    writer.writeByte2(flagByte);
    writer.send(GameCanvas.connection);
  }

  public final void setFlags(byte flags) {
    this.requestsEnabled = (flags & 1) == 0;
    this.invitesEnabled = (flags & 2) == 0;
  }
}
