/*
 * Keeps the message list in step with server packets. handlePacket switches on the command. 4156
 * replaces the whole list, 4162 removes one message, 4164 removes every message whose visible
 * field is true, and 4166 marks one message as saved. Each success ORs a bit into flags and calls
 * refresh. Messages are FriendInfo objects, and findMessage, markRead, markUnread and
 * deleteMessage locate them by the message id kept in level. Unread tallies live both in
 * unreadCount and in the MessageQueue singleton.
 */
package unnamed;

import java.util.Vector;

import ixvobex.UiManager;

public final class MessageList extends Scene {

    /**
     * Bits OR-ed in by packet handling: 1 after a list load, 2 and 4 after a single delete, 16
     * after a bulk delete, 8 after a save. Nothing here clears them.
     */
    public int flags;
    public int unreadCount;
    public Vector messages;

    public final boolean handlePacket(PacketReader packetReader) {
        short command = packetReader.getCommand();
        switch (command) {
            case 4156: {
                // The & 0xFFFF reads the short as unsigned, so counts up to 65535 stay positive.
                // unreadCount receives this total message count.
                int messageCount = (packetReader.readShort()) & 0xFFFF;
                unreadCount = messageCount;
                int unread = 0;
                // With a count of zero the old list is kept and MessageQueue is left as it was;
                // only the flag and refresh below still run.
                if (messageCount > 0) {
                    messages.removeAllElements();

                    for (int i = 0; i < messageCount; ++i) {
                        int messageId = packetReader.readInt();
                        byte readState = packetReader.readByte();
                        byte senderType = packetReader.readByte();
                        // The sender defaults to the fixed system label. A name string follows in
                        // the packet only when senderType is 1, so the reads must keep this order
                        // to stay aligned with the packet.
                        String sender = "系统";
                        if (senderType == 1) {
                            sender = packetReader.readString();
                        }

                        String content = packetReader.readString();
                        byte onlineState = packetReader.readByte();
                        byte savedState = packetReader.readByte();
                        // FriendInfo fields are reused as follows: level holds the message id,
                        // title holds the content, blocked holds savedState == 1 and selected
                        // marks a non-player sender.
                        FriendInfo info = new FriendInfo();
                        info.name = sender;
                        info.level = messageId;
                        info.blocked = savedState == 1;
                        info.visible = readState != 1;
                        info.title = content;
                        info.online = onlineState == 1;
                        info.selected = senderType != 1;
                        // Entries with readState 1 are inserted at the front, so their order is
                        // reversed. Example: A then B both with state 1 end as B, A, followed by
                        // the others in arrival order.
                        if (readState == 1) {
                            this.messages.insertElementAt(info, 0);
                        } else {
                            this.messages.addElement(info);
                        }

                        // Only entries with readState 1 (visible false) are counted into the value
                        // handed to MessageQueue.
                        if (!info.visible) {
                            ++unread;
                        }
                    }

                    MessageQueue.getInstance().setUnreadCount(unread);
                }

                this.flags |= 1;
                this.refresh();
                return true;
            }
            case 4162: {
                byte result = packetReader.readByte();
                if (result == 1) {
                    int messageId = packetReader.readInt();
                    // The decrement is clamped at zero, so a delete when the count is already 0
                    // leaves it at 0.
                    --this.unreadCount;
                    if (this.unreadCount <= 0) {
                        this.unreadCount = 0;
                    }

                    // deleteMessage also informs MessageQueue when the removed entry had visible
                    // false.
                    this.deleteMessage(messageId);
                    UiManager.getInstance();
                    UiManager.showError("删除成功.");
                    this.flags |= 2;
                    this.flags |= 4;
                    this.refresh();
                } else {
                    UiManager.getInstance();
                    UiManager.showError("删除失败.");
                }
                return true;
            }
            case 4164: {
                byte result = packetReader.readByte();
                if (result == 1) {
                    this.flags |= 16;

                    for (int i = 0; i < this.messages.size(); ++i) {
                        FriendInfo info = (FriendInfo) this.messages.elementAt(i);
                        // Removes every entry whose visible field is true, meaning its readState
                        // was not 1. Each removal lowers unreadCount, clamped at zero.
                        if (info != null && info.visible) {
                            --this.unreadCount;
                            if (this.unreadCount <= 0) {
                                this.unreadCount = 0;
                            }

                            this.messages.removeElement(info);
                            // Stepping i back re-checks the slot that removeElement just filled.
                            // Example: with [A, B] both matching, removing A shifts B to index 0,
                            // and the loop revisits index 0; without this B would be skipped.
                            --i;
                        }
                    }

                    this.refresh();
                    UiManager.getInstance();
                    UiManager.showError("删除所有已读成功.");
                } else {
                    UiManager.getInstance();
                    UiManager.showError("删除失败.");
                }
                return true;
            }
            case 4166: {
                byte result = packetReader.readByte();
                // Only result 2 is treated as failure. Any other value, including 0, is followed
                // by a message id.
                if (result == 2) {
                    UiManager.getInstance();
                    UiManager.showError("保存失败.");
                } else {
                    int messageId = packetReader.readInt();
                    // markRead sets blocked, the field loaded from savedState, so the entry now
                    // reads as saved.
                    this.markRead(messageId);
                    this.flags |= 8;
                    this.refresh();
                    UiManager.getInstance();
                    UiManager.showError("保存成功.");
                }
                return true;
            }
            default: {
                // Commands not listed here are reported as unhandled by returning false.
                return false;
            }
        }
    }

    public final void markRead(int index) {
        FriendInfo info = this.findMessage(index);
        if (info != null) {
            info.blocked = true;
        }
    }

    /**
     * Linear search that compares level, which holds the message id. It returns the first match,
     * or null when there is none or the list is empty.
     */
    private FriendInfo findMessage(int level) {
        int count = this.messages.size();
        for (int i = 0; i < count; ++i) {
            FriendInfo info = (FriendInfo) this.messages.elementAt(i);
            if ((info != null) && (info.level == level)) {
                return info;
            }
        }
        return null;
    }

    public final void markUnread(int index) {
        FriendInfo info = this.findMessage(index);
        if (info != null) {
            // Clears the field that was loaded from the packet's online byte.
            info.online = false;
        }
    }

    public final void deleteMessage(int index) {
        FriendInfo info = this.findMessage(index);
        if (info != null) {
            if (!info.visible) {
                // Removing an entry whose visible field is false also tells MessageQueue via
                // markRead(-1).
                MessageQueue.getInstance().markRead(-1);
            }
            this.messages.removeElement(info);
        }
    }

    public MessageList() {
        messages = new Vector();
    }

}
