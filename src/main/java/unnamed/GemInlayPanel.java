/*
 * Runs the equipment gem-socket screen in two modes. In inlay mode it puts a gem from the bag into
 * the next free socket tier; in dismantle mode it takes out a socketed gem. loadResources caches
 * the controls. openForEquipment must then set the equipment before paint runs, since paint reads
 * the equipment's inlays. Key events (onSelectionChanged) and widget actions (onAction) open the
 * gem list or the choice menu, then a confirm dialog; its confirm (action 3) sends packet 2520 or
 * 2526. handleMessage handles replies 2521 and 2527 by reloading the equipment from Inventory and
 * redrawing the sockets. The calls share selectedGem, slotIndex, focusedId and the static
 * pendingAction.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ixvobex.GameCanvas;
import ixvobex.UiManager;

public final class GemInlayPanel extends ScreenBase {

	public static byte	MODE_INLAY		= 0;
	public static byte	MODE_DISMANTLE	= 1;
	/**
	 * Set by openForEquipment. It decides how keys act, whether tooltips read an Item or a
	 * StatBlock, and which packet a confirm sends.
	 */
	private byte		mode			= MODE_INLAY;

	/**
	 * Item being worked on. After each server reply it is fetched again from Inventory by
	 * typeCode, so inlays follows the server state.
	 */
	private Item		equipment;
	/**
	 * Gem picked from the list. While it is null, key 18 in inlay mode opens or toggles the gem
	 * list instead of the choice menu. Every reply clears it.
	 */
	private Item		selectedGem;
	/**
	 * Filled from the bag by Inventory.collectByKind before each list rebuild.
	 */
	private Vector		gemList			= new Vector(10);
	private ItemGrid	gemListView;
	/**
	 * Widget kind to refocus when the gem list or choice menu closes; it is captured from focused2
	 * before either one opens.
	 */
	private int			focusedId;
	private ItemGrid[]	slotViews		= new ItemGrid[3];
	/**
	 * Socket index of the current inlay or dismantle; the dismantle path reads equipment.inlays at
	 * this index.
	 */
	private int			slotIndex;
	/**
	 * Started when an inlay request is sent and reset by reply 2521; while it runs, key 18 in
	 * inlay mode does nothing.
	 */
	private Stopwatch	operationLock	= new Stopwatch();
	private OptionList	choiceMenu;
	/**
	 * Stored by triggerSoftKey and sent as the session field of packet 2520.
	 */
	private int			sessionId		= 0;
	/**
	 * Base widget kind of each socket. Rows base+1..base+8 hold stat lines, so the bases are 9
	 * apart.
	 */
	private int[]		slotWidgetIds	= new int[] { 1306, 1315, 1324 };

	private TextItem	rateLabel;
	/**
	 * Indexed by the inlay count, clamped to 0..2 by showSuccessRate.
	 */
	private int[]		successRates	= new int[] { 50, 50, 50 };

	/**
	 * Tool names and item ids per tier. The index is slotCount(), the number of gems already
	 * inlaid.
	 */
	private String[]	basicToolNames	= new String[] { "低级镶嵌符", "中级镶嵌符", "高级镶嵌符" };
	private int[]		basicToolIds	= new int[] { 11199, 11200, 11201 };
	private String[]	luckyToolNames	= new String[] { "神佑宝石工艺", "神佑宝石工艺", "神佑宝石工艺" };
	private int[]		luckyToolIds	= new int[] { 11211, 11211, 11211 };
	private int			dismantleToolId	= 11212;
	/**
	 * Fallback ids, looked up only when the matching primary id is not in the bag.
	 */
	private int[]		basicToolAltIds	= new int[] { 11336, 11337, 11338 };
	private int[]		luckyToolAltIds	= new int[] { 11341, 11341, 11341 };
	private int			luckyDismantleToolId	= 11342;
	/**
	 * Gem name saved when a dismantle is chosen; the success text of reply 2527 uses it.
	 */
	private String		lastRemovedAttr	= "";
	/**
	 * Set by canInlay; the lucky tool id is sent only when this is true, otherwise 0.
	 */
	private boolean		useLuckyInlay	= false;
	// 1 after an inlay was chosen, 2 after a dismantle was chosen
	private static int pendingAction = 0;

	/**
	 * Only stores the id for the next inlay request.
	 */
	public final void triggerSoftKey(int sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Clears the name label before super.loadResources, then caches the controls and builds the
	 * gem list from the bag. slotViews and rateLabel must be set here before openForEquipment uses
	 * them.
	 */
	public final boolean loadResources() {
		((TextItem) this.findControl(1305)).setText("");

		super.loadResources();
		this.titleVisible = true;
		Inventory.getInstance().collectByKind(this.gemList);

		this.gemListView = (ItemGrid) this.findControl(1337);
		this.slotViews[0] = (ItemGrid) this.findControl(1306);
		this.slotViews[1] = (ItemGrid) this.findControl(1315);
		this.slotViews[2] = (ItemGrid) this.findControl(1324);

		this.choiceMenu = (OptionList) this.findControl(1344);
		this.rateLabel = (TextItem) this.findControl(1342);
		this.findControl(1343);

		this.rebuildGemList();
		// Keeps the choice menu drawn above the sockets when it is shown.
		this.bringToFront(this.choiceMenu);
		return true;
	}

	/**
	 * Recomputes the coin cost and chance labels every frame from findFreeSlot, so they follow
	 * inlays with no explicit refresh.
	 */
	public final void paint(Graphics g) {
		byte slot = this.findFreeSlot();
		((TextItem) this.findControl(1343))
				.setText((new StringBuffer()).append("消耗银币:").append(getCoinCost(slot)).toString());
		((PageLabel) this.findControl(10141))
				.setText((new StringBuffer()).append(getUpgradeChance(slot)).append("%").toString());
		super.paint(g);
		// The grid's extra layer is drawn after super.paint so it lies on top of the other
		// controls.
		if (this.gemListView.getFocused()) {
			this.gemListView.paintExtra(g);
		}

		// In dismantle mode the focused socket's extra layer is drawn unless the choice menu has
		// focus.
		if (this.mode == MODE_DISMANTLE) {
			if (!this.choiceMenu.getFocused()) {
				((ItemGrid) this.focused2).paintExtra(g);
			}
		}
	}

	// First socket tier that holds no gem; when all are taken the result depends on the pending action
	private byte findFreeSlot() {
		byte slot = 0;
		// Marks which of tiers 0..2 hold a gem; other tier values are ignored. Example: tiers
		// {0,2} give {true,false,true}, so the result is 1.
		boolean[] slots = new boolean[] { false, false, false };
		if (this.equipment.inlays != null) {
			for (int i = 0; i < this.equipment.inlays.length; ++i) {
				byte tier;
				if ((tier = this.equipment.inlays[i].tier) == 0) {
					slots[0] = true;
				} else if (tier == 1) {
					slots[1] = true;
				} else if (tier == 2) {
					slots[2] = true;
				}
			}
		}

		boolean found = false;

		for (int i = 0; i < slots.length; ++i) {
			if (!slots[i]) {
				slot = (byte) i;
				found = true;
				break;
			}
		}

		// All three taken: after an inlay choice it returns 3, one past the end, whose cost and
		// chance entries are 0; otherwise it returns 2.
		if (!found) {
			if (pendingAction == 1) {
				slot = (byte) slots.length;
			} else {
				slot = (byte) (slots.length - 1);
			}
		}

		return slot;
	}

	/**
	 * Key 18 acts on the focused control. Key 19 closes the gem list, then the choice menu, and
	 * otherwise goes back.
	 */
	public final void onSelectionChanged(int keyCode) {
		switch (keyCode) {
			case 18: {
				byte freeSlot = 0;
				// No gem picked yet in inlay mode: toggle in the open list, or open the list for
				// the next socket.
				if (this.selectedGem == null && this.mode == MODE_INLAY) {
					if (this.gemListView.getFocused()) {
						this.toggleGemSelection();
						return;
					}
					if (this.mode == MODE_INLAY) {
						// spriteCount is the socket count; a nonzero slotIndex past the last
						// socket means every socket is used.
						if (this.slotIndex != 0 && this.slotIndex > this.equipment.spriteCount - 1) {
							UiManager.showError("此装备镶嵌已满!");
							return;
						}

						int emptyCount = 0;

						if (this.equipment.inlays != null) {
							emptyCount = this.equipment.inlays.length;
						}
						// The inlay count is the index after the filled entries, so inlayGemAt
						// finds it empty and opens the gem list.
						this.inlayGemAt(emptyCount);
						return;
					}
					UiManager.showError("此位置没有镶嵌宝石!");
					return;
				}

				if (this.mode == MODE_INLAY) {

					// An inlay request is still waiting for reply 2521.
					if (this.operationLock.isStarted()) {
						return;
					}

					// The full check runs only when inlays exist; with none, freeSlot stays 0.
					if (this.equipment.inlays != null && (freeSlot = this.findFreeSlot()) >= this.equipment.spriteCount) {
						UiManager.showError("此装备镶嵌已满!");
						return;
					}

					this.slotIndex = freeSlot;
					byte targetSlot = freeSlot;
					GemInlayPanel panel = this;
					// Opens the inlay-type menu only for a real socket index and when the menu is
					// not already focused. It first saves the focus to restore later.
					if (targetSlot < panel.slotWidgetIds.length && !panel.choiceMenu.getFocused()) {
						panel.focusedId = panel.focused2.getKind();
						panel.showControl(1344, true);
						String[] options = new String[] { "普通镶嵌", "幸运镶嵌" };
						panel.choiceMenu.clear();
						panel.choiceMenu.setItems(options);
					}
				} else {
					// Dismantle mode: opens the menu for the focused socket if it holds a gem.
					this.focusMatchingSlot();
				}
				break;
			}
			case 19: {
				if (this.gemListView.getFocused()) {
					this.closeGemList();
					break;
				}

				if (this.choiceMenu.getFocused()) {
					this.closeChoiceMenu();
					return;
				}
				UiManager.getInstance().goBackAndRefresh();
			}
		}
	}

	/**
	 * Action 2 comes from a socket or gem-list widget, 1 is a pick in menu 1344, and 3 confirms a
	 * dialog. Action 4 sets slotIndex to 0, and 10 matches the code given to the lucky-inlay
	 * dialog.
	 */
	public final void onAction(byte actionType, Widget widget) {

		if (actionType == 2) {
			// Each socket widget maps to its inlayGemAt index. In dismantle mode any socket opens
			// the menu instead.
			if (widget.getKind() == 1306) {
				if (this.mode == MODE_INLAY) {
					this.inlayGemAt(0);
				} else {
					this.focusMatchingSlot();
				}
			} else if (widget.getKind() == 1315) {
				if (this.mode == MODE_INLAY) {
					if (this.slotIndex != 0 && this.slotIndex > this.equipment.spriteCount - 1) {
						UiManager.getInstance();
						UiManager.showError("此装备镶嵌已满!");
						return;
					}
					this.inlayGemAt(1);
				} else {
					this.focusMatchingSlot();
				}
			} else if (widget.getKind() == 1324) {
				if (this.mode == MODE_INLAY) {
					if (this.slotIndex != 0 && this.slotIndex > this.equipment.spriteCount - 1) {
						UiManager.getInstance();
						UiManager.showError("此装备镶嵌已满!");
						return;
					}

					this.inlayGemAt(2);
				} else {
					this.focusMatchingSlot();
				}
			} else if (widget.getKind() == 1337) {
				this.toggleGemSelection();
			}
			return;
		}

		if (actionType == 1 && widget.getKind() == 1344) {
			// Dismantle menu: index 0 is the normal dismantle, index 1 the master dismantle.
			if (this.mode != MODE_INLAY) {
				int num = ((OptionList) this.findControl(1344)).getSelectedIndex();
				GemInlayPanel sessionTarget = this;
				// Saves the gem name now, because after the reply the equipment is reloaded and
				// the slot may be empty.
				sessionTarget.lastRemovedAttr = sessionTarget.equipment.inlays[sessionTarget.slotIndex].name;
				StringBuffer errorMessage;
				switch (num) {
					case 0:
						GemInlayPanel panel = this;
						// The normal dismantle accepts item 11212 or, failing that,
						// luckyDismantleToolId. The found item's uniqueId replaces dismantleToolId
						// and is sent in packet 2526.
						Item normalDismantleTool = Inventory.getInstance().findById(11212);
						Item luckyDismantleTool = Inventory.getInstance().findById(this.luckyDismantleToolId);
						int toolUniqueId;
						if (normalDismantleTool != null) {
							toolUniqueId = normalDismantleTool.uniqueId;

						} else if (luckyDismantleTool != null) {
							toolUniqueId = luckyDismantleTool.uniqueId;

						}
						else {
							toolUniqueId = -1;
						}

						if (toolUniqueId == -1) {
							UiManager.showError("你的背包里没有“宝石拆卸工艺”，无法进行普通拆卸");
							break;
						} else {
							panel.dismantleToolId = toolUniqueId;
							errorMessage = new StringBuffer();
							errorMessage
									.append("普通拆卸需要消耗“宝石拆卸工艺”1个，被拆下的宝石会返还到背包，确定要拆掉");
							errorMessage
									.append(this.equipment.inlays[this.slotIndex].name);
							errorMessage.append("么？");
							UiManager.getInstance().showConfirm(panel, "普通拆缷", errorMessage.toString());
							break;
						}
					case 1:
						// The master path puts the item id 11213 itself into dismantleToolId and
						// only checks that the bag holds one.
						this.dismantleToolId = 11213;
						Item masterDismantleTool = Inventory.getInstance().findById(this.dismantleToolId);
						if (masterDismantleTool == null) {
							UiManager.showError("你的背包里没有“大师拆卸工艺”，无法进行大师拆卸");
						} else {
							errorMessage = new StringBuffer();
							errorMessage
									.append("大师拆卸需要消耗“大师拆卸工艺”1个，被拆下的宝石会返还到背包，确定要拆掉");
							errorMessage
									.append(this.equipment.inlays[this.slotIndex].name);
							errorMessage.append("么？");
							UiManager.getInstance().showConfirm(this, "大师拆卸", errorMessage.toString());
						}
				}

				// The menu closes whatever the outcome. pendingAction 2 makes findFreeSlot return
				// 2, not 3, when every socket is full.
				this.closeChoiceMenu();
				pendingAction = 2;
				return;
			}

			GemInlayPanel sessionTarget = this;
			// The menu is hidden first; its selected item is still read afterwards.
			this.closeChoiceMenu();
			String selectedMode = sessionTarget.choiceMenu.getSelectedItem();
			// The current inlay count doubles as the tool tier; example: one gem inlaid selects
			// basicToolNames[1].
			int slotsNeeded = this.slotCount();
			if (selectedMode.equals("普通镶嵌")) {
				if (this.canInlay(false, slotsNeeded)) {
					UiManager.getInstance().showConfirm(sessionTarget, "镶嵌宝石",
							"你确定把" + sessionTarget.selectedGem.name + "镶嵌到" + sessionTarget.equipment.name + "吗？");
				}
			} else if (selectedMode.equals("幸运镶嵌") && this.canInlay(true, slotsNeeded)) {
				// The lucky path first shows a tool dialog with code 10; confirming it comes back
				// as action 10, which opens the ordinary inlay confirm.
				UiManager.getInstance().showConfirm(sessionTarget, "VIP道具",
						"需要“" + sessionTarget.luckyToolNames[slotsNeeded] + "”NEWLINE你确定使用些宝石吗?", (byte) 10);
			}
			// Set even when canInlay refused, so findFreeSlot returns 3 for full equipment from
			// now on.
			pendingAction = 1;
		} else if (actionType == 3) {
			if (this.mode == MODE_INLAY) {
				byte freeSlot = 0;
				// Checks again for a full item, since the inlays may have changed while the dialog
				// was open.
				if (this.equipment.inlays != null && (freeSlot = this.findFreeSlot()) >= this.equipment.spriteCount) {
					UiManager.getInstance();
					UiManager.showError("此装备镶嵌已满!");
					return;
				}
				this.slotIndex = freeSlot;
				// Blocks another inlay until reply 2521 resets the lock.
				this.operationLock.start();
				UiManager.getInstance();
				UiManager.showMessages("镶嵌物品", new short[]{2521});
				int slots = this.slotCount();
				// The tool helpers return an item's uniqueId or -1; these values go straight into
				// the packet.
				int normalToolCount = this.countPrimaryTool(slots);
				int luckyToolCount = 0;

				if (this.useLuckyInlay) {
					luckyToolCount = this.countLuckyTool(slots);
				}

				Item equipCopy = this.equipment;
				byte gemType = this.selectedGem.typeCode;
				byte slotByte = (byte) this.slotIndex;
				int session = this.sessionId;
				int luckyCopy = luckyToolCount;
				int normalCopy = normalToolCount;
				byte typeCopy = gemType;
				byte slotCopy = slotByte;
				// Packet 2520 carries: player attributes, session, equipment typeCode and
				// catalogType, gem typeCode, socket index, normal tool id, lucky tool id.
				PacketWriter packetWriter = new PacketWriter();
				packetWriter.writeId(2520);
				packetWriter.writeInt(GameCanvas.player.attributes);
				packetWriter.writeInt(session);
				packetWriter.writeByte2(equipCopy.typeCode);
				packetWriter.writeByte2(equipCopy.catalogType);
				packetWriter.writeByte2(typeCopy);
				packetWriter.writeByte2(slotCopy);
				packetWriter.writeInt(normalCopy);
				packetWriter.writeInt(luckyCopy);

				packetWriter.send(GameCanvas.connection);
				return;
			}

			// Dismantle confirm: packet 2526 carries the equipment typeCode, the tier of the gem
			// at slotIndex and the chosen tool id.
			Item equip = this.equipment;
			byte tier = this.equipment.inlays[this.slotIndex].tier;
			int dismantleId = this.dismantleToolId;
			byte tierCopy = tier;
			PacketWriter packetWriter = new PacketWriter();
			packetWriter.writeId(2526);
			packetWriter.writeInt(GameCanvas.player.attributes);
			packetWriter.writeByte2(equip.typeCode);
			packetWriter.writeByte2(tierCopy);
			packetWriter.writeInt(dismantleId);

			packetWriter.send(GameCanvas.connection);
			UiManager.getInstance();
			UiManager.showMessages("正在拆除宝石...", new short[]{2527});
			return;
		} else if (actionType == 4) {
			this.slotIndex = 0;
			return;
		} else if (actionType == 10) {
			UiManager.getInstance().showConfirm(this, "镶嵌宝石",
					"你确定把" + this.selectedGem.name + "镶嵌到" + this.equipment.name + "吗？");
			return;
		}
	}

	/**
	 * Returns 0 when inlays is null; callers also use it as a tool tier index.
	 */
	private int slotCount() {
		return this.equipment.inlays != null ? this.equipment.inlays.length : 0;
	}

	/**
	 * Picking the same gem again (same uid and slotIndex) unselects it and clears the preview. Any
	 * other pick previews its stats in the socket focusedId. Empty padding cells past the end of
	 * gemList are ignored, and the list stays open.
	 */
	private void toggleGemSelection() {
		int gemCount = this.gemList.size();
		if (this.gemListView.getSelectedIndex() < gemCount) {
			Item selectedItem;
			if ((selectedItem = (Item) this.gemList.elementAt(this.gemListView.getSelectedIndex())) != null) {
				if (this.selectedGem != null && this.selectedGem.uid == selectedItem.uid
						&& this.selectedGem.slotIndex == selectedItem.slotIndex) {
					this.selectedGem = null;
					this.setSlotContents((Vector) null, this.focusedId, -1, -1, (Object) null);
				} else {
					this.selectedGem = selectedItem;
					this.setSlotContents(this.selectedGem.getStatPairs(), this.focusedId,
							this.selectedGem.templateId, 5, this.selectedGem);
				}
			}

			this.closeGemList();
		}
	}

	/**
	 * Finds which socket widget has focus. Only sockets whose index is below inlays.length, which
	 * holds gems, open the menu.
	 */
	private void focusMatchingSlot() {
		if (this.equipment.inlays != null) {
			for (int i = 0; i < this.slotWidgetIds.length; ++i) {
				if (this.slotWidgetIds[i] == this.focused2.getKind() && i < this.equipment.inlays.length) {
					this.focusedId = this.focused2.getKind();
					this.showControl(1344, true);
					this.slotIndex = i;
					return;
				}
			}
		}
	}

	private void closeChoiceMenu() {
		this.hide(1344);
		this.setSelected(this.focusedId);
	}

	/**
	 * Three outcomes: an occupied index shows an error; a gem already picked clears its preview
	 * and selection; otherwise the bag is read again and the gem list opens.
	 */
	private void inlayGemAt(int slotIndex) {
		if (this.equipment.inlays != null && this.equipment.inlays.length > slotIndex
				&& this.equipment.inlays[slotIndex] != null) {
			UiManager.getInstance();
			UiManager.showError("此孔已有镶嵌物品!");
			return;
		}

		if (this.selectedGem != null) {
			this.setSlotContents((Vector) null, this.focusedId, -1, -1, (Object) null);
			this.closeGemList();
			((ItemGrid) this.findControl(this.slotWidgetIds[slotIndex])).clearItem(0);
			this.selectedGem = null;
		} else {
			Inventory.getInstance().collectByKind(this.gemList);
			this.rebuildGemList();
			GemInlayPanel panel = this;
			panel.focusedId = panel.focused2.getKind();
			panel.show(1338);
			panel.showControl(1337, true);
		}

	}

	/**
	 * The grid is laid out in rows of 9 cells, with at least 9 cells. Example: 10 gems give 2 rows
	 * and a height of 8+40+28=76. With no gems it is left released with no cells.
	 */
	private void rebuildGemList() {
		this.gemListView.releaseItems();
		this.gemListView.resetSelection();
		int itemCount;
		if ((itemCount = this.gemList.size()) > 0) {
			this.gemListView.initItems(itemCount < 9 ? 9 : itemCount);

			int rowCount = itemCount / 9 + (itemCount % 9 == 0 ? 0 : 1);

			this.gemListView.setPosition(this.gemListView.width, 8 + rowCount * 20 + 28);
			// The grid is placed just below the focused control, and panel 1338 overlaps its
			// bottom by 6 pixels.
			this.gemListView.setBounds(this.gemListView.left, this.focused2.top + this.focused2.height, -1, -1);
			this.findControl(1338).setBounds(this.findControl(1338).left,
					this.gemListView.top + this.gemListView.height - 6, -1, -1);

			for (int i = 0; i < itemCount; ++i) {
				Item item = (Item) this.gemList.elementAt(i);
				RichText itemLabel = this.buildTooltip(item);

				this.gemListView.setItem(i, item.templateId, GameCanvas.getIconPath(item.catalogType), item.grade, itemLabel,
						GameConfig.palette[item.quality], (Item) null);
			}
		}

	}

	/**
	 * data is an Item in inlay mode and a StatBlock in dismantle mode. The stat Vector alternates
	 * key and value.
	 */
	private RichText buildTooltip(Object data) {
		StringBuffer textBuilder;
		int maxWidth;
		Vector statPairs;
		if (this.mode == MODE_INLAY) {
			textBuilder = new StringBuffer(String.valueOf(((Item) data).name)).append("NEWLINE");
			maxWidth = this.font.stringWidth(((Item) data).name);

			statPairs = ((Item) data).getStatPairs();
		} else {
			textBuilder = new StringBuffer(String.valueOf(((StatBlock) data).name)).append("NEWLINE");
			maxWidth = this.font.stringWidth(((StatBlock) data).name);

			statPairs = ((StatBlock) data).describeStats();
		}

		for (int pairCount = statPairs.size(), pairIndex = 0; pairIndex < pairCount; pairIndex += 2) {
			String statKey = (String) statPairs.elementAt(pairIndex) + ":";
			String statValue = (String) statPairs.elementAt(pairIndex + 1);

			String statLine = statKey + statValue;
			// Check this line's display width
			int lineWidth = this.font.stringWidth(statLine);

			maxWidth = maxWidth > lineWidth ? maxWidth : lineWidth;
			// No NEWLINE after the last pair; the width is the widest line plus 10.
			if (pairIndex != pairCount - 2) {
				statLine = statLine + "NEWLINE";
			}
			textBuilder.append(statLine);
		}
		return RichText.create(textBuilder.toString(), maxWidth + 10);
	}

	private void closeGemList() {
		this.hide(1338);
		this.hide(1337);
		this.setSelected(this.focusedId);
	}

	/**
	 * Inventory changes are passed on to the parent bag screen; the cast expects the parent to be
	 * an ItemBagScreen.
	 */
	public final void onData(Object source) {
		if (source instanceof Inventory && this.getParent() != null) {
			((ItemBagScreen) this.getParent()).refreshBag();
		}

	}

	/**
	 * slot runs 0..3, and 3 is findFreeSlot's value for a full item after an inlay choice.
	 */
	private static int getUpgradeChance(int slot) {
		int[] chances = new int[] { 70, 60, 50, 0 };
		return chances[slot];
	}

	private static int getCoinCost(int slot) {
		int[] costs = new int[] { 1680, 7380, 12465, 0 };
		return costs[slot];
	}

	/**
	 * Must follow loadResources, because it uses slotViews and rateLabel cached there.
	 */
	public final void openForEquipment(Item item, byte newMode) {
		this.equipment = item;
		this.mode = newMode;

		((ItemGrid) this.findControl(1304)).setItem(0, item.templateId, GameCanvas.getIconPath(item.catalogType), 1,
				(RichText) null, GameConfig.palette[item.quality], item);
		((TextItem) this.findControl(1305)).setText(item.name);
		byte slot = this.findFreeSlot();
		((TextItem) this.findControl(1343))
				.setText((new StringBuffer()).append("消耗银币:").append(getCoinCost(slot)).toString());
		((PageLabel) this.findControl(10141))
				.setText((new StringBuffer()).append(getUpgradeChance(slot)).append("%").toString());

		// Socket kind 2 uses frame 0 and any other kind frame 1. Frames past the equipment's
		// socket count are unfocused.
		for (int i = 0; i < this.equipment.spriteKinds.length; ++i) {
			if (this.equipment.spriteKinds[i] == 2) {
				((FramedPanel) this.findControl(i + 10164)).frameIndex = 0;
			} else {
				((FramedPanel) this.findControl(i + 10164)).frameIndex = 1;
			}
		}

		if (this.equipment.spriteKinds.length < 3) {
			for (int i = this.equipment.spriteKinds.length; i < 3; ++i) {
				((FramedPanel) this.findControl(i + 10164)).setFocused(false);
			}
		}

		// Inlay mode clears flag 262144 on all three sockets. Dismantle mode hides the rate and
		// cost labels and relabels two rate captions.
		if (this.mode == MODE_INLAY) {
			this.title = "镶嵌";
			this.slotViews[0].setFlag(262144, false);
			this.slotViews[1].setFlag(262144, false);
			this.slotViews[2].setFlag(262144, false);
		} else {
			this.title = "拆卸";
			this.hide(1342);
			this.hide(1343);
			this.leftFrame = 1;

			((TextItem) this.findControl(10107)).setText("普通拆卸成功率：");
			((TextItem) this.findControl(10108)).setText("大师拆卸成功率：");
		}

		this.refreshSlots();
		this.findFreeSlot();
		this.showSuccessRate(this.equipment.inlays != null ? this.equipment.inlays.length : 0);
	}

	/**
	 * Clamps the index into the table; example: 3 inlays give index 2, which is 50%.
	 */
	private void showSuccessRate(int inlayCount) {

		if (inlayCount < 0) {
			inlayCount = 0;
		} else if (inlayCount >= this.successRates.length) {
			inlayCount = this.successRates.length - 1;
		}

		this.rateLabel.setText((new StringBuffer()).append("成功率:").append(this.successRates[inlayCount]).append("%").toString());
	}

	/**
	 * Fills each inlaid socket with its stats. In inlay mode it also selects the next empty
	 * socket, or the last one when all 3 are used, and sets its up and down key codes to -1. Then
	 * it clears the rest and returns the possibly clamped count. Example: one inlay fills 1306,
	 * focuses 1315 and clears 1315 and 1324.
	 */
	private int refreshSlots() {
		int emptySlots = 3;
		int inlayCount = 0;

		if (this.equipment.inlays != null) {
			inlayCount = this.equipment.inlays.length;

			for (int i = 0; i < inlayCount; ++i) {
				if (this.equipment.inlays[i] != null) {
					this.setSlotContents(this.equipment.inlays[i].describeStats(), this.slotWidgetIds[i],
							this.equipment.inlays[i].spare, 5, this.equipment.inlays[i]);
				}
			}

			emptySlots = 3 - inlayCount;
		}

		if (this.mode == MODE_INLAY) {
			if (inlayCount >= 3) {
				inlayCount = 2;
			}

			this.setSelected(this.slotWidgetIds[inlayCount]);
			((Widget) this.findControl(this.slotWidgetIds[inlayCount])).upKeyCode = -1;
			this.findControl(this.slotWidgetIds[inlayCount]).downKeyCode = -1;
		}

		for (int i = 0; i < emptySlots; ++i) {
			this.setSlotContents((Vector) null, this.slotWidgetIds[i + inlayCount], -1, -1, (Object) null);
		}

		return inlayCount;
	}

	private void setSlotContents(Vector attrMap, int baseId, int widgetKind, int iconKind, Object tag) {
		// Display icons + stat lines for one gem socket (up to 8 stats + header)
		// When attrMap == null, only the stat lines are hidden

		int statCount = 0;
		if (attrMap != null) {
			statCount = attrMap.size();
			// Cap at 8 stat lines max per socket
			byte maxStatLines = 8;

			if (statCount > maxStatLines) {
				statCount = 8;
			}

			// Row 0 is the icon grid. Odd rows take labels from even Vector indexes and even rows
			// take values; example: 4 entries show rows base..base+4.
			for (int row = 0; row < statCount + 1; ++row) {
				this.show(baseId + row);

				if (row == 0) {
					RichText tooltip = null;
					// A tooltip is built only in dismantle mode, where tag is the socket's
					// StatBlock.
					if (this.mode == MODE_DISMANTLE) {
						tooltip = this.buildTooltip(tag);
					}

					((ItemGrid) this.findControl(baseId + row)).setItem(0, widgetKind,
							GameCanvas.getIconPath(iconKind), 1, tooltip, GameConfig.palette[this.equipment.quality],
							(Item) null);
				} else if (row % 2 == 1) {
					String label = (String) attrMap.elementAt(row - 1);
					((TextItem) this.findControl(baseId + row)).setText(label);
				} else {
					String value = (String) attrMap.elementAt(row - 1);
					((PageLabel) this.findControl(baseId + row)).setText(value);
				}
			}
		}

		// Rows past the shown stats are hidden. Row 0 is never hidden, so a null attrMap leaves
		// the icon in place.
		for (int row = statCount + 1; row < 9; ++row) {
			if (row != 0) {
				this.hide(baseId + row);
			}
		}

	}

	/**
	 * Returns false for any command other than 2521 and 2527.
	 */
	public final boolean handleMessage(PacketReader reader) {
		boolean handled = true;
		StringBuffer messageBuffer;

		switch (reader.getCommand()) {
			case 2521: {

				byte success = reader.readByte();
				this.selectedGem = null;
				Inventory.getInstance().collectByKind(this.gemList);
				this.rebuildGemList();

				// Flag 1 means success. The equipment is fetched again, and the message lists the
				// new gem's stats from the socket at slotIndex.
				if (success == 1) {
					this.equipment = Inventory.getInstance().getItem(this.equipment.typeCode);

					String gemPrefix = "镶嵌成功" + "NEWLINE" + this.equipment.name + "NEWLINE";

					if (this.equipment.inlays[this.slotIndex] != null) {
						Vector infoList = this.equipment.inlays[this.slotIndex].describeStats();
						if (this.slotIndex <= this.equipment.spriteCount - 1) {
							this.refreshSlots();
						}

						for (int i = 0; i < infoList.size(); i += 2) {
							String statName = "" + (String) infoList.elementAt(i);
							String statValue = statName + "+" + (String) infoList.elementAt(i + 1);
							String statLine = statValue + "NEWLINE";
							gemPrefix = gemPrefix + statLine;
						}
					}

					UiManager.showError(gemPrefix);

					// Moves slotIndex on to the next free tier so later checks and labels target
					// it.
					this.slotIndex = this.findFreeSlot();
					this.showSuccessRate(this.equipment.inlays != null ? this.equipment.inlays.length : 0);
				} else {
					String errorMessage;
					((ItemGrid) this.focused2).clearItem(0);
					if (this.slotIndex < this.equipment.spriteCount) {
						this.refreshSlots();
					}

					this.selectedGem = null;
					// On failure the reply carries an error string after the flag byte.
					errorMessage = reader.readString();

					UiManager.getInstance();
					UiManager.showError(errorMessage);
				}

				// Reset on both paths, so the next inlay can be sent.
				this.operationLock.reset();
				break;
			}
			case 2527: {

				reader.readByte();
				reader.readByte();
				// Two leading bytes are skipped. A result of 2 is success and 3 is failure; any
				// other value shows an empty message.
				byte result = reader.readByte();
				GemInlayPanel panel = this;

				byte success = result;
				String resultMessage = "";
				if (success == 2) {
					// The success text depends on whether dismantleToolId equals 11212.
					if (panel.dismantleToolId == 11212) {
						messageBuffer = new StringBuffer();
						messageBuffer.append("拆卸成功");
						messageBuffer.append("NEWLINE");
						messageBuffer.append(panel.equipment.name);
						messageBuffer.append("附加属性消失");
						messageBuffer.append(panel.lastRemovedAttr);
						messageBuffer.append("已返还至背包");

						resultMessage = messageBuffer.toString();
					} else {
						messageBuffer = new StringBuffer();
						messageBuffer.append("大师拆卸成功");
						messageBuffer.append("NEWLINE");
						messageBuffer.append(panel.equipment.name);
						messageBuffer.append("附加属性消失.");
						messageBuffer.append(panel.lastRemovedAttr);
						messageBuffer.append("已返还至背包");

						resultMessage = messageBuffer.toString();
					}
				} else if (success == 3) {
					resultMessage = "拆除失败";
				}

				((ItemGrid) panel.focused2).clearItem(0);
				UiManager.showError(resultMessage);

				this.equipment = Inventory.getInstance().getItem(this.equipment.typeCode);

				// Icons are cleared first, because refreshSlots never hides row 0 of a socket that
				// is now empty.
				for (int i = 0; i < this.slotWidgetIds.length; ++i) {
					((ItemGrid) this.findControl(this.slotWidgetIds[i])).clearItem(0);
				}

				this.refreshSlots();
				this.selectedGem = null;
				break;
			}
			default:
				handled = false;
		}

		return handled;
	}

	/**
	 * slotIndex here is the tool tier, the inlay count. The gem's extraSlots must equal the socket
	 * kind at the free slot, and the needed tools must be in the bag.
	 */
	private boolean canInlay(boolean useLucky, int slotIndex) {
		this.useLuckyInlay = useLucky;

		byte gemTypeToMatch = this.selectedGem.extraSlots;
		byte freeSlot = this.findFreeSlot();

		if (gemTypeToMatch != this.equipment.spriteKinds[freeSlot]) {
			UiManager.showError("镶嵌孔和宝石不同色，不能镶嵌！");
			return false;
		}


		int normalToolUniqueId = countPrimaryTool(slotIndex);
		if (normalToolUniqueId == -1) {
			UiManager.showError("你的背包里没有" + this.basicToolNames[slotIndex] + "请到商城购买!");
			return false;
		}

		if (useLucky) {
			int luckyToolUniqueId = countLuckyTool(slotIndex);
			if (luckyToolUniqueId == -1) {
				UiManager.showError("你的背包里没有" + this.luckyToolNames[slotIndex] + "请到商城购买!");
				return false;
			}
		}

		return true;
	}

	/**
	 * Tries the primary id first, then the alternate, and returns -1 when neither is in the bag.
	 */
	private int countPrimaryTool(int slotIndex) {
		int basicId = this.basicToolIds[slotIndex];

		int basicIdAlt = this.basicToolAltIds[slotIndex];
		Item basicTool = Inventory.getInstance().findById(basicId);
		Item basicToolAlt = Inventory.getInstance().findById(basicIdAlt);

		int toolUniqueId;
		if (basicTool != null) {
			toolUniqueId = basicTool.uniqueId;
		} else if (basicToolAlt != null) {
			toolUniqueId = basicToolAlt.uniqueId;
		} else {
			toolUniqueId = -1;
		}

		return toolUniqueId;
	}

	/**
	 * Same lookup order as countPrimaryTool, using the lucky tool ids.
	 */
	private int countLuckyTool(int slotIndex) {
		int luckyId = this.luckyToolIds[slotIndex];
		Item luckyTool = Inventory.getInstance().findById(luckyId);
		int luckyIdAlt = this.luckyToolAltIds[slotIndex];
		Item luckyToolAlt = Inventory.getInstance().findById(luckyIdAlt);

		int toolUniqueId;
		if (luckyTool != null) {
			toolUniqueId = luckyTool.uniqueId;
		} else if (luckyToolAlt != null) {
			toolUniqueId = luckyToolAlt.uniqueId;
		} else {
			toolUniqueId = -1;
		}

		return toolUniqueId;
	}
}
