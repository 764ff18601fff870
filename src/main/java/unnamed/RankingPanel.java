/*
 * Shows a ranking from server command 4104, with a header line in rankList and ranked rows in
 * listView. Mode 1 shows scored rows under a fixed notice; any other mode shows the local player's
 * own rank line followed by unscored rows. buildEntryText lays out every line as column-positioned
 * rich text.
 */
package unnamed;

import ixvobex.GameCanvas;
import ixvobex.UiManager;

public final class RankingPanel extends ScreenBase
{

    public RankingPanel()
    {
    }

    /**
     * Controls are looked up and cleared before the base load runs. The casts assume 3508 is a
     * TextItem and that 3504 and 10101 are OptionLists.
     */
    public final boolean loadResources()
    {
        titleVisible = true;
        rankList = (TextItem)findControl(3508);
        listView = (OptionList)findControl(3504);
        listView.clear();
        scoreView = (OptionList)findControl(10101);
        scoreView.clear();
        setSelected(3504);
        listView.setFlag(0x10000, true);
        listView.updateFont();
        return super.loadResources();
    }

    public final void onSelectionChanged(int i)
    {
        switch(i)
        {
        default:
            break;

        case 19:
            UiManager.getInstance().openScreen(-1);
            break;
        }
    }

    public final boolean handleMessage(PacketReader packetreader)
    {
        switch(packetreader.getCommand())
        {
        default:
            return false;

        // Neither mode clears listView, so repeated 4104 packets append to the rows already shown.
        case 4104: 
            byte mode;
            if((mode = packetreader.readByte()) == 1)
            {
                // Mode 1 skips an int and a short, then moves the header to scoreView's left edge
                // before setting its fixed text.
                packetreader.readInt();
                packetreader.readShort();
                rankList.left = scoreView.left;
                rankList.setFocused(true);
                rankList.setText("积分每周一重置计算排行");
                // Each row is a job byte, a level byte, one skipped byte, the score as a short and
                // then the name. The name is read inside the call, after the score, matching that
                // order. Masking with 0xffff turns a raw short of -1 into 65535.
                int i = packetreader.readByte();
                for(int j = 0; j < i; j++)
                {
                	int k = packetreader.readByte();
                	int l = packetreader.readByte();
                    packetreader.readByte();
                    int j2 = packetreader.readShort() & 0xffff;
                    addEntry(j + 1, k, packetreader.readString(), l, j2);
                }

            } else
            {
            	// The leading int is the player's own rank, shown with the local job, name and
            	// level. Score -1 hides the score column, and a rank of 0 shows the placeholder
            	// text.
            	int i = packetreader.readInt();
            	int k = GameCanvas.player.unitType;
                String s = ((PlayerInfo)GameCanvas.player).label;
                int l = GameCanvas.player.level;
                
                int myrank = i;
                int job = k;
                String name = s;
                int level = l;
                int score = -1;
                RankingPanel self = this;
                RichText entry = buildEntryText(myrank, job, name, level, score);
                self.rankList.setRichText(entry);
                byte count = packetreader.readByte();
                for(int k1 = 0; k1 < count; k1++)
                {
                	int entryJob = packetreader.readByte();
                	int entryLevel = packetreader.readByte();
                    packetreader.readByte();
                    addEntry(k1 + 1, entryJob, packetreader.readString(), entryLevel, -1);
                }

            }
            return true;
        }
    }

    private void addEntry(int rank, int job, String name, int level, int score)
    {
        RichText entry = buildEntryText(rank, job, name, level, score);
        listView.addCustomItem(entry);
    }

    /**
     * Builds one line: the rank first, then a job icon at position 25 using sprite frame job - 1,
     * the name at 46, the level with a suffix at 128, and the score at 168 only when it is 0 or
     * more. Example: rank 3, job 2, level 40, score 120 gives " 3", frame 1, the name, 40 and 120.
     * The text wraps to listView.width, so listView must already be set.
     */
    private RichText buildEntryText(int rank, int job, String name, int level, int score)
    {
        String rankText = " 无";
        if(rank != 0)
            rankText = new StringBuffer().append(" ").append(rank).toString();
        String s2 = new StringBuffer().append(RichText.colorTag(5456437)).append(rankText).toString();
        String s3 = new StringBuffer().append(s2).append(RichText.locateTag(25)).append(RichText.spriteTag("uires/_zhiye20", job - 1)).append(" ").toString();
        String s4 = new StringBuffer().append(s3).append(RichText.locateTag(46)).append(RichText.colorTag(5456437)).append(name).append(" ").toString();
        String s5 = new StringBuffer().append(s4).append(RichText.locateTag(128)).append(RichText.colorTag(4498436)).append(level).append("级 ").toString();
        if(score >= 0)
            s5 = new StringBuffer().append(s5).append(RichText.locateTag(168)).append(score).toString();
        return RichText.create(s5, listView.width);
    }

    private TextItem rankList;
    private OptionList listView;
    private OptionList scoreView;
}
