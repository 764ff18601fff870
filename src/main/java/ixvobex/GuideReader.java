/*
 * Steps through numbered hints loaded from a properties resource, where each value is a
 * comma-separated line with a level in its first field and the hint text in its second.
 * loadResource loads the table and calls setLevel(1), which skips entries whose level is more than
 * four below the player's level. addProgress builds up progress and, once it passes 768, shows the
 * current hint on a text screen. After the last entry, both advance and addProgress clear the
 * table and set index to -1.
 */
package ixvobex;

import java.io.IOException;

import unnamed.PropertyTable;
import unnamed.TextPanel;
import unnamed.Util;

/**
 * 智能提示
 */

public final class GuideReader
{
    private PropertyTable lines; // 数据对象
    /**
     * -1 marks the whole sequence as finished; isFinished then stays true.
     */
    int index = 1;   // 当前提示序号
    int elapsed = 0;  // 进度
    int current = 0;  // 当前提示的首个字段值
    private boolean loaded = false;  // 数据标志
    private String parts[] = null;
    /**
     * The entry count, copied from the table in setLevel and used as the last valid index.
     */
    private int total = 1;

    public GuideReader()
    {
    }

    /**
     * 装载资源
     *
     * @param resource 地址
     */
    public final void loadResource(String resource)
    {
        try
        {
            lines = new PropertyTable();

            // 加载资源
            lines.load(getClass().getResourceAsStream(resource));
            // Positions on key "1" and fills parts, current and total.
            setLevel(1); // 设置第一条
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
            // setLevel is skipped on failure, so loaded is not set by this method and parts keeps
            // its previous value.
            System.out.println((new StringBuffer()).append("Exception: file not found:").append(resource).toString());
        }
    }

    /**
     * 增加进度，超过 768 时显示当前提示
     *
     * @param progress 增加的进度
     */
    public final void addProgress(int progress)
    {
        elapsed += progress;
        // Example: elapsed 700 plus 100 gives 800, which is above 768, so the hint is shown and
        // elapsed goes back to 0. In the finished case elapsed is not reset, so every later call
        // takes this branch again.
        if (elapsed > 768)
        {
            boolean openWindow = true;
            if (!isFinished())
            {
                TextPanel panel = (TextPanel) UiManager.getInstance().createScreen(68);
                UiManager.getInstance();
                UiManager.refreshScreen();
                // parts[1] is the hint text of the entry chosen by setLevel or advance.
                panel.submitText(parts[1]);
            }
            else
            {
                clearLines();
                index = -1;
                openWindow = false;
            }
            if (openWindow)
            {
                elapsed = 0;
            }
        }
    }

    /**
     * 判断提示是否已全部结束
     *
     * @return true 完成
     */
    public final boolean isFinished()
    {
        // This relies on the keys running from 1 to total without gaps.
        return index == -1 || index > total;
    }

    /**
     * 判断是否已加载
     *
     * @return true 加载
     */
    public final boolean isLoaded()
    {
        return loaded;
    }

    /**
     * 设置当前提示
     *
     * @param index 提示序号
     */
    public final void setLevel(int index)
    {
        this.index = index;
        // The key is the decimal index, so index 3 looks up "3". parseInt on parts[0] throws
        // NumberFormatException if that field is not numeric.
        parts = Util.splitString(lines.getProperty((new StringBuffer()).append("").append(this.index).toString()), ',');
        current = Integer.parseInt(parts[0]);
        elapsed = 0;
        loaded = true;
        total = lines.size();
        // Skips entries that are too far below the player. Example: player level 10 and entry
        // levels 3, 5, 8: 10 > 7 advances, 10 > 9 advances, and 10 > 12 is false, so it stops on
        // the third entry.
        for (; this.index != -1 && !isFinished() && GameCanvas.player.level > current + 4; advance());
    }

    /**
     * 前进到下一条提示
     */
    public final void advance()
    {
        if (index != -1)
        {
            index++;
            if (!isFinished())
            {
                parts = Util.splitString(lines.getProperty((new StringBuffer()).append("").append(index).toString()), ',');
                current = Integer.parseInt(parts[0]);
                // If the player is below this entry's level, the table is emptied and loaded drops
                // to false, but index keeps the new value.
                if (GameCanvas.player.level < current && loaded)
                {
                    clearLines();
                }
            }
            else
            {
                clearLines();
                index = -1;
            }
        }
    }

    /**
     * 清理数据
     */
    public final void clearLines()
    {
        lines.clear();
        loaded = false;
    }

    /**
     * 加载升级引导提示
     */
    public final void loadDefault()
    {
        loadResource("/smartguiding_levelup.properties");
        // loaded is set once loadResource returns, including the case where it caught an
        // exception.
        loaded = true;
    }
}
