package ixvobex;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Holds the running instance in a static field so static helpers such as OpenUrl and
 * setDisplayable can reach the MIDlet.
 */
public class MyMIDlet extends MIDlet {

    /** The current active MIDlet instance */
    public static MyMIDlet midlet;

    public MyMIDlet() {
        // This must be set before setMainCanvas below, which passes midlet to Display.getDisplay.
        MyMIDlet.midlet = this;

        String s_server_ip = this.getAppProperty("server_ip");
        // Only a value longer than one character becomes the pending notice, so a missing or
        // one-character property is ignored.
        if (s_server_ip != null && s_server_ip.length() > 1) {
            GameCanvas.pendingNotice = s_server_ip;
        }
        GameCanvas.spareCounter = 6023;
        System.out.println("c:8_" + GameCanvas.spareCounter);
        // The canvas is made current before the main loop starts (in startApp).
        setMainCanvas();
    }

    /**
     * MIDlet destroyApp.
     *
     * @param forced true if the MIDlet is forced to quit
     */
    public void destroyApp(boolean forced) throws MIDletStateChangeException {
        GameCanvas.getInstance().shutdown();
    }

    /**
     * MIDlet pauseApp.
     */
    public void pauseApp() {
    }

    /**
     * MIDlet startApp.
     */
    public void startApp() {
        // The main loop starts once the host has made this the current MIDlet, through which the
        // first screen loads its images; later calls find it running.
        GameCanvas.getInstance().startMainLoop();
        // startApp also runs on the first launch. The display is set again only after isPause has
        // been set to true.
        if (isPause) {
            setMainCanvas();
            isPause = false;
        }
    }
    public static boolean isPause;

    /**
     * The method to open an URL in the default browser.
     *
     * @param url the URL to open
     */
    public static void OpenUrl(String url) {
        try {
            midlet.platformRequest(url);
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
            System.out.println("Exception: ConnectionNotFoundException");
        }
    }

    /**
     * Show a debug alert.
     *
     * @param   title   the title of the Alert dialog
     * @param   text    the text of the Alert dialog
     */
    public void showDebugAlert(String title, String text) {
    }

    /**
     * Set the current displayable for this MIDlet.
     *
     * @param displayable the new current Displayable for this MIDlet
     */
    public static void setDisplayable(Displayable displayable) {
        Display display = Display.getDisplay(midlet);
        display.setCurrent(displayable);
    }

    public static void setMainCanvas() {
        // An already current screen, such as a dialog, is kept. GameCanvas is shown only when
        // nothing is current.
        Displayable current = Display.getDisplay(midlet).getCurrent();
        if (current == null) {
            setDisplayable(GameCanvas.getInstance());
        } else {
            setDisplayable(current);
        }
    }

    /**
     * Quit the MIDlet.
     */
    public static void quitApp() {
        try {
            midlet.notifyDestroyed();
            midlet.destroyApp(true);
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
        // After this, OpenUrl, setDisplayable and setMainCanvas cannot be used, because they all
        // dereference midlet.
        midlet = null;
    }
}
