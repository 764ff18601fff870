/*
 * Title menu screen: loadResources fills a five-entry option list and a version label, and
 * onAction turns the chosen entry into a screen change or a quit request. Entries are matched by
 * their displayed text, so a label changed in loadResources must be changed in onAction too.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import ixvobex.AccountInfo;
import ixvobex.GameCanvas;
import ixvobex.MyMIDlet;
import ixvobex.SaveManager;
import ixvobex.UiManager;

public final class MainMenu extends ScreenBase
{

    private TextItem panel;
    private static int counter = 0;

    public MainMenu()
    {
    }

    /**
     * Returns true once the list and the version label are set up; the list starts on its first
     * entry, with the selected item drawn in colour 0xffd463.
     */
    public final boolean loadResources()
    {
        GameCanvas.musicInitPending = true;
        super.loadResources();
        setSelected(102);
        OptionList optionlist = (OptionList)findControl(102);
        // Clearing first keeps a repeated load from appending a second copy of the entries.
        optionlist.clear();
        optionlist.addItem("开始游戏");
        optionlist.addItem("注册帐号");
        optionlist.addItem("设置游戏");
        optionlist.addItem("关于游戏");
        optionlist.addItem("离开游戏");
        optionlist.scrollBar.arrowImage = SpriteImage.acquire("uires/_xia");
        optionlist.textStyle = 1;
        optionlist.selectedTextColor = 0xffd463;
        optionlist.resetHighlight(-1);
        optionlist.setSelectedIndex(0);
        optionlist.itemHeight = GameConfig.fontHeight;
        // Only three rows are visible, so the list scrolls to reach the last two entries.
        optionlist.setRowCount(3);
        panel = (TextItem)findControl(10230);
        panel.setText(GameCanvas.version);
        return true;
    }

    public final void onData(Object obj)
    {
    }

    /**
     * Only action 1 is handled: the widget is cast to OptionList, and its selected text picks the
     * branch.
     */
    public final void onAction(byte byte0, Widget widget)
    {
        if(byte0 == 1)
        {
            OptionList optionlist = (OptionList)widget;
            String s = optionlist.getSelectedItem();
            if(s.equals("开始游戏"))
            {
                // Start and register open the same server list screen 10 and differ only in the
                // mode set on it: 0 to start, 1 to register.
                ServerListScreen serverlistscreen = (ServerListScreen)UiManager.getInstance().openScreen(10);
                serverlistscreen.mode = 0;
                return;
            }
            if(s.equals("快速注册"))
                return;
            if(s.equals("注册帐号"))
            {
                ServerListScreen serverlistscreen1 = (ServerListScreen)UiManager.getInstance().openScreen(10);
                serverlistscreen1.mode = 1;
                return;
            }
            if(s.equals("设置游戏"))
            {
                // Settings (screen 55) and about are both given this menu as their parent.
                ScreenBase screenbase = UiManager.getInstance().openScreen(55);
                screenbase.setParent(this);
                return;
            }
            if(s.equals("关于游戏"))
            {
                AboutScreen aboutscreen = new AboutScreen();
                aboutscreen.setParent(this);
                UiManager uimanager = UiManager.getInstance();
                uimanager.showScreen(aboutscreen, "56");
                return;
            }
            if(s.equals("离开游戏"))
            {
                // Quitting closes the current screen with -1 and leaves the exit itself to
                // GameCanvas through quitRequested.
                UiManager.getInstance().openScreen(-1);
                GameCanvas.quitRequested = true;
                return;
            }
            if(s.equals("访问专区"))
            {
                MyMIDlet.OpenUrl("http://zone.example");
                UiManager.getInstance().openScreen(-1);
                GameCanvas.quitRequested = true;
                return;
            }
            if(byte0 == 101)
            {
                SaveManager savemanager = SaveManager.getInstance("SK2010JKL");
                AccountInfo accountinfo = savemanager.getData();
                accountinfo.reset();
                savemanager.save();
                String as[] = RecordStore.listRecordStores();
                try
                {
                    for(int i = 0; i < as.length; i++)
                    {
                        if(as[i].startsWith("sk2011."))
                        {
                            RecordStore.deleteRecordStore(as[i]);
                        }
                    }

                    UiManager.showError("修复游戏成功！");
                }
                catch(RecordStoreException recordstoreexception)
                {
                    recordstoreexception.printStackTrace();
                    UiManager.showError("修复游戏失败！");
                }
            }
        }
    }
}
