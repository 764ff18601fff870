/*
 * Asks the server for the NPCs on the current map, lists each with a shortened name and tile
 * coordinates, and stores its pixel position under its row index. Choosing a row closes the panel
 * and walks the player there. The panel cannot be closed until a non-empty reply has filled the
 * list.
 */
package unnamed;

import java.util.Hashtable;

import ixvobex.GameCanvas;
import ixvobex.UiManager;

/**
 * 地图NPC筛选面板
 */
public final class MapNpcScreen extends ScreenBase {

    /**
     * 地图上的npc名称列表
     */
    private OptionList menu;

    /**
     * 地图上的npc坐标，以列表序号为键
     */
    private Hashtable npcPositions = new Hashtable();

    public final boolean loadResources() {
        // closable stays false until handleMessage has filled the list.
        this.titleVisible = true;
        this.closable = false;

        this.menu = (OptionList) this.findControl(5809);
        //请求npc列表
        int playerId = GameCanvas.player.attributes;

        PacketWriter packet;
        (packet = new PacketWriter()).writeId(2113);
        packet.writeInt(playerId);
        packet.send(GameCanvas.connection);
        UiManager.showMessage((String) null, (short) 2114);

        return super.loadResources();
    }

    public final void onSelectionChanged(int newIndex) {
        // 根据选项调用相应的方法
        switch (newIndex) {
            // Selection indices 17 and 18 start the walk and 19 just goes back.
            case 17:
            case 18:
                this.moveToNpc();
                return;
            case 19:
                UiManager.getInstance().goBackAndRefresh();
                return;
            default:
        }
    }

    public final void onAction(byte eventType, Widget widget) {
        if (eventType == 1) {
            this.moveToNpc();
            return;
        }

    }

    public final boolean handleMessage(PacketReader packet) {
        short command;
        String name;
        switch (command = packet.getCommand()) {
            case 2114:
                byte count;
                // An empty reply closes the panel and reports that the map has no NPCs.
                if ((count = packet.readByte()) == 0) {
                    UiManager.getInstance().goBackAndRefresh();
                    UiManager.showError("地图内没有NPC！");
                    return true;
                }

                this.menu.clear();

                for (int i = 0; i < count; ++i) {
                    packet.readInt();
                    // Names over 7 characters are cut to their first 7 plus "...", so a
                    // 10-character name shows as 7 characters and the ellipsis.
                    if ((name = packet.readString()).length() > 7) {
                        name = name.substring(0, 7) + "...";
                    }

                    int x = packet.readShort();
                    int y = packet.readShort();
                    Vec2 tilePos;
                    Vec2 pos = new Vec2(x, y);
                    // Integer division by 16 gives the tile shown in the label, so pixel (200, 72)
                    // becomes tile (12, 4); the unscaled pixel position is what gets stored.
                    tilePos = new Vec2(x / 16, y / 16);
                    StringBuffer buffer;
                    (buffer = new StringBuffer()).append(RichText.colorTag(this.menu.frameColor));
                    buffer.append(name);
                    buffer.append(RichText.locateTag(GameConfig.boardWidth / 2));
                    buffer.append(tilePos.toString());
                    RichText label = RichText.create(buffer.toString(), this.menu.width);
                    this.menu.addCustomItem(label);
                    // The key i matches the menu row because the menu was cleared first, which is
                    // what lets moveToNpc look a position up by selected index.
                    this.npcPositions.put(new Integer(i), pos);
                }

                this.closable = true;
                return true;
            default:
                return false;
        }
    }

    /*
        关闭面板，让玩家走向所选NPC的位置
     */
    private void moveToNpc() {
        UiManager.getInstance().goBackAndRefresh();

        // The selected row doubles as the key into npcPositions.
        int selectedIndex = this.menu.getSelectedIndex();
        Integer key = new Integer(selectedIndex);
        Vec2 target = (Vec2) this.npcPositions.get(key);
        GameCanvas.player.clearTarget();
        GameCanvas.player.walkTo(target, 0);
    }
}
