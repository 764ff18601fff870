/*
 * Shows one entity's equipped items and six stats, and links to two sibling tab screens. The
 * constructor builds a PlayerInfo panel for the entity and sends request 4061 with its id.
 * handleMessage then fills the Stats, the item list and the portrait sprite from the 4062 reply.
 * loadResources binds the labels, the ten slot grids, the tab bar and the portrait. refreshLabels
 * reads those bound controls, so it can run only after loadResources. onData swaps in newer Stats
 * for the same entity.
 */
package unnamed;

import java.util.Vector;
import ixvobex.GameCanvas;
import ixvobex.PacketSender;
import ixvobex.UiManager;

public final class HomeScreen extends ScreenBase
{
    /**
     * Ten grids bound to controls 10216 to 10225; an item is drawn into the grid whose index
     * equals its typeCode.
     */
    private ItemGrid[] slots;
    private SegmentedTabBar tabs;
    private PageLabel statLabel1;
    private PageLabel statLabel2;
    private PageLabel statLabel3;
    private PageLabel statLabel4;
    private PageLabel statLabel5;
    private PageLabel statLabel6;
    private FramedPanel portrait;
    /**
     * Cached status screen, created on the first visit to tab 1 and reused afterwards; it is also
     * handed to the character screen so the two can link to each other.
     */
    public ScreenBase secondTab;
    public ScreenBase firstTab;
    /**
     * Holds the viewed entity; its attributes field is the entity id used for the request and for
     * matching in onData.
     */
    private BattleUnit panel;
    private Stats state;
    private boolean requested;
    /**
     * Items parsed from each 4062 reply; they are appended and never cleared here.
     */
    private Vector entries;

    HomeScreen(int entityId, int spawnType, String name)
    {
        slots = new ItemGrid[10];
        secondTab = null;
        firstTab = null;
        state = null;
        requested = false;
        entries = new Vector();
        panel = new PlayerInfo(5, 0, 0, name);
        // When the id matches the local player, the panel copies that player; otherwise it becomes
        // a blank level-1 unit with the given id and the spawn type's look.
        if (entityId == GameCanvas.player.attributes) {
            ((PlayerInfo)panel).copyFrom(GameCanvas.player);
        } else {
            panel.reset(name, 1, 0, 0, 0, 0, 0, 0, 0, 0);
            panel.attributes = entityId;
            panel.initFromSpawn(spawnType, 0, 0);
        }
        // Falls back to empty Stats when the panel has no owner, so the labels still have values
        // to print.
        state = panel.getOwner();
        if (state == null) {
            state = new Stats();
        }
        // Forcing the id to the entity id lets onData accept later Stats for this entity.
        state.id = panel.attributes;
        if (!requested)
        {
            int i = panel.attributes;
            // Sends the entity id under command 4061 and passes 4062, the reply command parsed in
            // handleMessage, to the message box.
            PacketWriter w = new PacketWriter();
            w.writeId(4061);
            w.writeInt(i);
            w.send(GameCanvas.connection);
            UiManager.showMessage(null, (short)4062);
            requested = true;
        }
        titleBgEnabled = true;
        hasSideBars = true;
    }

    public final void onSelectionChanged(int preIndex)
    {
        switch(preIndex)
        {
            // Selection 19 returns to the previous screen.
            case 19:
                UiManager.getInstance().goBack();
                break;
        }
    }

    public final void onAction(byte buttonId, Widget w)
    {
        StatusScreen statusPage;
        if (buttonId == 23)
        {
            // Tab 0 opens the character screen and tab 1 the status screen; index 2 is this
            // screen, so it does nothing.
            switch(tabs.getSelectedIndex())
            {
                case 0:
                    if (firstTab != null)
                    {
                        UiManager.getInstance().setScreen(firstTab, true);
                        return;
                    }
                    // Created once, linked back to this screen and to the status tab, then cached
                    // in firstTab so later presses reuse it.
                    CharacterScreen personalPage = new CharacterScreen(panel);
                    personalPage.tradeWindow = this;
                    personalPage.bagWindow = secondTab;
                    personalPage.onData(getParent());
                    UiManager.getInstance().showScreen(personalPage, "06_1");
                    firstTab = personalPage;
                    return;
                case 1:
                    if (secondTab != null)
                    {
                        UiManager.getInstance().setScreen(secondTab, true);
                        return;
                    }
                    // Same pattern as tab 0, cached in secondTab.
                    statusPage = new StatusScreen(panel);
                    statusPage.battleScreen = firstTab;
                    statusPage.socialScreen = this;
                    statusPage.onData(getParent());
                    UiManager.getInstance().showScreen(statusPage, "06_2");
                    secondTab = statusPage;
                    break;
            }
            return;
        }
        // Button 2 is a press on an equipment slot grid.
        if (buttonId == 2)
        {
            ItemGrid se = (ItemGrid)w;
            // slot controls are numbered from 10216
            int typeCode = se.kind - 10216;
            Item entry = null;
            // The loop stops at the first item with a matching typeCode. If nothing matches, entry
            // keeps the last item examined, so the next check discards it; an empty list leaves
            // entry null.
            for (int i = 0; i < entries.size() && (entry = (Item)entries.elementAt(i)).typeCode != typeCode; i++) {
                ;
            }
            if (entry != null && entry.typeCode != typeCode) {
                entry = null;
            }
            Item info = entry;
            if (info != null)
            {
                UiManager.getInstance();
                UiManager.showPagedList(info.getTooltip(), this);
                // With no tooltip loaded yet, it asks for item details by the local player's id
                // and the item's uniqueId, and shows a wait message coded 2513.
                if (info.tooltip == null) {
                    PacketSender.sendItemDetailRequest(GameCanvas.player.attributes, info.uniqueId);
                    UiManager.getInstance();
                    UiManager.showMessages("正在请求详细查看信息...", new short[] {2513});
                }
            }
        }
    }

    public final boolean handleMessage(PacketReader packet)
    {
        short command;
        switch(command = packet.getCommand())
        {
            // The reply starts with the id and six stats, then a count byte and that many items.
            // The reads must stay in the sender's exact order, because nothing in the stream marks
            // where fields begin.
            case 4062:
                state.id = packet.readInt();
                state.level = packet.readByte();
                state.hp = packet.readInt();
                state.mp = packet.readInt();
                state.attack = packet.readInt();
                state.defense = packet.readInt();
                state.speed = packet.readInt();
                byte count = packet.readByte();
                for (int i = 0; i < count; i++)
                {
                    Item item = new Item();
                    item.uid = packet.readInt();
                    // The cast keeps only the low 16 bits of uid, so uid 70000 gives templateId
                    // 4464.
                    item.templateId = (short)item.uid;
                    item.slotIndex = packet.readInt();
                    item.uniqueId = packet.readInt();
                    item.name = packet.readString();
                    item.grade = packet.readByte();
                    item.quality = packet.readByte();
                    item.typeCode = packet.readByte();
                    item.requiredLevel = packet.readByte();
                    item.catalogType = packet.readByte();
                    item.bindFlags = packet.readByte();
                    item.price = packet.readInt();
                    item.jobRequirement = packet.readByte();
                    item.setExpire(packet.readByte(), packet.readInt());
                    // Only catalog types 1 and 9 carry the extended block of enhancement,
                    // durability, weight, sprites, stat bits and inlays.
                    if (item.getCatalogType() == 1 || item.getCatalogType() == 9)
                    {
                        item.enhanceLevel = packet.readByte();
                        item.durability = packet.readShort();
                        item.weight = packet.readShort();
                        item.extraFlag = packet.readByte();
                        item.spriteCount = packet.readByte();
                        item.readSpriteKinds(packet, item.spriteCount);
                        item.readStatBits(packet);
                        // The inlay count sizes the inlays array before it is filled; each inlay
                        // then reads a short, a string, a byte and two stat deltas.
                        byte slots = packet.readByte();
                        item.setInlaySlots(slots);
                        for (int j = 0; j < slots; j++)
                        {
                            item.inlays[j] = new StatBlock();
                            item.inlays[j].spare = packet.readShort();
                            item.inlays[j].name = packet.readString();
                            item.inlays[j].tier = packet.readByte();
                            item.inlays[j].applyStatDelta(packet);
                            item.inlays[j].applyStatDelta(packet);
                        }
                    }
                    entries.addElement(item);
                }
                // After the items come the animation id and unit type. The old body overlay is
                // removed first; then the body is read again after initFromSpawn and added back.
                state.animId = packet.readByte();
                panel.animId = state.animId;
                panel.unitType = packet.readByte();
                removeOverlay(panel.body);
                panel.initFromSpawn(panel.unitType, 0, panel.animId);
                AnimationSprite anim = panel.body;
                // Bottom-centred in the portrait, 6 px above its bottom edge: with left 10, width
                // 60, top 20 and height 80 it sits at (40, 94).
                anim.setPosition(portrait.left + portrait.width / 2, portrait.top + portrait.height - 6);
                anim.setAnimation(1);
                addOverlay(anim);
                refreshLabels();
                return true;
        }
        return false;
    }

    public final boolean loadResources()
    {
        ((PageLabel)findControl(613)).setText("");
        ((PageLabel)findControl(614)).setText("");
        ((PageLabel)findControl(615)).setText("");
        ((PageLabel)findControl(616)).setText("");
        ((PageLabel)findControl(617)).setText("");
        ((PageLabel)findControl(618)).setText("");
        // Each grid gets a tip in palette colour 0, taken from the slot name at the same index, so
        // slotNames needs at least ten entries.
        for (int i = 0; i < slots.length; i++)
        {
            slots[i] = (ItemGrid)findControl(i + 10216);
            String s = EquipmentManager.slotNames[i];
            slots[i].tipDrawable = RichText.create(RichText.colorTag(GameConfig.palette[0]) + s, GameConfig.smallFont.stringWidth(s));
        }
        tabs = (SegmentedTabBar)findControl(604);
        tabs.setItems(tabs.width, 3, new String[] {
                        "战斗", "社交", "竞技"
                }, new byte[] {
                8, 7, 9
        });
        // Index 2 is the third tab, which is this screen.
        tabs.setSelectedIndex(2);
        statLabel1 = (PageLabel)findControl(613);
        statLabel2 = (PageLabel)findControl(614);
        statLabel3 = (PageLabel)findControl(615);
        statLabel4 = (PageLabel)findControl(616);
        statLabel5 = (PageLabel)findControl(617);
        statLabel6 = (PageLabel)findControl(618);
        portrait = (FramedPanel)findControl(10063);
        refreshLabels();
        titleVisible = true;
        selectControl(tabs);
        return super.loadResources();
    }

    public final void onData(Object data)
    {
        if (data instanceof Stats)
        {
            Stats incoming = (Stats)data;
            // Stats for any other id are dropped, which keeps the labels tied to the panel's
            // entity.
            if (incoming.id == panel.attributes) {
                state = incoming;
                // Stats are refreshed only when the incoming Stats matches the entity shown;
                // data for anyone else is ignored.
                refreshLabels();
            }
        }
    }

    private void refreshLabels()
    {
        Item item;
        RichText n;
        // Each item is drawn into slots[typeCode], so a typeCode outside 0 to 9 throws.
        for (int i = 0; i < entries.size(); i++)
        {
            item = (Item)entries.elementAt(i);
            n = item.getNameLabel();
            UiManager.showItem(slots[item.typeCode], 0, item, n);
        }
        // Each stat is shown as plain decimal text.
        statLabel1.setText("" + state.level);
        statLabel2.setText("" + state.hp);
        statLabel3.setText("" + state.mp);
        statLabel4.setText("" + state.attack);
        statLabel5.setText("" + state.defense);
        statLabel6.setText("" + state.speed);
    }
}
