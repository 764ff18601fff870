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

import unnamed.ScreenBase;

/**
 * Runs the program as a user does, in this JVM: the stand-in game server from stubs/ in a child
 * process, then MyMIDlet in MicroEmulator with no display (240x320, stubs/game.jad). Tests press
 * the device's keys on GameCanvas and read the screens that the program opens. One program runs
 * for the whole test JVM, so each test starts from whatever screen the last one left.
 */
public final class GameHarness {
    public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        final Process server = new ProcessBuilder(java, "-Dstandin.quiet=true", "stubs/server/StandInServer.java")
                .redirectErrorStream(true).redirectOutput(File.createTempFile("standin", ".log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.destroy();
                try {
                    server.waitFor();
                } catch (InterruptedException e) {
                    // the JVM is going down anyway
                }
            }
        });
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

    /** Presses and releases one device key, then gives the frame loop time to read it. */
    public static void press(int keyCode) throws InterruptedException {
        GameCanvas.getInstance().keyPressed(keyCode);
        Thread.sleep(150);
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

    public static ScreenBase screen() {
        return UiManager.getInstance().getCurrentScreen();
    }

    /** Waits up to 15 s for the current screen to be of the given class. */
    public static ScreenBase waitFor(Class screenClass) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            ScreenBase current = screen();
            if (screenClass.isInstance(current)) {
                return current;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("expected " + screenClass.getName() + " but the screen is "
                + (screen() == null ? "none" : screen().getClass().getName()));
    }
}
