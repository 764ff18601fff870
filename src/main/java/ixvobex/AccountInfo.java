package ixvobex;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 玩家账户
 * 处理玩家账户存档
 */
public final class AccountInfo
{
    public long playTime = 0L;     // 游戏时间
    public int level = 0;       // 账户等级
    public boolean muted = false;       // 静音
    public String playerName = "";     // 玩家名字
    public int slot = -1;       // 存档槽
    public int checkpoint = -1;     // 记录 关卡
    public String mapName = "";
    public String version = "";     // 游戏版本号
    public boolean soundOn = true;     // 音效开启
    public int score = 0;        // 金币分数
    public SaveOptions options = new SaveOptions();
    public boolean tutorialDone = true;     // 教程完成
    public byte flagA, flagB, flagC, flagD;

    public AccountInfo()
    {
        reset();
    }

    /**
     * 保存账户
     *
     * @param outstream 输出流
     */
    public final void save(DataOutputStream outstream)
    {
        try
        {
            outstream.writeLong(playTime);
            outstream.writeInt(level);
            outstream.writeBoolean(muted);
            // writeUTF needs non-null strings, so these fields start as "" and reset keeps
            // playerName that way.
            outstream.writeUTF(playerName);
            outstream.writeUTF(mapName);
            outstream.writeUTF(version);
            outstream.writeBoolean(soundOn);
            SaveOptions option = options;
            DataOutputStream output = outstream;
            // 未设置难度时写入音量值
            output.writeInt(option.difficulty == 0 ? option.volume
                    : option.difficulty);
            output.writeBoolean(option.vibrate);
            output.writeBoolean(option.showHints);
            output.writeBoolean(option.autoFire);
            output.writeBoolean(option.music);
            output.writeBoolean(option.sfx);
            // writeByte keeps only the low 8 bits of the int shotType.
            output.writeByte(option.shotType);
            output.writeBoolean(option.showScore);
            output.writeInt(option.frameDelay);
            output.writeBoolean(option.fullScreen);
            output.writeBoolean(option.shake);
            // keyMap holds four entries by default, giving four bytes. load reads exactly
            // keyMap.length bytes.
            for (int i = 0; i < option.keyMap.length; i++)
            {
                output.writeByte(option.keyMap[i]);
            }
            outstream.writeInt(score);
            outstream.writeInt(slot);
            outstream.writeInt(checkpoint);
            outstream.writeBoolean(tutorialDone);
            outstream.writeByte(flagA);
            outstream.writeByte(flagB);
            outstream.writeByte(flagC);
            outstream.writeByte(flagD);
            outstream.writeInt(options.startStage);
            outstream.writeInt(options.maxStage);
            outstream.writeShort(options.speed);
            outstream.writeShort(options.power);
            outstream.writeShort(options.bombs);
            outstream.writeByte(options.mode);
            outstream.writeByte(options.defaultFont);
            outstream.writeShort(options.lives);
            outstream.writeBoolean(options.godMode);
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
            System.out.println("save failed.");
            return;
        }

    }

    /**
     * 重置存档
     */
    public final void reset()
    {
        playTime = 0L;
        level = 0;
        playerName = "";
        slot = -1;
    }
}
