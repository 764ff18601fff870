/*
 * Builds and sends one outgoing request per static method. Each method creates a fresh
 * PacketWriter, writes a numeric message id first, then a fixed sequence of fields, and passes the
 * finished packet to send with GameCanvas.connection. No state is kept between calls. The only
 * shared inputs are GameCanvas.connection and, in the senders that use it, GameCanvas.player,
 * whose attributes value is always the first field after the id. The order and width of the writes
 * (writeInt, writeShort, writeByte2, writeString) set the wire layout, so reordering or retyping
 * any write changes what the receiver parses.
 */
package ixvobex;

import unnamed.PacketWriter;
import unnamed.QuickSlot;

/**
 * Holds only static senders and no fields, so calls need no setup here and may be made in any
 * order; the ones reading GameCanvas.player throw NullPointerException if it is still null.
 */
public final class PacketSender {

  /**
   * Send a request to select target.
   *
   * @param targetId  the target ID to select
   */
  public static void sendDiscard(int targetId) {
    // A new writer per call, so nothing written for an earlier request can leak into this one.
    PacketWriter request = new PacketWriter();
    request.writeId(2509);

    // The player's attributes value leads the body, read at call time rather than cached.
    request.writeInt(GameCanvas.player.attributes);
    // targetId goes through writeByte2 rather than writeInt, so it takes that method's narrower
    // slot in the layout.
    request.writeByte2(targetId);

    // Nothing is sent until this call; an exception in any earlier write means no packet leaves.
    request.send(GameCanvas.connection);
  }

  /**
   * Send a request to pickup item, something etc
   *
   * @param targetId  the target ID to pickup
   */
  public static void sendBagRequest(int targetId) {
    PacketWriter request = new PacketWriter();
    request.writeId(2503);
    // No attributes field here: the body is just this single int.
    request.writeInt(targetId);
    request.send(GameCanvas.connection);
  }

  /**
   * Send a request to move
   *
   * @param tileX the tile X coord
   * @param tileY the tile Y coord
   */
  public static void sendSplit(int tileX, int tileY) {
    PacketWriter request = new PacketWriter();
    request.writeId(2510);

    request.writeInt(GameCanvas.player.attributes);
    // Tile coordinates go x then y, each through writeByte2, after the attributes int.
    request.writeByte2(tileX);
    request.writeByte2(tileY);

    request.send(GameCanvas.connection);
  }

  /**
   * 发送交互,npc,物品
   *
   * @param entityId
   *          selected entity id.
   * @param action
   *          the action id to select
   */
  public static void sendItemDetailRequest(int entityId, int action) {
    PacketWriter request = new PacketWriter();
    request.writeId(2512);
    request.writeInt(GameCanvas.player.attributes);
    // The body is three ints in this order: attributes, entityId, action.
    request.writeInt(entityId);
    request.writeInt(action);
    request.send(GameCanvas.connection);
  }

  /**
   * 发送使用技能
   *
   * @param skillId
   *          the skill id
   */
  public static void sendStatsRequest(int skillId) {
    PacketWriter request = new PacketWriter();
    request.writeId(2038);
    // Only the id and skillId; unlike its neighbours this request carries no attributes field.
    request.writeInt(skillId);
    request.send(GameCanvas.connection);
  }

  /**
   * Send learn skill.
   *
   * @param skillId
   *          skill template id
   */
  public static void sendTradeRequest(int skillId) {
    PacketWriter request = new PacketWriter();
    request.writeId(2851);
    request.writeInt(GameCanvas.player.attributes);
    // Layout is attributes then skillId, both as ints.
    request.writeInt(skillId);
    request.send(GameCanvas.connection);
  }

  /**
   * Send equip slot.
   *
   * @param slot
   *          slot id
   *
   * @param type
   *          slot status
   */
  public static void sendTradeAnswer(int slot, byte type) {
    PacketWriter request = new PacketWriter();
    request.writeId(2853);
    request.writeInt(GameCanvas.player.attributes);
    request.writeInt(slot);
    // Although already a byte, type still goes through writeByte2 like the other byte-valued
    // fields in this class.
    request.writeByte2(type);
    request.send(GameCanvas.connection);
  }

  /**
   * Send a quick action request, then show a message.
   *
   * @param type
   *          operation type
   */
  public static void sendTradeLock(byte type) {
    PacketWriter request = new PacketWriter();
    request.writeId(2858);
    request.writeInt(GameCanvas.player.attributes);
    // The operation type is the last field, after attributes.
    request.writeByte2(type);
    request.send(GameCanvas.connection);
    // The returned instance is discarded; showMessages is static and is reached only after the
    // packet has been handed to send.
    UiManager.getInstance();
    // Empty title and a one-element array of message ids; the message is shown straight away
    // rather than on a reply.
    UiManager.showMessages("", new short[] { 2862 });
  }

  /**
   * Send request find a path to destination
   *
   * @param mapId
   *          Destination map id
   * @param tileX
   *          Destination x coordinate
   * @param tileY
   *          Destination y coordinate
   */
  public static void sendNpcOption(final int mapId, int tileX, final int tileY) {
    PacketWriter packet = new PacketWriter();
    packet.writeId(2803);
    packet.writeInt(mapId);
    // These coordinates are full ints here, unlike the writeByte2 coordinates in sendSplit.
    packet.writeInt(tileX); // x
    packet.writeInt(tileY); // y
    // Two constant zero ints close the body, so it is always five ints after the id whatever the
    // arguments.
    packet.writeInt(0);
    packet.writeInt(0);
    packet.send(GameCanvas.connection);
  }

  /**
   * Send an attack request.
   *
   * @param x
   *          the x axis
   * @param y
   *          the y axis
   * @param spellId
   *          the spell id
   * @param persistent
   *          the persistent value
   */
  public static void sendAttack(int x, int y, int spellId, int persistent) {
    PacketWriter request = new PacketWriter();
    request.writeId(2201);
    request.writeInt(GameCanvas.player.attributes);
    // y is written before x, so the wire order is the reverse of the parameter order.
    request.writeInt(y);
    request.writeInt(x);
    // spellId and persistent are both written through writeShort after the two coordinate ints.
    request.writeShort(spellId);
    request.writeShort(persistent);
    request.send(GameCanvas.connection);
  }

  /**
   * Use an item/skill/action at specified location
   *
   * @param slot
   *          the quick slot
   * @param x
   *          the x axis
   * @param y
   *          the y axis
   */
  public static void sendQuickSlot(QuickSlot slot, final int x, final int y) {
    PacketWriter request = new PacketWriter();
    request.writeId(2601);
    request.writeInt(GameCanvas.player.attributes);
    // slotIndex and kind are read from the QuickSlot now; a null slot throws NullPointerException
    // before anything is sent.
    request.writeByte2(slot.slotIndex);
    request.writeByte2(slot.kind);
    // The target location follows the slot fields as two ints, x first.
    request.writeInt(x);
    request.writeInt(y);
    request.send(GameCanvas.connection);
  }

  /**
   * Send request to cancel task.
   *
   * @param taskId
   *          task template id
   */
  public static void sendSkillTextRequest(int taskId) {
    PacketWriter request = new PacketWriter();
    request.writeId(2217);
    request.writeInt(GameCanvas.player.attributes);
    // Layout is attributes then taskId.
    request.writeInt(taskId);
    request.send(GameCanvas.connection);
  }

  /**
   * Send chat message.
   *
   * @param channel
   *          chat channel type
   * @param message
   *          chat message content
   * @param hasLink
   *          has link
   * @param itemId
   *          chat link item id
   * @param itemUserId
   *          the owner of the item
   */
  public static void sendChatLink(final int channel, String message, final byte hasLink, final int itemId, final int itemUserId) {
    PacketWriter request = new PacketWriter();
    request.writeId(2049);
    request.writeInt(GameCanvas.player.attributes);
    request.writeInt(channel); // client channel type
    // The message text sits between the channel int and the link byte.
    request.writeString(message);
    request.writeByte2(hasLink);
    // itemId and itemUserId are always written, whatever hasLink holds, so the layout never
    // changes length except through the string.
    request.writeInt(itemId);
    request.writeInt(itemUserId);
    request.send(GameCanvas.connection);
  }

  /**
   * Trade: request another player for trading.
   *
   * @param x
   *          x axis
   * @param y
   *          y axis
   */
  public static void sendTeamInvite(final int x, final int y) {
    PacketWriter request = new PacketWriter();
    request.writeId(2901);
    // No attributes field: only x and y follow the id.
    request.writeInt(x);
    request.writeInt(y);
    request.send(GameCanvas.connection);
  }

  /**
   * Bank: deposit money/item.
   *
   * @param type
   *          type
   * @param money
   *          money
   */
  public static void sendGuildInvite(final int type, final int money) {
    PacketWriter request = new PacketWriter();
    request.writeId(4309);
    // type then money as two ints, with no attributes field.
    request.writeInt(type);
    request.writeInt(money);
    request.send(GameCanvas.connection);
  }

  /**
   * Update a specific item.
   *
   * @param x
   *          item id
   */
  public static void sendGuildInviteAnswer(final int x, final int y, final byte z) {
    PacketWriter request = new PacketWriter();
    request.writeId(0x10E9);
    request.writeInt(GameCanvas.player.attributes);
    // y precedes x on the wire, as in sendAttack, and z ends the body through writeByte2.
    request.writeInt(y);
    request.writeInt(x);
    request.writeByte2(z);
    request.send(GameCanvas.connection);
  }

  /**
   * Trade: send item to opposite player
   *
   * @param x
   *          item id
   */
  public static void sendTeamAnswer(final int x, final int y, final byte z) {
    PacketWriter request = new PacketWriter();
    request.writeId(2902);
    // Here x precedes y, the reverse of sendGuildInviteAnswer, which takes the same parameter
    // types.
    request.writeInt(x);
    request.writeInt(y);
    request.writeByte2(z);
    request.send(GameCanvas.connection);
  }

  /**
   * Trade: confirm trading.
   */
  public static void sendTeamLeave(final int x, final int y) {
    PacketWriter request = new PacketWriter();
    request.writeId(2903);
    // Same two-int body as sendTeamInvite; only the id differs.
    request.writeInt(x);
    request.writeInt(y);
    request.send(GameCanvas.connection);
  }

  /**
   * Enter shop request
   *
   * @param npcId
   *          shop keeper npc id
   */
  public static void sendTalk(final int npcId) {
    PacketWriter request = new PacketWriter();
    request.writeId(2801);
    request.writeInt(GameCanvas.player.attributes);
    // Layout is attributes then npcId.
    request.writeInt(npcId);
    request.send(GameCanvas.connection);
  }

  /**
   * Buy something(in shop)
   *
   * @param itemId
   *          item/quality/attr
   */
  public static void sendAvailableTasksRequest(final int itemId) {
    PacketWriter request = new PacketWriter();
    request.writeId(2967);
    // A single int after the id, with no attributes field.
    request.writeInt(itemId);
    request.send(GameCanvas.connection);
  }

  /**
   * Sends attributes then the flag through writeByte2.
   */
  public static void sendActivitiesRequest(final byte flag) {
    PacketWriter request = new PacketWriter();
    request.writeId(2127);
    request.writeInt(GameCanvas.player.attributes);
    request.writeByte2(flag);
    request.send(GameCanvas.connection);
  }

  /**
   * The smallest player-tagged request: the id and the attributes int, nothing else.
   */
  public static void sendRefresh() {
    PacketWriter request = new PacketWriter();
    request.writeId(2954);
    request.writeInt(GameCanvas.player.attributes);
    request.send(GameCanvas.connection);
  }

  /**
   * Attributes then the given id as an int.
   */
  public static void sendTaskGoalsRequest(final int id) {
    PacketWriter request = new PacketWriter();
    request.writeId(2956);
    request.writeInt(GameCanvas.player.attributes);
    request.writeInt(id);
    request.send(GameCanvas.connection);
  }

  /**
   * Attributes then x; same shape as sendTaskGoalsRequest under a different id.
   */
  public static void sendTaskAbandon(final int x) {
    PacketWriter request = new PacketWriter();
    request.writeId(0x0B89);
    request.writeInt(GameCanvas.player.attributes);
    request.writeInt(x);
    request.send(GameCanvas.connection);
  }

  /**
   * Mixed widths in parameter order: int x, byte y through writeByte2, int z.
   */
  public static void sendTaskSubmit(final int x, final byte y, final int z) {
    PacketWriter request = new PacketWriter();
    request.writeId(2952);
    request.writeInt(GameCanvas.player.attributes);
    request.writeInt(x);
    request.writeByte2(y);
    request.writeInt(z);
    request.send(GameCanvas.connection);
  }

  /**
   * Attributes then x, like sendTaskAbandon under a different id.
   */
  public static void sendRewardDetailRequest(final int x) {
    PacketWriter request = new PacketWriter();
    request.writeId(0x0B90);
    request.writeInt(GameCanvas.player.attributes);
    request.writeInt(x);
    request.send(GameCanvas.connection);
  }

  /**
   * No attributes field; the two ints go in parameter order.
   */
  public static void sendEnterWorld(final int x, final int y) {
    PacketWriter request = new PacketWriter();
    request.writeId(0x07D9);
    request.writeInt(x);
    request.writeInt(y);
    request.send(GameCanvas.connection);
  }

  /**
   * Three bytes after attributes, in parameter order.
   */
  public static void sendRepair(final byte x, final byte y, final byte z) {
    PacketWriter request = new PacketWriter();
    request.writeId(0x09E1);
    request.writeInt(GameCanvas.player.attributes);
    request.writeByte2(x);
    request.writeByte2(y);
    request.writeByte2(z);
    request.send(GameCanvas.connection);
  }

  /**
   * A string, then the style byte, after attributes.
   */
  public static void sendAddFriend(final String name, final byte style) {
    PacketWriter request = new PacketWriter();
    request.writeId(0x0BEB);
    request.writeInt(GameCanvas.player.attributes);
    request.writeString(name);
    request.writeByte2(style);
    request.send(GameCanvas.connection);
  }

  /**
   * Attributes, the byte x, then the int y.
   */
  public static void sendBind(final byte x, final int y) {
    PacketWriter request = new PacketWriter();
    request.writeId(0x09E3);
    request.writeInt(GameCanvas.player.attributes);
    request.writeByte2(x);
    request.writeInt(y);
    request.send(GameCanvas.connection);
  }

  /**
   * Attributes then the state byte.
   */
  public static void sendTitleListRequest(final byte state) {
    PacketWriter request = new PacketWriter();
    request.writeId(0x0FA6);
    request.writeInt(GameCanvas.player.attributes);
    request.writeByte2(state);
    request.send(GameCanvas.connection);
  }

  /**
   * Attributes then the byte x.
   */
  public static void sendRankingRequest(final byte x) {
    PacketWriter request = new PacketWriter();
    request.writeId(0x1007);
    request.writeInt(GameCanvas.player.attributes);
    request.writeByte2(x);
    request.send(GameCanvas.connection);
  }

  /**
   * Body is the attributes int alone, as in sendRefresh.
   */
  public static void sendPartnerListRequest() {
    PacketWriter request = new PacketWriter();
    request.writeId(0x11FB);
    request.writeInt(GameCanvas.player.attributes);
    request.send(GameCanvas.connection);
  }

  /**
   * No attributes field, and three widths in a row: int id, byte x, short level.
   */
  public static void sendPartnerSkillTextRequest(final int id, final byte x, final short level) {
    PacketWriter request = new PacketWriter();
    request.writeId(0x121B);
    request.writeInt(id);
    request.writeByte2(x);
    request.writeShort(level);
    request.send(GameCanvas.connection);
  }

  /**
   * Attributes then the state byte, as in sendTitleListRequest.
   */
  public static void sendPartnerFiguresRequest(final byte state) {
    PacketWriter request = new PacketWriter();
    request.writeId(0x121F);
    request.writeInt(GameCanvas.player.attributes);
    request.writeByte2(state);
    request.send(GameCanvas.connection);
  }

  /**
   * Body is the attributes int alone.
   */
  public static void sendRest() {
    PacketWriter pak = new PacketWriter();
    pak.writeId(0x103B);
    pak.writeInt(GameCanvas.player.attributes);
    pak.send(GameCanvas.connection);
  }

  /**
   * Attributes then the mail id; sendMailDelete and sendMailSave share this layout and differ only
   * in the id passed to writeId.
   */
  public static void sendMailRead(final int id) {
    PacketWriter pak = new PacketWriter();
    pak.writeId(0x103D);
    pak.writeInt(GameCanvas.player.attributes);
    pak.writeInt(id);
    pak.send(GameCanvas.connection);
  }

  public static void sendMailDelete(final int id) {
    PacketWriter pak = new PacketWriter();
    pak.writeId(0x1041);
    pak.writeInt(GameCanvas.player.attributes);
    pak.writeInt(id);
    pak.send(GameCanvas.connection);
  }

  public static void sendMailSave(final int id) {
    PacketWriter pak = new PacketWriter();
    pak.writeId(0x1045);
    pak.writeInt(GameCanvas.player.attributes);
    pak.writeInt(id);
    pak.send(GameCanvas.connection);
  }

  /**
   * Four fields after attributes: three ints in parameter order, then the byte n.
   */
  public static void sendOfferAnswer(final int id, final int x, final int y, final byte n) {
    PacketWriter pak = new PacketWriter();
    pak.writeId(0x107E);
    pak.writeInt(GameCanvas.player.attributes);
    pak.writeInt(id);
    pak.writeInt(x);
    pak.writeInt(y);
    pak.writeByte2(n);
    pak.send(GameCanvas.connection);
  }

  /**
   * No attributes field: the int id then the byte posture.
   */
  public static void sendGuildListRequest(final int id, final byte posture) {
    PacketWriter pak = new PacketWriter();
    pak.writeId(0x10DC);
    pak.writeInt(id);
    pak.writeByte2(posture);
    pak.send(GameCanvas.connection);
  }

  /**
   * Two ints in parameter order, with no attributes field.
   */
  public static void sendGuildDonate(final int id1, final int id2) {
    PacketWriter pak = new PacketWriter();
    pak.writeId(0x10DB);
    pak.writeInt(id1);
    pak.writeInt(id2);
    pak.send(GameCanvas.connection);
  }

  /**
   * A single int, with no attributes field.
   */
  public static void sendGuildMembersRequest(final int id) {
    PacketWriter pak = new PacketWriter();
    pak.writeId(0x10D9);
    pak.writeInt(id);
    pak.send(GameCanvas.connection);
  }

  /**
   * The string sits between the int id and the closing byte.
   */
  public static void sendGuildRank(final int id, final String s, final byte x) {
    PacketWriter pak = new PacketWriter();
    pak.writeId(0x10D6);
    pak.writeInt(id);
    pak.writeString(s);
    pak.writeByte2(x);
    pak.send(GameCanvas.connection);
  }

  /**
   * An int followed by three bytes, all in parameter order.
   */
  public static void sendMallPageRequest(final int id, final byte x, final byte y, final byte z) {
    PacketWriter pak = new PacketWriter();
    pak.writeId(0x1132);
    pak.writeInt(id);
    pak.writeByte2(x);
    pak.writeByte2(y);
    pak.writeByte2(z);
    pak.send(GameCanvas.connection);
  }

  /**
   * Widths alternate: int, byte, int, byte, in parameter order.
   */
  public static void sendMallBuy(final int id, final byte x, final int y, final byte z) {
    PacketWriter pak = new PacketWriter();
    pak.writeId(0x1135);
    pak.writeInt(id);
    pak.writeByte2(x);
    pak.writeInt(y);
    pak.writeByte2(z);
    pak.send(GameCanvas.connection);
  }

  /**
   * The only sender with an empty body: the message id alone.
   */
  public static void sendPing() {
    PacketWriter pkt = new PacketWriter();
    pkt.writeId(0x000B);
    pkt.send(GameCanvas.connection);
  }

  /**
   * Two ints in parameter order, with no attributes field.
   */
  public static void sendActivityTeleport(final int x, final int y) {
    PacketWriter pkt = new PacketWriter();
    pkt.writeId(0x0FE4);
    pkt.writeInt(x);
    pkt.writeInt(y);
    pkt.send(GameCanvas.connection);
  }
}
