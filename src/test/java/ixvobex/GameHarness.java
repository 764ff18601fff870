package ixvobex;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import unnamed.ActionItem;
import unnamed.ActionMenu;
import unnamed.AnnouncementPage;
import unnamed.RichTextList;
import unnamed.CountdownDialog;
import unnamed.EntityManager;
import unnamed.MainMenu;
import unnamed.MessageBox;
import unnamed.NpcDialogScreen;
import unnamed.OptionList;
import unnamed.RegisterScreen;
import unnamed.RichText;
import unnamed.RoleScreen;
import unnamed.RoleSelectScreen;
import unnamed.ScreenBase;
import unnamed.ServerListScreen;
import unnamed.TextInputField;
import unnamed.TextItem;
import unnamed.TextPanel;
import unnamed.WelcomeScreen;

/**
 * Runs the program as a user does, in this JVM: the stand-in game server from stubs/ (compiled
 * here, so that a test can call it), then MyMIDlet in MicroEmulator with no display (240x320,
 * stubs/game.jad). Tests press the device's keys on GameCanvas and read the screens that the
 * program opens. One program runs for the whole test JVM, so each test starts from whatever
 * screen the last one left.
 */
public final class GameHarness {
    public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static boolean started;
    private static Class standIn;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        System.setProperty("standin.quiet", "true");
        File classes = java.nio.file.Files.createTempDirectory("standin").toFile();
        if (javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
                "stubs/server/StandInServer.java") != 0) {
            throw new AssertionError("the stand-in server does not compile");
        }
        standIn = new java.net.URLClassLoader(new java.net.URL[] {classes.toURI().toURL()}).loadClass("StandInServer");
        final java.lang.reflect.Method main = standIn.getMethod("main", String[].class);
        Thread server = new Thread() {
            public void run() {
                try {
                    main.invoke(null, (Object) new String[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        server.setDaemon(true);
        server.start();
        waitForPort(8080);
        waitForPort(8090);
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        Common emulator = new Common(context);
        List params = new ArrayList(Arrays.asList(new String[] {"--resizableDevice", "240", "320",
                "--propertiesjad", "stubs/game.jad", "--usesystemclassloader", "--rms", "memory", "ixvobex.MyMIDlet"}));
        emulator.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
    }

    private static void waitForPort(int port) throws Exception {
        for (int i = 0; i < 300; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("stand-in server did not open port " + port);
    }

    /** Sets the player's gold in the stand-in, as only a test may, and waits until the client has it. */
    public static void setGold(final int gold) throws Exception {
        standIn.getMethod("setGold", int.class, int.class).invoke(null, GameCanvas.player.attributes, gold);
        waitUntil("the gold", new Condition() {
            public boolean holds() { return GameCanvas.player.getOwner().gold == gold; }
        });
    }

    /** Presses and releases one device key, then gives the frame loop time to read it. */
    public static void press(int keyCode) throws InterruptedException {
        GameCanvas.getInstance().keyPressed(keyCode);
        Thread.sleep(150);
        GameCanvas.getInstance().keyReleased(keyCode);
        Thread.sleep(250);
    }

    /** Holds a device key down for the given time, then releases it. */
    public static void hold(int keyCode, int millis) throws InterruptedException {
        GameCanvas.getInstance().keyPressed(keyCode);
        Thread.sleep(millis);
        GameCanvas.getInstance().keyReleased(keyCode);
        Thread.sleep(250);
    }

    /** Taps the screen at x, y. */
    public static void tap(int x, int y) throws InterruptedException {
        GameCanvas.getInstance().pointerPressed(x, y);
        Thread.sleep(150);
        GameCanvas.getInstance().pointerReleased(x, y);
        Thread.sleep(250);
    }

    /** Taps a control of the screen: the first tap focuses it, a tap on the focused one uses it. */
    public static void click(ScreenBase on, int controlId) throws InterruptedException {
        unnamed.Widget control = on.findControl(controlId);
        if (on.focused2 != control) {
            tap(control.left + control.width / 2, control.top + control.height / 2);
        }
        tap(control.left + control.width / 2, control.top + control.height / 2);
    }

    public static ScreenBase screen() {
        return UiManager.getInstance().getCurrentScreen();
    }

    /** Waits up to 15 s for the current screen to be of the given class. */
    public static ScreenBase waitFor(Class screenClass) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            ScreenBase current = screen();
            if (screenClass.isInstance(current)) {
                // The game thread makes a screen current before it has read the rest of its ui
                // file and run loadResources; once a later frame has begun, that is done.
                nextFrame();
                if (screen() == current) {
                    return current;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("expected " + screenClass.getName() + " but the screen is "
                + (screen() == null ? "none" : screen().getClass().getName()));
    }

    /** Waits (up to 5 s) until the game thread has begun two more frames. */
    public static void nextFrame() throws InterruptedException {
        int start = GameCanvas.frameCounter;
        for (int i = 0; i < 250 && GameCanvas.frameCounter - start < 2; i++) {
            Thread.sleep(20);
        }
    }

    /** Waits up to 20 s for the condition; fails with the message otherwise. */
    public static void waitUntil(String what, Condition condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what + "; the screen is "
                + (screen() == null ? "none" : screen().getClass().getName()));
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Presses the key, again every 2 s while the condition does not yet hold (up to 20 s). */
    public static void pressUntil(int keyCode, String what, Condition condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (i % 20 == 0) {
                press(keyCode);
            }
            if (condition.holds()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what + "; the screen is "
                + (screen() == null ? "none" : screen().getClass().getName()));
    }

    /** From the welcome screen (or the main menu) to the main menu. */
    public static MainMenu toMainMenu() throws Exception {
        if (waitFor(ScreenBase.class) instanceof WelcomeScreen) {
            press(FIRE);
        }
        return (MainMenu) waitFor(MainMenu.class);
    }

    /** Moves the selection of the list to the entry with this text and presses fire on it. */
    public static void choose(final OptionList list, final String entry) throws Exception {
        int key = DOWN;
        for (int i = 0; i < 2 * list.getItemCount() && !entry.equals(list.getSelectedItem()); i++) {
            int before = list.getSelectedIndex();
            press(key);
            // At the end of the list the selection stays; turn back then.
            for (int wait = 0; wait < 15 && list.getSelectedIndex() == before; wait++) {
                Thread.sleep(100);
            }
            if (list.getSelectedIndex() == before) {
                key = UP;
            }
        }
        if (!entry.equals(list.getSelectedItem())) {
            throw new AssertionError("no list entry " + entry + " in " + rows(list));
        }
        press(FIRE);
    }

    /** Main menu entry (开始游戏, 注册帐号, ...) to the server list; picks the server by its name. */
    public static void pickServer(String menuEntry, String server) throws Exception {
        choose((OptionList) toMainMenu().findControl(102), menuEntry);
        final OptionList servers = (OptionList) ((ServerListScreen) waitFor(ServerListScreen.class)).findControl(1003);
        waitUntil("the server list", new Condition() {
            public boolean holds() { return servers.getItemCount() > 0; }
        });
        choose(servers, server);
    }

    /** Sets a text field as the user's typing into it would. */
    public static void type(ScreenBase screen, int fieldId, String text) {
        ((TextInputField) screen.findControl(fieldId)).setText(text);
    }

    /** Registers a new account through 注册帐号 on the first server; returns on the role screen. */
    public static RoleScreen register(String account, String password) throws Exception {
        pickServer("注册帐号", "桃源一区");
        ScreenBase form = waitFor(RegisterScreen.class);
        type(form, 216, account);
        type(form, 217, password);
        type(form, 226, password);
        press(SOFT_LEFT);
        return roleList();
    }

    /** Waits for the role screen with its list (2010) in and nothing over it. */
    public static RoleScreen roleList() throws Exception {
        RoleScreen roles = (RoleScreen) waitFor(RoleScreen.class);
        waitUntil("the role list", new Condition() {
            public boolean holds() {
                return !UiManager.isMessageShowing() && UiManager.getTopScreen() == null;
            }
        });
        return roles;
    }

    private static int accounts;

    /** A name (account or role) not used before in this JVM, whose stand-in starts empty. */
    public static String freshName(String prefix) {
        return prefix + (1000 + accounts++);
    }

    /** On the role screen: creates a role in the first empty slot and enters the world with it. */
    public static void createRole(String name) throws Exception {
        roleList();
        press(FIRE);
        ScreenBase create = waitFor(RoleSelectScreen.class);
        type(create, 412, name);
        press(SOFT_LEFT);
        enterWorld();
    }

    /**
     * Waits through loading until the announcements (36) show, then leaves them with the right
     * soft key. A new role's tutorial may then have its first dialog up (see settleWorld).
     */
    public static void enterWorld() throws Exception {
        waitFor(AnnouncementPage.class);
        waitUntil("the announcements to close", new Condition() {
            public boolean holds() throws Exception {
                if (screen() instanceof AnnouncementPage) {
                    press(SOFT_RIGHT);
                    Thread.sleep(600);
                }
                return !(screen() instanceof AnnouncementPage) && GameCanvas.getInstance().isInGame();
            }
        });
    }

    /** Closes the tutorial's and the map's dialogs until the tutorial has run to its end and no screen is up. */
    public static void settleWorld() throws Exception {
        waitUntil("the world with no screen up", new Condition() {
            public boolean holds() throws Exception {
                settleDialog();
                ScriptRunner guide = GameCanvas.tutorialGuide;
                GuideReader hints = GameCanvas.levelUpGuide;
                boolean hintDue = hints != null && hints.isLoaded() && !hints.isFinished()
                        && GameCanvas.player.level >= hints.current;
                return (guide == null || guide.isFinished()) && !hintDue && GameCanvas.getInstance().isInGame()
                        && !GameCanvas.getInstance().isLoading() && !UiManager.getInstance().hasActiveScreen();
            }
        });
    }

    /**
     * Closes a guide's dialog on top: the tutorial's (08) on fire, the map hint (08) on the right
     * soft key after 3 s. The level's hint (TextPanel) goes on only with the right soft key after
     * 3 s; fire would just close it and let it come back.
     */
    public static void settleDialog() throws InterruptedException {
        ScreenBase dialog = UiManager.getTopScreen();
        if (dialog instanceof TextPanel) {
            press(SOFT_RIGHT);
        } else if (dialog instanceof CountdownDialog) {
            press(FIRE);
            if (UiManager.getTopScreen() == dialog) {
                press(SOFT_RIGHT);
            }
        }
    }

    /** In the world: the main menu's (left soft key) 系统设置 → 更换角色, back to the role list. */
    public static RoleScreen changeRole() throws Exception {
        press(SOFT_LEFT);
        waitFor(unnamed.ConfirmWindow.class);
        press('8');
        press('5');
        return roleList();
    }

    /** A fresh account with a fresh role, in the world; returns the role's name. */
    public static String newPlayerInWorld() throws Exception {
        start();
        String name = freshName("r");
        register(freshName("a"), "secret1");
        createRole(name);
        settleWorld();
        return name;
    }

    /** The text of the message box (7) on top, or null when none is up. */
    public static String message() throws Exception {
        ScreenBase top = UiManager.getTopScreen();
        if (!(top instanceof MessageBox)) {
            return null;
        }
        StringBuffer text = new StringBuffer();
        java.util.Vector lines = ((RichTextList) top.findControl(701)).items;
        for (int i = 0; i < lines.size(); i++) {
            text.append(text(lines.elementAt(i)));
        }
        return text.toString();
    }

    /**
     * Waits until the message box is gone and the frame that closed it has ended: closing it
     * clears the keys (ScreenBase.releaseMemory) after it has left the stack.
     */
    public static void waitForMessageToClose() throws Exception {
        waitUntil("the message to close", new Condition() {
            public boolean holds() throws Exception { return message() == null; }
        });
        nextFrame();
    }

    /** Waits up to 20 s for a message box that contains the text. */
    public static void waitForMessage(final String text) throws Exception {
        waitUntil("the message " + text, new Condition() {
            public boolean holds() throws Exception {
                String shown = message();
                return shown != null && shown.indexOf(text) >= 0;
            }
        });
    }

    /** The text parts of a rich text (an OptionList's custom row, a RichTextList line...) run together. */
    public static String text(Object richText) throws Exception {
        java.lang.reflect.Field elements = RichText.class.getDeclaredField("elements");
        elements.setAccessible(true);
        java.util.Vector parts = (java.util.Vector) elements.get(richText);
        StringBuffer text = new StringBuffer();
        for (int j = 0; j < parts.size(); j++) {
            String part = ((ActionItem) parts.elementAt(j)).text;
            text.append(part == null ? "" : part);
        }
        return text.toString();
    }

    /** The rows of a list, as text (custom rows through text(RichText)). */
    public static List rows(OptionList list) throws Exception {
        java.lang.reflect.Field items = OptionList.class.getDeclaredField("items");
        items.setAccessible(true);
        List rows = new ArrayList();
        java.util.Vector all = (java.util.Vector) items.get(list);
        for (int i = 0; i < all.size(); i++) {
            Object row = all.elementAt(i);
            rows.add(row instanceof String ? row : text(row));
        }
        return rows;
    }

    /**
     * Backs out of the open screens with the right soft key until the world shows with no screen
     * up; a dialog on top that the right soft key leaves (a notice with one button) goes on fire.
     */
    public static void leaveScreens() throws Exception {
        waitUntil("the screens to close", new Condition() {
            public boolean holds() throws Exception {
                if (UiManager.getInstance().hasActiveScreen() && !UiManager.isMessageShowing()) {
                    ScreenBase top = UiManager.getTopScreen();
                    press(SOFT_RIGHT);
                    if (top instanceof CountdownDialog && UiManager.getTopScreen() == top) {
                        press(FIRE);
                    }
                }
                return !UiManager.getInstance().hasActiveScreen();
            }
        });
        settleWorld();
    }

    /** Paints the widget (a screen or a control) into a blank 240x320 image; the pixels of the area, row by row. */
    public static int[] drawnPixels(unnamed.Widget painted, unnamed.Widget area) {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
        painted.paint(image.getGraphics());
        int[] pixels = new int[area.width * area.height];
        image.getRGB(pixels, 0, area.width, area.left, area.top, area.width, area.height);
        return pixels;
    }

    /** In the world: opens the character menu (right soft key) and picks the entry with this text. */
    public static void openActionEntry(String entry) throws Exception {
        // A key pressed in the frame that opens or closes a screen is dropped: press again then.
        waitUntil("the character menu", new Condition() {
            public boolean holds() throws Exception {
                if (!(screen() instanceof ActionMenu)) {
                    press(SOFT_RIGHT);
                    nextFrame();
                }
                return screen() instanceof ActionMenu;
            }
        });
        ScreenBase menu = waitFor(ActionMenu.class);
        for (int i = 0; i < 12 && !entry.equals(((TextItem) menu.findControl(menu.getSelectedId())).getText()); i++) {
            press(RIGHT);
        }
        if (!entry.equals(((TextItem) menu.findControl(menu.getSelectedId())).getText())) {
            throw new AssertionError("no character menu entry " + entry);
        }
        press(FIRE);
    }

    /** Talks to the NPC of this name as walking onto it does, then picks the dialog option whose text contains label. */
    public static void npcOption(final String npc, final String label) throws Exception {
        waitUntil("the NPC " + npc, new Condition() {
            public boolean holds() { return EntityManager.getInstance().findByName(npc) != null; }
        });
        GameCanvas.talkTo(EntityManager.getInstance().findByName(npc).attributes);
        final OptionList options = (OptionList) waitFor(NpcDialogScreen.class).findControl(1502);
        waitUntil("the option " + label, new Condition() {
            public boolean holds() throws Exception { return rowOf(options, label) >= 0; }
        });
        // The NPC's message comes first; fire turns its pages until the options have the focus.
        waitUntil("the options of " + npc, new Condition() {
            public boolean holds() throws Exception {
                if (!options.getFocused()) {
                    press(FIRE);
                }
                return options.getFocused();
            }
        });
        int row = rowOf(options, label);
        while (options.getSelectedIndex() < row) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** The character menu's 导航 → NPC列表 (key 1), once all the map's NPCs are listed (the panel closable again). */
    public static OptionList npcList() throws Exception {
        openActionEntry("导航");
        press('1');
        final ScreenBase panel = waitFor(unnamed.MapNpcScreen.class);
        final OptionList npcs = (OptionList) panel.findControl(5809);
        waitUntil("the NPC list", new Condition() {
            public boolean holds() { return panel.closable && npcs.getItemCount() > 0; }
        });
        return npcs;
    }

    /**
     * Walks back to the NPC picked in the NPC list, as a user does once the player has walked
     * off and the NPC has left the world (folded into a box past the near ring), until the
     * player stands at it with it as the target. On the way the NPC comes back as a new unit,
     * maybe more than once, so only the one there on arrival is approached.
     */
    public static void walkToNpc(final String npc) throws Exception {
        OptionList npcs = npcList();
        int row = rowOf(npcs, npc);
        while (npcs.getSelectedIndex() < row) {
            press(DOWN);
        }
        press(FIRE);
        waitUntil("the walk to " + npc, new Condition() {
            public boolean holds() {
                unnamed.Element unit = EntityManager.getInstance().findByName(npc);
                return unit != null && Math.abs(unit.position.x.toInt() - GameCanvas.player.position.x.toInt()) < 16
                        && Math.abs(unit.position.y.toInt() - GameCanvas.player.position.y.toInt()) < 16;
            }
        });
        approach(EntityManager.getInstance().findByName(npc));
    }

    /**
     * Waits for an LCDUI form on the display (ChatInputForm...), types the text into its first
     * field and picks its command with this label, as the device's soft keys do.
     */
    public static void submitForm(String text, String command) throws Exception {
        submitForm(new String[] {text}, command);
    }

    /** As submitForm(text, command), typing the texts into the form's first fields in turn. */
    public static void submitForm(String[] texts, String command) throws Exception {
        final org.microemu.DisplayAccess display = fillForm(texts, command);
        // Until the canvas is shown again, the game drops the keys pressed on it.
        waitUntil("the form to close", new Condition() {
            public boolean holds() {
                return display.getCurrent() == GameCanvas.getInstance() && GameCanvas.getInstance().isShown();
            }
        });
        nextFrame();
    }

    /** As submitForm(texts, command), but returns at once: a form that refuses the texts stays on the display. */
    public static org.microemu.DisplayAccess fillForm(String[] texts, String command) throws Exception {
        final org.microemu.DisplayAccess display = MIDletBridge.getMIDletAccess(MyMIDlet.midlet).getDisplayAccess();
        waitUntil("a form on the display", new Condition() {
            public boolean holds() { return display.getCurrent() instanceof javax.microedition.lcdui.Form; }
        });
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) display.getCurrent();
        for (int i = 0; i < texts.length; i++) {
            ((javax.microedition.lcdui.TextField) form.get(i)).setString(texts[i]);
        }
        java.util.Vector commands = display.getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            javax.microedition.lcdui.Command c = ((org.microemu.device.ui.CommandUI) commands.elementAt(i)).getCommand();
            if (command.equals(c.getLabel())) {
                display.commandAction(c, form);
                return display;
            }
        }
        throw new AssertionError("no command " + command + " on the form " + form.getTitle());
    }

    /** In the world: 聊天 (character menu) → 频道发言 on the open tab, sends the text, back to the world. */
    public static void say(String text) throws Exception {
        openActionEntry("聊天");
        ScreenBase chat = waitFor(unnamed.ChatMenuScreen.class);
        press(SOFT_LEFT);
        choose((OptionList) chat.findControl(1908), "频道发言");
        submitForm(text, "发送");
        press(SOFT_RIGHT);
        waitUntil("the chat screen to close", new Condition() {
            public boolean holds() { return !UiManager.getInstance().hasActiveScreen(); }
        });
    }

    /** Every line the chat log (ChatLog) keeps, on all channels, run together. */
    public static String chatLines() throws Exception {
        java.lang.reflect.Field history = unnamed.ChatLog.class.getDeclaredField("channelHistory");
        history.setAccessible(true);
        java.util.Vector[] channels = (java.util.Vector[]) history.get(null);
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < channels.length; i++) {
            for (int j = 0; j < channels[i].size(); j++) {
                all.append(channels[i].elementAt(j)).append('\n');
            }
        }
        return all.toString();
    }

    /** Waits up to 20 s for a chat log line (a chat or system line) that contains the text. */
    public static void waitForChatLine(final String text) throws Exception {
        waitUntil("the chat line " + text, new Condition() {
            public boolean holds() throws Exception { return chatLines().indexOf(text) >= 0; }
        });
    }

    private static int rowOf(OptionList list, String label) throws Exception {
        List rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (((String) rows.get(i)).indexOf(label) >= 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Walks up to a unit of the map as a user does: taps the ground at its feet (toward it while
     * it is off screen) until the player, on arrival, has it as the target. Fire then acts on it.
     */
    public static void approach(unnamed.Element unit) throws Exception {
        for (int tries = 0; tries < 10 && GameCanvas.player.target != unit; tries++) {
            unnamed.GameMap map = unnamed.GameMap.getInstance();
            tap(Math.max(8, Math.min(232, map.screenX(unit))), Math.max(8, Math.min(280, map.screenY(unit) + 6)));
            for (int i = 0; i < 40 && GameCanvas.player.target != unit; i++) {
                Thread.sleep(100);
            }
        }
        if (GameCanvas.player.target != unit) {
            throw new AssertionError("the player did not reach " + unit.label);
        }
    }

    /** Walks up to the unit and presses fire (again while still walking) until the screen that acting on it opens is up. */
    public static ScreenBase actOn(unnamed.Element unit, final Class screenClass) throws Exception {
        approach(unit);
        waitUntil("the " + screenClass.getName() + " of " + unit.label, new Condition() {
            public boolean holds() throws Exception {
                if (!screenClass.isInstance(screen())) {
                    press(FIRE);
                    for (int i = 0; i < 20 && !screenClass.isInstance(screen()); i++) {
                        Thread.sleep(100);
                    }
                }
                return screenClass.isInstance(screen());
            }
        });
        return screen();
    }

    /** Fights the monster with fire (the basic attack), going after it when it steps away, until it falls. */
    public static void defeat(unnamed.Element monster) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (EntityManager.getInstance().findById(monster.attributes) != null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the " + monster.label + " did not fall");
            }
            if (GameCanvas.player.target != monster) {
                approach(monster);
            } else if (GameCanvas.player.getSubMode() != 1) {
                press(FIRE);
                Thread.sleep(1000);
            } else {
                Thread.sleep(100);
            }
        }
    }

    /** Closes the key help that a screen shows over itself on its first openings. */
    public static void closeKeyHelp(ScreenBase screen) throws Exception {
        if (screen.dirty) {
            waitUntil("the key help", new Condition() {
                public boolean holds() { return UiManager.getTopScreen() instanceof unnamed.PagedListScreen; }
            });
            press(SOFT_RIGHT);
        }
    }
}
