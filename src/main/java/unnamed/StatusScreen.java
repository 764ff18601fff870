/*
 * Shows a player's guild name, title, guild role, level and coins, and acts as the middle of three
 * tab screens. The constructor requests the data from the server, and handleMessage applies reply
 * 2109 only if the id matches. The other two tabs are created the first time they are chosen and
 * then reused. Each new tab is linked back to this screen and to its sibling, and shares this
 * screen's parent.
 */
package unnamed;

import ixvobex.GameCanvas;
import ixvobex.UiManager;

public final class StatusScreen extends ScreenBase {
    private SegmentedTabBar tabBar;
    private TextItem nameLabel;
    private TextItem guildLabel;
    private TextItem rankLabel;
    private PageLabel coinLabel;
    private PageLabel levelLabel;
    /**
     * These start null and are set in onAction the first time tab 0 or tab 2 is opened. Later tab
     * switches reuse the cached screen instead of building a new one.
     */
    public ScreenBase battleScreen = null;
    public ScreenBase socialScreen = null;
    private BattleUnit player;
    private Stats playerData = null;
    /**
     * The flag is set once the status request has been sent. It is an instance field and starts
     * false, so each new screen sends exactly one request.
     */
    private boolean initialized = false;

    /**
     * Asks the server (2108) for this player's status once, on construction, and waits for reply
     * 2109. If no player data exists, a blank Stats is used so that the id is still available
     * for matching the reply.
     */
    StatusScreen(BattleUnit player) {
        this.player = player;
        this.playerData = player.getOwner();
        if (playerData == null) {
            playerData = new Stats();
        }
        playerData.id = player.attributes;
        if (!initialized) {
            int playerId = player.attributes;
            PacketWriter packet = new PacketWriter();
            packet.writeId(2108);
            packet.writeInt(playerId);
            packet.send(GameCanvas.connection);
            UiManager.showMessage(null, (short) 2109);
            initialized = true;
        }

        titleBgEnabled = true;
        hasSideBars = true;
    }

    public final boolean handleMessage(PacketReader packet) {
        short cmd;
        // Both switches test the same command, so any 2109 reply returns true whether or not its
        // id matches. All other commands return false.
        switch (cmd = packet.getCommand()) {
            case 2109:
                StatusScreen statusScreen = this;
                PacketReader packet2 = packet;

                switch (cmd = packet2.getCommand()) {
                    case 2109:
                        int id = packet2.readInt();
                        if (statusScreen.playerData.id == id) {
                            statusScreen.player.guildName = packet2.readString();
                            // The server sends "0" for a missing guild name or title, and it is
                            // shown as an empty string.
                            if (statusScreen.player.guildName.equals("0")) {
                                statusScreen.player.guildName = "";
                            }

                            statusScreen.player.title = packet2.readString();
                            if (statusScreen.player.title.equals("0")) {
                                statusScreen.player.title = "";
                            }

                            // The payload order is id, guild name, title, rank byte, level int and
                            // coin int. The reading order has to match it exactly.
                            statusScreen.player.rank = packet2.readByte();
                            statusScreen.playerData.level = packet2.readInt();
                            statusScreen.player.coins = packet2.readInt();
                            statusScreen.refreshLabels();
                        }
                    default:
                        return true;
                }
            default:
                return false;
        }

    }

    @Override
    public final boolean loadResources() {
        ((TextItem)this.findControl(617)).setText("");
        ((TextItem)this.findControl(616)).setText("");
        ((TextItem)this.findControl(618)).setText("");
        ((TextItem)this.findControl(621)).setText("");
        ((TextItem)this.findControl(622)).setText("");
        ((PageLabel)this.findControl(628)).setText("");
        this.tabBar = (SegmentedTabBar)this.findControl(603);
        // Index 1 is this screen, so it starts selected. onAction opens the other two tabs.
        this.tabBar.setItems(this.tabBar.width, 3, new String[]{"战斗", "社交", "竞技"}, new byte[]{8, 7, 9});
        this.tabBar.setSelectedIndex(1);
        this.nameLabel = (TextItem)this.findControl(617);
        this.guildLabel = (TextItem)this.findControl(616);
        this.rankLabel = (TextItem)this.findControl(618);
        this.findControl(621);
        this.findControl(622);
        this.coinLabel = (PageLabel)this.findControl(628);
        this.levelLabel = (PageLabel)this.findControl(10106);
        this.refreshLabels();
        this.titleVisible = true;
        this.selectControl(this.tabBar);
        return super.loadResources();
    }

    public final void onSelectionChanged(int i) {
        switch (i) {
            case 19:
                UiManager.getInstance().goBack();
            default:
                break;
        }
    }

    public final void onAction(byte code, Widget widget) {
        if (code == 23) {
            // Code 23 reacts to a tab change: 0 opens the character screen, 2 opens the home
            // screen, and 1 or any other index does nothing. The home screen's first tab is
            // whatever battle screen exists at that moment, which may still be null.
            int index = this.tabBar.getSelectedIndex();
            StatusScreen statusScreen = this;
            switch (index) {
                case 0:
                    if (statusScreen.battleScreen != null) {
                        UiManager.getInstance().setScreen(statusScreen.battleScreen, true);
                    } else {
                        CharacterScreen characterScreen = new CharacterScreen(statusScreen.player);
                        characterScreen.tradeWindow = statusScreen.socialScreen;
                        characterScreen.bagWindow = statusScreen;
                        characterScreen.setParent(statusScreen.getParent());
                        UiManager.getInstance().showScreen(characterScreen, "06_1");
                        statusScreen.battleScreen = characterScreen;
                    }
                    break;
                case 1:
                default:
                    return;
                case 2:
                    if (statusScreen.socialScreen != null) {
                        UiManager.getInstance().setScreen(statusScreen.socialScreen, true);
                    } else {
                        HomeScreen homeScreen = new HomeScreen(statusScreen.player.attributes, statusScreen.player.unitType, statusScreen.player.label);
                        homeScreen.secondTab = statusScreen;
                        homeScreen.firstTab = statusScreen.battleScreen;
                        homeScreen.setParent(statusScreen.getParent());
                        UiManager.getInstance().showScreen(homeScreen, "06_3");
                        statusScreen.socialScreen = homeScreen;
                    }
            }

        }
    }

    /**
     * Control 617 shows the guild name, 616 the title, 618 the role name for the rank byte, 628
     * the level and 10106 the coins.
     */
    private void refreshLabels() {
        this.nameLabel.setText(this.player.guildName);
        this.guildLabel.setText(this.player.title);
        this.rankLabel.setText(GuildRole.getRoleName(this.player.rank));
        this.coinLabel.setText(String.valueOf(playerData.level));
        this.levelLabel.setText(String.valueOf(player.coins));
    }
}
