/*
 * Runs a paged shop. loadResources sends request 4406; the 4407 reply builds the tabs, each with a
 * category byte, along with per-tab page state. Each 4403 reply adds one page of items to the tab
 * selected at that moment. A page is fetched from the server only the first time it is reached,
 * and later visits redraw it from the per-tab cache through refreshItems. The action menu either
 * buys the chosen item or shows its tooltip and, once per item, requests details with 4404, whose
 * 2806 reply fills in selectedEntry.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ixvobex.GameCanvas;
import ixvobex.PacketSender;
import ixvobex.UiManager;

public final class ShopPage extends ScreenBase {
	private SegmentedTabBar tabBar = null;
	private OptionList itemGrid = null;
	private OptionList actionMenu = null;
	private PageLabel pageLabel = null;
	private PageLabel goldLabel = null;
	private PageLabel bagLabel = null;
	/**
	 * Items cached per tab in arrival order; page n covers indices n*itemsPerPage through
	 * (n+1)*itemsPerPage-1.
	 */
	private Vector itemsByTab[] = null;
	/**
	 * The furthest zero-based page already requested for each tab; -1 means none yet, which makes
	 * the first visit fetch page one.
	 */
	private byte highestPage[] = null;

	private TextItem scrollPanel;

	/**
	 * Zero-based page shown for each tab; page requests send this value plus one.
	 */
	private byte currentPageByTab[];
	/**
	 * Total pages for each tab, taken from the first byte of each 4403 reply.
	 */
	private byte pageTotals[];

	/**
	 * Also sent as the page size in every page request.
	 */
	private int itemsPerPage = 30;
	private Item selectedEntry = null;
	/**
	 * Category byte for each tab from 4407, sent with page requests and purchases for the selected
	 * tab.
	 */
	private Vector itemTypes = new Vector();
	/**
	 * Items whose details have been requested; only presence matters, and the values are always
	 * Integer 0.
	 */
	private Hashtable purchasedItems = new Hashtable();
	public final boolean loadResources(){
		((PageLabel)findControl(6211)).setText("");
		// The screen cannot be closed until a 4403 reply sets closable back to true.
		closable = false;
		super.loadResources();
		titleVisible = true;
		tabBar = (SegmentedTabBar)findControl(6202);
		tabBar.setFlag(0x800000, false);
		itemGrid = (OptionList)findControl(6203);
		actionMenu = (OptionList)findControl(6209);
		pageLabel = (PageLabel)findControl(6218);
		goldLabel = (PageLabel)findControl(6211);
		bagLabel = (PageLabel)findControl(6210);
		findControl(6212);
		scrollPanel = (TextItem)findControl(10135);
		actionMenu.deactivate();
		scrollPanel.setFocused(false);
		itemGrid.enableNotify(true);
		// The wait message is tied to command 4403, the page reply.
		UiManager.showMessage("123", (short)4403);
		int pid = GameCanvas.player.attributes;
		PacketWriter writer = new PacketWriter();
		writer.writeId(4406);
		writer.writeInt(pid);
		writer.send(GameCanvas.connection);
		tabBar.setSelectedIndex(0);
		invalidate();
		return true;

	}

	private void showGold()
	{
		goldLabel.setText("" + GameCanvas.player.getOwner().gold);
	}

	private void refreshItems()
	{
		itemGrid.clear();
		for(int i = 0; i < itemsPerPage; i++)
		{
			// Converts a row to a cache index: on page 1, row 0 is element 30 and row 29 is
			// element 59; the loop stops early at the end of the cache.
			int j = i + itemsPerPage * currentPageByTab[tabBar.getSelectedIndex()];
			if(j >= itemsByTab[tabBar.getSelectedIndex()].size())
				break;
			Item item = (Item)itemsByTab[tabBar.getSelectedIndex()].elementAt(j);
			// Row markup: the item's icon sprite, its name colored by quality from the palette,
			// then a position tag that places the price five reference-glyph widths before the
			// grid's right edge.
			String itemStr = "[ASPRITE_START" + GameCanvas.getIconPath(item.catalogType) + "," + item.templateId + "/ASPRITE_END]" + RichText.colorTag(GameConfig.palette[item.quality]) + item.name + RichText.locateTag(itemGrid.width - 5 * GameConfig.smallFont.stringWidth("\u56FD")) + " 价格:" + item.price;
			RichText itemName = RichText.create(itemStr, font.stringWidth(itemStr) + 10);
			itemGrid.addCustomItem(itemName);
		}

		// The page label shows the one-based current page over the tab's total.
		pageLabel.setText((new StringBuffer()).append("").append(currentPageByTab[tabBar.getSelectedIndex()] + 1).append("/").append(pageTotals[tabBar.getSelectedIndex()]).toString());
		bagLabel.setText("" + Inventory.getInstance().getCount() + "/" + Inventory.getInstance().getCapacity());
		showGold();
	}




	public final boolean handleMessage(PacketReader reader) {
		ShopPage page = this;
		PacketReader reader1;
		reader1 = reader;
		switch(reader.getCommand()){
			case 4401:
				boolean participated;
				String message;
				message = "";
				// Reply layout: a skipped byte, a flag byte, then a message string only when the
				// flag is nonzero; otherwise an empty message is shown.
				reader1.readByte();
				participated = reader1.readByte() != 0;
				if(participated)
				message = reader1.readString();
				UiManager.getInstance();
				UiManager.showError(message);
				break;
			case 2806: // 物品详情
				int uid = reader1.readInt();
				byte quality = reader1.readByte();
				byte requiredLevel = reader1.readByte();
				byte catalogType = reader1.readByte();
				byte bindFlags = reader1.readByte();
				byte jobRequirement = reader1.readByte();
				String tooltipText = reader1.readString();
				// catalogType is set first because it decides which extra fields follow in the
				// packet; the reads must stay in wire order.
				selectedEntry.catalogType = catalogType;
				// Types 1 and 9 carry a short stored as weight, a sprite count with that many
				// sprite kinds, then stat bits. Type 5 carries extra slots and type 7 a sing time
				// and a strengthenable flag, each followed by stat bits. Other types carry nothing
				// more.
				if(selectedEntry.getCatalogType() == 1 || selectedEntry.getCatalogType() == 9){
					short extraValue = reader1.readShort();
					selectedEntry.spriteCount = reader1.readByte();
					selectedEntry.readSpriteKinds(reader1, selectedEntry.spriteCount);
					selectedEntry.readStatBits(reader1);
					selectedEntry.weight = extraValue;
				} else
				if(selectedEntry.getCatalogType() == 5) {
					selectedEntry.extraSlots = reader1.readByte();
					selectedEntry.readStatBits(reader1);
				} else
				if(selectedEntry.getCatalogType() == 7) {
					selectedEntry.singTime = reader1.readUnsignedShort();
					selectedEntry.strengthenable = reader1.readByte() != 0;
					selectedEntry.readStatBits(reader1);
				}
				// The reply fills selectedEntry, the item whose details were requested from the
				// action menu.
				selectedEntry.uniqueId = uid;
				selectedEntry.quality = quality;
				selectedEntry.requiredLevel = requiredLevel;
				selectedEntry.bindFlags = bindFlags;
				selectedEntry.jobRequirement = jobRequirement;
				selectedEntry.buildTooltip(tooltipText);
				UiManager.getInstance().showItemDetail(page.selectedEntry);
				break;

			case 4403:
				readItemList(reader);
				// Focus and closing are enabled once a page has arrived.
				focusChanged(true);
				closable = true;
				break;
			case 4407:
				// One title, one icon byte and one category byte for each tab, in tab order.
				byte len = reader1.readByte();
				String titles[] = new String[len];
				byte icons[] = new byte[len];
				for(int i1 = 0; i1 < len; i1++){
					titles[i1] = reader1.readString();
					icons[i1] = reader1.readByte();
					byte itemType = reader1.readByte();
					itemTypes.addElement(new Byte(itemType));
				}
				tabBar.setItems(tabBar.width, len, titles, icons);
				itemsByTab = new Vector[len];
				highestPage = new byte[len];
				currentPageByTab = new byte[len];
				pageTotals = new byte[len];
				// Every tab starts on page 0, with no page fetched and a total of 0.
				for(int j1 = 0; j1 < len; j1++){
					itemsByTab[j1] = new Vector();
					highestPage[j1] = -1;
					currentPageByTab[j1] = 0;
					pageTotals[j1] = 0;
				}

				// Requests page 1 of the first tab's category, sized itemsPerPage.
				PacketSender.sendMallPageRequest(GameCanvas.player.attributes, ((Byte)page.itemTypes.elementAt(0)).byteValue(), (byte)1, (byte)page.itemsPerPage);
				break;
			default:
				return false;
		}
		return true;
	}

	public final void onLayout(int ow, int oh, int x, int y, int buttonAreaHeight){
		super.onLayout(ow, oh, x, y, buttonAreaHeight);
	}

	public final void onData(Object data){
		if(data instanceof PlayerInfo) {
			showGold();
        }
	}

	public final void paint(Graphics g){
		super.paint(g);
	}

	public final void releaseMemory() {
		super.releaseMemory();
		// Shared sprite images are dropped after the base class releases its own memory.
		SpriteImage.clearShared();
	}

	public final void onSelectionChanged(int command) {
		switch(command) {
			// Tab switches are blocked while the action menu is open; each switch resets the new
			// tab to its first page.
			case 11:
				if(!actionMenu.getActive()){
					tabBar.selectPrevious();
					resetAndSend();
				}
				break;
			case 12:
				if(!actionMenu.getActive()){
					tabBar.selectNext();
					resetAndSend();
				}
				break;
			case 15:
				// Keys 15 and 16 step the current tab's page back and forward.
				moveIndex(true);
				break;
			case 16:
				moveIndex(false);
				break;
			case 18:
				if(!actionMenu.getActive())
					selectItem();
				break;
			case 19:
				if(actionMenu.getActive()){
					actionMenu.deactivate();
					setSelected(itemGrid.getKind());
				} else{
					UiManager.getInstance().goBack();
				}
				break;
		}
		// Any nonzero command repaints, whether or not it was handled.
		if(command != 0)
			invalidate();
	}

	public final void onAction(byte kind, Widget action) {
		ShopPage page = this;
		if(page.actionMenu == action) {
			// The menu closes and focus returns to the grid before the choice is acted on.
			page.actionMenu.deactivate();
			page.setSelected(page.itemGrid.getKind());
			int pos = page.actionMenu.getSelectedIndex();
			switch(pos){
				case 0:
					// Types 1 and 9 are bought one at a time, and only while the bag has room.
					// Other types open a quantity input capped by the item's tier, with the item's
					// name and price passed to it.
					if(page.selectedEntry.getCatalogType() == 1 || page.selectedEntry.getCatalogType() == 9){
						if(!Inventory.getInstance().isFull()){
							byte category = ((Byte)page.itemTypes.elementAt(page.tabBar.getSelectedIndex())).byteValue();
							PacketSender.sendMallBuy(GameCanvas.player.attributes, category, page.selectedEntry.uniqueId, (byte)1);
						} else{
							UiManager.showError("\u80CC\u5305\u5DF2\u6EE1\uff0C\u8BF7\u6E05\u7406\u80CC\u5305\uFF01");
						}
						break;
					}
					 UiManager.getInstance().showInput(page, (new StringBuffer()).append("\u8D2D\u4E70\u6570\u91CF(1-").append(page.selectedEntry.tier).append(")").toString(), page.selectedEntry.name, 0, page.selectedEntry.price);
					 break;
				case 1:
					Item shopitem = page.selectedEntry;
					ShopPage shopPage = page;
					UiManager.getInstance();
					// The tooltip is shown at once; details are requested only the first time an
					// item is viewed, which purchasedItems tracks.
					UiManager.showPagedList(shopitem.getTooltip(), shopPage);
					if(shopPage.purchasedItems.get(shopitem) == null){
						shopPage.purchasedItems.put(shopitem, new Integer(0));
						UiManager.showMessage(null, (short)2806);
						int _pid = GameCanvas.player.attributes;
						int uid = shopPage.selectedEntry.uniqueId;
						int pid = _pid;
						PacketWriter writer = new PacketWriter();
						writer.writeId(4404);
						writer.writeInt(pid);
						writer.writeInt(uid);
						writer.send(GameCanvas.connection);
					}
					break;
			}
			return;
		}
		if(page.itemGrid == action) {
			if(kind == 1){
				page.itemGrid.saveBounds();
				page.selectItem();
			}
		} else if(kind == 5){
			int val = ((TextInputField)action).getIntValue();
			if(val <= 0 || val > page.selectedEntry.tier){
				UiManager.showError("\u8F93\u5165\u6570\u91CF\u4E0D\u5408\u6CD5");
			} else{
				byte category = ((Byte)page.itemTypes.elementAt(page.tabBar.getSelectedIndex())).byteValue();
				PacketSender.sendMallBuy(GameCanvas.player.attributes, category, page.selectedEntry.uniqueId, (byte)val);
			}
		} else if(action.getKind() == 6202){
			page.invalidate();
			page.resetAndSend();
		}
	}

	private void readItemList(PacketReader reader){
		ShopPage page = this;
		PacketReader reader1;
		reader1 = reader;
		// The page total and the items go to the tab selected when the reply arrives.
		page.pageTotals[page.tabBar.getSelectedIndex()] = reader1.readByte();
		byte len = reader1.readByte();
		for(int i = 0; i < len; i++){
			Item entry = new Item();
			entry.uniqueId = reader1.readInt();
			entry.templateId = reader1.readShort();
			entry.catalogType = reader1.readByte();
			entry.requiredLevel = reader1.readByte();
			entry.tier = reader1.readByte();
			// An int here, and a byte after the name, are read and discarded to keep the packet
			// aligned.
			reader1.readInt();
			entry.quality = reader1.readByte();
			entry.name = reader1.readString();
			reader1.readByte();
			entry.price = reader1.readInt();
			// Items already in the tab's cache, as judged by contains, are not added again.
			if(!page.itemsByTab[page.tabBar.getSelectedIndex()].contains(entry))
				page.itemsByTab[page.tabBar.getSelectedIndex()].addElement(entry);
		}

		page.refreshItems();
	}

	private void selectItem(){
		// Ignored on an empty tab; otherwise the grid row plus the page offset picks the item, and
		// focus moves to the action menu.
		if(!itemsByTab[tabBar.getSelectedIndex()].isEmpty()){
			int pos = itemGrid.getSelectedIndex();
			selectedEntry = (Item)itemsByTab[tabBar.getSelectedIndex()].elementAt(pos + currentPageByTab[tabBar.getSelectedIndex()] * itemsPerPage);
			actionMenu.focusChanged(true);
			setSelected(actionMenu.getKind());
		}
	}

	private void resetAndSend(){
		currentPageByTab[tabBar.getSelectedIndex()] = 0;
		// Because the page was just set to 0, this is true only while highestPage is -1, so a
		// tab's first page is fetched from the server once; after that it is redrawn from the
		// cache.
		if(currentPageByTab[tabBar.getSelectedIndex()] > highestPage[tabBar.getSelectedIndex()]){
			highestPage[tabBar.getSelectedIndex()] = currentPageByTab[tabBar.getSelectedIndex()];
			byte filter = (byte)tabBar.getSelectedIndex();
			byte filter2 = ((Byte)itemTypes.elementAt(filter)).byteValue();
			UiManager.getInstance();
			UiManager.showMessage("123", (short)4403);
			PacketSender.sendMallPageRequest(GameCanvas.player.attributes, filter2, (byte)1, (byte)itemsPerPage);
			return;
		} else{
			refreshItems();
			return;
		}
	}

	private void moveIndex(boolean prev) {
		ShopPage page = this;
		// Example: on page 0 of 3 with highestPage 0, stepping forward gives page 1, which is new,
		// so page 2 in the server's one-based numbering is requested and the 4403 reply redraws.
		// Stepping back to page 0 then redraws from the cache.
		page.currentPageByTab[page.tabBar.getSelectedIndex()] = (byte)(page.currentPageByTab[page.tabBar.getSelectedIndex()] + (prev ? -1 : 1));
		if(0 <= page.currentPageByTab[page.tabBar.getSelectedIndex()] && page.currentPageByTab[page.tabBar.getSelectedIndex()] < page.pageTotals[page.tabBar.getSelectedIndex()]){
			if(page.currentPageByTab[page.tabBar.getSelectedIndex()] > page.highestPage[page.tabBar.getSelectedIndex()])

			{
				page.highestPage[page.tabBar.getSelectedIndex()] = page.currentPageByTab[page.tabBar.getSelectedIndex()];
				byte filter = (byte)page.tabBar.getSelectedIndex();
				byte filter2 = ((Byte)page.itemTypes.elementAt(filter)).byteValue();
				UiManager.getInstance();
				UiManager.showMessage("123", (short)4403);
				PacketSender.sendMallPageRequest(GameCanvas.player.attributes, filter2, (byte)(page.currentPageByTab[page.tabBar.getSelectedIndex()] + 1), (byte)page.itemsPerPage);
				return;
			}
		
			page.refreshItems();
			return;
		}
		// An out-of-range step is clamped back to the first or last page with no refresh; a tab whose
		// page count has not arrived yet stays on its first page.
		page.currentPageByTab[page.tabBar.getSelectedIndex()] = (byte)Math.max(0, Util.clamp(0, page.currentPageByTab[page.tabBar.getSelectedIndex()], page.pageTotals[page.tabBar.getSelectedIndex()] - 1));
	}

}
