package ixvobex;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 游戏保存选项
 * 存储游戏玩家选项保存 读取
 */
public final class SaveOptions
{
    public byte mode = 0;      // 游戏模式
    public short speed = 1;     // 速度初始化
    public short power = 1;     // 力量初始化
    public short lives = -1;
    public short bombs = 1;

    public int volume = 5;
    public int difficulty = 0;
    public boolean vibrate = true;
    public boolean showHints = true;
    public boolean autoFire = true;
    public boolean godMode = false;
    public boolean music = true;
    public boolean sfx = true;
    public int shotType = 2;
    public boolean showScore = true;
    public int frameDelay = 30;
    public byte keyMap[] = {1, 1, 1, 1};
    public boolean fullScreen = true;
    public boolean shake = true;

    public int startStage = 1;
    public int maxStage = 4;
    public byte defaultFont = GameCanvas.frameRate;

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
        volume = datainputstream.readInt();
        vibrate = datainputstream.readBoolean();
        showHints = datainputstream.readBoolean();
        autoFire = datainputstream.readBoolean();
        music = datainputstream.readBoolean();
        sfx = datainputstream.readBoolean();
        shotType = datainputstream.readByte();
        showScore = datainputstream.readBoolean();
        frameDelay = datainputstream.readInt();
        // A zero or negative delay falls back to the default 30.
        if (frameDelay <= 0)
        {
            frameDelay = 30;
        }
        fullScreen = datainputstream.readBoolean();
        shake = datainputstream.readBoolean();
        // Fills the existing array in place, one byte per key.
        for (int i = 0; i < keyMap.length; i++)
        {
            keyMap[i] = datainputstream.readByte();
        }

    }
}
