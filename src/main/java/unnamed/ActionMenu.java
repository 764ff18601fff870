/*
 * Drives a pop-up grid of twelve text entries that serves as a command menu. loadResources wires
 * the entries for arrow-key movement. A key press (onControlKey) or a confirm action (onAction)
 * dismisses the menu, then acts on the pressed entry's visible label: it opens a screen, shows a
 * confirmation menu, sends a request or toggles chat filtering. onSelectionChanged maps numbered
 * selections onto entry controls and replays them through onAction. onLayout rewrites presses that
 * fall outside control 10073 into code 19, the same code onSelectionChanged uses to close. Because
 * dispatch compares labels rather than control ids, changing an entry's text changes what it does.
 */
package unnamed;

import ixvobex.GameCanvas;
import ixvobex.PacketSender;
import ixvobex.UiManager;

public final class ActionMenu extends ScreenBase
{

    public final boolean loadResources()
    {
        enabled2 = false;
        titleVisible = true;
        super.loadResources();
        // panel is the focus frame that onAction moves on action 18. The cast is unchecked, so
        // control 10074 must be a FramedPanel, and findControl is only called once the base load
        // has run.
        panel = (FramedPanel)findControl(10074);
        panel.setFocused(true);
        // The twelve entries are controls 6111 to 6122, arranged as four rows of three. Left and
        // right neighbours run through the whole range in order, while up and down neighbours stay
        // inside the entry's own column.
        for(int i = 0; i < 12; i++)
        {
            int j = i + 6111;
            TextItem item = (TextItem)findControl(j);
            // k and l bound the entry's column. For i = 4 (control 6115), k = 6112 and l = 6121,
            // so the column is 6112, 6115, 6118, 6121; up from 6115 targets 6112 and down targets
            // 6118.
            int k = i % 3 + 6111;
            int l = i % 3 + 9 + 6111;
            item.setFlag(0x800000, false);
            item.setFlag(0x40000, true);
            // Each raw neighbour (j - 1, j + 1, j - 3, j + 3) goes to Util.wrapIndex with either
            // the full range or the column range as bounds, so what an edge entry's key leads to
            // is decided by that helper.
            item.leftKeyCode = Util.wrapIndex(6111, j - 1, 6122);
            item.rightKeyCode = Util.wrapIndex(6111, j + 1, 6122);
            item.upKeyCode = Util.wrapIndex(k, j - 3, l);
            item.downKeyCode = Util.wrapIndex(k, j + 3, l);
        }

        return true;
    }

    /**
     * Resolves a key press by reading the entry's current label, so the toggle entry at 6120 is
     * matched by whichever of its two labels it shows at that moment. The int argument is not
     * read, and the method returns true whether or not any label matched.
     */
    public final boolean onControlKey(Widget widget, int i)
    {
        TextItem item = (TextItem)widget;
        String s = item.getText();
        // goBack runs before any label is compared, so every branch, including a press that
        // matches no label, leaves the menu dismissed.
        UiManager.getInstance().goBack();
        if(s.equals("\u80CC\u5305"))
            UiManager.getInstance().openScreen(11);
        else
        if(s.equals("\u4EBA\u7269"))
        {
            // The character screen is built directly around GameCanvas.player and shown with a
            // layout key, rather than being opened by a numeric screen id.
            CharacterScreen characterscreen = new CharacterScreen(GameCanvas.player);
            UiManager.getInstance().showScreen(characterscreen, "06_1");
        } else
        if(s.equals("\u89D2\u8272"))
        {
            // Each confirmation-menu branch works the same way. It first closes any screen still
            // active after goBack, using the openScreen(-1) call that code 19 also uses. It then
            // opens screen 17 as a ConfirmWindow. Only the menu id passed to showMenu differs: 68,
            // 69, 70, 4 and 71.
            if(UiManager.getInstance().hasActiveScreen())
                UiManager.getInstance().openScreen(-1);
            ConfirmWindow confirmwindow = (ConfirmWindow)UiManager.getInstance().openScreen(17);
            confirmwindow.showMenu(68, -1, "", null);
        } else
        if(s.equals("\u5BFC\u822A"))
        {
            if(UiManager.getInstance().hasActiveScreen())
                UiManager.getInstance().openScreen(-1);
            ConfirmWindow confirmwindow1 = (ConfirmWindow)UiManager.getInstance().openScreen(17);
            confirmwindow1.showMenu(69, -1, "", null);
        } else
        if(s.equals("\u793E\u4EA4"))
        {
            if(UiManager.getInstance().hasActiveScreen())
                UiManager.getInstance().openScreen(-1);
            ConfirmWindow confirmwindow2 = (ConfirmWindow)UiManager.getInstance().openScreen(17);
            confirmwindow2.showMenu(70, -1, "", null);
        } else
        if(s.equals("\u7CFB\u7EDF"))
        {
            if(UiManager.getInstance().hasActiveScreen())
                UiManager.getInstance().openScreen(-1);
            ConfirmWindow confirmwindow3 = (ConfirmWindow)UiManager.getInstance().openScreen(17);
            confirmwindow3.showMenu(4, -1, "", null);
        } else
        if(s.equals("\u6280\u80FD"))
            UiManager.getInstance().openScreen(18);
        else
        if(s.equals("\u4F19\u4F34"))
        {
            // The partner entry opens screen 69 and titles it with the pressed label. It then
            // requests the partner list from the server and calls showMessages with message id
            // 4604 under that same label.
            PartnerAndRankingScreen partnerScreen = (PartnerAndRankingScreen)UiManager.getInstance().openScreen(69);
            partnerScreen.title = s;
            PacketSender.sendPartnerListRequest();
            UiManager.showMessages("\u4F19\u4F34", new short[] {
                4604
            });
        } else
        if(s.equals("\u961F\u4F0D"))
        {
            if(UiManager.getInstance().hasActiveScreen())
                UiManager.getInstance().openScreen(-1);
            ConfirmWindow confirmwindow4 = (ConfirmWindow)UiManager.getInstance().openScreen(17);
            confirmwindow4.showMenu(71, -1, "", null);
        } else
        if(s.equals("\u72B6\u6001"))
            UiManager.showError("\u6682\u4E0D\u5F00\u653E");
        else
        if(s.equals("\u90AE\u4EF6"))
            UiManager.getInstance().openScreen(28);
        else
        if(s.equals("\u6A21\u5F0F"))
            GameCanvas.getInstance().sendGameMode();
        else
        if(s.equals("\u4EFB\u52A1"))
        {
            if(UiManager.getInstance().hasActiveScreen())
                UiManager.getInstance().openScreen(-1);
            // The task screen is opened and soft key 0 is triggered on it at once, so it starts in
            // the state that key selects.
            TaskScreen taskscreen = (TaskScreen)UiManager.getInstance().openScreen(72);
            taskscreen.triggerSoftKey(0);
        } else
        if(s.equals("\u4F19\u4F34"))
        {
            PartnerAndRankingScreen partnerScreen3 = (PartnerAndRankingScreen)UiManager.getInstance().openScreen(69);
            PartnerAndRankingScreen partnerScreen4 = partnerScreen3;
            String s2 = s;
            PartnerAndRankingScreen partnerScreen5 = partnerScreen3;
            partnerScreen3.title = s2;
            PacketSender.sendPartnerListRequest();
            UiManager.showMessages("\u4F19\u4F34", new short[] {
                4604
            });
        } else
        if(s.equals("\u5C4F\u853D"))
        {
            // The filter toggle stashes chatFilter in savedChatFilter, zeroes chatFilter and
            // relabels the toggle. The reverse branch restores the stash and clears it, so two
            // presses leave the filter as it began. Example: chatFilter 3 becomes filter 0 with 3
            // saved; the next press gives filter 3 with 0 saved.
            GameCanvas.settings.savedChatFilter = GameCanvas.settings.chatFilter;
            GameCanvas.settings.chatFilter = 0;
            // The toggle is found by its fixed id 6120, the same control onSelectionChanged uses
            // for code 11. This branch therefore relabels 6120 even if a different control carried
            // the label.
            TextItem textitem = (TextItem)findControl(6120);
            textitem.setText("\u663E\u793A");
        } else
        if(s.equals("\u663E\u793A"))
        {
            GameCanvas.settings.chatFilter = GameCanvas.settings.savedChatFilter;
            GameCanvas.settings.savedChatFilter = 0;
            TextItem textitem1 = (TextItem)findControl(6120);
            textitem1.setText("\u5C4F\u853D");
        } else
        if(s.equals("\u804A\u5929"))
            UiManager.getInstance().openScreen(19);
        else
        if(s.equals("\u8DDF\u8E2A"))
            UiManager.showError("\u6682\u4E0D\u5F00\u653E");
        return true;
    }

    /**
     * Intercepts an event before the base class handles it. The coordinates are unpacked and
     * tested only when j is 0 and Util.shareFlagN accepts k and l.
     */
    public final void onLayout(int i, int j, int k, int l, int i1)
    {
        if(j == 0 && Util.shareFlagN(k, l))
        {
            // x and y are k and l with their flag bits stripped. A y of -1 counts as having no
            // position and skips the bounds test. Example: if control 10073 sits at left 10, top
            // 20, width 100, height 50, a press at x 5 yields code 19, while x 60, y 40 keeps j at
            // 0.
            int x = Util.stripFlags(k);
            int y = Util.stripFlagsCopy(l);
            int i2 = x;
            ActionMenu actionmenu = this;
            // a press outside control 10073 becomes action 19 with no position
            if((j = y != -1 && (y > actionmenu.findControl(10073).top + actionmenu.findControl(10073).height || y < actionmenu.findControl(10073).top || i2 > actionmenu.findControl(10073).left + actionmenu.findControl(10073).width || i2 < actionmenu.findControl(10073).left) ? 19 : 0) == 19)
            {
                k = -1;
                l = -1;
            }
        }
        // Every event reaches the base class, with only j, k and l possibly rewritten.
        super.onLayout(i, j, k, l, i1);
    }

    /**
     * Handles only action 7 on a TextItem and action 18; any other action or widget is ignored.
     * The action 7 path mirrors onControlKey's label dispatch, adds labels that only call
     * showError, and accepts an extra label for the character screen.
     */
    public final void onAction(byte action, Widget widget)
    {
        if(widget instanceof TextItem && action == 7)
        {
            TextItem textitem = (TextItem)widget;
            String s = textitem.getText();
            UiManager.getInstance().goBack();
            if(s.equals("\u80CC\u5305"))
                UiManager.getInstance().openScreen(11);
            else
            // The grid labels this entry 人物 (see onControlKey); 属性 is the older label.
            if(s.equals("\u5C5E\u6027") || s.equals("\u4EBA\u7269"))
            {
                CharacterScreen characterscreen = new CharacterScreen(GameCanvas.player);
                UiManager.getInstance().showScreen(characterscreen, "06_1");
            } else
            if(s.equals("\u89D2\u8272"))
            {
                if(UiManager.getInstance().hasActiveScreen())
                    UiManager.getInstance().openScreen(-1);
                ConfirmWindow confirmwindow = (ConfirmWindow)UiManager.getInstance().openScreen(17);
                confirmwindow.showMenu(68, -1, "", null);
            } else
            if(s.equals("\u5BFC\u822A"))
            {
                if(UiManager.getInstance().hasActiveScreen())
                    UiManager.getInstance().openScreen(-1);
                ConfirmWindow confirmwindow1 = (ConfirmWindow)UiManager.getInstance().openScreen(17);
                confirmwindow1.showMenu(69, -1, "", null);
            } else
            if(s.equals("\u5BA0\u7269"))
                UiManager.showError("\u6682\u4E0D\u5F00\u653E");
            else
            if(s.equals("\u793E\u4EA4"))
            {
                if(UiManager.getInstance().hasActiveScreen())
                    UiManager.getInstance().openScreen(-1);
                ConfirmWindow confirmwindow2 = (ConfirmWindow)UiManager.getInstance().openScreen(17);
                confirmwindow2.showMenu(70, -1, "", null);
            } else
            if(s.equals("\u7CFB\u7EDF"))
            {
                if(UiManager.getInstance().hasActiveScreen())
                    UiManager.getInstance().openScreen(-1);
                ConfirmWindow confirmwindow3 = (ConfirmWindow)UiManager.getInstance().openScreen(17);
                confirmwindow3.showMenu(4, -1, "", null);
            } else
            if(s.equals("\u6280\u80FD"))
                UiManager.getInstance().openScreen(18);
            else
            if(s.equals("\u9A91\u5BA0"))
                UiManager.showError("\u6682\u4E0D\u5F00\u653E");
            else
            if(s.equals("\u961F\u4F0D"))
            {
                if(UiManager.getInstance().hasActiveScreen())
                    UiManager.getInstance().openScreen(-1);
                ConfirmWindow confirmwindow4 = (ConfirmWindow)UiManager.getInstance().openScreen(17);
                confirmwindow4.showMenu(71, -1, "", null);
            } else
            if(s.equals("\u4efb\u52A1"))
            {
                if(UiManager.getInstance().hasActiveScreen())
                    UiManager.getInstance().openScreen(-1);
                TaskScreen taskscreen = (TaskScreen)UiManager.getInstance().openScreen(72);
                taskscreen.triggerSoftKey(0);
            } else
            if(s.equals("\u4F19\u4F34"))
            {
                PartnerAndRankingScreen partnerScreen = (PartnerAndRankingScreen)UiManager.getInstance().openScreen(69);
                partnerScreen.title = s;
                PacketSender.sendPartnerListRequest();
                UiManager.showMessages("\u4F19\u4F34", new short[] {
                    4604
                });
            } else
            if(s.equals("\u72B6\u6001"))
                UiManager.showError("\u6682\u4E0D\u5F00\u653E");
            else
            if(s.equals("\u90AE\u4EF6"))
                UiManager.getInstance().openScreen(28);
            else
            if(s.equals("\u6A21\u5F0F"))
                GameCanvas.getInstance().sendGameMode();
            else
            if(s.equals("\u5C4F\u853D"))
            {
                GameCanvas.settings.savedChatFilter = GameCanvas.settings.chatFilter;
                GameCanvas.settings.chatFilter = 0;
                TextItem textitem1 = (TextItem)findControl(6120);
                textitem1.setText("\u663E\u793A");
            } else
            if(s.equals("\u663E\u793A"))
            {
                GameCanvas.settings.chatFilter = GameCanvas.settings.savedChatFilter;
                GameCanvas.settings.savedChatFilter = 0;
                TextItem textitem2 = (TextItem)findControl(6120);
                textitem2.setText("\u5C4F\u853D");
            } else
            if(s.equals("\u804A\u5929"))
                UiManager.getInstance().openScreen(19);
            else
            if(s.equals("\u8DDF\u8E2A"))
                UiManager.showError("\u6682\u4E0D\u5F00\u653E");
        } else
        if(action == 18)
        {
            // The frame is placed 24 units left of and 2 units above the focused widget; its size
            // is not changed.
            panel.left = widget.left - 24;
            panel.top = widget.top - 2;
        }
    }

    /**
     * Replays numbered selections as action 7 through onAction, so this path shares onAction's
     * label dispatch. Codes 2 to 10 map in order onto controls 6111 to 6119 (code 5 gives 6114).
     * Code 11 maps to 6120, 1 to 6121 and 12 to 6122. Code 19 closes the screen, and any other
     * code does nothing.
     */
    public final void onSelectionChanged(int i)
    {
        switch(i)
        {
        case 11:
            onAction((byte)7, findControl(6120));
            break;

        case 12:
            onAction((byte)7, findControl(6122));
            break;

        case 1:
            onAction((byte)7, findControl(6121));
            break;

        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
            if(2 <= i && i <= 10)
                onAction((byte)7, findControl((6111 + i) - 2));
            break;

        case 19:
            UiManager.getInstance().openScreen(-1);
            break;
        }
    }

    public ActionMenu()
    {
    }

    /**
     * Stays null until loadResources runs, so the action 18 branch of onAction requires
     * loadResources to have run first.
     */
    private FramedPanel panel;
}
