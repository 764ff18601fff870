/*
 * Fills a rich text list from a bundled properties file and maps touches on this screen to
 * selection codes. When loading, the parent screen's kind picks the file: kinds 2400 and 200 show
 * the agreement text and set a matching title, and anything else, including no parent, shows the
 * about text. A touch inside control 5604 becomes selection 19, which returns to the previous
 * screen.
 */
package unnamed;

import java.io.IOException;

import ixvobex.UiManager;

public final class AboutScreen extends ScreenBase {
    public final boolean loadResources() {
        super.loadResources();
        this.scrollable = false;
        RichTextList messageList = (RichTextList)this.findControl(5608);
        messageList.clear();
        PropertyTable property = null;
        try {
            property = new PropertyTable();
            // The fallback is the about file. A missing parent is checked first, so getKind is
            // only called on a non-null parent.
            if (this.getParent() == null || this.getParent().getKind() != 2400 && this.getParent().getKind() != 200) {
                property.load(this.getClass().getResourceAsStream("/about.properties"));
            } else {
                property.load(this.getClass().getResourceAsStream("/agreement.properties"));
                this.title = "用户协议";
            }
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("Exception: file not found:loading_tips.properties");
        }

        // The property table is built before either load call, so it still exists if loading
        // throws. The text comes from the "about" key of whichever file was loaded, prefixed with
        // the list's frame colour tag.
        String test = RichText.colorTag(messageList.frameColor) + property.getProperty("about");
        messageList.insertItem(RichText.create(test, messageList.width));
        return true;
    }

    public final void onLayout(int param1, int index, int param3, int param4, int flag) {
        int i;
        // Coordinates whose flags satisfy shareFlagN are cleared to -1 and mapped to code 17.
        // Coordinates whose flags satisfy shareFlagP become 19 when strictly inside control 5604's
        // rectangle, and 0 otherwise.
        if (Util.shareFlagN(param3, param4)) {
            param3 = param4 = -1;
            i = index = 17;
        } else if (Util.shareFlagP(param3, param4)) {
            int x = Util.stripFlags(param3);
            int y = Util.stripFlagsCopy(param4);
            // The bounds are exclusive on all four sides. For example, with left 10 and width 50,
            // x 10 and x 60 both give 0, while x 11 gives 19.
            i = index = y < this.findControl(5604).top + this.findControl(5604).height && y > this.findControl(5604).top && x < this.findControl(5604).left + this.findControl(5604).width && x > this.findControl(5604).left ? 19 : 0;
        }

        super.onLayout(param1, index, param3, param4, flag);
    }

    public final void onSelectionChanged(int i) {
        if (i == 19) {
            UiManager.getInstance().goBackAndRefresh();
        }

    }
}
