/*
 * Keeps account-level save data together with a SaveOptions instance and writes it to a
 * DataOutputStream as one binary record in a fixed field order. The record holds the account
 * fields, then the options block laid out as SaveOptions.load reads it, then score, role,
 * checkpoint, tutorial flag and four flag bytes, and finally the remaining option fields. write
 * catches I/O errors itself, so callers never see an exception. The constructor runs reset, which
 * restores only four fields.
 */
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
    public int lastServerId = 0;       // 上次选择的服务器
    public boolean muted = false;       // 静音
    public String accountName = "";     // 帐号
    public int selectedRoleId = -1;       // 上次进入游戏的角色
    public int checkpoint = -1;     // 记录 关卡
    public String password = "";
    public String lastServerName = "";     // 上次选择的服务器名
    public boolean savePassword = true;     // 记住密码
    public int score = 0;        // 金币分数
    public SaveOptions options = new SaveOptions();
    public boolean tutorialDone = true;     // 教程完成
    /**
     * Written as single bytes right after tutorialDone, in the order A, B, C, D.
     */
    public byte flagA, flagB, flagC, flagD;

    public AccountInfo()
    {
        // reset only clears playTime, lastServerId, accountName and selectedRoleId; every other
        // field keeps its declared initializer.
        reset();
    }

    /**
     * 保存账户
     *
     * @param outstream 输出流
     */
    public final void write(DataOutputStream outstream)
    {
        try
        {
            outstream.writeLong(playTime);
            outstream.writeInt(lastServerId);
            outstream.writeBoolean(muted);
            // writeUTF needs non-null strings, so these fields start as "" and reset keeps
            // accountName that way.
            outstream.writeUTF(accountName);
            outstream.writeUTF(password);
            outstream.writeUTF(lastServerName);
            outstream.writeBoolean(savePassword);
            // Both locals point at the same objects, so writes through output and outstream land
            // in one stream in program order.
            SaveOptions option = options;
            DataOutputStream output = outstream;
            // 未设置难度时写入同屏玩家数
            output.writeInt(option.difficulty == 0 ? option.maxEntities
                    : option.difficulty);
            output.writeBoolean(option.showOthersEffects);
            output.writeBoolean(option.selfHeadVisible);
            output.writeBoolean(option.envAnimation);
            output.writeBoolean(option.chatEnabled);
            output.writeBoolean(option.translucent);
            // writeByte keeps only the low 8 bits of the int outlineMode.
            output.writeByte(option.outlineMode);
            output.writeBoolean(option.radarEnabled);
            output.writeInt(option.maxLines);
            output.writeBoolean(option.fullScreen);
            output.writeBoolean(option.shake);
            // channelEnabled holds four entries by default, giving four bytes. load reads exactly
            // channelEnabled.length bytes.
            for (int i = 0; i < option.channelEnabled.length; i++)
            {
                output.writeByte(option.channelEnabled[i]);
            }
            // The options block ends here and account fields resume, so a reader has to consume
            // the options bytes first.
            outstream.writeInt(score);
            outstream.writeInt(selectedRoleId);
            outstream.writeInt(checkpoint);
            outstream.writeBoolean(tutorialDone);
            outstream.writeByte(flagA);
            outstream.writeByte(flagB);
            outstream.writeByte(flagC);
            outstream.writeByte(flagD);
            // These option fields come after the account block, beyond the part SaveOptions.load
            // reads, so they must be read back separately in exactly this order.
            outstream.writeInt(options.startStage);
            outstream.writeInt(options.radarFrequency);
            // writeShort keeps the low 16 bits, which holds any short value unchanged.
            outstream.writeShort(options.speed);
            outstream.writeShort(options.power);
            outstream.writeShort(options.bombs);
            outstream.writeByte(options.networkMode);
            outstream.writeByte(options.frameRate);
            outstream.writeShort(options.lives);
            outstream.writeBoolean(options.nameVisible);
        }
        catch (IOException ioexception)
        {
            // Bytes written before the failure stay in the stream, leaving a partial record, and
            // the method still returns normally.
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
        lastServerId = 0;
        accountName = "";
        selectedRoleId = -1;
    }
}
