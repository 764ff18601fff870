package ixvobex;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 游戏保存选项
 * 存储游戏玩家选项保存 读取
 */
public final class SaveOptions
{
    public byte networkMode = 0;      // 0 = CMNET, 1 = CMWAP
    public short speed = 1;     // 速度初始化
    public short power = 1;     // 力量初始化
    public short lives = -1;
    public short bombs = 1;

    public int maxEntities = 5;     // 同屏玩家数 (5, 10, 20 or 0)
    public int difficulty = 0;
    public boolean showOthersEffects = true;
    public boolean selfHeadVisible = true;
    public boolean envAnimation = true;
    public boolean nameVisible = false;     // 伙伴头顶
    public boolean chatEnabled = true;
    public boolean translucent = true;
    public int outlineMode = 2;     // 文字效果: 0 low, 1 middle, 2 high
    public boolean radarEnabled = true;
    public int maxLines = 30;     // 聊天覆盖数 (10, 30 or 50)
    public byte channelEnabled[] = {1, 1, 1, 1};
    public boolean fullScreen = true;
    public boolean shake = true;

    public int startStage = 1;
    public int radarFrequency = 4;     // 雷达频率 in frames: 4 low, 2 middle, 1 high
    public byte frameRate = GameCanvas.frameRate;

    // Not saved.
    /** 0 while the other players are hidden. */
    public int playerMode = 1;
    public int savedPlayerMode = 0;
    public int chatFilter = 1;
    public int savedChatFilter = 0;
    /** 1 once the player has chatted on channel type i. */
    public byte activityReward[] = {0, 0, 0, 0};
    /** Units out of combat may be hidden (PlayerInfo.canHide). */
    public boolean hideOutOfCombat = false;
    /** The on/off switches of ToggleScreen, 1 = on. */
    public byte switches[] = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    public SaveOptions()
    {
    }

    /**
     * 设置游戏选项
     *
     * @param datainputstream 输入流
     * @throws IOException 输入输出异常
     */
    public final void load(DataInputStream datainputstream) throws IOException
    {
        maxEntities = datainputstream.readInt();
        showOthersEffects = datainputstream.readBoolean();
        selfHeadVisible = datainputstream.readBoolean();
        envAnimation = datainputstream.readBoolean();
        chatEnabled = datainputstream.readBoolean();
        translucent = datainputstream.readBoolean();
        outlineMode = datainputstream.readByte();
        radarEnabled = datainputstream.readBoolean();
        maxLines = datainputstream.readInt();
        // A zero or negative line count falls back to the default 30.
        if (maxLines <= 0)
        {
            maxLines = 30;
        }
        fullScreen = datainputstream.readBoolean();
        shake = datainputstream.readBoolean();
        // Fills the existing array in place, one byte per key.
        for (int i = 0; i < channelEnabled.length; i++)
        {
            channelEnabled[i] = datainputstream.readByte();
        }

    }
}
