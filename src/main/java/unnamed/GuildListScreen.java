/*
 * Paged list of guilds fetched from the server in chunks. loadResources shows a placeholder row
 * and sends the first list request. Each command-4317 reply appends entries to the guilds vector,
 * which nothing here clears, and redraws the current page. Taps on the page bar turn pages, and
 * reaching the last page requests another chunk. Choosing an entry either opens screen 59
 * directly, when the player's guildId is non-zero, or opens a two-option menu whose second option
 * leads, through a confirmation, to packet 4307 carrying the player and guild ids.
 */
package unnamed;

import java.util.Vector;

import ixvobex.GameCanvas;
import ixvobex.PacketSender;
import ixvobex.UiManager;

public final class GuildListScreen extends ScreenBase {
	/**
	 * Entries per page; every index into guilds is pageIndex * pageSize plus the list's selected
	 * row.
	 */
	private int pageSize = 10;
    private OptionList listView = null;
    private PageLabel pageLabel = null;
    private OptionList joinButton = null;
	
    /**
     * Holds every GuildInfo received, in arrival order, across all replies.
     */
    private Vector guilds = new Vector();
    private int pageIndex = 0;
    private int pageCount = 0;
	
    /**
     * Sent with each request and incremented afterwards; as a byte it wraps from 127 to -128.
     */
    private byte tickCounter = 0;
    
    /**
     * Set just before a view or a confirmation, so the confirmed branch of onAction can read its
     * id.
     */
    private GuildInfo selectedGuild = null;
    
    public boolean loadResources() {
		super.loadResources();
		
		// The short array names command 4317, the same reply that handleMessage parses.
		UiManager.getInstance().showMessages("正在请求公会列表", new short[] { 4317 });
		
        listView = (OptionList) findControl(5709);
        listView.clear();
        listView.addItem("当前没有公会");
        listView.setFlag(1024, false);
        listView.updateFont();
        listView.setFocused(true);
		
		joinButton = (OptionList) findControl(5710);
		// The option menu starts inactive, so the first selections take the inactive branches of
		// onSelectionChanged.
		joinButton.deactivate();
        joinButton.clear();
        joinButton.addItem("查看");
        joinButton.addItem("申请加入");
        joinButton.sizeToLabels();
		bringToFront(joinButton);
		
        pageLabel = (PageLabel) findControl(5715);
		findControl(5711);
		findControl(5712);
		
		// Post-increment sends 0 with the first request.
		PacketSender.sendGuildListRequest(GameCanvas.player.attributes, tickCounter++);
		
		// Returns true whatever super.loadResources returned.
		return true;
    }
    
	public boolean handleMessage(PacketReader in) {
		switch(in.getCommand()) {
		case 4317:
			// Reply layout: one skipped byte, an unsigned short count, then for each guild an int
			// id, a string name, a byte and an unsigned short.
			in.readByte();
			int count = in.readUnsignedShort();
			GuildInfo entry = null;
			for(int i=0; i<count; i++) {
				entry = new GuildInfo();
				entry.id = in.readInt();
				entry.name = in.readString();
				entry.amount = in.readByte();
				entry.level = in.readUnsignedShort();
				
				guilds.addElement(entry);
			}
			
			// Redraws the page already showing; pageIndex is not reset, so later chunks only add
			// pages.
			refreshPage();
			
			return true;
		default:
			return false;
		}
	}
    
	public void onLayout(int which, int what, int arg0, int arg1, int arg2) {
		// A tap on the page bar turns the page left or right
		if(what == 0 && Util.shareFlagA(arg0, arg1)) {
			int x = Util.stripFlags(arg0);
			int y = Util.stripFlagsCopy(arg1);
			
			// Bounds are strict, so y must lie inside control 5704's vertical span, not on its
			// edges. Left of control 10165 becomes 11 (back), right of control 10242 becomes 12
			// (forward), and anything else becomes 0.
			if(y != -1 && y < findControl(5704).top + findControl(5704).height && y > findControl(5704).top) {
				if(x < findControl(10165).left) {
					what = 11;
				} else if(x > findControl(10242).left) {
					what = 12;
				} else {
					what = 0;
				}
			} else {
				what = 0;
			}

			if(what == 19) {
				arg0 = -1;
				arg1 = -1;
			}
		}
		
		// The base class sees the rewritten code before the page turn below runs.
		super.onLayout(which, what, arg0, arg1, arg2);
		
		switch(what) {
		case 11:
			turnPage(false);
			break;
		
		case 12:
			turnPage(true);
			// Requests the next chunk once the last page is shown; e.g. 25 guilds give 3 pages,
			// and moving from index 1 to 2 makes 2 + 1 == 3.
			if(pageIndex + 1 == pageCount) {
				PacketSender.sendGuildListRequest(GameCanvas.player.attributes, tickCounter++);
			}
			break;
		}
	}

	public void onSelectionChanged(int id) {
		// With the menu inactive, 18 acts on the list row and 19 calls openScreen(-1). With the
		// menu active, 18 runs the chosen option and 19 closes the menu.
		if(!joinButton.getActive()) {
			if(id == 18) {
				// A guildId of 0 opens the option menu; any other value opens screen 59 for the
				// highlighted guild directly.
				if(GameCanvas.player.guildId == 0) {
					joinButton.setFocused(true);
					setSelected(joinButton.getKind());
				} else {
					if(guilds.isEmpty()) {
						selectedGuild = null;
					} else {
						// Absolute index of the highlighted row: page index 1, row 3 gives 10 + 3
						// = 13.
						selectedGuild = (GuildInfo) guilds.elementAt(pageIndex * pageSize + listView.getSelectedIndex());
						
						GuildScreen guildScreen = (GuildScreen) UiManager.getInstance().openScreen(59);
						guildScreen.setParent(this);
						guildScreen.loadGuildDetail(selectedGuild.id, true);
					}
				}
			} else if(id == 19) {
				UiManager.getInstance().openScreen(-1);
				return;
			}
		} else {
			if(id == 18) {
				openGuildAction();
			}
			
			if(id == 19) {
				joinButton.deactivate();
				setSelected(listView.getKind());
				invalidate();
			}
		}
	}

    public void onAction(byte arg0, Widget arg1) {
        // The else branch handles the code that openGuildAction gave showConfirm as
        // bitwiseNot((byte)1); applying bitwiseNot again turns it back into case 1.
        if(!UiManager.isNegativeByte(arg0)) {
			// Same handling as selection 18 on the list in onSelectionChanged.
			if(arg1 == listView && arg0 == 1) {
				if(GameCanvas.player.guildId == 0) {
					joinButton.setFocused(true);
					setSelected(joinButton.getKind());
				} else {
					if(guilds.isEmpty()) {
						selectedGuild = null;
					} else {
						selectedGuild = (GuildInfo) guilds.elementAt(pageIndex * pageSize + listView.getSelectedIndex());
						
						GuildScreen guildScreen = (GuildScreen) UiManager.getInstance().openScreen(59);
						guildScreen.setParent(this);
						guildScreen.loadGuildDetail(selectedGuild.id, true);
					}
				}
			} else if(arg1 == joinButton && arg0 == 1) {
				openGuildAction();
			}
			
        } else {
			switch(UiManager.bitwiseNot(arg0)) {
			case 1:
				UiManager.getInstance().openScreen(-1);
				
				// Shows a message linked to commands 4302 and 2047 before packet 4307 goes out.
				UiManager.getInstance().showMessages("正在操作中", new short[] { 4302, 2047 });
				
				int myId = GameCanvas.player.attributes;
				// selectedGuild was set by openGuildAction before the confirmation was shown.
				int guildId = selectedGuild.id;
				
				PacketWriter out = new PacketWriter();
				out.writeId(4307);
				out.writeInt(myId);
				out.writeInt(guildId);
				out.send(GameCanvas.connection);
				break;
			}
        }
    }
    
    private void refreshPage() {
		// With no guilds, the placeholder row and the page label stay unchanged.
		if(!guilds.isEmpty()) {
	        // Ceiling division: 25 guilds give 2 full pages plus 1, so pageCount is 3.
	        pageCount = guilds.size() / pageSize;
	        pageCount += guilds.size() % pageSize!=0?1:0;
			
	        listView.clear();
			
	        GuildInfo pEntry = null;
	        int idx = 0;
			for(int i=0; i<pageSize; i++) {
	            idx = i + pageIndex * pageSize;
				// The last page can hold fewer than pageSize rows; indexes past the end are
				// skipped.
				if(idx < guilds.size()) {
					pEntry = (GuildInfo) guilds.elementAt(idx);
					listView.addItem(pEntry.name + " Lv" + pEntry.amount + " 威望：" + pEntry.level);
				}
	        }
	        // One-based for display, e.g. index 1 of 3 pages shows 2/3.
	        pageLabel.setText((pageIndex + 1) + "/" + pageCount);
		}
    }
    
	private void openGuildAction() {
        // Closes the menu and returns focus to the list before acting, so both options leave the
        // list selected.
        joinButton.deactivate();
        setSelected(listView.getKind());
        
		// Option 0 opens screen 59 for the guild; option 1 asks for a confirmation that is
		// answered in onAction.
		int op = joinButton.getSelectedIndex();
		
		if(!guilds.isEmpty()) {
			selectedGuild = (GuildInfo) guilds.elementAt(pageIndex * pageSize + listView.getSelectedIndex());
			
			switch(op) {
			case 0:
				GuildScreen guildScreen = (GuildScreen) UiManager.getInstance().openScreen(59);
				guildScreen.setParent(this);
 				guildScreen.loadGuildDetail(selectedGuild.id, true);
				break;
				
			case 1:
				UiManager.getInstance().showConfirm(this, "", "申请加入此公会？", UiManager.bitwiseNot((byte)1));
				break;
			}
		} else {
			selectedGuild = null;
		}
	}
    
	private void turnPage(boolean f) {
		pageIndex += f?1:-1;
		// Keeps pageIndex within 0..pageCount-1; clamp tests the lower bound first.
		pageIndex = Util.clamp(0, pageIndex, pageCount-1);
		refreshPage();
	}
}
