/*
 * Runs the game's pop-up option menu: one screen whose single OptionList is refilled by showMenu
 * for the main menu, numbered submenus, player-interaction menus and server-supplied VIP, repair
 * and recharge lists. handleMessage turns three server packets into custom menus, recording each
 * option's server id by its text in vipMenuIds or rechargeIds. onAction reads the selected text
 * and either opens another menu in the same window or closes it. It then runs the matching action,
 * and for VIP, repair and recharge menus it looks the id back up and sends a reply packet.
 * menuType, targetId and targetName keep the context of the last showMenu call for that step.
 */
package unnamed;

import java.util.Hashtable;

import ixvobex.AccountInfo;
import ixvobex.GameCanvas;
import ixvobex.MyMIDlet;
import ixvobex.PacketSender;
import ixvobex.SaveManager;
import ixvobex.UiManager;

public final class ConfirmWindow extends ScreenBase {
    /**
     * Kind of menu currently shown: 1 and 3 are the player-interaction lists, 4 is the main menu,
     * 64 to 79 pick a row of subMenuItems, 5 is the server recharge list, 20736 and 20992 are the
     * two server VIP lists and 25088 is the recharge amount list.
     */
    private int menuType;

    /**
     * Looked up once in loadResources and reused by every showMenu call, so showMenu must not run
     * before loadResources.
     */
    private OptionList menu;
    /**
     * Unit id passed to the last showMenu call; the interaction actions and the menuType 5 reply
     * packet send it to the server.
     */
    private int targetId = 0;
    /**
     * Name passed to the last showMenu call, used as the recipient for friend requests, mail and
     * private chat.
     */
    private String targetName = "";

    /**
     * Each label carries its shortcut digit between dashes; showMenu takes the digit as the item
     * id, and the text after the last dash sets the menu width.
     */
    private static final String[] mainMenuItems = new String[]{
            "-1-VIP菜单",
            "-2-道具商城",
            "-3-游戏充值",
            "-4-奖品兑换",
            "-5-玩法查询",
            "-6-夺宝乱斗",
            "-7-公会夺旗",
            "-8-系统设置",
            "-0-角色菜单"};
    /**
     * Indexed by the low four bits of a menuType in the 64 to 79 range, so type 66 shows row 2 and
     * type 71 shows row 7. Rows are shared static arrays, and showMenu rewrites the first entry of
     * row 3 in place.
     */
    private static final String[][] subMenuItems = new String[][]{
            new String[0],
            new String[0],
            new String[]{"-1-移动充值", "-2-联通充值", "-3-电信充值"},
            new String[]{"-1-玩家屏蔽", "-2-游戏设置", "-3-脱离卡死", "-4-修改密码", "-5-更换角色", "-6-退出游戏"},
            new String[]{"-1-人物属性", "-2-称号"},
            new String[]{"-1-NPC列表", "-2-周围玩家", "-3-当前地图", "-4-世界地图"},
            new String[]{"-1-关系列表", "-2-公会面板"},
            new String[]{"-1-邀请加入", "-2-查看队伍", "-3-离开队伍"},
            new String[0],
            new String[0]};

    /**
     * Option id whose selection shows pendingText in a paged list instead of opening a screen;
     * both are filled from the tail of packet 4456.
     */
    private int pendingId = -1;
    private String pendingText = "";
    /**
     * Maps the plain option text to its server id for the two VIP menus. Entries are never
     * removed, and a later option with the same text replaces the earlier id.
     */
    private Hashtable vipMenuIds = new Hashtable();
    /**
     * Maps the plain option text from packet 2101 to its recharge id, read back when an item of
     * menuType 5 is picked.
     */
    private Hashtable rechargeIds = new Hashtable();
    /**
     * Static, so the carrier chosen in the carrier submenu is still set when a later amount item
     * builds its RechargeForm.
     */
    private static String chargeChannel = null;
    private static short rechargeAmount = 0;

    public ConfirmWindow() {
        super(0, 0, 0, -1);
    }

    /**
     * The base class must load first so that control 1701 exists. The main menu (type 4) is then
     * shown at once, so the window opens on it.
     */
    public final boolean loadResources() {
        enabled2 = false;
        titleVisible = true;

        super.loadResources();

        menu = (OptionList) findControl(1701);
        showMenu(4, -1, "", null);

        return true;
    }

    /**
     * Picks the item list for menuType, then sizes, styles, centres and fills the shared
     * OptionList. The type 1 and 3 lists differ only in the team-up entry. customItems is used
     * only when menuType matches none of the fixed lists. A type that yields no list leaves the
     * menu cleared and the window not closable.
     */
    public final void showMenu(int menuType, int targetUnitId, String targetUnitName, String[] customItems) {
        // Invalidate and clear first, so even the early return below leaves no items from the
        // previous menu.
        invalidate();
        menu.clear();
        this.menuType = menuType;
        this.targetId = targetUnitId;
        this.targetName = targetUnitName;

        String[] menuItems = null;
        if (menuType == 1) {
            menuItems = new String[]{"-1-查看","-2-交易","-3-伙伴","-5-组队","-6-好友","-7-邮件","-8-入会","-9-任务","-0-私聊"};
        } else if (menuType == 3) {
            menuItems = new String[]{"-1-查看","-2-交易","-3-伙伴","-6-好友","-7-邮件","-8-入会","-9-任务","-0-私聊"};
        }
        else if (menuType == 4) {
            menuItems = mainMenuItems;
        } else if (menuType >> 4 == 4) {
            //子菜单
            menuItems = subMenuItems[menuType & 0xf];
            // Toggles the label of the first settings entry to match the current mode. Only the
            // row whose first label ends with the matching character changes, so other submenu
            // rows are left alone.
            if (GameCanvas.settings.playerMode == 0) {// 当前【玩家屏蔽】

                if (menuItems[0].endsWith("蔽")) {
                    menuItems[0] = "-1-玩家显示";
                }
            } else {//当前【玩家显示】
                if (menuItems[0].endsWith("示")) {
                    menuItems[0] = "-1-玩家屏蔽";
                }
            }
        } else if (customItems != null) {
            menuItems = customItems;
        }
        // Reached for an unknown menuType with no customItems.
        if (menuItems == null) {
            closable = false;
            return;
        }

        closable = true;

        // Width depends on the first label only. For "-1-VIP菜单" the last dash is at index 2 and
        // the text after it has 5 characters, so the width is 128. For "-1-查看" the text has 2
        // characters, so the width is 100. The server recharge list (type 5) always gets 238.
        int length = 0;
        int splitIndex = menuItems[0].lastIndexOf('-');
        if (splitIndex != -1) {
            length = menuItems[0].substring(splitIndex + 1).length();
        } else {
            length = menuItems[0].length();
        }

        menu.width = (menuType == 5 ? 238 : length >= 4 ? 128 : 100);
        // One row per item plus 20 pixels of frame. With nine items and an item height of 20, this
        // gives 9*20+16+4 = 200.
        menu.height = menuItems.length * menu.itemHeight + 16 + 4;
        menu.setSkin(2);
        menu.updateFont();
        menu.enableStructuredItems(true);
        menu.setItems(menuItems);
        menu.iconX = 6;
        menu.iconY = 1;
        menu.setPadding(-3, 3, 0, 0);
        menu.setFlag(134217728, true);
        menu.setFlag(4, true);

        SpriteImage huawen = SpriteImage.acquireUncounted("uires/_huawen200");
        // Draws the ornament near the bottom-right corner, using the size set just above, so it
        // must follow the width and height assignments.
        menu.setTip(huawen, menu.width - 9, menu.height - 8, 40);

        // Logs a warning when the list has more than ten entries, since only the digits 0 to 9
        // exist as shortcuts.
        WarningLog.warnIf(menuItems.length <= 10, "有快捷键的弹出菜单不多于10项选择！");

        SpriteImage[] optionIcons = new SpriteImage[menuItems.length];
        Integer[] optionIds = new Integer[menuItems.length];
        SpriteImage icon18 = SpriteImage.acquireUncounted("uires/_anniu18");
        // Each item's id is the digit from its label. Digits 1 to 9 map to slots 0 to 8 and digit
        // 0 maps to slot 9, so "-0-角色菜单" takes the tenth slot.
        for (int j = 0; j < optionIds.length; j++) {
            optionIcons[j] = icon18;
            int optionId = menu.getItemId(j);
            optionIds[j] = new Integer(optionId == 0 ? 9 : optionId - 1);
        }

        // Centres the menu. The horizontal position uses the board width and the vertical position
        // uses the screen width.
        menu.left = (GameConfig.boardWidth - menu.width) / 2;
        menu.top = (GameConfig.screenWidth - menu.height) / 2;
        menu.updateFont();

        menu.setIcons(optionIcons, optionIds);
        UiManager.getInstance();
        UiManager.refreshScreen();
    }

    /**
     * Treats a pointer event on element 0 whose point falls outside the menu rectangle as element
     * 19, which closes the window. For a menu with left 70 and width 100, a touch at x 200 is past
     * 170 and closes it. A y of -1 never counts as outside.
     */
    public final void onLayout(int layoutId, int elementIndex, int pointerX, int pointerY, int eventType) {
        int mappedIndex = elementIndex;
        int targetX = pointerX;
        int targetY = pointerY;
        if (elementIndex == 0 && Util.shareFlagN(pointerX, pointerY)) {
            int touchX = Util.stripFlags(pointerX);
            int touchY = Util.stripFlagsCopy(pointerY);
            if (touchY != -1
                    && (touchY > menu.top + menu.height
                    || touchY < menu.top
                    || touchX > menu.left + menu.width
                    || touchX < menu.left)) {
                mappedIndex = 19;
                targetX = -1;
                targetY = -1;
            }
        }
        // The base class gets the remapped index and the cleared coordinates, so it handles the
        // outside tap as element 19 and not as a hit on the list.
        super.onLayout(layoutId, mappedIndex, targetX, targetY, eventType);
        switch (mappedIndex) {
            case 19:
                UiManager.getInstance().openScreen(-1);//关闭当前界面
                break;
            default:
        }
    }

    /**
     * Builds a menu from three server packets and returns false for any other command, meaning it
     * was not handled here. Each option is stored by its plain text before the "-N-" prefix is
     * added; onAction compares against this same plain form.
     */
    public final boolean handleMessage(PacketReader readUtil) {
        short packetId = readUtil.getCommand();
        switch (packetId) {
            // Layout: target player id, option count byte, then an int id and a string per option.
            // The player id becomes targetId and is sent back in the menuType 5 reply.
            case 2101: {
                int playerId = readUtil.readInt();
                byte optionCount = readUtil.readByte();
                String[] options = new String[optionCount];
                for (int i = 0; i < optionCount; i++) {
                    int rechargeId = readUtil.readInt();
                    options[i] = readUtil.readString();
                    rechargeIds.put(options[i], new Integer(rechargeId));
                    // The tenth option is labelled 0 so that its shortcut digit maps to slot 9 in
                    // showMenu.
                    int numericLabel = i + 1;
                    if (numericLabel == 10) {
                        numericLabel = 0;
                    }
                    options[i] = new StringBuffer().append("-").append(numericLabel).append("-").append(options[i]).toString();
                }
                showMenu(5, playerId, "", options);
                break;
            }
            // Same option layout without the player id, followed by an extra id and text. Here a
            // tenth option gets the label "-10-", because the wrap to 0 used above is not applied.
            case 4456: {
                byte optionCount = readUtil.readByte();
                String[] options = new String[optionCount];
                for (int i = 0; i < optionCount; i++) {
                    int optionId = readUtil.readInt();
                    String optionText = readUtil.readString();
                    vipMenuIds.put(optionText, new Integer(optionId));
                    options[i] = new StringBuffer().append("-").append(i + 1).append("-").append(optionText).toString();
                }
                // These trailing fields come after the options and are read only for this packet.
                pendingId = readUtil.readInt();
                pendingText = readUtil.readString();
                showMenu(20736, 0, "vip", options);
                break;
            }
            // Same option layout as 4456 but with no trailing fields. It shares vipMenuIds with
            // that packet and shows menuType 20992.
            case 4458: {
                byte optionCount = readUtil.readByte();
                String[] options = new String[optionCount];
                for (int i = 0; i < optionCount; i++) {
                    int optionId = readUtil.readInt();
                    String optionText = readUtil.readString();
                    vipMenuIds.put(optionText, new Integer(optionId));
                    options[i] = new StringBuffer().append("-").append(i + 1).append("-").append(optionText).toString();
                }
                showMenu(20992, 0, "vip", options);
                break;
            }
            default:
                return false;
        }
        return true;
    }

    /**
     * Handles only action type 1, a confirmed choice. The selected text decides the action, but
     * several labels are guarded by player.isEnabled(), and a guarded label whose guard fails
     * falls through to later branches. After the label chain, the menuType decides whether a
     * server id is also looked up and sent.
     */
    public final void onAction(byte actionType, Widget issuer) {
        if (actionType == 1) {
            final String selectedItem = menu.getSelectedItem();

            int targetUnitId;
            PacketWriter out;
            ChatInputForm userInfo;
            // Labels that open another menu, and picks made in the VIP, carrier and amount menus
            // (types 20736, 66, 25088), keep the window open so the next showMenu reuses it. Every
            // other pick closes the window before its action runs.
            if (selectedItem.equals("VIP菜单") || selectedItem.equals("个人相关") || selectedItem.equals("社交互动")
                    || selectedItem.equals("游戏充值") || selectedItem.equals("信息导航") || selectedItem.equals("队伍管理")
                    || selectedItem.equals("系统设置") || selectedItem.equals("任务列表") || menuType == 20736 || menuType == 66||menuType==25088) {
                //二级菜单，或三级折叠菜单
            } else {
                //其它都是一级菜单
                UiManager.getInstance().openScreen(-1);//关闭当前界面
            }

            // Asks the server for the VIP option list with the player id, then shows a message
            // tied to command 4456. handleMessage turns that reply into the 20736 menu.
            if (selectedItem.equals("VIP菜单") && GameCanvas.player.isEnabled()) {
                targetUnitId = GameCanvas.player.attributes;
                out = new PacketWriter();
                out.writeId(4452);
                out.writeInt(targetUnitId);
                out.send(GameCanvas.connection);
                UiManager.showMessage("1", (short) 4456);
            } else if (selectedItem.equals("商城菜单") && GameCanvas.player.isEnabled()) {
                showMenu(65, -1, "", null);
            } else if (selectedItem.equals("个人相关")) {
                showMenu(68, -1, "", null);
            } else if (selectedItem.equals("任务列表")) {
                showMenu(68, -1, "", null);
            } else if (selectedItem.equals("信息导航")) {
                showMenu(69, -1, "", null);
            } else if (selectedItem.equals("社交互动") && GameCanvas.player.isEnabled()) {
                showMenu(70, -1, "", null);
            } else if (selectedItem.equals("队伍管理") && GameCanvas.player.isEnabled()) {
                showMenu(71, -1, "", null);
            } else if (selectedItem.equals("系统设置") && GameCanvas.player.isEnabled()) {
                showMenu(67, -1, "", null);
            } else if (selectedItem.equals("奖品兑换") && GameCanvas.player.isEnabled()) {
                // Opens a text form titled for a redemption code, with a 10-character limit.
                userInfo = new ChatInputForm("输入兑换码", "请输入10个字符", 10, 8, GameCanvas.getInstance(), null, 0, 3, null, false);
                MyMIDlet.setDisplayable(userInfo);
            } else if (selectedItem.equals("角色菜单") && GameCanvas.player.isEnabled()) {
                UiManager.getInstance().openScreen(61);
            } else if (selectedItem.equals("玩法查询") && GameCanvas.player.isEnabled()) {
                // Closes any active screen before opening screen 72 so that the task screen
                // replaces it.
                if (UiManager.getInstance().hasActiveScreen()) {
                    UiManager.getInstance().openScreen(-1);
                }
                TaskScreen taskInfoScreen = (TaskScreen) UiManager.getInstance().openScreen(72);
                taskInfoScreen.triggerSoftKey(2);
            } else if (selectedItem.equals("组队")) {
                PacketSender.sendTeamInvite(GameCanvas.player.attributes, targetId);
            } else if (selectedItem.equals("交易")) {
                PacketSender.sendTradeRequest(targetId);
            } else if (selectedItem.equals("伙伴")) {
                // The target is looked up by id and cast to BattleUnit. When no entity has that
                // id, nothing is sent.
                BattleUnit playerRef = (BattleUnit) EntityManager.getInstance().findById(targetId);
                if (playerRef != null) {
                    PacketSender.sendChatLink(playerRef.attributes, playerRef.label, (byte) 4, 0, 0);
                    UiManager.showMessages("正在查看物品...", new short[]{
                            2050,
                            2047,
                            4611});
                }
            } else if (selectedItem.equals("好友")) {
                PacketSender.sendAddFriend(targetName, (byte) 0);
            } else if (selectedItem.equals("查看")) {
                BattleUnit playerRef = (BattleUnit) EntityManager.getInstance().findById(targetId);
                if (playerRef != null) {
                    UiManager.getInstance().showScreen(new CharacterScreen(playerRef), "06_1");
                }
            } else if (selectedItem.equals("入会")) {
                // Only guild positions 0 to 2 may send invites; higher values get an error.
                if (GameCanvas.player.guildPosition <= 2) {
                    PacketSender.sendGuildInvite(GameCanvas.player.attributes, targetId);
                } else {
                    UiManager.showError("你没有权限");
                }
            } else if (selectedItem.equals("邮件")) {
                MailComposeScreen mailSendScreen = (MailComposeScreen) UiManager.getInstance().openScreen(31);
                mailSendScreen.setRecipient(targetName);
            } else if (selectedItem.equals("任务")) {
                TaskListScreen questInfo = (TaskListScreen) UiManager.getInstance().openScreen(21);
                questInfo.setMode(2, targetId);
            } else if (selectedItem.equals("伙伴")) {
                UiManager.showMessages("伙伴", new short[]{4604});
                PartnerAndRankingScreen partnerScreen = (PartnerAndRankingScreen) UiManager.getInstance().openScreen(69);
                PacketSender.sendPartnerListRequest();
                partnerScreen.title = selectedItem;
            } else if (selectedItem.equals("私聊")) {
                // Private chat form addressed to targetName, with a 30-character limit.
                userInfo = new ChatInputForm("发送聊天", "(内容少于30个字)", 30, 1, GameCanvas.getInstance(), null, 1, 0, targetName, true);
                MyMIDlet.setDisplayable(userInfo);
            } else if (selectedItem.equals("玩家屏蔽")) {
                // Saves the current mode before setting mode 0, so that the display branch below
                // can restore it. The next showMenu of the settings row relabels the entry to
                // match.
                GameCanvas.settings.savedPlayerMode = GameCanvas.settings.playerMode;
                GameCanvas.settings.playerMode = 0;
            } else if (selectedItem.equals("玩家显示")) {
                // Restores the mode saved by the block branch and resets the saved value to 0.
                GameCanvas.settings.playerMode = GameCanvas.settings.savedPlayerMode;
                GameCanvas.settings.savedPlayerMode = 0;
            } else if (selectedItem.equals("聊天信息") && GameCanvas.player.isEnabled()) {
                UiManager.getInstance().openScreen(19);
            } else if (selectedItem.equals("人物技能")) {
                UiManager.getInstance().openScreen(18);
            } else if (selectedItem.equals("背包装备")) {
                UiManager.getInstance().openScreen(11);
            } else if (selectedItem.equals("人物属性") && GameCanvas.player.isEnabled()) {
                UiManager.getInstance().showScreen(new CharacterScreen(GameCanvas.player), "06_1");
            } else if (selectedItem.equals("称号") && GameCanvas.player.isEnabled()) {
                UiManager.getInstance().openScreen(26);
            } else if (selectedItem.equals("关系列表") && GameCanvas.player.isEnabled()) {
                UiManager.getInstance().openScreen(27);
            } else if (selectedItem.equals("公会面板") && GameCanvas.player.isEnabled()) {
                if (GameCanvas.player.guildId != 0) {
                    GuildScreen guildInfo = (GuildScreen) UiManager.getInstance().openScreen(59);
                    guildInfo.loadGuildDetail(GameCanvas.player.guildId, false);
                } else {
                    UiManager.showError("你没有加入公会");
                }
            } else if (selectedItem.equals("当前任务")) {
                TaskScreen taskInfoScreen = (TaskScreen) UiManager.getInstance().openScreen(72);
                taskInfoScreen.triggerSoftKey(0);
            } else if (selectedItem.equals("可接任务")) {
                TaskScreen taskInfoScreen = (TaskScreen) UiManager.getInstance().openScreen(72);
                taskInfoScreen.triggerSoftKey(1);
            } else if (selectedItem.equals("夺宝乱斗")) {
                String errorTail = "，传送失败";
                // Both activity teleports refuse while the player is dead or while an activity
                // reward with state 0 is present. They differ only in the second argument sent.
                if (GameCanvas.player.isDraggable()) {
                    UiManager.showError("人物处于死亡状态" + errorTail);
                } else if (GameCanvas.getInstance().activityReward != null && GameCanvas.getInstance().activityReward.state == 0) {
                    UiManager.showError("已在活动地图中" + errorTail);
                } else {
                    PacketSender.sendActivityTeleport(GameCanvas.player.attributes, GameConfig.maxLevel);
                }
            } else if (selectedItem.equals("公会夺旗")) {
                String errorTail = "，传送失败";
                if (GameCanvas.player.isDraggable()) {
                    UiManager.showError("人物处于死亡状态" + errorTail);
                } else if (GameCanvas.getInstance().activityReward != null && GameCanvas.getInstance().activityReward.state == 0) {
                    UiManager.showError("已在活动地图中" + errorTail);
                } else {
                    PacketSender.sendActivityTeleport(GameCanvas.player.attributes, GameConfig.maxPlayers);
                }
            } else if (selectedItem.equals("邮箱") && GameCanvas.player.isEnabled()) {
                UiManager.getInstance().openScreen(28);
            } else if (selectedItem.equals("游戏设置") && GameCanvas.player.isEnabled()) {
                UiManager.getInstance().openScreen(55);
            } else if (selectedItem.equals("邀请加入") && GameCanvas.player.isEnabled()) {
                if (GameCanvas.player.target != null && GameCanvas.player.target.state == 5) {
                    PacketSender.sendTeamInvite(GameCanvas.player.attributes, GameCanvas.player.target.attributes);
                }
            } else if (selectedItem.equals("查看队伍") && GameCanvas.player.isEnabled()) {
                if (GameCanvas.getInstance().isTeamMember(GameCanvas.player.attributes)) {
                    UiManager.getInstance().openScreen(54);
                } else {
                    UiManager.showError("你没有加入队伍！");
                }
            } else if (selectedItem.equals("离开队伍")) {
                if (GameCanvas.getInstance().isTeamMember(GameCanvas.player.attributes)) {
                    PacketSender.sendTeamLeave(GameCanvas.player.attributes, GameCanvas.player.attributes);
                } else {
                    UiManager.showError("你没有加入队伍！");
                }
            } else if (selectedItem.equals("更换角色") && GameCanvas.player.isEnabled()) {
                GameCanvas.getInstance().returnToLobby();
            } else if (selectedItem.equals("退出游戏") && GameCanvas.player.isEnabled()) {
                UiManager.getInstance().openScreen(-1);//关闭当前界面
                GameCanvas.quitRequested = true;
            } else if (selectedItem.equals("道具商城") && GameCanvas.player.isEnabled()) {
                UiManager.getInstance().openScreen(62);
            } else if (selectedItem.equals("脱离卡死") && GameCanvas.player.isEnabled()) {
                // Nudges the player 16 pixels toward the map centre on each axis and sends the new
                // point with packet 2036. Map sizes are in tiles, and shifting by 4 multiplies by
                // 16. On a 40-tile-wide map (640 pixels), x 600 is past 320 and becomes 584, while
                // x 100 becomes 116.
                short targetX = (short) GameCanvas.player.position.x.toInt();
                short targetY = (short) GameCanvas.player.position.y.toInt();
                GameMap.getInstance();
                int mapWidth = GameMap.mapWidth << 4;
                int mapHeight = GameMap.mapHeight << 4;
                if (targetX > mapWidth / 2) {
                    targetX -= 16;
                } else {
                    targetX += 16;
                }
                if (targetY > mapHeight / 2) {
                    targetY -= 16;
                } else {
                    targetY += 16;
                }
                out = new PacketWriter();
                out.writeId(2036);
                out.writeInt(GameCanvas.player.attributes);
                out.writeShort(targetX);
                out.writeShort(targetY);
                out.send(GameCanvas.connection);
            } else if (selectedItem.equals("账户更名") && GameCanvas.player.isEnabled()) {
                // Rename is offered only when the saved account name starts with "yk"; any other
                // name gets an error.
                AccountInfo accountData = SaveManager.getInstance("SK2010JKL").getData();
                String loginName = accountData.accountName;
                if (loginName.startsWith("yk")) {
                    PasswordChangeForm accountForm = new PasswordChangeForm(true);
                    MyMIDlet.setDisplayable(accountForm);
                } else {
                    UiManager.showError("仅供游客使用！");
                }
            } else if (selectedItem.equals("修改密码") && GameCanvas.player.isEnabled()) {
                SaveManager.getInstance("SK2010JKL");
                PasswordChangeForm accountForm = new PasswordChangeForm(false);
                MyMIDlet.setDisplayable(accountForm);
            } else if (selectedItem.equals("NPC列表") && GameCanvas.player.isEnabled()) {
                UiManager.getInstance().openScreen(65);
            } else if (selectedItem.equals("周围玩家") && GameCanvas.player.isEnabled()) {
                UiManager.getInstance().openScreen(66);
            } else if (selectedItem.equals("当前地图") && GameCanvas.player.isEnabled()) {
                UiManager.showError("暂不开放");
            } else if (selectedItem.equals("世界地图") && GameCanvas.player.isEnabled()) {
                UiManager.getInstance().openScreen(80);
            } else if (selectedItem.equals("游戏充值") && GameCanvas.player.isEnabled()) {
                showMenu(66, -1, "", null);
            } else if (selectedItem.endsWith("充值") && GameCanvas.player.isEnabled()) {
                if (selectedItem.equals("移动充值")) {
                    chargeChannel = "SZX";
                    showMenu(25088, 0, "charge", rechargeOptions());
                } else if (selectedItem.equals("联通充值")) {
                    chargeChannel = "UNICOM";
                    showMenu(25088, 0, "charge", rechargeOptions());
                } else if (selectedItem.equals("电信充值")) {
                    chargeChannel = "TELECOM";
                    showMenu(25088, 0, "charge", rechargeOptions());
                }
            } else if (selectedItem.startsWith("充值") && GameCanvas.player.isEnabled()) {
                if (selectedItem.equals("充值说明")) {
                    RichText richText = RichText.create("1、卡内余额将一次性全额扣除，请选择与您的充值卡面额相同的消费金额，否则可能导致充值失败或余额丢失。NEWLINE2、充值可能有所延迟，请耐心等待。NEWLINE"
                            + "3.兑换比例：1元=10金币，活动期间以活动比例为准。", GameConfig.boardWidth - 40);

                    UiManager.getInstance();
                    UiManager.showPagedList(richText, this);
                } else {
                    // Cuts the two-character prefix and the trailing unit character, so "充值50元"
                    // yields "50" and an amount of 50. A label that does not parse as a short is
                    // ignored and no form opens.
                    String rechargeLabel = selectedItem.substring(2, selectedItem.length() - 1);//去掉末尾的"元"
                    try {
                        rechargeAmount = Short.parseShort(rechargeLabel);
                        RechargeForm orderForm = new RechargeForm(chargeChannel, rechargeAmount);
                        MyMIDlet.setDisplayable(orderForm);
                    } catch (NumberFormatException e) {

                    }
                }
            } else if (selectedItem.equals("在线客服") && GameCanvas.player.isEnabled()) {
                UiManager.showError("暂不开放");
            }

            // VIP menu: ids 2 to 5 are refused for a player whose vipStatus is 0. For example, id
            // 4 shows the error and sends nothing. Any other id first opens its screen, if it has
            // one, and then always reports the choice with packet 4455.
            if (menuType == 20736) {
                Integer id = (Integer) vipMenuIds.get(selectedItem);
                if (2 <= id.intValue() && id.intValue() <= 5 && GameCanvas.player.vipStatus == 0) {
                    UiManager.showError("非VIP用户请先选择\"VIP充值\"取得VIP权限。");
                } else {
                    // Ids 2 and 4 have no case of their own and fall to the default case, which
                    // only shows pendingText when the id equals pendingId.
                    switch (id.intValue()) {
                        case 1:
                            PurchaseScreen purchaseScreen=new PurchaseScreen();
                            UiManager.getInstance().showScreen(purchaseScreen, "36");
                            break;
                        case 3:
                            CraftScreen forgeScreen = (CraftScreen) UiManager.getInstance().openScreen(12);
                            forgeScreen.triggerSoftKey(0);
                            break;
                        case 5:
                            ShopScreen auctionScreen = (ShopScreen) UiManager.getInstance().openScreen(52);
                            RankPanel.currentGroup = 0;
                            break;
                        case 6:
                            // Cases 6 and 7 open the same item picker and differ only in the mode
                            // byte passed to showMode.
                            ItemPickScreen consFrame = (ItemPickScreen) UiManager.getInstance().openScreen(20);
                            consFrame.onData(this);
                            consFrame.showMode((byte) 5, "插入附件");
                            consFrame.refreshList();
                            consFrame.triggerSoftKey(GameCanvas.player.targetId);
                            break;
                        case 7:
                            ItemPickScreen consFrame2 = (ItemPickScreen) UiManager.getInstance().openScreen(20);
                            consFrame2.onData(this);
                            consFrame2.showMode((byte) 4, "插入附件");
                            consFrame2.refreshList();
                            consFrame2.triggerSoftKey(GameCanvas.player.targetId);
                            break;
                        default:
                            if (id.intValue() == pendingId) {
                                RichText richText = RichText.create(pendingText, GameConfig.boardWidth - 40);
                                UiManager.getInstance();
                                UiManager.showPagedList(richText, this);
                            }
                            break;
                    }
                    short operateId = 4455;
                    int playerId = GameCanvas.player.attributes;
                    out = new PacketWriter();
                    out.writeId(operateId);
                    out.writeInt(playerId);
                    out.writeInt(id.intValue());
                    out.send(GameCanvas.connection);
                }
            } else if (menuType == 20992) {
                // Repair menu: ids 93 and 94 send a repair with mode 2 and 3, id 95 and any other
                // id do nothing, and no reply packet is sent here.
                Integer pId = (Integer) vipMenuIds.get(selectedItem);
                switch (pId.intValue()) {
                    case 93:
                        PacketSender.sendRepair((byte) 2, (byte) 0, (byte) 0);
                        break;
                    case 94:
                        PacketSender.sendRepair((byte) 3, (byte) 0, (byte) 0);
                        break;
                    case 95:
                        break;
                    default:
                }
            } else if (menuType == 5) {
                Integer rechargeId = (Integer) rechargeIds.get(selectedItem);
                int requester = GameCanvas.player.attributes;
                short operateId = 2102;
                out = new PacketWriter();
                out.writeId(operateId);
                out.writeInt(requester);
                out.writeInt(targetId);
                out.writeInt(rechargeId.intValue());
                out.send(GameCanvas.connection);
            }
        }
    }

    /**
     * A fresh array on each call, with the explanation entry first and then amount labels in the
     * form that the amount branch of onAction parses.
     */
    private static String[] rechargeOptions() {
        return new String[]{
                "-1-充值说明",
                "-2-充值10元",
                "-3-充值20元",
                "-4-充值30元",
                "-5-充值50元",
                "-6-充值100元",
                "-7-充值300元",
                "-8-充值500元"};
    }
}
