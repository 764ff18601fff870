package unnamed;

import ixvobex.GameCanvas;
import ixvobex.UiManager;

/**
 * The first page ("战斗") of the character sheet on ui "06_1": a unit's name and combat figures.
 * StatusScreen ("06_2") and HomeScreen ("06_3") are the other two tabs; bagWindow and tradeWindow
 * hold them once built, so switching tabs reuses the instances.
 */
public final class CharacterScreen extends ScreenBase {
    /**
     * tradeWindow ends up holding the HomeScreen tab and bagWindow the StatusScreen tab.
     */
    public ScreenBase tradeWindow = null;
    public ScreenBase bagWindow = null;
    private BattleUnit unit;
    private Stats stats;
    private SegmentedTabBar tabBar;
    private TextItem nameLabel;
    private PageLabel[] statLabels = new PageLabel[7];

    /**
     * The unit's own Stats are shown when it has them; otherwise a blank one carrying the unit's
     * id waits for a matching Stats through onData. The unit's figures are asked for once (4061,
     * the request of HomeScreen) and taken from the head of the 4062 reply.
     */
    public CharacterScreen(BattleUnit unit) {
        this.unit = unit;
        this.stats = unit.getOwner();
        if (this.stats == null) {
            this.stats = new Stats();
        }
        // Set even when the unit had its own Stats, so handleMessage and onData both match on
        // unit.attributes.
        this.stats.id = unit.attributes;
        PacketWriter w = new PacketWriter();
        w.writeId(4061);
        w.writeInt(unit.attributes);
        w.send(GameCanvas.connection);
        UiManager.showMessage(null, (short)4062);
        titleBgEnabled = true;
        hasSideBars = true;
    }

    /**
     * 4062 (laid out in HomeScreen.handleMessage): int id, byte level, int hp, int mp, int
     * attack, int defense, int speed; the equipped items after them are HomeScreen's and are
     * left unread.
     */
    public final boolean handleMessage(PacketReader packet) {
        if (packet.getCommand() != 4062) {
            return false;
        }
        // A reply for another unit is consumed without being applied and without reading the rest
        // of it.
        if (packet.readInt() == this.stats.id) {
            this.stats.level = packet.readByte();
            this.stats.hp = packet.readInt();
            this.stats.mp = packet.readInt();
            this.stats.attack = packet.readInt();
            this.stats.defense = packet.readInt();
            this.stats.speed = packet.readInt();
            // nameLabel is null until loadResources, which fills the labels itself.
            if (this.nameLabel != null) {
                this.refreshLabels();
            }
        }
        return true;
    }

    /**
     * Controls: 603 the tab bar, 616 the name, 606 to 612 the level, hp, mp, attack, defense,
     * magic defense and speed.
     */
    public final boolean loadResources() {
        this.tabBar = (SegmentedTabBar)this.findControl(603);
        // Tab 0 is this screen; onAction opens tab 1 or 2 when code 23 arrives.
        this.tabBar.setItems(this.tabBar.width, 3, new String[]{"战斗", "社交", "竞技"}, new byte[]{8, 7, 9});
        this.tabBar.setSelectedIndex(0);
        this.nameLabel = (TextItem)this.findControl(616);
        for (int i = 0; i < this.statLabels.length; i++) {
            this.statLabels[i] = (PageLabel)this.findControl(606 + i);
        }
        this.refreshLabels();
        this.titleVisible = true;
        this.selectControl(this.tabBar);
        return super.loadResources();
    }

    public final void onSelectionChanged(int key) {
        switch (key) {
            case 19:
                UiManager.getInstance().goBack();
            default:
                break;
        }
    }

    public final void onAction(byte code, Widget widget) {
        if (code == 23) {
            switch (this.tabBar.getSelectedIndex()) {
                case 1:
                    if (this.bagWindow != null) {
                        UiManager.getInstance().setScreen(this.bagWindow, true);
                    } else {
                        StatusScreen statusScreen = new StatusScreen(this.unit);
                        // Each new tab is given this screen and the other tab, if already built,
                        // along with the same parent.
                        statusScreen.battleScreen = this;
                        statusScreen.socialScreen = this.tradeWindow;
                        statusScreen.setParent(this.getParent());
                        UiManager.getInstance().showScreen(statusScreen, "06_2");
                        // Kept only after showScreen, so later selections of tab 1 reuse this
                        // instance through setScreen.
                        this.bagWindow = statusScreen;
                    }
                    break;
                case 2:
                    if (this.tradeWindow != null) {
                        UiManager.getInstance().setScreen(this.tradeWindow, true);
                    } else {
                        HomeScreen homeScreen = new HomeScreen(this.unit.attributes, this.unit.unitType, this.unit.label);
                        homeScreen.firstTab = this;
                        homeScreen.secondTab = this.bagWindow;
                        homeScreen.setParent(this.getParent());
                        UiManager.getInstance().showScreen(homeScreen, "06_3");
                        this.tradeWindow = homeScreen;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A screen passed in becomes the one to go back to; a Stats for this unit replaces the shown
     * figures.
     */
    public final void onData(Object data) {
        if (data instanceof ScreenBase) {
            // This parent is later handed to the other tabs when they are built.
            this.setParent((ScreenBase)data);
        } else if (data instanceof Stats && ((Stats)data).id == this.stats.id) {
            this.stats = (Stats)data;
            if (this.nameLabel != null) {
                this.refreshLabels();
            }
        }
    }

    private void refreshLabels() {
        this.nameLabel.setText(this.unit.label);
        // A level of 0 means 4062 has not filled it yet, so the unit's own level is shown.
        this.statLabels[0].setText(String.valueOf(this.stats.level != 0 ? this.stats.level : this.unit.level));
        this.statLabels[1].setText(String.valueOf(this.stats.hp));
        this.statLabels[2].setText(String.valueOf(this.stats.mp));
        this.statLabels[3].setText(String.valueOf(this.stats.attack));
        this.statLabels[4].setText(String.valueOf(this.stats.defense));
        // 4062 carries no magic defense, so this shows whatever the Stats already held.
        this.statLabels[5].setText(String.valueOf(this.stats.magicDefense));
        this.statLabels[6].setText(String.valueOf(this.stats.speed));
    }
}
