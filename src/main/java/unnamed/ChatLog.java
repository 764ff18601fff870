/*
 * Keeps a capped text history for five chat channels and turns server packets into chat lines,
 * item tooltips or player profile screens. For command 2032, handlePacket formats each chat
 * message with a colour tag and prefix, chooses a channel from the message type, stores it through
 * addMessage and notifies open screens via UiManager. The history array is static and shared by
 * all instances, but each constructor replaces every channel's Vector. activeChannel records which
 * channel took the latest stored line, which drawChannel uses when copying only that line. Command
 * 2050 carries item details, shown as a paged tooltip, or profile data, shown on a detail screen.
 */
package unnamed;

import java.util.Vector;
import ixvobex.GameCanvas;
import ixvobex.UiManager;

public final class ChatLog extends Scene
{

    public final int getActiveChannel()
    {
        // Returns 0 until a message has been stored, since the field starts at its default.
        return activeChannel;
    }

    public ChatLog()
    {
        // Each construction allocates fresh Vectors for all five channels, discarding whatever
        // history the static array held. Until one ChatLog exists the slots are null, so
        // addMessage, clearAll and drawChannel depend on a prior construction. Initial capacity
        // follows settings.maxLines.
        for(int i = 0; i < channelHistory.length; i++)
            channelHistory[i] = new Vector(GameCanvas.settings.maxLines);

        sendTimer.start();
    }

    private static void addMessage(int i, String s)
    {
        // Caps a channel at maxLines by dropping the oldest line before appending. With maxLines
        // 50 and 50 lines stored, index 0 is removed and the new line becomes index 49. A maxLines
        // of 0 or below disables the cap, and i must be 0 to 4.
        if(channelHistory[i].size() >= GameCanvas.settings.maxLines && GameCanvas.settings.maxLines > 0)
            channelHistory[i].removeElementAt(0);
        channelHistory[i].addElement(s);
    }

    public static void clearAll()
    {
        // Empties every channel but keeps the Vector objects in place for later appends.
        for(int i = 0; i < channelHistory.length; i++)
            channelHistory[i].removeAllElements();

    }

    /**
     * When flag is set, the whole channel is copied into textList. Otherwise only the newest line
     * is copied, and only if this channel took the last message.
     */
    public final void drawChannel(int i, RichTextList textList, boolean flag)
    {
        int j = channelHistory[i].size();
        if(flag)
            for(int k = 0; k < j; k++)
                textList.addItem((String)channelHistory[i].elementAt(k));

        else
        if(j > 0 && activeChannel == i)
            textList.addItem((String)channelHistory[i].lastElement());
    }

    /**
     * Only an unrecognised sub type under 2050 returns false. Every other path, including commands
     * this switch does not name, ends at the final return true. The reader is sequential, so each
     * field below must be read in exactly the order shown, or every later value shifts.
     */
    public final boolean handlePacket(PacketReader packetreader)
    {
        switch(packetreader.getCommand())
        {
        default:
            break;

        case 2050: 
            // Sub type 1 carries an item and 3 a player profile. Sub type 2 is accepted with
            // nothing further read.
            byte subType = packetreader.readByte();
            switch(subType)
            {
            case 1:
                Item item = new Item();
                item.uid = packetreader.readInt();
                item.slotIndex = packetreader.readInt();
                item.uniqueId = packetreader.readInt();
                item.name = packetreader.readString();
                item.grade = packetreader.readByte();
                item.quality = packetreader.readByte();
                item.typeCode = packetreader.readByte();
                item.requiredLevel = packetreader.readByte();
                item.catalogType = packetreader.readByte();
                item.bindFlags = packetreader.readByte();
                item.price = packetreader.readInt();
                item.jobRequirement = packetreader.readByte();
                item.setExpire(packetreader.readByte(), packetreader.readInt());
                // templateId keeps only the low 16 bits of uid: a uid of 70000 gives 70000 - 65536
                // = 4464.
                item.templateId = (short)item.uid;
                String extra = "";
                // Catalog types 1 and 9 take the long branch with durability, sprites, stats and
                // inlays. Types 5 and 7 read their own fields and then stat bits. Any other type
                // reads one string, which becomes the extra tooltip text; extra stays empty on
                // every other branch.
                if(item.getCatalogType() != 1 && item.getCatalogType() != 9)
                {
                    if(item.getCatalogType() == 5)
                    {
                        item.extraSlots = packetreader.readByte();
                        item.readStatBits(packetreader);
                    } else
                    if(item.getCatalogType() == 7)
                    {
                        item.beingRidden = packetreader.readByte() != 0;
                        item.enhanceLevel = packetreader.readByte();
                        item.singTime = packetreader.readUnsignedShort();
                        item.strengthenable = packetreader.readByte() != 0;
                        item.readStatBits(packetreader);
                    } else
                    {
                        extra = packetreader.readString();
                    }
                } else
                {
                    // Wire order here is enhance, durability, weight, flag, sprite count, sprite
                    // kinds, stat bits, inlay count. The first four are held in locals until the
                    // sprites have been read.
                    byte enhance = packetreader.readByte();
                    short durability = packetreader.readShort();
                    short weight = packetreader.readShort();
                    byte extraFlag = packetreader.readByte();
                    item.spriteCount = packetreader.readByte();
                    item.readSpriteKinds(packetreader, item.spriteCount);
                    item.extraFlag = extraFlag;
                    item.durability = durability;
                    item.weight = weight;
                    item.enhanceLevel = enhance;
                    item.readStatBits(packetreader);
                    byte inlayCount = packetreader.readByte();
                    // setInlaySlots is called with the count before inlays[n] is written. Each
                    // inlay then reads a short, a name, a tier and two back-to-back stat deltas.
                    item.setInlaySlots(inlayCount);
                    for(int n = 0; n < inlayCount; n++)
                    {
                        item.inlays[n] = new StatBlock();
                        item.inlays[n].spare = packetreader.readShort();
                        item.inlays[n].name = packetreader.readString();
                        item.inlays[n].tier = packetreader.readByte();
                        item.inlays[n].applyStatDelta(packetreader);
                        item.inlays[n].applyStatDelta(packetreader);
                    }
                }
                item.buildTooltip(extra);
                RichText tooltip = item.getTooltip();
                UiManager.getInstance();
                // The tooltip is shown over whichever screen is current when the packet arrives.
                UiManager.showPagedList(tooltip, UiManager.getInstance().getCurrentScreen());
                return true;

            case 2:
                return true;

            case 3:
                // The current screen is captured before screen 22 opens so that it can be set as
                // the new screen's parent.
                ScreenBase scene = UiManager.getInstance().getCurrentScreen();
                TaskDetailScreen scene1 = (TaskDetailScreen)UiManager.getInstance().openScreen(22);
                scene1.setParent(scene);
                scene1.enterCloseMode(3);
                PlayerProfile profile = scene1.getProfile();
                profile.roleId = packetreader.readInt();
                profile.rank = packetreader.readByte();
                profile.nickname = packetreader.readString();
                profile.status = packetreader.readByte();
                profile.guildName = packetreader.readString();
                // Profile entries are tagged records. Tags 7 and 3 each read an item into buffs,
                // with 7 also setting flag to 1; tag 1 reads mapId as a short and tag 2 reads exp
                // as an int. An unknown tag reads no payload, so the next byte is taken as the
                // following tag.
                byte entryCount = packetreader.readByte();
                for(int n = 0; n < entryCount; n++)
                {
                    byte b = packetreader.readByte();
                    switch(b)
                    {
                    case 7:
                    	profile.flag = 1;
                        Item equip = new Item();
                        equip.readBasicInfo(packetreader);
                        profile.buffs.addElement(equip);
                        break;

                    case 3:
                        Item buff = new Item();
                        buff.readBasicInfo(packetreader);
                        profile.buffs.addElement(buff);
                        break;

                    case 1:
                    	profile.mapId = packetreader.readShort();
                        break;

                    case 2:
                    	profile.exp = packetreader.readInt();
                        break;

                    default:
                        break;
                    }
                }

                // refresh runs only once every entry has been read.
                profile.refresh();
                return true;

            default:
                return false;
            }

        case 2032: 
            byte type = packetreader.readByte();
            String s = "";
            
            // 0: private message, 5: system message with a sub type
            if(type == 0)
            {
                // The private tab flag is raised even when channel 1 is disabled and the line is
                // not stored.
                ChatMenuScreen.privateTabFlash = true;
                // Layout is sender id, sender name, receiver id, receiver name, then the text read
                // after this block. If the sender name equals the local player's label, the line
                // is outgoing and names the receiver; otherwise it names the sender. Example: a
                // name X with id 42 becomes [ROLE_NAME_STARTX,42/ROLE_NAME_END].
                int i = packetreader.readInt();
                String s2 = packetreader.readString();
                int k = packetreader.readInt();
                String s3 = packetreader.readString();
                if(((PlayerInfo)GameCanvas.player).label.equals(s2))
                {
                	String input = new StringBuffer().append(RichText.colorTag(0xccff)).append("[ROLE_NAME_START").append(s3).append(",").append(k).append("/ROLE_NAME_END]").toString();
                	s = new StringBuffer().append(RichText.colorTag(0xccff)).append("[私]你对").append(input).append("说:").toString();
                }else
                {
                	String input = new StringBuffer().append(RichText.colorTag(0xffffff)).append("[ROLE_NAME_START").append(s2).append(",").append(i).append("/ROLE_NAME_END]").toString();
                	s = new StringBuffer().append(RichText.colorTag(0xffffff)).append("[私]").append(input).append("对你说:").toString();
                }
            }else if(type == 5)
            {
            	// Sub type 1 becomes type 1 with a red prefix, and sub types 2 to 4 become those
            	// types with the white prefix. Sub type 5 keeps type 5 with a red prefix, and any
            	// other value keeps type 5 with the white prefix. Example: sub type 3 becomes type
            	// 3 and is routed to channel 0 below.
            	byte sub = packetreader.readByte();
            	s = new StringBuffer().append(RichText.colorTag(0xffffff)).append("[系]").toString();
            	if(sub == 1)
            	{
                     s = new StringBuffer().append(RichText.colorTag(0xff0000)).append("[系]").toString();
                     type = 1;
            	}else if(sub == 2)
                    type = 2;
                else if(sub == 3)
                    type = 3;
                else if(sub == 4)
                    type = 4;
                else if(sub == 5)
                    s = new StringBuffer().append(RichText.colorTag(0xff0000)).append("[系]").toString();
            }
            // Every type, including unknown ones, still consumes the text string. A type 1 to 4
            // that arrives directly in the type byte gets no prefix.
            String s1 = packetreader.readString();
            s = new StringBuffer().append(s).append(s1).toString();
            // Types 1 and 3 go to channel 0, type 0 to channel 1, type 4 to channel 2 and type 2
            // to channel 3. Each is stored only when channelEnabled at that index is 1, and a
            // disabled channel leaves activeChannel unchanged. Stored lines are also added to the
            // top notify panel when it exists.
            if(type == 1 || type == 3)
            {
                if(GameCanvas.settings.channelEnabled[0] == 1)
                {
                    activeChannel = 0;
                    addMessage(activeChannel, s);
                    UiManager.getInstance().notifyScreens(this);
                    if(GameCanvas.topNotifyPanel != null)
                        GameCanvas.topNotifyPanel.addItem(s);
                }
            }else if(type == 0)
            {
                if(GameCanvas.settings.channelEnabled[1] == 1)
                {
                    activeChannel = 1;
                    addMessage(activeChannel, s);
                    UiManager.getInstance().notifyScreens(this);
                    if(GameCanvas.topNotifyPanel != null)
                        GameCanvas.topNotifyPanel.addItem(s);
                }
            }else if(type == 2)
            {
            	// As with privateTabFlash, this flag is raised before the enable check.
            	ChatMenuScreen.tab3Flash = true;
                if(GameCanvas.settings.channelEnabled[3] == 1)
                {
                    activeChannel = 3;
                    addMessage(activeChannel, s);
                    UiManager.getInstance().notifyScreens(this);
                    if(GameCanvas.topNotifyPanel != null)
                        GameCanvas.topNotifyPanel.addItem(s);
                }
            } else if(type == 4)
            {
                if(GameCanvas.settings.channelEnabled[2] == 1)
                {
                	activeChannel = 2;
                	addMessage(activeChannel, s);
                	UiManager.getInstance().notifyScreens(this);
                    if(GameCanvas.topNotifyPanel != null)
                    	GameCanvas.topNotifyPanel.addItem(s);
                }
            }
            
            // A type still equal to 5 after remapping goes to channel 4 with no enable check and
            // is shown on the bottom notify panel. Types 6 and above are read but never stored.
            if(type == 5)
            {
            	activeChannel = 4;
            	addMessage(activeChannel, s);
            	UiManager.getInstance().notifyScreens(this);
            	if(GameCanvas.bottomNotifyPanel != null)
            		GameCanvas.bottomNotifyPanel.start(s, 1);
            }
            break;
        }
        return true;
    }

    /**
     * Five static slots, indexed 0 to 4 and shared by all instances.
     */
    private static Vector[] channelHistory = new Vector[5];
    private int activeChannel;
    public Stopwatch sendTimer = new Stopwatch();

}
