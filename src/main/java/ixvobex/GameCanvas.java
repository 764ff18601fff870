package ixvobex;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import unnamed.ActionListener;
import unnamed.AnimationSprite;
import unnamed.BattleUnit;
import unnamed.BitmapFont;
import unnamed.ChatLog;
import unnamed.RichTextList;
import unnamed.EffectInfo;
import unnamed.Element;
import unnamed.EntityManager;
import unnamed.EquipListener;
import unnamed.EntryCache;
import unnamed.EquipmentManager;
import unnamed.FriendNavigator;
import unnamed.GameConfig;
import unnamed.GameMap;
import unnamed.HealthBar;
import unnamed.HintOverlay;
import unnamed.Inventory;
import unnamed.InventoryScreen;
import unnamed.Item;
import unnamed.Companion;
import unnamed.ItemBagScreen;
import unnamed.ItemData;
import unnamed.ItemOfferScreen;
import unnamed.ItemTemplate;
import unnamed.MatchFighter;
import unnamed.ListItem;
import unnamed.NameDialog;
import unnamed.MatchManager;
import unnamed.MessageQueue;
import unnamed.MovingImage;
import unnamed.PasswordChangeForm;
import unnamed.NpcDialogScreen;
import unnamed.PacketReader;
import unnamed.PetScreen;
import unnamed.PixelCanvas;
import unnamed.PlayerInfo;
import unnamed.PropertyTable;
import unnamed.QuickSlot;
import unnamed.ResourceCache;
import unnamed.RoleScreen;
import unnamed.ScreenBase;
import unnamed.ScrollingText;
import unnamed.ScrollingTextBox;
import unnamed.SocketClient;
import unnamed.Sprite;
import unnamed.StatBlock;
import unnamed.Stats;
import unnamed.StatusHud;
import unnamed.TeamMember;
import unnamed.TimedSprite;
import unnamed.Util;
import unnamed.Widget;

/**
 * The game canvas. It runs the frame loop, turns device keys and pointer events into the logical
 * key codes the screens read, pumps the network and paints either the UI or the world.
 */
public final class GameCanvas extends Canvas implements Runnable, ActionListener
{
    /*
     * World packets (server -> client). Their handlers lived in this class, so their command ids
     * are fixed here, and the stand-in server uses the same ids. Every packet is framed as usual
     * (0x20, 0x02, short length, byte 0, then short command and the fields below, in order).
     * Types: int 4 bytes, short 2, byte 1, big-endian; string = unsigned short length + UTF-8.
     *
     * 7001 MAP_ENTER      int mapId, string mapName, short x, short y, byte direction
     *                     (x, y in map pixels). Enters or changes the map. Send 7002 (and the
     *                     lists 7003, 7004, 7050) before it when entering the world, because 7001
     *                     places the player with the values of the last 7002. The first 7001 after
     *                     a role enters the world (2009, or 2013 for a new role) ends the loading
     *                     screen, then AnnouncementPage (36) opens, which waits for 2105 (chapter
     *                     list) and 2107 (one chapter). Later ones (teleports) just show the map.
     * 7002 SELF_INFO      string name, int level, int hp, int mp, int maxHp, int maxMp
     * 7003 BAG_LIST       byte capacity, byte n, n x ITEM (the same record
     *                     as one entry of 4501); the item's typeCode is its bag slot. An item
     *                     that never expires has expireType 0 and expireTime -1: any other time
     *                     starts its countdown, and the client reports 2535 when it runs out
     * 7004 EQUIP_LIST     byte n, n x ITEM; the item's typeCode is its equipment slot (0..9)
     * 7010..7032          EntityManager handlers, fields as each handler reads them:
     *                     7010 onMove, 7011 onPlayerInfo, 7012 onObjectUpdate, 7013 onEffect,
     *                     7014 onAction, 7015 onHitEffect, 7016 onPlaceObject, 7017 onStateChange,
     *                     7018 onLookup, 7019 onSpawnList, 7020 onSetState, 7021 onSync,
     *                     7022 onFaceDir, 7023 onStatus, 7024 onSetVisible, 7025 onSetLevel,
     *                     7026 onSelfName, 7027 onSetMode, 7028 onSetSelfMode, 7029 onMoveTo,
     *                     7030 onUpdatePos, 7031 onSetSize, 7032 onEquip
     * 7040 SELF_POSITION  PlayerInfo.onPositionPacket: short x, short y
     * 7041 SELF_ATTRIBUTE PlayerInfo.onAttributePacket: short mask, then by bit: 0 int hp,
     *                     1 int maxHp, 2 int mp, 3 int maxMp, 4 int attackInterval, 5 int speed
     * 7042 SELF_STATUS    PlayerInfo.readStatus: int, int currency
     * 7043 SELF_MOVE      PlayerInfo.onMovePacket: no fields (only logged)
     * 7044 SELF_STATS     int id, int gold, int silver, int bindGold, int coupons, int statA,
     *                     int statB, int statC, int count (items in the warehouse), byte vip
     *                     (0 none); fills the player's Stats (getOwner) and vipStatus when id is
     *                     the player's, and hands the Stats to the open screens (ItemBagScreen,
     *                     trade, warehouse...), then the player (the shops' gold labels). The
     *                     reply to 2038, and sent whenever gold, silver or VIP change.
     * 7048 SELF_LEVEL_UP  int level, int exp, short skillPoints: a higher level goes to
     *                     PlayerInfo.onLevelUp (the level-up effect; the level-up guide follows
     *                     the new level), else only the exp changes
     * NPC replies handled here: 2802 (NPC options, see showNpcOptions) and 2813 string title,
     * string text (the answer to an NPC option 2..80, shown as a dialog). The first 4221 (team
     * loot offer) opens ItemOfferScreen (30), which then takes the packet.
     * Partner replies handled here: 4607 string text (shown as an error), 4611 one partner
     * (onPartnerInfo) and 4613 a partner's points (onPartnerPoints); the partner screens take
     * them through onData.
     * Bag results of the item requests (2503, 2505, 2510, 2515, 4504...), which the item screens
     * wait for and nothing else reads:
     * 2504 BAG            the whole bag, laid out as 7003 (reply to 2503 and 2515)
     * 2511 BAG_ITEM       one ITEM, put into the bag at its typeCode (added or changed)
     * 2514 EQUIPMENT      the whole equipment, laid out as 7004
     * Worn items carry catalogType 16 + kind (17 = worn equipment), which ItemBagScreen draws
     * in the equipment slots and 2505 unequips.
     * 7050 QUICK_BAR      byte n, then n x QuickSlot.readFrom record: byte slot(0..17), byte kind,
     *                     short frame, int itemId, int tag; kind 0: byte typeId, then byte ready
     *                     if typeId is 7, else short count; kind != 0: byte, short refId, short,
     *                     byte loop, short duration, byte play, short type
     * 7060 PARTY          int leaderId, byte n, n x (int id, string name, byte role, byte level,
     *                     byte state); n = 0 means no party
     * 7061 DUPLICATE_LOGIN no fields; the client shows "重复登录" and disconnects
     * 7062 TRADE_OPEN     int otherId, string otherName: a trade (2851/2853) starts; opens the
     *                     trade window (InventoryScreen 16) facing that player
     * 7063 ACCOUNT_CHANGE byte ok, string text: the reply to 2087/2088 (PasswordChangeForm); when
     *                     ok is 1 the new account and password are saved (submitChange)
     * 7070 GUILD          int guildId (0 = none), byte position (-1 none, 1 leader, 2 vice
     *                     leader, 3 elder, 4 member): PlayerInfo.guildId and guildPosition
     * 7080 ACTIVITY       int activityId (7 夺宝乱斗, 8 公会夺旗), byte state (0 = on its map),
     *                     string name: GameCanvas.activityReward, which the main menu checks
     *                     before it sends 4068 again
     * 7099 KEEPALIVE      no fields; ignored. After logging in, the client gives up with
     *                     "服务器无响应" when no byte has arrived for 60 s, so a quiet server
     *                     answers the client's 10 s heartbeat (20 02 00 00 01) with this.
     */
    public static final short CMD_MAP_ENTER = 7001;
    public static final short CMD_SELF_INFO = 7002;
    public static final short CMD_BAG_LIST = 7003;
    public static final short CMD_EQUIP_LIST = 7004;
    public static final short CMD_ENTITY_MOVE = 7010;
    public static final short CMD_ENTITY_PLAYER_INFO = 7011;
    public static final short CMD_ENTITY_OBJECT_UPDATE = 7012;
    public static final short CMD_ENTITY_EFFECT = 7013;
    public static final short CMD_ENTITY_ACTION = 7014;
    public static final short CMD_ENTITY_HIT_EFFECT = 7015;
    public static final short CMD_ENTITY_PLACE_OBJECT = 7016;
    public static final short CMD_ENTITY_STATE_CHANGE = 7017;
    public static final short CMD_ENTITY_LOOKUP = 7018;
    public static final short CMD_ENTITY_SPAWN_LIST = 7019;
    public static final short CMD_ENTITY_SET_STATE = 7020;
    public static final short CMD_ENTITY_SYNC = 7021;
    public static final short CMD_ENTITY_FACE_DIR = 7022;
    public static final short CMD_ENTITY_STATUS = 7023;
    public static final short CMD_ENTITY_SET_VISIBLE = 7024;
    public static final short CMD_ENTITY_SET_LEVEL = 7025;
    public static final short CMD_ENTITY_SELF_NAME = 7026;
    public static final short CMD_ENTITY_SET_MODE = 7027;
    public static final short CMD_ENTITY_SET_SELF_MODE = 7028;
    public static final short CMD_ENTITY_MOVE_TO = 7029;
    public static final short CMD_ENTITY_UPDATE_POS = 7030;
    public static final short CMD_ENTITY_SET_SIZE = 7031;
    public static final short CMD_ENTITY_EQUIP = 7032;
    public static final short CMD_SELF_POSITION = 7040;
    public static final short CMD_SELF_ATTRIBUTE = 7041;
    public static final short CMD_SELF_STATUS = 7042;
    public static final short CMD_SELF_MOVE = 7043;
    public static final short CMD_SELF_LEVEL_UP = 7048;
    public static final short CMD_SELF_STATS = 7044;
    public static final short CMD_BAG_ITEM = 2511;
    public static final short CMD_BAG_RESULT = 2504;
    public static final short CMD_EQUIP_RESULT = 2514;
    public static final short CMD_QUICK_BAR = 7050;
    public static final short CMD_PARTY = 7060;
    public static final short CMD_DUPLICATE_LOGIN = 7061;
    public static final short CMD_TRADE_OPEN = 7062;
    public static final short CMD_ACCOUNT_CHANGE = 7063;
    public static final short CMD_GUILD = 7070;
    public static final short CMD_ACTIVITY = 7080;
    public static final short CMD_KEEPALIVE = 7099;

    /** Tutorial script run by tutorialGuide (keys "1".."N", ScriptRunner lines). */
    private static final String TUTORIAL_SCRIPT = "/smartguiding_task.properties";
    /** Per-map hints shown by mapGuide (keys "1".."N" = "mapId,text"). */
    private static final String MAP_GUIDE_SCRIPT = "/smartguiding_map.properties";
    /** Title music, played when present. */
    private static final String MUSIC_PATH = "/music/title.mid";

    private static GameCanvas instance;

    // ---- lifecycle and loading ----
    /** Set by the screens to quit; the frame loop then calls MyMIDlet.quitApp. */
    public static boolean quitRequested = false;
    /** Set when a title screen opens; the frame loop then starts the title music. */
    public static boolean musicInitPending = false;
    public Player musicPlayer = null;
    /** Shown loading progress, percent << 8; AnimationThread eases it toward loadTarget. */
    public int loadProgress = 0;
    private int loadTarget = 0;
    public String loadingMessage = "";
    public static byte frameRate = 15;
    private Thread mainThread = null;
    private volatile boolean running = false;
    private boolean paused = false;
    private boolean loading = false;
    private boolean inGame = false;
    private boolean worldReady = false;
    private long lastFrameTime = 0L;

    // ---- counters and versions ----
    public static int frameCounter = 0;
    public static int frameDeltaMs = 0;
    /** Frame delta in 1/256 s. */
    public static int tick = 0;
    public static int spareCounter = 0;
    /** The selected server id. */
    public static int tickCounter = 0;
    public static int versionMajor = 1;
    public static int versionMinor = 0;
    public static String version = "V1.0";

    // ---- input ----
    private static int heldKey = 0;
    private static int pressedKey = 0;
    /** Pointer events not yet delivered, as flagged {x, y} pairs, one per frame. */
    private static Vector pointerEvents = new Vector();

    // ---- HUD ----
    public HealthBar hudLayer;
    public HealthBar targetPanel;
    public Sprite hudSprite;
    public TimedSprite marker;
    public static PixelCanvas minimap;
    public static DrawableList overlayLayer;
    public static RichTextList topNotifyPanel;
    public static ScrollingTextBox bottomNotifyPanel;
    public static BitmapFont numberFont;
    private StatusHud statusHud;
    private Vector timedMessages = new Vector();
    private static Hashtable iconSprites = new Hashtable();
    /** Pixels kept free at the bottom of the world view, e.g. under an NPC dialog. */
    public int bottomOffset = 0;
    /** 0..4, how long the player has been idle; StatusHud shows 4 - idleLevel blocks. */
    public int idleLevel = 0;
    private int idleTime = 0;

    // ---- network ----
    public static SocketClient connection;
    public static boolean waitingForServer = false;
    public static String serverHost = "127.0.0.1";
    public static String pendingNotice = "";
    public String serverNotice = "";
    public static int localPlayerId = 0;
    private PacketReader reader = new PacketReader();

    // ---- player and world ----
    public static PlayerInfo player;
    public int mapId = -1;
    public String mapName = "";
    public Vector partyMembers = new Vector();
    public TeamMember partyLeader = null;
    public static int lastItemId = 0;
    /** The activity the player takes part in; state 0 means inside its map. */
    public ListItem activityReward = null;
    private Hashtable exItems = new Hashtable();
    private String selfName = "";
    private int selfLevel = 1;
    private int selfHp = 1;
    private int selfMp = 0;
    private int selfMaxHp = 1;
    private int selfMaxMp = 1;
    private int selfDirection = 0;
    private int lastLevel = -1;
    private boolean mapGuidePending = false;

    // ---- settings and save ----
    public static SaveOptions settings;
    public static SaveOptions options;
    public int saveFlagA, saveFlagB, saveFlagC, saveFlagD;

    // ---- UI ----
    public static ChatLog cacheRecords;

    // ---- guides ----
    public static ScriptRunner tutorialGuide = null;
    public static ScriptReader mapGuide = null;
    public static GuideReader levelUpGuide = null;

    public static GameCanvas getInstance()
    {
        if (instance == null)
        {
            instance = new GameCanvas();
        }
        return instance;
    }

    private GameCanvas()
    {
        // The constructor can run inside MyMIDlet's constructor, so it only sets up state; the
        // first screen is opened by the frame thread.
        instance = this;
        setFullScreenMode(true);
        // The settings are the ones saved in the record store, so NetSettingsScreen's save keeps them.
        settings = SaveManager.getInstance("SK2010JKL").getData().options;
        options = settings;
        // The saved frame rate replaces the default of 15.
        frameRate = settings.frameRate;
        Util.setRandomSeed(System.currentTimeMillis());
        EffectInfo.loadTable();
        cacheRecords = new ChatLog();
        player = new PlayerInfo(0, 0, 0, "");
        overlayLayer = new DrawableList(GameConfig.boardWidth, GameConfig.screenWidth);
        // UiManager paints through the map renderer's buffer, so it must exist before the first
        // paint, long before any map is loaded.
        GameMap map = GameMap.getInstance();
        // The renderer leaves 32 px at the bottom of the view.
        map.renderer.init(map, null, 0, 0, GameConfig.boardWidth, GameConfig.screenWidth - 32);
        map.renderer.createBuffer();
        UiManager.getInstance();
        // The bag and the equipment report their changes to the open screens (onData).
        Inventory.getInstance().setListener(UiManager.getInstance());
        EquipmentManager.getInstance().addListener(UiManager.getInstance());
    }

    /**
     * Starts the frame thread.
     */
    public void startMainLoop()
    {
        if (mainThread == null)
        {
            running = true;
            lastFrameTime = System.currentTimeMillis();
            mainThread = new Thread(this);
            mainThread.start();
        }
    }

    /**
     * Stops the frame loop and the connection. Called from MyMIDlet.destroyApp, so it must not
     * quit the MIDlet itself.
     */
    public void shutdown()
    {
        running = false;
        // The loop ends after the frame in progress. mainThread is cleared, so startMainLoop can
        // start a new thread.
        mainThread = null;
        if (connection != null)
        {
            connection.stop();
        }
        if (musicPlayer != null)
        {
            musicPlayer.close();
            musicPlayer = null;
        }
        ResourceCache.releaseAll();
    }

    public void run()
    {
        // The first screen: the welcome screen.
        UiManager.getInstance().openScreen(71);
        while (running)
        {
            long now = System.currentTimeMillis();
            frameDeltaMs = (int) (now - lastFrameTime);
            // A clock set back, or a long stall such as a pause, would give a negative or huge
            // delta. It is replaced by one nominal frame, 66 ms at 15 fps.
            if (frameDeltaMs < 0 || frameDeltaMs > 1000)
            {
                frameDeltaMs = 1000 / frameRate;
            }
            lastFrameTime = now;
            // tick is the frame time in 1/256 s. For example, 66 ms gives 66 * 256 / 1000 = 16.
            tick = (frameDeltaMs << 8) / 1000;
            frameCounter++;
            if (quitRequested)
            {
                // Cleared before quitting, so the flag is not seen twice.
                quitRequested = false;
                running = false;
                MyMIDlet.quitApp();
                break;
            }
            try
            {
                if (!paused)
                {
                    updateFrame();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            repaint();
            // serviceRepaints blocks until paint has returned, so painting never overlaps the next
            // updateFrame.
            serviceRepaints();
            // The frame budget minus the time already spent. The sleep is never shorter than 1 ms,
            // even when the frame overran.
            long wait = 1000 / frameRate - (System.currentTimeMillis() - now);
            try
            {
                Thread.sleep(wait > 1 ? wait : 1);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    private void updateFrame()
    {
        if (musicInitPending)
        {
            musicInitPending = false;
            startMusic();
        }
        // Packets are applied before input and the world update, so this frame acts on the latest
        // server state.
        pumpNetwork();
        UiManager.checkMessageTimeout();
        // No byte from the server for a minute after logging in means it has gone away.
        if (waitingForServer && connection != null && frameCounter - connection.packetReader.timestamp > frameRate * 60)
        {
            waitingForServer = false;
            showErrorAndDisconnect("服务器无响应,请重新登录!");
        }
        // 25600 is 100 << 8, a full bar. The world shows only when the bar has reached 100% and
        // 7001 has set worldReady.
        if (loading && worldReady && loadProgress >= 25600)
        {
            finishLoading();
        }
        handleInput();
        if (inGame && !loading)
        {
            updateWorld();
        }
    }

    private void handleInput()
    {
        // While a form of ours covers the canvas, input left over from the tap that opened it
        // is dropped.
        if (!isShown())
        {
            resetInputs();
            return;
        }
        // Read once, so a key event arriving mid-frame cannot split this frame's input.
        int held = heldKey;
        int pressed = pressedKey;
        int x = -1;
        int y = -1;
        // One pointer event per frame, oldest first. A press and a release that arrive together
        // are handled on two frames, in order.
        if (!pointerEvents.isEmpty())
        {
            int[] event = (int[]) pointerEvents.elementAt(0);
            pointerEvents.removeElementAt(0);
            x = event[0];
            y = event[1];
        }
        // A press is handled once. Two presses within one frame keep only the last.
        pressedKey = 0;
        if (held != 0 || x != -1)
        {
            idleTime = 0;
        }
        if (UiManager.getInstance().hasActiveScreen())
        {
            UiManager.getInstance().handleEvent(held, pressed, x, y, tick);
            // Widgets that changed merge their saved bounds into their screen's rectangle
            // (Widget.mergeBounds); a screen holding such a rectangle is drawn again.
            repaintChanged(UiManager.getInstance().getCurrentScreen());
            repaintChanged(UiManager.getTopScreen());
        }
        else if (inGame && !loading)
        {
            // Keys 1..6 (logical 2..7) use the skills or items of the six quick slots shown on
            // the bar, once their cooldown has run out; an item is used as the bag uses it.
            QuickSlot quick = pressed >= 2 && pressed <= 7 ? QuickSlot.slots[pressed - 2] : null;
            // kind 1 is a skill, kind 0 an item. Both wait for isFinished.
            if (quick != null && quick.kind == 1 && quick.isFinished())
            {
                player.useSkill(QuickSlot.slots[pressed - 2].refId);
            }
            else if (quick != null && quick.kind == 0 && quick.isFinished())
            {
                // Mounts are keyed by uid and bag slot, other items by uniqueId.
                Item item = quick.typeId == 7 ? Inventory.getInstance().findByTypeAndSlot(quick.itemId, quick.tag)
                        : Inventory.getInstance().findById(quick.itemId);
                if (item != null)
                {
                    ItemBagScreen.useItem(item);
                }
            }
            // '#', or a tap on the hint button while it blinks, opens the invitations (53).
            MessageQueue invites = MessageQueue.getInstance();
            // && binds tighter than ||, so '#' alone opens 53 even without waiting messages. A tap
            // counts only when it is a release and only on the rectangle drawHintButton draws;
            // keep the two rectangles in step.
            if (pressed == 12 || x != -1 && Util.shareFlagP(x, y) && invites.getCount() > 0 && invites.canAdd()
                    && Util.pointInRect(Util.stripFlags(x), Util.stripFlagsCopy(y), GameConfig.boardWidth - 42, 64, 24, 16))
            {
                UiManager.getInstance().openScreen(53);
                return;
            }
            // The left soft key opens the main menu (ConfirmWindow, 17, type 4), the right soft
            // key the character menu (ActionMenu, 61), which is also the main menu's "0".
            if (pressed == 18 || pressed == 19)
            {
                UiManager.getInstance().openScreen(pressed == 18 ? 17 : 61);
                return;
            }
            player.onInput(held, pressed, x, y, tick);
        }
    }

    private static void repaintChanged(ScreenBase screen)
    {
        // clearSize after invalidate, so the same rectangle is not drawn again next frame.
        if (screen != null && screen.hasSize())
        {
            screen.invalidate();
            screen.clearSize();
        }
    }

    private void updateWorld()
    {
        GameMap map = GameMap.getInstance();
        EntityManager entities = EntityManager.getInstance();
        player.update(tick);
        // Every 16th frame, about once a second at 15 fps.
        if ((frameCounter & 15) == 0)
        {
            entities.updateObjects();
        }
        entities.syncVisibility();
        entities.updateAllStatus(tick);
        map.updateObjects(tick, true);
        overlayLayer.update(frameDeltaMs);
        for (int i = 0; i < timedMessages.size(); i++)
        {
            if (((MovingImage) timedMessages.elementAt(i)).advance(tick))
            {
                // Stepping back keeps the element that moved into slot i from being skipped.
                timedMessages.removeElementAt(i);
                i--;
            }
        }
        for (int i = 0; i < QuickSlot.slots.length; i++)
        {
            if (QuickSlot.slots[i] != null)
            {
                QuickSlot.slots[i].tick(tick);
            }
        }
        hudLayer.update();
        statusHud.update();
        HintOverlay.getInstance().updateHint();
        MessageQueue.getInstance().advanceTimeout(tick);
        MatchManager.getInstance().stateBuffer.updateCountdown();
        Inventory.getInstance().updateAll(frameDeltaMs);
        EquipmentManager.getInstance().updateAll(frameDeltaMs);
        // Idle time in seconds raises idleLevel one step every 30 s, up to 4.
        idleTime += frameDeltaMs;
        // idleTime is in ms. For example, 95000 ms gives 3, and from 120000 ms on it stays at 4. A
        // held key or a pointer event resets it.
        idleLevel = Util.clamp(0, idleTime / 30000, 4);
        if (settings.radarEnabled && frameCounter % settings.radarFrequency == 0)
        {
            minimap.setView(map.cameraX, map.cameraY);
        }
        // The hint of a newly entered map waits until no screen covers the world.
        if (mapGuidePending && !UiManager.getInstance().hasActiveScreen())
        {
            mapGuidePending = false;
            showMapGuide();
        }
        if (!UiManager.getInstance().hasActiveScreen())
        {
            if (tutorialGuide != null && !tutorialGuide.isFinished())
            {
                tutorialGuide.tick(tick);
            }
            // levelUpGuide is never null here. startGuides sets it before inGame first becomes
            // true, and updateWorld runs only when inGame is true.
            if (player.level != lastLevel)
            {
                // A level change reloads the level-up hints, which keeps only those near the new
                // level.
                lastLevel = player.level;
                if (!levelUpGuide.isLoaded())
                {
                    levelUpGuide.loadDefault();
                }
            }
            if (levelUpGuide.isLoaded() && !levelUpGuide.isFinished() && player.level >= levelUpGuide.current)
            {
                levelUpGuide.addProgress(tick);
            }
        }
    }

    // ------------------------------------------------------------------ network

    /**
     * Sends what was written, then hands every complete packet to its handler.
     */
    private void pumpNetwork()
    {
        if (connection == null)
        {
            return;
        }
        // Requests written during the last frame go out before this frame's replies are read.
        connection.flushOutput();
        // The connection is checked on every pass, not once, because handlers run inside this loop
        // and the field is shared.
        while (connection != null && connection.packetReader.hasFullPacket())
        {
            reader.open(connection.packetReader);
            short cmd = reader.readCommand();
            UiManager.onMessageCode(cmd);
            try
            {
                // Dispatch order: canvas-wide handlers, then world handlers, then the open
                // screens. 2513 goes to a throwaway EntryCache only when none of them took it. A
                // command claimed earlier in the chain never reaches the screens.
                if (!handleGlobal(cmd) && !handleWorld(cmd) && !UiManager.getInstance().dispatchAction(reader)
                        && cmd == 2513)
                {
                    // Item details asked for by a screen without an item cache of its own (the bag).
                    new EntryCache().handlePacket(reader);
                }
            }
            catch (Exception e)
            {
                // A failing packet is logged and skipped. The loop carries on with the next one.
                e.printStackTrace();
            }
            // Runs after every packet, also when a handler threw or read fewer fields than were
            // sent. Every packet is closed out the same way before the next is opened.
            reader.flush();
        }
    }

    private boolean handleGlobal(short cmd)
    {
        switch (cmd)
        {
        case 2032:
        case 2050:
            return cacheRecords.handlePacket(reader);
        case 2852:
        case 2905:
        case 4159:
        case 4328:
            return MessageQueue.getInstance().handleMessage(reader);
        case 2507:
        case 2508:
            return Inventory.getInstance().handlePacket(reader);
        case 4052:
        case 4053:
        case 4054:
        case 4055:
        case 4056:
        case 4057:
        case 4058:
        case 4059:
            return MatchManager.getInstance().handlePacket(reader);
        case 2054:
            return FriendNavigator.getInstance().handlePacket(reader);
        case 2802:
            showNpcOptions();
            return true;
        case 2813:
        {
            String title = reader.readString();
            showConfirmDialog(title, reader.readString());
            return true;
        }
        case 4607:
            // A partner request refused (or a partner notice): string text.
            UiManager.showError(reader.readString());
            return true;
        case 4611:
            onPartnerInfo();
            return true;
        case 4613:
            onPartnerPoints();
            return true;
        case 4221:
            // The first offered item opens the team loot screen (30); the item itself goes on to it.
            if (!(UiManager.getInstance().getCurrentScreen() instanceof ItemOfferScreen))
            {
                UiManager.getInstance().openScreen(30);
            }
            // Returns false even after opening screen 30, so dispatchAction passes this same
            // packet on to the screen just opened. The screen must be opened before that dispatch.
            return false;
        default:
            return false;
        }
    }

    /**
     * 2802, the answer to talking to an NPC (2801): int npcId, string message, byte n, n x (int
     * optionId, string label). Option ids are dispatched by NpcDialogScreen.onAction.
     */
    private void showNpcOptions()
    {
        reader.readInt();
        String message = reader.readString();
        int n = reader.readByte();
        int[] ids = new int[n];
        // texts[0] holds the message, so option i pairs ids[i] with texts[i + 1]. For example, n =
        // 3 gives 3 ids and 4 texts.
        String[] texts = new String[n + 1];
        texts[0] = message;
        for (int i = 0; i < n; i++)
        {
            ids[i] = reader.readInt();
            texts[i + 1] = reader.readString();
        }
        ((NpcDialogScreen) UiManager.getInstance().showNpcOptions(this, ids, texts)).refresh();
    }

    /**
     * 4611, one partner (reply to 4610, 4617 and to 伙伴 in a player menu): int ownerId, byte
     * partnerId, byte model (monster/monNN), byte flags, string name, string growth text, byte
     * quality (1..6), byte spirit (0..9), byte evolution (0..9), byte personality (1..5), short
     * level, int life, byte attack, int hp, int maxHp, int mp, int maxMp, int exp, int maxExp.
     * The ItemData goes to the open screens (PetScreen "73_1"); another player's partner opens
     * PetScreen first, viewed as that owner's.
     */
    private void onPartnerInfo()
    {
        int owner = reader.readInt();
        // Fields are stored by wire order, not by name. stars holds partnerId, grade the model and
        // flags the flags, and PetScreen is built from these three.
        ItemData d = new ItemData();
        d.stars = reader.readByte();
        d.grade = reader.readByte();
        d.flags = reader.readByte();
        d.name = reader.readString();
        d.description = reader.readString();
        d.quality = reader.readByte();
        d.category = reader.readByte();
        d.subtype = reader.readByte();
        d.slot = reader.readByte();
        d.requiredLevel = reader.readShort();
        d.durability = reader.readInt();
        d.rarity = reader.readByte();
        d.maxDurability = reader.readInt();
        d.weight = reader.readInt();
        d.attackPower = reader.readInt();
        d.defense = reader.readInt();
        d.maxStack = reader.readInt();
        d.basePrice = reader.readInt();
        // Another player's partner opens PetScreen before notifyScreens, so the new screen
        // receives the data. When PetScreen is already current, it simply gets the data.
        if (owner != player.attributes && !(UiManager.getInstance().getCurrentScreen() instanceof PetScreen))
        {
            lastItemId = owner;
            UiManager.getInstance().showScreen(new PetScreen(d.stars, d.grade, d.flags), "73_1");
        }
        UiManager.getInstance().notifyScreens(d);
    }

    /**
     * 4613, a partner's points (reply to 4612, 4614 and 4616): byte partnerId, short free points,
     * int hp, int mp, int exp, int gold, int cooldown, ushort minDamage, ushort posX, ushort
     * posY, ushort width (the nine stats AttributeScreen "73_2" shows, in its order), short
     * agility, short intellect.
     */
    private void onPartnerPoints()
    {
        ItemData d = new ItemData();
        // stars holds partnerId and strength the free points, following the wire order above.
        d.stars = reader.readByte();
        d.strength = reader.readShort();
        d.hp = reader.readInt();
        d.mp = reader.readInt();
        d.exp = reader.readInt();
        d.gold = reader.readInt();
        d.cooldown = reader.readInt();
        // These four are unsigned, 0..65535.
        d.minDamage = reader.readUnsignedShort();
        d.posX = reader.readUnsignedShort();
        d.posY = reader.readUnsignedShort();
        d.width = reader.readUnsignedShort();
        d.agility = reader.readShort();
        d.intellect = reader.readShort();
        UiManager.getInstance().notifyScreens(d);
    }

    private boolean handleWorld(short cmd)
    {
        EntityManager entities = EntityManager.getInstance();
        switch (cmd)
        {
        case CMD_MAP_ENTER:
            onMapEnter();
            return true;
        case CMD_SELF_INFO:
            selfName = reader.readString();
            selfLevel = reader.readInt();
            selfHp = reader.readInt();
            selfMp = reader.readInt();
            selfMaxHp = reader.readInt();
            selfMaxMp = reader.readInt();
            // Before the world is entered, the values are only stored, and onMapEnter applies
            // them. Later 7002s re-init the player where it stands.
            if (worldReady)
            {
                player.init(selfName, selfLevel, player.position.x.toInt(), player.position.y.toInt(), selfDirection, selfHp, selfMp, selfMaxHp, selfMaxMp);
                refreshStatus();
            }
            // Advances the bar to 50% (12800). Outside loading the target is also set, but nothing
            // waits on it.
            setLoadTarget(50, loadingMessage);
            return true;
        case CMD_BAG_LIST:
        case CMD_BAG_RESULT:
        {
            int capacity = reader.readByte();
            // The whole bag is replaced before the items are put. A capacity of 0, or a byte read
            // as negative, gives 30 slots.
            Inventory.getInstance().setItems(new Item[capacity > 0 ? capacity : 30]);
            int n = reader.readByte();
            for (int i = 0; i < n; i++)
            {
                Inventory.getInstance().put(readItem());
            }
            if (cmd == CMD_BAG_LIST)
            {
                setLoadTarget(65, loadingMessage);
            }
            Inventory.getInstance().refresh();
            return true;
        }
        case CMD_EQUIP_LIST:
        case CMD_EQUIP_RESULT:
        {
            // A fresh array of 10 slots: any slot the packet leaves out becomes empty.
            EquipmentManager.getInstance().replaceSlots(new Item[10]);
            int n = reader.readByte();
            for (int i = 0; i < n; i++)
            {
                EquipmentManager.getInstance().setItem(readItem());
            }
            if (cmd == CMD_EQUIP_LIST)
            {
                setLoadTarget(80, loadingMessage);
            }
            EquipmentManager.getInstance().notifyListeners();
            return true;
        }
        case CMD_BAG_ITEM:
            Inventory.getInstance().put(readItem());
            return true;
        case CMD_ENTITY_MOVE:
            entities.onMove(reader);
            return true;
        case CMD_ENTITY_PLAYER_INFO:
            entities.onPlayerInfo(reader);
            return true;
        case CMD_ENTITY_OBJECT_UPDATE:
            entities.onObjectUpdate(reader);
            return true;
        case CMD_ENTITY_EFFECT:
            EntityManager.onEffect(reader);
            return true;
        case CMD_ENTITY_ACTION:
            entities.onAction(reader);
            return true;
        case CMD_ENTITY_HIT_EFFECT:
            entities.onHitEffect(reader);
            return true;
        case CMD_ENTITY_PLACE_OBJECT:
            entities.onPlaceObject(reader);
            return true;
        case CMD_ENTITY_STATE_CHANGE:
            entities.onStateChange(reader);
            return true;
        case CMD_ENTITY_LOOKUP:
            entities.onLookup(reader);
            return true;
        case CMD_ENTITY_SPAWN_LIST:
            entities.onSpawnList(reader);
            return true;
        case CMD_ENTITY_SET_STATE:
            entities.onSetState(reader);
            return true;
        case CMD_ENTITY_SYNC:
            entities.onSync(reader);
            return true;
        case CMD_ENTITY_FACE_DIR:
            entities.onFaceDir(reader);
            return true;
        case CMD_ENTITY_STATUS:
            entities.onStatus(reader);
            return true;
        case CMD_ENTITY_SET_VISIBLE:
            entities.onSetVisible(reader);
            return true;
        case CMD_ENTITY_SET_LEVEL:
            entities.onSetLevel(reader);
            return true;
        case CMD_ENTITY_SELF_NAME:
            entities.onSelfName(reader);
            return true;
        case CMD_ENTITY_SET_MODE:
            entities.onSetMode(reader);
            return true;
        case CMD_ENTITY_SET_SELF_MODE:
            EntityManager.onSetSelfMode(reader);
            return true;
        case CMD_ENTITY_MOVE_TO:
            entities.onMoveTo(reader);
            return true;
        case CMD_ENTITY_UPDATE_POS:
            entities.onUpdatePos(reader);
            return true;
        case CMD_ENTITY_SET_SIZE:
            entities.onSetSize(reader);
            return true;
        case CMD_ENTITY_EQUIP:
            entities.onEquip(reader);
            return true;
        case CMD_SELF_POSITION:
            player.onPositionPacket(reader);
            return true;
        case CMD_SELF_ATTRIBUTE:
            player.onAttributePacket(reader);
            return true;
        case CMD_SELF_STATUS:
            player.readStatus(reader);
            return true;
        case CMD_SELF_MOVE:
            player.onMovePacket(reader);
            return true;
        case CMD_SELF_LEVEL_UP:
        {
            int level = reader.readInt();
            int exp = reader.readInt();
            int skillPoints = reader.readShort();
            // At the same or a lower level only exp changes. The skill points of such a packet are
            // dropped.
            if (level > player.level)
            {
                player.onLevelUp(level, exp, skillPoints);
            }
            else
            {
                player.exp = exp;
            }
            return true;
        }
        case CMD_SELF_STATS:
        {
            int id = reader.readInt();
            // The player's own Stats is filled in place, so screens already holding it see the new
            // values. Other ids get a fresh object.
            Stats stats = id == player.attributes ? player.getOwner() : new Stats();
            stats.id = id;
            stats.gold = reader.readInt();
            stats.silver = reader.readInt();
            stats.bindGold = reader.readInt();
            stats.coupons = reader.readInt();
            stats.statA = reader.readInt();
            stats.statB = reader.readInt();
            stats.statC = reader.readInt();
            stats.count = reader.readInt();
            UiManager.getInstance().notifyScreens(stats);
            // vipStatus and the notification with the player happen only for the player's own id.
            if (id == player.attributes)
            {
                player.vipStatus = reader.readByte();
                UiManager.getInstance().notifyScreens(player);
            }
            return true;
        }
        case CMD_ACCOUNT_CHANGE:
            // The new account and password are saved before the dialog. The server's text is shown
            // whether or not ok is 1.
            if (reader.readByte() == 1)
            {
                PasswordChangeForm.submitChange();
            }
            showConfirmDialog("修改密码", reader.readString());
            return true;
        case CMD_TRADE_OPEN:
        {
            int otherId = reader.readInt();
            String otherName = reader.readString();
            InventoryScreen trade = (InventoryScreen) UiManager.getInstance().openScreen(16);
            // openScreen can return null. Then the trade partner is not recorded.
            if (trade != null)
            {
                trade.onTradeUpdate(otherId, otherName);
            }
            return true;
        }
        case CMD_QUICK_BAR:
        {
            int n = reader.readByte();
            // All slots are cleared first, so slots missing from the packet end up empty. Each
            // record is stored at its own slotIndex, not at its position in the packet.
            for (int i = 0; i < QuickSlot.slots.length; i++)
            {
                QuickSlot.slots[i] = null;
            }
            for (int i = 0; i < n; i++)
            {
                QuickSlot slot = new QuickSlot();
                slot.readFrom(reader);
                QuickSlot.slots[slot.slotIndex] = slot;
            }
            drawHudBar();
            return true;
        }
        case CMD_PARTY:
        {
            int leaderId = reader.readInt();
            int n = reader.readByte();
            // A new list replaces the old one. n = 0 leaves no members and no leader. The leader
            // is set only if leaderId is among the members.
            partyMembers.removeAllElements();
            partyLeader = null;
            for (int i = 0; i < n; i++)
            {
                TeamMember member = new TeamMember();
                member.id = reader.readInt();
                member.name = reader.readString();
                member.role = reader.readByte();
                member.level = reader.readByte();
                member.levelText = String.valueOf(member.level);
                member.state = reader.readByte();
                partyMembers.addElement(member);
                if (member.id == leaderId)
                {
                    partyLeader = member;
                }
            }
            // MemberListScreen (54) redraws its list on data from the canvas, whose partyMembers it reads.
            UiManager.getInstance().notifyScreens(this);
            return true;
        }
        case CMD_GUILD:
            player.guildId = reader.readInt();
            player.guildPosition = reader.readByte();
            return true;
        case CMD_ACTIVITY:
            // Each 7080 replaces the activity with a new object.
            activityReward = new ListItem();
            activityReward.index = reader.readInt();
            activityReward.state = reader.readByte();
            activityReward.title = reader.readString();
            return true;
        case CMD_DUPLICATE_LOGIN:
            showErrorAndDisconnect("重复登录,连接已断开!");
            return true;
        case CMD_KEEPALIVE:
            return true;
        default:
            return false;
        }
    }

    /**
     * Reads one full item record (ITEM), in the same order as EntryCache 4501.
     */
    private Item readItem()
    {
        // Items carry no length of their own, so every field must be read in exactly this order
        // and size. One field too many or too few shifts every later item in 7003, 7004, 2504 and
        // 2514.
        Item item = new Item();
        item.uid = reader.readInt();
        // The template id is the low 16 bits of uid after the short cast. For example, uid 70000
        // gives 70000 - 65536 = 4464.
        item.templateId = (short) item.uid;
        item.slotIndex = reader.readInt();
        item.uniqueId = reader.readInt();
        item.name = reader.readString();
        item.grade = reader.readByte();
        item.quality = reader.readByte();
        item.typeCode = reader.readByte();
        item.requiredLevel = reader.readByte();
        item.catalogType = reader.readByte();
        item.bindFlags = reader.readByte();
        item.price = reader.readInt();
        item.jobRequirement = reader.readByte();
        item.setExpire(reader.readByte(), reader.readInt());
        // Only catalog types 1, 9, 5 and 7 have a tail after the expiry fields. Any other type
        // ends with setExpire.
        if (item.getCatalogType() == 1 || item.getCatalogType() == 9)
        {
            item.enhanceLevel = reader.readByte();
            item.durability = reader.readShort();
            item.weight = reader.readShort();
            item.extraFlag = reader.readByte();
            item.spriteCount = reader.readByte();
            item.readSpriteKinds(reader, item.spriteCount);
            item.readStatBits(reader);
            byte num = reader.readByte();
            // The inlay array has to be sized before the loop writes inlays[i]. num comes from the
            // packet, so the array always matches it.
            item.setInlaySlots(num);
            for (int i = 0; i < num; i++)
            {
                item.inlays[i] = new StatBlock();
                item.inlays[i].spare = reader.readShort();
                item.inlays[i].name = reader.readString();
                item.inlays[i].tier = reader.readByte();
                // Each inlay carries two stat deltas, read back to back.
                item.inlays[i].applyStatDelta(reader);
                item.inlays[i].applyStatDelta(reader);
            }
        }
        else if (item.getCatalogType() == 5)
        {
            item.extraSlots = reader.readByte();
            item.readStatBits(reader);
        }
        else if (item.getCatalogType() == 7)
        {
            item.beingRidden = reader.readByte() != 0;
            item.enhanceLevel = reader.readByte();
            item.singTime = reader.readUnsignedShort();
            item.strengthenable = reader.readByte() != 0;
            item.readStatBits(reader);
        }
        return item;
    }

    /**
     * Map entry (7001): loads the map, places the player and shows it.
     */
    private void onMapEnter()
    {
        int newMapId = reader.readInt();
        String newMapName = reader.readString();
        int x = reader.readShort();
        int y = reader.readShort();
        int direction = reader.readByte();
        selfDirection = direction;
        GameMap map = GameMap.getInstance();
        // Entities and map state are cleared before the new map loads, so nothing from the old map
        // survives a teleport.
        EntityManager.getInstance().clearAll();
        map.reset();
        map.loadMap(newMapId, 2);
        mapId = newMapId;
        mapName = newMapName;
        // The player's entity id is its role id, which the role screens keep in slot.
        player.attributes = player.slot;
        player.init(selfName, selfLevel, x, y, direction, selfHp, selfMp, selfMaxHp, selfMaxMp);
        // The basic attack (5001, EffectInfo slot 0) takes the player's job and chase range.
        EffectInfo.replaceInstance(player);
        // The camera is centred before the player is inserted and before the overlay takes the
        // camera offset.
        map.centerOn(x, y);
        GameMap.insertSorted(player);
        player.placePet();
        overlayLayer.setOffset(map.cameraX, map.cameraY);
        // The HUD is built once per world entry. leaveWorld clears worldReady, so the next entry
        // builds it again.
        if (!worldReady)
        {
            initHud();
        }
        worldReady = true;
        // The hint is deferred: updateWorld shows it once no screen covers the world.
        mapGuidePending = true;
        refreshStatus();
        // While loading, 100% lets updateFrame finish the load. In the world only a redraw is
        // needed.
        if (loading)
        {
            setLoadTarget(100, loadingMessage);
        }
        else
        {
            map.renderer.needsRedraw = true;
        }
    }

    /**
     * Creates the HUD pieces the first time the world is entered.
     */
    private void initHud()
    {
        numberFont = new BitmapFont("uires/_shuzi");
        hudSprite = Sprite.load("hud/hud", 1);
        marker = new TimedSprite(GameConfig.effectPath, 0, 0);
        minimap = new PixelCanvas(57, 57);
        hudLayer = new HealthBar();
        hudLayer.load(hudSprite);
        targetPanel = hudLayer;
        statusHud = new StatusHud();
        statusHud.init(player, hudSprite, hudSprite, numberFont);
        topNotifyPanel = new RichTextList(0, 60, GameConfig.boardWidth, 48);
        bottomNotifyPanel = new ScrollingTextBox(0, GameConfig.screenWidth - 58, GameConfig.boardWidth, -1);
    }

    /**
     * The loading bar has reached 100%: open the announcements after the first entry, otherwise
     * the map.
     */
    private void finishLoading()
    {
        loading = false;
        // inGame is false after login and after leaveWorld, so both count as a first entry and
        // start the guides again.
        boolean firstEntry = !inGame;
        inGame = true;
        // -1 matches no level, so the first world frame always runs the level-up guide check.
        lastLevel = -1;
        if (firstEntry)
        {
            startGuides();
            UiManager.getInstance().openScreen(36);
        }
        else
        {
            UiManager.getInstance().openScreen(-1);
        }
        GameMap.getInstance().renderer.needsRedraw = true;
    }

    private void startGuides()
    {
        levelUpGuide = new GuideReader();
        levelUpGuide.loadDefault();
        // The map hints and the tutorial are optional files.
        mapGuide = null;
        if (getClass().getResourceAsStream(MAP_GUIDE_SCRIPT) != null)
        {
            mapGuide = new ScriptReader();
            mapGuide.loadResource(MAP_GUIDE_SCRIPT);
        }
        // Only a new role (level 1) gets the tutorial.
        tutorialGuide = null;
        // The tutorial is only for level 1 or lower. A failed load leaves tutorialGuide null.
        if (player.level <= 1 && getClass().getResourceAsStream(TUTORIAL_SCRIPT) != null)
        {
            try
            {
                ScriptRunner runner = new ScriptRunner();
                runner.scriptTable = new PropertyTable();
                runner.scriptTable.load(getClass().getResourceAsStream(TUTORIAL_SCRIPT));
                runner.setStep(1);
                tutorialGuide = runner;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the map hint whose entry names the current map.
     */
    private void showMapGuide()
    {
        // Shown only when the guide's current entry names this map.
        if (mapGuide != null && !mapGuide.isEnd() && mapGuide.current == mapId)
        {
            mapGuide.showEndHint();
        }
    }

    private void setLoadTarget(int percent, String msg)
    {
        loadTarget = percent << 8;
        loadingMessage = msg;
    }

    // ------------------------------------------------------------------ painting

    protected void paint(Graphics g)
    {
        try
        {
            // Screens cover the world, and before entering the world (login, loading) only screens
            // are painted.
            if (UiManager.getInstance().hasActiveScreen() || !inGame)
            {
                UiManager.getInstance().paintAll(g);
            }
            else
            {
                drawGame(g);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Draws the world: the map with its objects, the overlay effects and the HUD.
     */
    public void drawGame(Graphics g)
    {
        if (!worldReady)
        {
            g.setColor(0);
            g.fillRect(0, 0, GameConfig.boardWidth, GameConfig.screenWidth);
            return;
        }
        GameMap map = GameMap.getInstance();
        // The world is clipped above bottomOffset so it does not draw under a dialog at the
        // bottom. The full clip comes back for the HUD.
        g.setClip(0, 0, GameConfig.boardWidth, GameConfig.screenWidth - bottomOffset);
        map.paint(g);
        // Set from the camera on every paint, so floating texts stay on their world positions
        // while the camera moves.
        overlayLayer.setOffset(map.cameraX, map.cameraY);
        overlayLayer.paint(g);
        player.drawReadingBar(g);
        player.drawChargeBar(g);
        player.drawCastBar(g);
        for (int i = 0; i < timedMessages.size(); i++)
        {
            ((MovingImage) timedMessages.elementAt(i)).draw(g);
        }
        g.setClip(0, 0, GameConfig.boardWidth, GameConfig.screenWidth);
        statusHud.paint(g);
        hudLayer.paint(g);
        if (settings.radarEnabled)
        {
            minimap.draw(g, GameConfig.boardWidth - 30, 30, 3);
        }
        HintOverlay.getInstance().drawHint(g);
        drawHintButton(g);
        topNotifyPanel.paint(g);
        bottomNotifyPanel.paint(g);
        // The quick bar is hidden while the bottom is taken, for example by an NPC dialog.
        if (bottomOffset == 0)
        {
            drawQuickBar(g);
        }
    }

    /**
     * The quick bar: the first six slots along the bottom edge.
     */
    private void drawQuickBar(Graphics g)
    {
        int y = GameConfig.screenWidth - 26;
        for (int i = 0; i < 6; i++)
        {
            // Six cells 24 px wide with a 2 px gap, centred. For example, a board 240 wide puts
            // the first cell at x 42.
            int x = (GameConfig.boardWidth - 6 * 26) / 2 + i * 26;
            g.setColor(0x303030);
            g.fillRect(x, y, 24, 24);
            if (QuickSlot.slots[i] != null)
            {
                QuickSlot.slots[i].draw(g, x, y, 0);
            }
        }
    }

    /** Redraws the quick bar after its slots changed. */
    public void drawHudBar()
    {
        repaint();
    }

    /** Redraws quick slot i. */
    public void drawSlot(int i)
    {
        repaint();
    }

    /** Redraws quick slot i after it became empty. */
    public void drawEmptySlot(int i)
    {
        repaint();
    }

    /** Hides the target bar when its target goes away. */
    public void clearHudTarget(Element e)
    {
        // Compared by reference: only that exact element hides the bar.
        if (hudLayer.target == e)
        {
            hudLayer.hide();
        }
    }

    /** A text that floats up at the top of the world view, such as a skill point reward. */
    public void showTip(String text, int width)
    {
        MovingImage image = new MovingImage(text, width);
        image.position.set((GameConfig.boardWidth - width) / 2, GameConfig.screenWidth / 3);
        image.start(768);
        timedMessages.addElement(image);
    }

    public void addTimedMessage(String text, int width)
    {
        showTip(text, width);
    }

    /**
     * A new invite or message has arrived. MessageQueue keeps the button up for 15 s (its
     * canAdd); drawHintButton draws it.
     */
    public void showHintButton()
    {
        repaint();
    }

    /** A blinking envelope-like mark under the radar while new messages wait. */
    private void drawHintButton(Graphics g)
    {
        MessageQueue queue = MessageQueue.getInstance();
        // frameCounter & 4 gives an 8-frame cycle: 4 frames shown, 4 hidden.
        if (queue.getCount() > 0 && queue.canAdd() && (frameCounter & 4) == 0)
        {
            int x = GameConfig.boardWidth - 42;
            int y = 64;
            g.setColor(0xffd463);
            g.fillRect(x, y, 24, 16);
            g.setColor(0);
            g.drawRect(x, y, 24, 16);
            g.drawLine(x, y, x + 12, y + 8);
            g.drawLine(x + 12, y + 8, x + 24, y);
        }
    }

    /** A one-shot effect at a world position, e.g. when a unit leaves. */
    public static void createScreenEffect(int kind, int x, int y, boolean loop)
    {
        TimedSprite sprite = new TimedSprite(GameConfig.alternateEffectPath, -1, -1);
        sprite.body.setAnimation(kind);
        sprite.body.setPosition(x, y);
        sprite.position.set(x, y);
        // Drawn right after the player in the map's order.
        GameMap.insertAfter(sprite, player);
    }

    /** An effect that follows a unit until it ends. */
    public static void attachEffect(BattleUnit unit, String path, int anim, boolean once)
    {
        // Replaces any effect already attached to the unit.
        unit.effect2 = once ? AnimationSprite.createOnce(path, -1, -1) : AnimationSprite.createLooping(path, -1, -1);
        unit.effect2.setAnimation(anim);
    }

    /** Plays skill effect effectId from unit id toward targetId. */
    public void playSkillEffect(int id, int targetId, int param, int effectId, boolean aimed)
    {
        Element source = EntityManager.getInstance().findById(id);
        if (source instanceof BattleUnit)
        {
            ((BattleUnit) source).onHit(0, 0, 0, effectId, targetId, aimed ? 1 : 0, param);
        }
    }

    public void refreshStatus()
    {
        if (statusHud != null)
        {
            statusHud.onData(player);
        }
        repaint();
    }

    public void refreshSkillBar()
    {
        drawHudBar();
    }

    // ------------------------------------------------------------------ input

    /** Clears the held and pressed keys and any pointer event. */
    public static void resetInputs()
    {
        heldKey = 0;
        pressedKey = 0;
        pointerEvents.removeAllElements();
    }

    /**
     * Maps a device key to the logical code: 1..10 digits 0..9, 11 '*', 12 '#', 13..16 up, down,
     * left, right, 17 fire, 18 and 19 the soft keys, 0 for anything else.
     */
    private int toLogicalKey(int keyCode)
    {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
        {
            // MIDP's KEY_NUM0..KEY_NUM9 are 48..57. For example, '5' (53) gives 6.
            return keyCode - KEY_NUM0 + 1;
        }
        switch (keyCode)
        {
        case KEY_STAR:
            return 11;
        case KEY_POUND:
            return 12;
        // -6 and -7 are the codes many handsets give the left and right soft keys. MIDP defines no
        // constant for them.
        case -6:
            return 18;
        case -7:
            return 19;
        }
        int action = 0;
        try
        {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key,
            // which is mapped to 0.
            action = getGameAction(keyCode);
        }
        catch (IllegalArgumentException e)
        {
            return 0;
        }
        switch (action)
        {
        case UP:
            return 13;
        case DOWN:
            return 14;
        case LEFT:
            return 15;
        case RIGHT:
            return 16;
        case FIRE:
            return 17;
        default:
            return 0;
        }
    }

    protected void keyPressed(int keyCode)
    {
        int key = toLogicalKey(keyCode);
        if (key != 0)
        {
            heldKey = key;
            pressedKey = key;
        }
    }

    protected void keyRepeated(int keyCode)
    {
        int key = toLogicalKey(keyCode);
        if (key != 0)
        {
            // A repeat keeps the key held but is not a new press.
            heldKey = key;
        }
    }

    protected void keyReleased(int keyCode)
    {
        // Releasing a key other than the held one leaves the held key alone.
        if (toLogicalKey(keyCode) == heldKey)
        {
            heldKey = 0;
        }
    }

    // Pointer events come as key 0 with a flag OR-ed into both coordinates: FLAG_A press
    // (Util.shareFlagN), FLAG_B release (shareFlagP), FLAG_C drag (shareFlagO).
    protected void pointerPressed(int x, int y)
    {
        pointerEvents.addElement(new int[] {x | GameConfig.FLAG_A, y | GameConfig.FLAG_A});
    }

    protected void pointerReleased(int x, int y)
    {
        pointerEvents.addElement(new int[] {x | GameConfig.FLAG_B, y | GameConfig.FLAG_B});
    }

    protected void pointerDragged(int x, int y)
    {
        // Drags not yet delivered collapse into the latest one.
        if (!pointerEvents.isEmpty() && (((int[]) pointerEvents.lastElement())[0] & GameConfig.FLAG_C) != 0)
        {
            pointerEvents.removeElementAt(pointerEvents.size() - 1);
        }
        pointerEvents.addElement(new int[] {x | GameConfig.FLAG_C, y | GameConfig.FLAG_C});
    }

    protected void hideNotify()
    {
        // Input is dropped on every hide, including when one of our own forms takes over.
        resetInputs();
        // Our own forms (chat input and the like) replace the canvas without pausing the game;
        // only an interruption from outside leaves the canvas current.
        if (MyMIDlet.midlet == null)
        {
            return;
        }
        Displayable current = Display.getDisplay(MyMIDlet.midlet).getCurrent();
        if (current != null && current != this)
        {
            return;
        }
        paused = true;
        MyMIDlet.isPause = true;
        if (musicPlayer != null)
        {
            try
            {
                musicPlayer.stop();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    protected void showNotify()
    {
        // Only a resume from a real pause shows the waiting page.
        if (paused)
        {
            paused = false;
            resetInputs();
            // The game waits behind a "press a key" page; closing it restarts the music.
            UiManager.getInstance().createScreen(67);
        }
    }

    /**
     * The dialogs opened for the canvas: the match notice of MatchManager (4052) and the story
     * dialogs of the tutorial (showConfirmDialog), which only inform. The match notice's confirm
     * (3, also sent when its countdown ends) opens the battle list (NameDialog, 33) with the
     * players of both sides (4054).
     */
    public void onAction(byte action, Widget source)
    {
        MatchManager match = MatchManager.getInstance();
        if (action == 3 && match.matched)
        {
            // Cleared first, so a second confirm does not open the list again.
            match.matched = false;
            NameDialog sides = (NameDialog) UiManager.getInstance().openScreen(33);
            // Its two labels are number labels: the player counts of the two sides.
            sides.setContent("对战名单", "" + sideSize(match.candidateLists[1]), "" + sideSize(match.candidateLists[0]));
        }
    }

    private static int sideSize(MatchFighter[] side)
    {
        return side == null ? 0 : side.length;
    }

    // ------------------------------------------------------------------ flow

    /** Starts the title music if there is any and it is not playing. */
    public void startMusic()
    {
        try
        {
            // The player is made once and reused. A failure clears it, so the next call tries
            // again. Without the file nothing plays.
            if (musicPlayer == null)
            {
                InputStream in = getClass().getResourceAsStream(MUSIC_PATH);
                if (in == null)
                {
                    return;
                }
                musicPlayer = Manager.createPlayer(in, "audio/midi");
                // -1 loops without end.
                musicPlayer.setLoopCount(-1);
            }
            musicPlayer.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            musicPlayer = null;
        }
    }

    /**
     * After a refused login (account missing, bad name, wrong password): the login screen stays
     * usable on the same connection, so the waiting state and any input in flight are dropped.
     */
    public void resumeGame()
    {
        waitingForServer = false;
        UiManager.clearMessage();
        resetInputs();
    }

    /**
     * Leaves the world for the role list ("更换角色").
     */
    public void returnToLobby()
    {
        leaveWorld();
        UiManager.getInstance().clearScreens();
        UiManager.getInstance().openScreen(3);
        RoleScreen.sendLogin(localPlayerId, localPlayerId);
    }

    private void leaveWorld()
    {
        // Clearing inGame makes the next finishLoading a first entry again. loadTarget stays at
        // 100 << 8, and mapId -1 makes canMoveTo false.
        inGame = false;
        loading = false;
        worldReady = false;
        loadTarget = 25600;
        mapId = -1;
        FriendNavigator.getInstance().reset();
        EntityManager.getInstance().clearAll();
        GameMap.getInstance().reset();
        partyMembers.removeAllElements();
        partyLeader = null;
        tutorialGuide = null;
        timedMessages.removeAllElements();
        // A new PlayerInfo replaces the old one. Anything still holding the old object keeps it.
        player = new PlayerInfo(0, 0, 0, "");
    }

    public boolean isInGame()
    {
        return inGame;
    }

    public boolean isLoading()
    {
        return loading;
    }

    /**
     * Shows the loading screen and eases its bar toward the targets set while the world packets
     * arrive.
     */
    public void enterLoading()
    {
        loading = true;
        worldReady = false;
        // Progress restarts from 0 and a new AnimationThread eases it toward each target.
        loadProgress = 0;
        loadTarget = 0;
        UiManager.getInstance().clearScreens();
        UiManager.getInstance().openScreen(64);
        new AnimationThread(this).start();
    }

    /** Sets the loading target (percent) and the message under the bar. */
    public void pauseFrame(int percent, String msg)
    {
        setLoadTarget(percent, msg);
    }

    /** The loading target, percent << 8, read by AnimationThread. */
    static int getMessageAlpha(GameCanvas g)
    {
        return g.loadTarget;
    }

    public static void setFrameRate(int rate)
    {
        frameRate = (byte) rate;
    }

    /**
     * Connects to a game server and starts reading from it.
     */
    public static void connectServer(String host, int port, EquipListener listener)
    {
        if (connection != null)
        {
            connection.stop();
        }
        new SocketClient(host, port, listener);
        connection.start();
    }

    /**
     * Shows the error and closes the connection. In the world or while loading it also goes back
     * to the main menu.
     */
    public void showErrorAndDisconnect(String msg)
    {
        UiManager.showError(msg);
        if (connection != null)
        {
            connection.stop();
        }
        if (inGame || loading)
        {
            leaveWorld();
            UiManager.getInstance().openScreen(1);
            UiManager.showError(msg);
        }
    }

    /** Sends the attack mode chosen in the action menu ("模式"). */
    public void sendGameMode()
    {
        // The mode is the player's badge: 0 peace, 1 fight.
        PacketSender.sendBind((byte) (player.badge == 0 ? 1 : 0), player.attributes);
    }

    // ------------------------------------------------------------------ world queries

    /** Monsters, and units flagged as enemies, may be attacked. */
    public boolean isHostile(int id)
    {
        // Zone 2 is hostile without looking the unit up. Other ids need an entity flagged enemy.
        if (Element.zoneOf(id) == 2)
        {
            return true;
        }
        Element e = EntityManager.getInstance().findById(id);
        return e instanceof BattleUnit && ((BattleUnit) e).enemy;
    }

    /** Units wearing the player's badge are friends. */
    public boolean isFriendly(BattleUnit unit)
    {
        // Badge 0 never counts as friendly, even when the player's badge is also 0.
        return unit.badge != 0 && unit.badge == player.badge;
    }

    public boolean isTeamMember(int id)
    {
        for (int i = 0; i < partyMembers.size(); i++)
        {
            if (((TeamMember) partyMembers.elementAt(i)).id == id)
            {
                return true;
            }
        }
        return false;
    }

    public boolean isTeamLeader()
    {
        // False when there is no party.
        return partyLeader != null && partyLeader.id == player.attributes;
    }

    public void removeSceneEntity(Element e)
    {
        EntityManager.getInstance().removeObject(e);
    }

    /** A companion leaves the scene. */
    public void onEvent(Companion companion)
    {
        removeSceneEntity(companion);
    }

    /** The unit sourceId lost its target targetId. */
    public void notifyTargetLost(int sourceId, int targetId)
    {
        // Matches the target by id, not by reference.
        if (hudLayer != null && hudLayer.target != null && hudLayer.target.attributes == targetId)
        {
            hudLayer.hide();
        }
    }

    /** Selects the named unit for the script step CLICK_NPC; talking to it ends the step. */
    public void selectEntity(String name)
    {
        Element e = EntityManager.getInstance().findByName(name);
        // An entity that is already the target is not selected again.
        if (e != null && player.target != e)
        {
            player.selectTarget(e);
        }
    }

    /** Talks to the NPC id; a treasure chest (zone 8) opens the chest screen (51), which waits for 2701. */
    public static void talkTo(int id)
    {
        // The chest screen is opened before the talk is sent, so it is there when 2701 arrives.
        if (Element.zoneOf(id) == 8)
        {
            UiManager.getInstance().openScreen(51);
        }
        PacketSender.sendTalk(id);
        if (tutorialGuide != null && !tutorialGuide.isFinished())
        {
            tutorialGuide.onNpcClicked();
        }
    }

    /** Walks the player to tile x, y on map mapId. */
    public static void moveHero(int mapId, int x, int y)
    {
        FriendNavigator.getInstance().moveTo(mapId, x, y);
    }

    /**
     * True when the player stands where moveHero(mapId, x, y) leads: FriendNavigator walks to the
     * point (x * 16, y * 16) and stops within a pixel of it, so half a tile either way counts.
     */
    public boolean canMoveTo(int mapId, int x, int y)
    {
        // x << 4 is x * 16. For example, tile 10 is pixel 160, and 153..167 counts.
        return this.mapId == mapId && Math.abs(player.position.x.toInt() - (x << 4)) < 8
                && Math.abs(player.position.y.toInt() - (y << 4)) < 8;
    }

    /** Task templates, keyed by task id (the template's count). */
    public ItemTemplate findExItem(int id)
    {
        return (ItemTemplate) exItems.get(new Integer(id));
    }

    public void registerExItem(ItemTemplate t)
    {
        // Keyed by the template's count. A second template with the same count replaces the first.
        exItems.put(new Integer(t.count), t);
    }

    // ------------------------------------------------------------------ messages

    /** Text floating up from a unit. */
    public static void showMessage(String text, Element e)
    {
        showMessage(text, e, 0xffffff, 0);
    }

    public static void showMessage(String text, Element e, int rgb, int style)
    {
        ScrollingText floating = new ScrollingText(text, GameConfig.smallFont, rgb, style, Graphics.BOTTOM | Graphics.HCENTER, 1000);
        overlayLayer.add(floating, e.position.x.toInt(), e.position.y.toInt() - e.height);
    }

    /** A story dialog of the tutorial. */
    public static void showConfirmDialog(String title, String body)
    {
        UiManager.getInstance().showDialog(getInstance(), title, body);
    }

    // ------------------------------------------------------------------ resources

    /** Icon sheet for an item kind; kind 88 is the skill sheet. */
    public static String getIconPath(int kind)
    {
        return kind == 88 ? "item/jinengtubiao" : Item.getIconPath(kind);
    }

    public static Sprite loadIconSprite(int kind)
    {
        Integer key = new Integer(kind);
        Sprite sprite = (Sprite) iconSprites.get(key);
        if (sprite == null)
        {
            sprite = Sprite.load(getIconPath(kind), 1);
            // A failed load is not cached, so it is tried again on the next call.
            if (sprite != null)
            {
                iconSprites.put(key, sprite);
            }
        }
        return sprite;
    }

    /** An NPC option list opened: the tutorial stops walking. */
    public void stopGuide()
    {
        FriendNavigator.getInstance().reset();
    }
}
