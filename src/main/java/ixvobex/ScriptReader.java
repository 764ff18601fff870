/*
 * Reads a numbered script from a properties resource, where each entry is a comma-separated line
 * whose first field is parsed into current and whose second is shown as dialog text. loadResource
 * loads the table and positions on entry 1. next moves forward and sets index to -1 after the last
 * entry. While entries remain, showEndHint shows the current text in a dialog titled with the map
 * name wrapped in tildes.
 */
package ixvobex;

import java.io.IOException;

import unnamed.PropertyTable;
import unnamed.Util;

/**
 * Description：剧本阅读器
 */
public final class ScriptReader
{
    private PropertyTable lines; // 数据对象
    private String[] parts = null;
    int index = 1;   // 当前条目序号
    int lastIndex = -1;
    int current;// 当前条目的首个字段值

    public ScriptReader()
    {
    }

    /**
     * 加载剧本
     *
     * @param resource 文件路径
     */
    public final void loadResource(String resource)
    {
        try
        {
            lines = new PropertyTable();

            // 加载资源
            lines.load(getClass().getResourceAsStream(resource));
            setIndex(1);
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
            System.out.println((new StringBuffer()).append("Exception: file not found:").append(resource).toString());
        }
    }

    /**
     * 剧本结束标志
     *
     * @return true 结束
     */
    public final boolean isEnd()
    {
        // Relies on keys running without gaps from 1 to size; next() marks the end with -1.
        return index == -1 || index > lines.size();
    }

    /**
     * 展示结束提示
     */
    public final void showEndHint()
    {
        if (!isEnd())
        {
            // The title is "~" + mapName + "~" and the body is parts[1], the text of the current
            // entry.
            UiManager.getInstance().showDialogWithLabels(null, (new StringBuffer()).append("~").append(GameCanvas.getInstance().mapName).append("~").toString(), parts[1], "3\u79d2\u540e\u6309\u53f3\u8f6f\u952e\u5173\u95ed", "", 3, 0, 3);
            UiManager.getInstance();
            UiManager.refreshScreen();
        }
    }

    /**
     * 设置剧本id
     *
     * @param index 剧本id
     */
    public final void setIndex(int index)
    {
        this.index = index;
        parts = Util.splitString(lines.getProperty((new StringBuffer()).append("").append(this.index).toString()), ',');
        // parseInt throws NumberFormatException on a non-numeric first field; this method does not
        // catch it.
        current = Integer.parseInt(parts[0]);
    }

    /**
     * 剧本下一条
     */
    public final void next()
    {
        // Example: with five entries and index 5, index becomes 6, isEnd is true and index is set
        // to -1.
        index++;
        if (!isEnd())
        {
            parts = Util.splitString(lines.getProperty((new StringBuffer()).append("").append(index).toString()), ',');
            current = Integer.parseInt(parts[0]);
        }
        else
        {
            index = -1;
        }
    }
}
