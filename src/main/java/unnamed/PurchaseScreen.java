/*
 * Shows a list of purchasable items that the server fills in through message 4454, and when the
 * player confirms an item it sends purchase request 4453 if the owner's gold covers the price. The
 * prices table links the list and the request: handleMessage stores each item's price under its
 * name and under its name plus "yuanbao", and onAction looks up the selected item under both keys.
 * loadResources must run before a 4454 message arrives, because handleMessage writes into the list
 * and status bar that loadResources finds and clears.
 */
package unnamed;

import java.util.Hashtable;

import ixvobex.GameCanvas;
import ixvobex.UiManager;

/**
 *  购买物品<br>
 */
public final class PurchaseScreen extends ScreenBase
{
	/** 物品列表 */
	private OptionList itemList;

	private RichTextList statusBar;

	/** 物品价格 */
	private Hashtable prices = new Hashtable();

	public PurchaseScreen()
	{
	}

	public final boolean loadResources()
	{
		leftFrame = 1;
		itemList = (OptionList)findControl(3608);
		itemList.clear();
		itemList.enableNotify(true);
		itemList.selectedTextColor = 0x534235;
		itemList.extra = 0xd3b574;

		statusBar = (RichTextList)findControl(3604);
		statusBar.clear();

		PageLabel pageLabel = (PageLabel)findControl(10119);
		pageLabel.setText("1/1");
		pageLabel.deactivate();

		findControl(10117).deactivate();
		findControl(10118).deactivate();

		statusBar.height += GameConfig.fontHeight;
		statusBar.updateFont();

		title = "ｖｉｐ充值";

		return super.loadResources();
	}

	/**
	 * 指定触点与区域关系<br>
	 */
	protected final boolean isInNormalArea(int px, int py)
	{
		return false;
	}

	protected final boolean isInAltArea(int px, int py)
	{
		// The alt area is a cellSize-wide, cellGap-tall rectangle in the screen's bottom-right
		// corner.
		return Util.pointInRect(px, py, left + width - GameConfig.cellSize, top + height - GameConfig.cellGap, GameConfig.cellSize, GameConfig.cellGap);
	}

	public final void onAction(byte action, Widget source)
	{
		if(action == 24)
		{
			UiManager.getInstance().openScreen(-1);
			return;
		}

		// Actions 1 and 23 both confirm the current selection, and any other action code does
		// nothing.
		if(action == 1 || action == 23)
		{
			Integer price = (Integer)prices.get(itemList.getSelectedItem());
			Integer costYuanbao = (Integer)prices.get(itemList.getSelectedItem() + "yuanbao");
			// An item that is not in the table, for example one that never arrived in a 4454
			// message, has no "yuanbao" entry, so the confirm is ignored.
			if(costYuanbao != null)
			{
				// 元宝
				if(GameCanvas.player.getOwner().gold >= costYuanbao.intValue())
				{
					int amountPlayer = price.intValue();
					// 发送购买请求
					int playerId = GameCanvas.player.attributes;
					PacketWriter w = new PacketWriter();
					w.writeId(4453);
					w.writeInt(playerId);
					w.writeInt(amountPlayer);
					w.send(GameCanvas.connection);
					UiManager.getInstance().openScreen(-1);
					return;
				}
				UiManager.showError("金币余额不足！");
				return;
			}
		}
	}

	public final boolean handleMessage(PacketReader r)
	{
		switch(r.getCommand())
		{
		case 4454:
			// The count is a signed byte, so a value above 127 reads as negative and the loop adds
			// no items.
			byte count = r.readByte();
			for(int k = 0; k < count; k++)
			{
				int price = r.readInt();
				String itemName = r.readString();
				// Each entry carries a third int that is read only to step past it.
				r.readInt();
				prices.put(itemName, new Integer(price));
				prices.put(itemName + "yuanbao", new Integer(price));
				itemList.addItem(itemName);
			}
			// After all the entries, one prompt line follows and is appended to the status bar.
			String promptLine = r.readString();
			statusBar.addItem(promptLine);
			return true;
		}
		return false;
	}

}
