/*
 * Runs the bag screen: it fills a bag grid from the Inventory singleton and ten equipment slot
 * controls from the EquipmentManager singleton, and shows avatar, currency, HP/MP and
 * stat-difference labels. Key presses reach onLayout, onSelectionChanged and onAction, which turn
 * them into command strings with a two-character prefix. handleMenuCommand takes those strings and
 * sends requests through PacketSender or PacketWriter. Replies come back through onData, which
 * rebuilds the display with refreshAll or refreshStats. QuickSlot.slots is static and is edited in
 * place when items are bound to shortcut cells. An optional GuideScript receives numbered events
 * from most handlers and positions its message box next to the focused control.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import ixvobex.GameCanvas;
import ixvobex.GuideScript;
import ixvobex.PacketSender;
import ixvobex.UiManager;

/**
 * Inventory and equipment management UI combining bag grid, equip grid,
 * character avatar with stat labels, item context menus, and tutorial guide.
 */
public final class ItemBagScreen extends ScreenBase {
	/**
	 * Starts at 0, which gives the full item menus. In this file it is only assigned in
	 * triggerSoftKey, which sets 4; after that, confirming on a bag cell or an equipment slot
	 * repairs instead of opening a menu. Values 1, 2, 3 and 5 are handled exactly like 4 in
	 * onLayout and onAction.
	 */
	private int mode;
	/**
	 * Inventory grid for item display and interaction.
	 */
	private ItemGrid itemGrid;
	/** Shortcut grid shown while assigning an item to a quick slot. */
	private ItemGrid equipGrid;
	/** Context menu for item actions. */
	private OptionList contextMenu;
	/** Stat labels showing equipment bonuses (7 slots). */
	private PageLabel statLabels[] = new PageLabel[7];
	/** Character avatar for preview with equipment. */
	private AnimationSprite avatar;
	/** Background panel for avatar display. */
	private FramedPanel panel;
	/** Popup menu for equipment actions. */
	private OptionList popupMenu;
	/** Control id of the equipment slot whose popup menu is open. */
	private int selectedSlot;
	/** Equipped item slots. */
	private ItemGrid quickSlots[];
	/** Item being assigned to a shortcut slot. */
	private Item selectedItem;
	/** Guide prompt overlay panel. */
	private RichTextList messageBox;
	/** Tutorial guide script. */
	private GuideScript guide;
	/** HP progress bar display. */
	private ProgressBar primaryBar;
	/** MP progress bar display. */
	private ProgressBar secondaryBar;

	public ItemBagScreen() {
		new Stopwatch();
		// The ten entries are bound to controls 10216 to 10225 in loadResources. paint,
		// findQuickSlotItem and refreshAll dereference them, so loadResources must run before any
		// of those.
		quickSlots = new ItemGrid[10];
	}

	/**
	 * Switches to mode 4 and drops the tutorial guide.
	 */
	public final void triggerSoftKey(int code) {
		mode = 4;

		// With the guide dropped, every later guide.handleEvent call in this class is skipped, and
		// loadResources will not recreate it because mode is no longer 0.
		if (mode != 0 && guide != null)
			guide = null;
	}

	public final boolean loadResources() {
		// Labels 1160 to 1164, 1138, 1127 and 1153 to 1157 are blanked first; refreshStats and
		// refreshBonusLabels write real values later in this method.
		for (int i = 1160; i <= 1164; i++) {
			((PageLabel) findControl(i)).setText("");
		}

		((PageLabel) findControl(1138)).setText("");
		((PageLabel) findControl(1127)).setText("");

		((PageLabel) findControl(1153)).setText("");
		((PageLabel) findControl(1154)).setText("");
		((PageLabel) findControl(1155)).setText("");
		((PageLabel) findControl(1156)).setText("");
		((PageLabel) findControl(1157)).setText("");

		findControl(1188);
		findControl(1190);
		titleVisible = true;

		super.loadResources();

		messageBox = (RichTextList) findControl(10119);
		messageBox.setFocused(false);
		((TextItem) findControl(1125))
				.setText(GameCanvas.player.unitType == 2 ? "\u9b54\u653b" : "\u7269\u653b");

		// unitType 1 selects frame 5 and unitType 3 selects frame 6 for panel 1120; any other type
		// keeps the panel's existing frame.
		if (GameCanvas.player.unitType == 1) {
			((FramedPanel) findControl(1120)).frameIndex = 5;
		} else if (GameCanvas.player.unitType == 3) {
			((FramedPanel) findControl(1120)).frameIndex = 6;
		}

		primaryBar = (ProgressBar) findControl(10226);
		secondaryBar = (ProgressBar) findControl(10227);

		// Slot i is control 10216 + i, so control 10218 is slot 2. Each tip is drawn from
		// EquipmentManager.slotNames[i] in palette colour 0, so slotNames needs at least ten
		// entries.
		for (int i = 0; i < quickSlots.length; i++) {
			quickSlots[i] = (ItemGrid) findControl(i + 10216);
			String slotName = EquipmentManager.slotNames[i];
			quickSlots[i].tipDrawable = RichText.create(
					RichText.colorTag(GameConfig.palette[0]) + slotName,
					GameConfig.smallFont.stringWidth(slotName));
		}

		popupMenu = (OptionList) findControl(1152);
		popupMenu.clear();
		// handleMenuCommand drops the first two characters of each entry ("2.", "1.", "0."), and
		// the remainder selects its branch.
		popupMenu.setItems(new String[] { "2.\u67e5\u770b", "1.\u5378\u4e0b", "0.\u5207\u6362" });
		popupMenu.sizeToLabels();
		bringToFront(popupMenu);
		panel = (FramedPanel) findControl(10060);

		// statLabels[0] becomes label 1138 and statLabels[1..5] become 1160..1164. All start
		// hidden. Index 6 is not filled here, which is why refreshBonusLabels skips null entries.
		int index = 0;
		statLabels[index++] = (PageLabel) findControl(1138);
		hide(1138);
		for (int id = 1160; id <= 1164; id++) {
			statLabels[index++] = (PageLabel) findControl(id);
			hide(id);
		}

		itemGrid = (ItemGrid) findControl(1130);
		itemGrid.setFlag(65536, true);
		contextMenu = (OptionList) findControl(1131);
		avatar = BattleUnit.loadActorSprite(GameCanvas.player.animId,
				GameCanvas.player.unitType, false);
		avatar.setAnimation(1);
		addOverlay(avatar);
		// The avatar is centred horizontally on panel 10060, with its anchor 5 pixels above the
		// panel's bottom edge. onData(PlayerInfo) repeats this placement when the sprite is
		// replaced.
		avatar.setPosition(panel.left + panel.width / 2, panel.top + panel.height - 5);

		// If gold is zero or less, a stats request is sent, and the labels are filled when a
		// matching Stats object reaches onData. Otherwise they are filled immediately from the
		// current owner.
		if (GameCanvas.player.getOwner().gold <= 0) {
			PacketSender.sendStatsRequest(GameCanvas.player.attributes);
		} else {
			refreshStats();
		}

		// An empty bag triggers a bag request. When an Inventory object later arrives in onData,
		// it calls refreshAll again.
		if (Inventory.getInstance().isEmpty()) {
			PacketSender.sendBagRequest(GameCanvas.player.attributes);
		}

		// refreshAll reads itemGrid, contextMenu, quickSlots, statLabels and both bars, all of
		// which are assigned above. equipGrid is only fetched afterwards because refreshAll does
		// not touch it.
		refreshAll();
		equipGrid = (ItemGrid) findControl(1151);
		equipGrid.markDirty(true);
		itemGrid.setTipRequested(true);

		// The guide only starts in mode 0 when none is running, a tutorial guide exists and the
		// player is below level 15. If restoreIndex finds no earlier step, the guide is discarded.
		if (mode == 0 && guide == null && GameCanvas.tutorialGuide != null
				&& GameCanvas.player.level < 15) {
			guide = new GuideScript();
			guide.restoreIndex();

			if (guide.hasPrevious()) {
				messageBox.setFocused(true);
				bringToFront(messageBox);
				messageBox.setFlag(8, true);
				itemGrid.setFlag(1, false);
				guide.loadScript();
				if (guide != null) {
					guide.handleEvent(0, 0);
				}
			} else {
				guide = null;
			}
		}

		return true;
	}

	/**
	 * Opens the shortcut grid for assigning a usable item or mount; other items
	 * return focus to the bag.
	 */
	private void showItemMenu(Item item) {
		// Clears flag 262144 on the bag grid while the shortcut grid is open. Backing out of
		// equipGrid in onSelectionChanged sets it again.
		itemGrid.setFlag(262144, false);

		// Only catalog types 2 and 7 may be bound to a shortcut. For these, selectedItem is stored
		// for toggleEquipSlot, grid 1151 and controls 1133 and 1137 are shown, and the grid is
		// rebuilt from QuickSlot.slots.
		if (item.getCatalogType() == 2 || item.getCatalogType() == 7) {
			selectedItem = item;
			showControl(1151, true);
			show(1133);
			show(1137);
			((TextItem) findControl(1137))
					.setText("\u4e2d\u952e \u8bbe\u7f6e/\u53d6\u6d88 \u53f3\u952e \u5b8c\u6210");
			equipGrid.releaseItems();
			boolean found = false;

			for (int i = 0; i < QuickSlot.slots.length; i++) {
				QuickSlot slot;
				if ((slot = QuickSlot.slots[i]) != null) {
					// Only the first slot that already holds this item's uniqueId becomes the grid
					// selection, so a second copy in a later slot does not move it.
					if (!found && selectedItem.uniqueId == slot.itemId) {
						found = true;
						equipGrid.setSelectedIndex(i);
					}

					// Slots of kind 0 show the icon for their own typeId. Every other kind uses
					// icon 88, the same id that is loaded for kind 1 slots when the screen closes.
					byte frameIdx = 88;
					if (slot.kind == 0) {
						frameIdx = slot.typeId;
					}

					equipGrid.setItem(i, slot.frame, GameCanvas.getIconPath((int) frameIdx),
							slot.count, null, -1, item);
				}
			}
		} else {
			showControl(itemGrid.getKind(), true);
		}
	}

	/**
	 * Works as a toggle. An occupied slot is sent to the server with its baseId and tag, then
	 * cleared locally. An empty slot is filled from selectedItem, which showItemMenu must have set
	 * beforehand.
	 */
	private void toggleEquipSlot(int slot) {
		QuickSlot qs;
		if ((qs = QuickSlot.slots[slot]) != null) {
			PacketSender.sendQuickSlot(qs, qs.baseId, qs.tag);
			equipGrid.clearItem(slot);
			QuickSlot.slots[slot] = null;
		} else {
			QuickSlot.slots[slot] = new QuickSlot();
			QuickSlot.slots[slot].frame = selectedItem.templateId;
			QuickSlot.slots[slot].itemId = selectedItem.uniqueId;
			QuickSlot.slots[slot].tag = selectedItem.slotIndex;
			QuickSlot.slots[slot].slotIndex = slot;
			QuickSlot.slots[slot].kind = 0;
			QuickSlot.slots[slot].typeId = selectedItem.catalogType;
			// The displayed count comes from Inventory.countById for the item's uniqueId.
			int count = Inventory.getInstance().countById(selectedItem.uniqueId);

			// Type 7 items always show a count of 1. They are keyed by uid rather than uniqueId,
			// and they copy beingRidden into ready.
			if (selectedItem.getCatalogType() == 7) {
				count = 1;
				QuickSlot.slots[slot].itemId = selectedItem.uid;
				QuickSlot.slots[slot].baseId = selectedItem.uid;
				QuickSlot.slots[slot].ready = selectedItem.beingRidden;
			}

			QuickSlot.slots[slot].count = count;
			equipGrid.setItem(slot, selectedItem.templateId,
					GameCanvas.getIconPath((int) selectedItem.catalogType), count, null, -1,
					selectedItem);
			PacketSender.sendQuickSlot(QuickSlot.slots[slot], selectedItem.uid,
					selectedItem.slotIndex);
		}

		// The HUD bar is redrawn in both branches so the shortcut change appears outside this
		// screen too.
		GameCanvas.getInstance().drawHudBar();
	}

	/**
	 * Puts the avatar overlay back, closes the popup if it has focus, and returns focus to the
	 * equipment slot control saved in selectedSlot.
	 */
	private void refreshSelection() {
		addOverlay(avatar);
		if (popupMenu.getFocused()) {
			hideControl(popupMenu);
		}

		setSelected(selectedSlot);
	}

	private void openQuickSlotMenu() {
		if (guide != null) {
			// With a guide running, the avatar is removed and re-added, which reinserts it in the
			// overlay list.
			removeOverlay(avatar); addOverlay(avatar);
		}

		popupMenu.setBounds(popupMenu.left, popupMenu.top, -1, -1);
		popupMenu.updateFont();
		popupMenu.resetSelection();
		// selectedSlot keeps the focused slot's control id, so popup commands chosen later can
		// still find the item through findQuickSlotItem(selectedSlot).
		selectedSlot = focused2.getKind();
		showControl(popupMenu, true);

		if (guide != null) {
			// The guide gets a 1-based slot number: control 10218 gives 10218 + 1 - 10216 = 3.
			guide.handleEvent(6, selectedSlot + 1 - 10216);
		}
	}

	/**
	 * Maps a control id to the index of the quickSlots entry with that kind, then asks
	 * EquipmentManager for that slot. For example, 10220 gives index 4 and getSlot(4). An id that
	 * is not an equipment slot returns null, and callers report an empty position.
	 */
	private Item findQuickSlotItem(int controlId) {
		int slotIdx = -1;

		for (int i = 0; i < quickSlots.length; i++) {
			if (quickSlots[i].getKind() == controlId) {
				slotIdx = i;
				break;
			}
		}

		if (slotIdx < 0) {
			return null;
		}

		return EquipmentManager.getInstance().getSlot(slotIdx);
	}

	/**
	 * Reads owner afresh for each label, because onData(Stats) can replace GameCanvas.player.owner
	 * between calls.
	 */
	private void refreshStats() {
		((PageLabel) findControl(1127)).setText("" + GameCanvas.player.getOwner().gold);
		((PageLabel) findControl(1153)).setText("" + GameCanvas.player.getOwner().bindGold);
		((PageLabel) findControl(1154)).setText("" + GameCanvas.player.getOwner().coupons);
		((PageLabel) findControl(1155))
				.setText("" + Item.percentOf25(GameCanvas.player.getOwner().statA));
		((PageLabel) findControl(1156))
				.setText("" + Item.percentOf25(GameCanvas.player.getOwner().statB));
		((PageLabel) findControl(1157))
				.setText("" + Item.percentOf25(GameCanvas.player.getOwner().statC));
	}

	/**
	 * A positive difference gets frame 1 and a plus sign, so 5 shows "+5". Anything else gets
	 * frame 2 and no added sign, so -3 shows "-3". Callers only pass non-zero values.
	 */
	private static void setSignedValue(PageLabel label, int diff) {
		String sign;
		if (diff > 0) {
			label.setFrame(1);
			sign = "+";
		} else {
			label.setFrame(2);
			sign = "";
		}

		label.setText(sign + diff);
	}

	private void refreshBonusLabels() {
		// The guide is told the selected bag index before the empty-bag check, so it is notified
		// even when nothing can be compared.
		if (guide != null) {
			guide.handleEvent(0, itemGrid.getSelectedIndex());
		}

		Item equippedItem;
		if (Inventory.getInstance().isEmpty()) {
			return;
		}

		equippedItem = Inventory.getInstance().getItem(itemGrid.getSelectedIndex());

		// All labels are hidden first, so only the statistics that differ for the current
		// selection stay visible.
		for (int i = 0; i < statLabels.length; i++) {
			if (statLabels[i] != null) {
				hideControl(statLabels[i]);
			}
		}

		if (equippedItem == null) {
			return;
		}

		Item slotItem;
		// Differences are only shown for items the player's type may use, while the bag grid or
		// context menu is in use, and only for catalog type 1.
		if (equippedItem.jobRequirement == 0
				|| equippedItem.jobRequirement == GameCanvas.player.unitType) {
			if (itemGrid.getActive() || contextMenu.getFocused()) {
				if (equippedItem != null && equippedItem.getCatalogType() == 1) {
					// The item compared against is the equipped one found by the selected item's
					// extraFlag. When none is found, every base value counts as 0.
					slotItem = EquipmentManager.getInstance().findByGroup(equippedItem.extraFlag);

					if (GameCanvas.player.unitType != 2) {
						// For example, a bag item with addPhycialAtk 12 against an equipped 9
						// gives diff 3, and label 1138 shows "+3". If nothing is equipped, it
						// would show "+12".
						int baseAtk = slotItem == null ? 0 : slotItem.getAttrByName("addPhycialAtk");
						int diff = equippedItem.getAttrByName("addPhycialAtk") - baseAtk;

						if (diff != 0) {
							show(1138);
							setSignedValue(statLabels[0], diff);
						}
					} else {
						int baseAtk = slotItem == null ? 0 : slotItem.getAttrByName("addMagicAtk");
						int diff = equippedItem.getAttrByName("addMagicAtk") - baseAtk;

						if (diff != 0) {
							show(1138);
							setSignedValue(statLabels[0], diff);
						}
					}

					// The remaining five attributes use the same pattern, each feeding its own
					// label from 1160 to 1164.
					int baseDef = slotItem == null ? 0 : slotItem.getAttrByName("addPhycialDef");
					int diffDef = equippedItem.getAttrByName("addPhycialDef") - baseDef;
					if (diffDef != 0) {
						show(1160);
						setSignedValue(statLabels[1], diffDef);
					}

					baseDef = slotItem == null ? 0 : slotItem.getAttrByName("magicDefencese");
					diffDef = equippedItem.getAttrByName("magicDefencese") - baseDef;
					if (diffDef != 0) {
						show(1161);
						setSignedValue(statLabels[2], diffDef);
					}

					baseDef = slotItem == null ? 0 : slotItem.getAttrByName("hitRate");
					diffDef = equippedItem.getAttrByName("hitRate") - baseDef;
					if (diffDef != 0) {
						show(1162);
						setSignedValue(statLabels[3], diffDef);
					}

					baseDef = slotItem == null ? 0 : slotItem.getAttrByName("missRate");
					diffDef = equippedItem.getAttrByName("missRate") - baseDef;
					if (diffDef != 0) {
						show(1163);
						setSignedValue(statLabels[4], diffDef);
					}

					baseDef = slotItem == null ? 0 : slotItem.getAttrByName("critRate");
					diffDef = equippedItem.getAttrByName("critRate") - baseDef;
					if (diffDef != 0) {
						show(1164);
						setSignedValue(statLabels[5], diffDef);
					}
				}
			}
		}
	}

	public final void onLayout(int direction, int softKey, int submit, int cancel, int tileSize) {
		// Any key press resets the match state buffer if it is ticking, before the key is handled.
		if (MatchManager.getInstance().stateBuffer.isTicking()) {
			MatchManager.getInstance().stateBuffer.reset();
		}

		// Soft key 1 switches focus. From the bag or context menu it goes to the first equipment
		// slot (control 10216); otherwise it goes back to the bag grid.
		if (softKey == 1) {
			if (itemGrid.getActive() || contextMenu.getActive()) {
				hideControl(contextMenu);
				showControl(10216, true);
				refreshBonusLabels();
			} else {
				refreshSelection();
				setSelected(itemGrid.getKind());
				refreshBonusLabels();
			}
		}

		if (mode == 0) {
			if (softKey == 2) {
				// Soft key 2 works in two places. On the popup or any equipment slot it sends the
				// popup's second entry for that slot's item. On the bag it sends one command for
				// catalog type 1 and another for types 2, 6, 7 and 8.
				if (popupMenu.getFocused()
						|| (focused2 != null && focused2.getKind() >= 10216 && focused2
								.getKind() <= 10225)) {
					handleMenuCommand("1.\u5378\u4e0b", findQuickSlotItem(popupMenu.getFocused() ? selectedSlot : focused2.getKind()));
				} else if (contextMenu.getFocused() || itemGrid.getActive()) {
					Item selectedItem;
					if ((selectedItem = Inventory.getInstance().getItem(itemGrid.getSelectedIndex())) != null) {
						if (selectedItem.getCatalogType() == 1) {
							handleMenuCommand("1.\u88c5\u5907", selectedItem);
						} else if (selectedItem.getCatalogType() == 2
								|| selectedItem.getCatalogType() == 6
								|| selectedItem.getCatalogType() == 7
								|| selectedItem.getCatalogType() == 8) {
							handleMenuCommand("1.\u4f7f\u7528", selectedItem);
						}
					} else {
						UiManager.showError("此位置没有物品!");
					}
				}
			} else if (softKey == 3) {
				if (popupMenu.getFocused()
						|| (focused2 != null && focused2.getKind() >= 10216 && focused2
								.getKind() <= 10225)) {
					handleMenuCommand("2.\u67e5\u770b", findQuickSlotItem(popupMenu.getFocused() ? selectedSlot : focused2.getKind()));
				} else if (contextMenu.getFocused() || itemGrid.getActive()) {
					handleMenuCommand("2.\u67e5\u770b",
							Inventory.getInstance().getItem(itemGrid.getSelectedIndex()));
				}
			} else if (softKey == 4) {
				if (contextMenu.getFocused() || itemGrid.getActive()) {
					handleMenuCommand("3.\u5206\u62c6",
							Inventory.getInstance().getItem(itemGrid.getSelectedIndex()));
				}
			} else if (softKey == 5) {
				if (contextMenu.getFocused() || itemGrid.getActive()) {
					handleMenuCommand("4.\u7ed1\u5b9a",
							Inventory.getInstance().getItem(itemGrid.getSelectedIndex()));
				}
			} else if (softKey == 6) {
				if (!Inventory.getInstance().isEmpty()) {
					handleMenuCommand("5.\u6574\u7406", null);
				}
			} else if (softKey == 8) {
				if (contextMenu.getFocused() || itemGrid.getActive()) {
					Item target;
					if ((target = Inventory.getInstance().getItem(itemGrid.getSelectedIndex())) == null) {
						UiManager.getInstance().showError("此位置没有任何物品.");
					}

					// A shortcut can only be assigned to a type 7 or type 2 item while the grid's
					// selected type is 0. Any other case shows an error and puts focus back on the
					// bag.
					if (target != null && (target.getCatalogType() == 7 || target.getCatalogType() == 2)
							&& itemGrid.getSelectedType() == 0) {
						hideControl(contextMenu);
						showItemMenu(target);
					} else {
						UiManager.showError("当前无法使用的物品不能设置快捷键");
						selectControl(itemGrid);
					}
				}
			} else if (softKey == 9) {
				if (contextMenu.getFocused() || itemGrid.getActive()) {
					handleMenuCommand("8.\u4e22\u5f03",
							Inventory.getInstance().getItem(itemGrid.getSelectedIndex()));
				}
			} else {
				super.onLayout(direction, softKey, submit, cancel, tileSize);
			}
		} else if (mode == 1 || mode == 2 || mode == 5 || mode == 3 || mode == 4) {
			if (softKey == 3) {
				if (contextMenu.getFocused() || itemGrid.getActive()) {
					handleMenuCommand("2.\u67e5\u770b",
							Inventory.getInstance().getItem(itemGrid.getSelectedIndex()));
				}
			} else if (softKey == 6) {
				if (!Inventory.getInstance().isEmpty()) {
					tidyItems();
				}
			} else if (softKey == 9) {
				if (contextMenu.getFocused() || itemGrid.getActive()) {
					handleMenuCommand("8.\u4e22\u5f03",
							Inventory.getInstance().getItem(itemGrid.getSelectedIndex()));
				}
			} else {
				super.onLayout(direction, softKey, submit, cancel, tileSize);
			}
		} else {
			super.onLayout(direction, softKey, submit, cancel, tileSize);
		}

		// Every non-zero soft key refreshes the difference labels again after it is handled, so
		// they follow any change of selection the key caused.
		if (itemGrid != null && softKey != 0) {
			refreshBonusLabels();
		}

		// An active guide is passed to UiManager.notifyScreens after each key.
		if (guide != null && guide.active) {
			UiManager.getInstance().notifyScreens(guide);
		}
	}

	public final void paint(Graphics g) {
		super.paint(g);
		// Only the first active equipment slot is painted again. Drawing it after super.paint puts
		// it above the rest of the screen.
		for (int i = 0; i < quickSlots.length; i++) {
			if (quickSlots[i].getActive()) {
				quickSlots[i].paint(g);
				break;
			}
		}
	}

	public final void onSelectionChanged(int direction) {
		Item selectedItem = null;
		if (Inventory.getInstance().getCount() > 0) {
			selectedItem = Inventory.getInstance().getItem(itemGrid.getSelectedIndex());
		}

		// Directions 13 and 14 tell the guide which row of the focused menu is highlighted.
		if (guide != null && (direction == 14 || direction == 13)) {
			if (popupMenu.getFocused()) {
				guide.handleEvent(4, popupMenu.getSelectedIndex());
			} else if (contextMenu.getFocused()) {
				guide.handleEvent(4, contextMenu.getSelectedIndex());
			}
		}

		// In mode 0, direction 18 opens the context menu on a filled bag cell, runs the selected
		// context command, or toggles the selected shortcut cell, depending on what has focus.
		if (direction == 18) {
			if (mode == 0) {
				if (itemGrid.getActive()) {
					if (selectedItem != null) {
						showControl(contextMenu, true);
						openContextMenu();
						if (guide != null) {
							guide.handleEvent(2, itemGrid.getSelectedIndex());
						}
					} else {
						UiManager.showError("此位置没有任何物品");
					}
				} else if (contextMenu.getFocused()) {
					if (guide != null) {
						guide.handleEvent(3, contextMenu.getSelectedIndex());
					}

					handleMenuCommand(contextMenu.getSelectedItem(),
							Inventory.getInstance().getItem(itemGrid.getSelectedIndex()));
				} else if (equipGrid.getFocused()) {
					toggleEquipSlot(equipGrid.getSelectedIndex());
				}
			} else if (mode == 4 && itemGrid.getActive()) {
				repairItem(selectedItem);
			}

			// On an equipment slot, an empty slot shows an error, mode 4 repairs the item, and any
			// other mode opens the slot popup. Each of these returns before the popup check below.
			if (focused2 != null && focused2.getKind() >= 10216 && focused2.getKind() <= 10225) {
				if ((selectedItem = findQuickSlotItem(focused2.getKind())) == null) {
					UiManager.showError("此位置没有任何物品");
					return;
				}

				if (mode == 4) {
					repairItem(selectedItem);
					return;
				}

				openQuickSlotMenu();
				return;
			}

			if (popupMenu.getFocused()) {
				String action = "";
				if (popupMenu.getFocused()) {
					action = popupMenu.getSelectedItem();
				}

				handleMenuCommand(action, findQuickSlotItem(selectedSlot));
			}
		} else if (direction == 19) {
			if (contextMenu.getFocused()) {
				addOverlay(avatar);
				hideControl(contextMenu);
				selectControl(itemGrid);
				if (guide != null) {
					guide.handleEvent(7, 0);
				}
			} else if (popupMenu.getFocused()) {
				refreshSelection();
				if (guide != null) {
					guide.handleEvent(7, 1);
				}
			} else if (equipGrid.getFocused()) {
				ItemBagScreen menu = this;
				// Restores the flag that showItemMenu cleared, hides the shortcut grid and its
				// hint controls, and returns focus to the bag.
				itemGrid.setFlag(262144, true);
				menu.hide(1151);
				menu.hide(1133);
				menu.hide(1137);
				menu.showControl(menu.itemGrid.getKind(), true);
			} else {
				UiManager.getInstance().openScreen(-1);
				boolean csty = false;
				boolean root = false;

				// After the screen closes, icon sprite 2 is loaded if any slot has kind 0, and
				// sprite 88 if any has kind 1. Each is loaded at most once.
				for (int i = 0; i < QuickSlot.slots.length; i++) {
					QuickSlot slot;
					if ((slot = QuickSlot.slots[i]) != null) {
						if (slot.kind == 0 && !csty) {
							GameCanvas.loadIconSprite(2);
							csty = true;
						} else if (slot.kind == 1 && !root) {
							root = true;
							GameCanvas.loadIconSprite(88);
						}
					}
				}
			}
		}
	}

	protected final boolean isInNormalArea(int x, int y) {
		// While the context menu has focus, the point is replaced by (-1, -1) before the base
		// class tests it.
		if (contextMenu.getFocused()) {
			x = -1;
			y = -1;
		}

		return super.isInNormalArea(x, y);
	}

	public final void onAction(byte action, Widget source) {
		// An empty bag leaves selectedItem null. The branches for actions 5, 3 and 20 dereference
		// it.
		Item selectedItem = null;
		if (Inventory.getInstance().getCount() > 0) {
			selectedItem = Inventory.getInstance().getItem(itemGrid.getSelectedIndex());
		}

		if (action == 2) {
			if (mode == 0) {
				if (itemGrid.getActive()) {
					if (selectedItem != null) {
						showControl(contextMenu, true);
						openContextMenu();
						if (guide != null) {
							guide.handleEvent(2, itemGrid.getSelectedIndex());
						}
					} else {
						UiManager.showError("此位置没有任何物品");
					}
				} else if (equipGrid.getFocused()) {
					toggleEquipSlot(equipGrid.getSelectedIndex());
				}
			} else if (mode == 1 || mode == 2 || mode == 5 || mode == 3 || mode == 4) {
				if (itemGrid.getActive()) {
					if (selectedItem != null) {
						String[] items = new String[] { "2.查看", "5.整理", "8.丢弃" };
						contextMenu.clear();
						contextMenu.height = items.length
								* contextMenu.itemHeight
								+ (contextMenu.getPaddingY() << 1);
						contextMenu.updateFont();
						contextMenu.setItems(items);
						contextMenu.sizeToLabels();
						bringToFront(contextMenu);
						showControl(contextMenu, true);
						if (guide != null) {
							guide.handleEvent(2, itemGrid.getSelectedIndex());
						}
					} else {
						UiManager.showError("此位置没有任何物品");
					}
				}
			}

			if (focused2 != null && focused2.getKind() >= 10216 && focused2.getKind() <= 10225) {
				// The equipment-slot check uses source's id, while the range test above uses
				// focused2.
				if (findQuickSlotItem(source.getKind()) == null) {
					UiManager.getInstance().showError("\u6b64\u4f4d\u7f6e\u6ca1\u6709\u4efb\u4f55\u7269\u54c1");
					return;
				}

				openQuickSlotMenu();
				return;
			}
		} else if (action == 1) {
			if (guide != null) {
				guide.handleEvent(3, contextMenu.getSelectedIndex());
			}

			if (contextMenu.getFocused()) {
				handleMenuCommand(contextMenu.getSelectedItem(),
						Inventory.getInstance().getItem(itemGrid.getSelectedIndex()));
			} else if (popupMenu.getFocused()) {
				String popupAction = "";
				if (popupMenu.getFocused()) {
					popupAction = popupMenu.getSelectedItem();
				}

				handleMenuCommand(popupAction, findQuickSlotItem(selectedSlot));
			}

			addOverlay(avatar);
		} else if (action == 5) {
			int count;
			// The source must be a TextInputField. Only counts above zero send a split for the
			// item's typeCode; zero or negative shows an error.
			if ((count = ((TextInputField) source).getIntValue()) > 0) {
				PacketSender.sendSplit((int) selectedItem.typeCode, count);
				UiManager.showMessages("正在发送物品...", new short[] { 2502, 2511 });
				selectControl(itemGrid);
				return;
			}

			UiManager.showError("分拆失败,分拆数量不能为0");
		} else if (action == 6) {
			selectControl(itemGrid);
			refreshBonusLabels();
		} else if (action == 3) {
			selectControl(itemGrid);
			String reason;
			// A non-null block reason stops the discard and is shown to the player instead of
			// sending the request.
			if ((reason = selectedItem.getDiscardBlockReason()) != null) {
				UiManager.showError(reason);
				return;
			}

			PacketSender.sendDiscard((int) selectedItem.typeCode);
			UiManager.showMessages("正在发送物品...", new short[] { 2508, 2511 });
		} else if (action == 4) {
			selectControl(itemGrid);
			refreshBonusLabels();
		} else if (action == 20) {
			// Action 20 is the byte passed with the bind confirmation in handleMenuCommand. It
			// sends 11215, the same id that was found in the bag before that confirmation was
			// offered.
			PacketSender.sendBind(selectedItem.typeCode, 11215);
			UiManager.getInstance().showMessages("正在绑定物品...", new short[] { 2507, 2511 });
		} else if (action == 22) {
			// Action 22 is the byte passed with the purchase confirmation. It closes this screen
			// and opens screen 62.
			UiManager.getInstance().openScreen(-1);
			UiManager.getInstance().openScreen(62);
		} else if (action == 16) {
			refreshBonusLabels();
		} else {
			if (action == 18 && guide != null) {
				int controlId;
				// When a guide is running and an equipment slot has focus, the guide gets the
				// 1-based slot number, as in openQuickSlotMenu.
				if ((controlId = focused2.getKind()) >= 10216 && controlId <= 10225) {
					removeOverlay(avatar); addOverlay(avatar);
					guide.handleEvent(5, controlId + 1 - 10216);
					return;
				}

				addOverlay(avatar);
			}
		}
	}

	/**
	 * Sends a repair request for an equipment item whose durability is not full.
	 *
	 * @param item the equipment item to repair
	 */
	private static void repairItem(Item item) {
		if (item != null) {
			if (item.getCatalogType() != 1) {
				UiManager.getInstance().showError("请选修理的装备!");
				return;
			}
			// Repair is only requested while durability is below weight. For example, 40 of 50
			// sends a request, while 50 of 50 shows an error.
			if (item.durability < item.weight) {
				PacketSender.sendRepair((byte) 1, item.catalogType, item.typeCode);
			} else {
				UiManager.getInstance().showError("耐久已满，不需要修理!");
			}
		} else {
			UiManager.showError("此位置没有物品!");
		}
	}

	private void openContextMenu() {
		if (guide != null) {
			// Menu entries are numbered by action. handleMenuCommand ignores the number and
			// matches the text after the first two characters.
			removeOverlay(avatar); addOverlay(avatar);
		}

		contextMenu.clear();
		Item selectedItem;
		if ((selectedItem = Inventory.getInstance().getItem(itemGrid.getSelectedIndex())) != null) {
			switch (selectedItem.getCatalogType()) {
			case 1: {
				Item item = selectedItem;
				ItemBagScreen menu = this;
				contextMenu.addItem("1.\u88c5\u5907");

				menu.fillEquipMenu(item);
				break;
			}
			case 2:
			case 6:
			case 8: {
				Item item = selectedItem;
				ItemBagScreen menu = this;
				contextMenu.addItem("1.使用");
				menu.contextMenu.addItem("2.查看");
				menu.contextMenu.addItem("3.分拆");
				// For types 2, 3, 4, 5, 6, 7, 8 and 10, the bind entry only appears when the item
				// is not bind-locked and its bindFlags is 1.
				if (!item.isBindLocked() && item.bindFlags == 1) {
					menu.contextMenu.addItem("4.绑定");
				}
				menu.contextMenu.addItem("5.整理");
				menu.contextMenu.addItem("7.快捷");
				menu.contextMenu.addItem("8.丢弃");
				menu.contextMenu.addItem("0.切换");
				break;
			}
			case 3:
			case 4:
			case 5:
			case 10: {
				Item item = selectedItem;
				ItemBagScreen menu = this;
				contextMenu.addItem("2.查看");
				menu.contextMenu.addItem("3.分拆");

				if (!item.isBindLocked() && item.bindFlags == 1) {
					menu.contextMenu.addItem("4.绑定");
				}

				menu.contextMenu.addItem("5.整理");
				menu.contextMenu.addItem("7.快捷");
				menu.contextMenu.addItem("8.丢弃");
				menu.contextMenu.addItem("0.切换");
				break;
			}
			case 7: {
				Item item = selectedItem;
				ItemBagScreen menu = this;

				contextMenu.addItem(item.beingRidden ? "1.步行" : "1.骑乘");
				menu.contextMenu.addItem("2.查看");
				if (!item.isBindLocked() && item.bindFlags == 1) {
					menu.contextMenu.addItem("4.绑定");
				}

				menu.contextMenu.addItem("5.整理");
				menu.contextMenu.addItem("7.快捷");
				menu.contextMenu.addItem("8.丢弃");
				menu.contextMenu.addItem("0.切换");
				break;
			}
			// Type 9 uses the equipment menu without its leading entry. Any catalog type not
			// listed throws a RuntimeException.
			case 9:
				fillEquipMenu(selectedItem);
				break;
			default:
				throw new RuntimeException(
						"无法处理左键菜单，对道具类型：" + selectedItem.getCatalogType());
			}

			// Height is entries × row height + 2 × skinHeight. For example, 8 entries at 14 with a
			// skin of 3 gives 118.
			int height = contextMenu.getItemCount() * contextMenu.getRowHeight()
					+ (contextMenu.skinHeight << 1);
			contextMenu.height = height;
			contextMenu.updateFont();
			contextMenu.sizeToLabels();
			bringToFront(contextMenu);
		}
	}

	public static void useItem(Item item) {
		// Any charge bar in progress is cancelled before the request, whether or not a new one
		// starts.
		GameCanvas.player.cancelChargeBar();

		// For a type 7 item already in use, equipment is reset locally and screens are notified.
		// Otherwise a charge bar of singTime starts, and the wait message lists an id set that
		// differs from the one for other types.
		if (item.getCatalogType() == 7) {
			if (item.beingRidden) {
				GameCanvas.player.resetEquipment();
				UiManager.getInstance().notifyScreens(GameCanvas.player);
			} else {
				int castTime = item.singTime;
				GameCanvas.player.startChargeBar(castTime);
				UiManager.showMessages("正在发送物品...", new short[] { 2507, 2508, 2511, 2514, 4481,
						2537, 2047 });
			}
		} else {
			UiManager.showMessages("正在发送物品...", new short[] { 2507, 2508, 2511, 2514, 2044,
					2537, 2047 });
		}

		PacketWriter writer;
		(writer = new PacketWriter()).writeId(2505);
		writer.writeInt(GameCanvas.player.attributes);
		writer.writeByte2(item.catalogType);
		writer.writeByte2(item.typeCode);
		writer.send(GameCanvas.connection);
	}

	private static void tidyItems() {
		PacketWriter writer;
		(writer = new PacketWriter()).writeId(2515);
		writer.writeInt(GameCanvas.player.attributes);
		writer.send(GameCanvas.connection);
		UiManager.getInstance().showMessages("正在整理物品...", new short[] { 2504 });
	}

	public final void releaseMemory() {
		if (guide != null) {
			// Saving the guide's index lets restoreIndex in the next loadResources continue from
			// the same step.
			guide.saveIndex();
		}

		super.releaseMemory();
	}

	private void showItemInSlot(Item item) {
		// Items whose typeCode is not below the bag capacity are ignored. With capacity 30,
		// typeCode 35 is skipped.
		if (item.typeCode < Inventory.getInstance().getCapacity()) {
			RichText name = item.getNameLabel();
			// Type 17 items go into cell 0 of the equipment slot with index typeCode. All other
			// items go into the bag cell at typeCode, showing grade as the count.
			if (item.catalogType == 17) {
				quickSlots[item.typeCode].setItem(0, item.templateId,
						GameCanvas.getIconPath((int) item.catalogType), 0, name, -1, item);
				return;
			}

			itemGrid.setItem(item.typeCode, item.templateId,
					GameCanvas.getIconPath((int) item.catalogType), item.grade, name,
					item.getCatalogType() == 1 ? GameConfig.palette[item.quality] : -1, item);
		}
	}

	public final void onData(Object obj) {
		if (obj instanceof Inventory) {
			refreshAll();
		} else if (obj instanceof EquipmentManager) {
			refreshAll();
		} else if (obj instanceof PlayerInfo) {
			removeOverlay(avatar);
			PlayerInfo playerInfo = (PlayerInfo) obj;
			avatar = BattleUnit.loadActorSprite(playerInfo.animId, playerInfo.unitType, false);
			avatar.setAnimation(1);
			avatar.setPosition(panel.left + panel.width / 2, panel.top + panel.height - 5);
			addOverlay(avatar);
			refreshAll();
		} else if (obj instanceof Stats) {
			Stats selectedChar;
			// Stats for another character are ignored. A match replaces the player's owner before
			// the labels are refreshed.
			if ((selectedChar = (Stats) obj).id == GameCanvas.player.attributes) {
				GameCanvas.player.owner = selectedChar;
				refreshStats();
			}
		} else if (obj instanceof GuideScript) {
			if (guide != null) {
				// State 1 only moves the existing message box; any other state rebuilds its text
				// first.
				if (guide.getState() == 1) {
					positionGuide();
					return;
				}

				ItemBagScreen bag = this;
				String text;
				if (guide.getCommand() == null) {
					text = "error_bag_guiding_changing";
				} else {
					String colorTag = RichText.colorTag(GameConfig.palette[12]);
					text = colorTag + bag.guide.getCommand();
				}

				// The box is moved to a third of the screen width so its inner width is set before
				// the text is laid out to fit it.
				bag.messageBox.setPosition(bag.width / 3, 1);
				RichText layout = RichText.create(text, bag.messageBox.getInnerWidth());
				bag.messageBox.clear();
				bag.messageBox.updateFont();
				bag.messageBox.insertItem(layout);
				// Action type 4 ends the guide. The box is then emptied and unfocused instead of
				// positioned.
				switch (bag.guide.getActionType()) {
				case 4:
					bag.guide = null;
					break;
				}

				if (bag.guide != null) {
					bag.positionGuide();
					bag.guide.setState((byte) 0);
				} else {
					bag.messageBox.clear();
					bag.messageBox.setFocused(false);
					return;
				}
			}
		}
	}

	public final void refreshBag() {
		int capacity = Inventory.getInstance().getCapacity();
		// Every cell from 0 to capacity - 1 is either filled or cleared, so cells left over from
		// an earlier layout do not remain. Label 1191 then shows, for example, "12 / 40".
		itemGrid.initItems(capacity);

		for (int i = 0; i < capacity; i++) {
			Item item;
			if ((item = Inventory.getInstance().getItem(i)) != null) {
				showItemInSlot(item);
			} else {
				itemGrid.clearItem(i);
			}
		}

		((PageLabel) findControl(1191)).setText(Inventory.getInstance().getCount() + " / "
				+ Inventory.getInstance().getCapacity());
	}

	private void positionGuide() {
		int width = messageBox.width;
		int height = messageBox.height;
		int left;
		int top;
		int itemWidth;
		int itemHeight;
		// The anchor is the highlighted row of the focused menu, the selected bag cell (20 by 20),
		// or the selected control. For a popup 60 high with 3 rows and row 2 selected, top is the
		// popup's top + 40 and the row height is 20.
		if (popupMenu.getFocused()) {
			left = popupMenu.left;
			top = popupMenu.top + popupMenu.height
					* popupMenu.getSelectedIndex() / popupMenu.getItemCount();
			itemWidth = popupMenu.width;
			itemHeight = popupMenu.height / popupMenu.getItemCount();
		} else if (contextMenu.getFocused()) {
			left = contextMenu.left;
			top = contextMenu.top + contextMenu.height * contextMenu.getSelectedIndex()
					/ contextMenu.getItemCount();
			itemWidth = contextMenu.width;
			itemHeight = contextMenu.height / contextMenu.getItemCount();
		} else if (itemGrid.getActive()) {
			left = itemGrid.getCellX(itemGrid.getSelectedIndex());
			top = itemGrid.getCellY(itemGrid.getSelectedIndex());
			itemWidth = 20;
			itemHeight = 20;
		} else {
			left = findControl(getSelectedId()).left;
			top = findControl(getSelectedId()).top;
			itemWidth = findControl(getSelectedId()).width;
			itemHeight = findControl(getSelectedId()).height;
		}

		if (popupMenu.getFocused() || popupMenu.getFocused()) {
			guide.active = false;
			int x = left + itemWidth;
			int y = top + itemHeight;

			// The box goes to the lower right of the anchor. If it would pass the right edge it
			// moves to the left; if that goes below 0 it is centred. For example, with a width of
			// 240, left 150, item width 60 and box width 80, x = 210 overflows and becomes 70.
			if (x + width > GameConfig.boardWidth && (x = left - width) < 0) {
				x = (GameConfig.boardWidth - width) / 2;
			}

			// Vertically, the box falls back to above the anchor, and is centred if that would
			// rise above control 1101.
			if (y + height > GameConfig.screenWidth && (y = top - height) < findControl(1101).top) {
				y = (GameConfig.screenWidth - height) / 2;
			}

			messageBox.setBounds(x, y, 0, 0);
			bringToFront(messageBox);
			invalidate();
			guide.setState((byte) 0);
		} else if (itemGrid.tipAlignX != 0) {
			guide.active = false;
			int x = left - width;
			int y = top - height;
			int alignX = 1;
			int alignY = 1;

			// Alignment 3 keeps x to the left of the anchor and only picks above or below, adding
			// a font height of clearance.
			if (itemGrid.tipAlignX == 3) {
				if (itemGrid.tipAlignY == 1) {
					y = top - height - GameConfig.fontHeight;

					if (y < findControl(1101).top) {
						y = top + height + itemHeight;
					}
				} else {
					y = top + height + itemHeight + GameConfig.fontHeight;

					if (y > GameConfig.screenWidth) {
						y = top - height;
					}
				}
			} else {
				// Otherwise the box tries left and above, then right and below, then centred.
				// alignX and alignY record the side chosen: 1, 2 or 3.
				if (x < 0) {
					x = left + itemWidth;
					alignX = 2;

					if (x + width > GameConfig.boardWidth) {
						x = (GameConfig.boardWidth - width) / 2;
						alignX = 3;
					}
				}

				if (y < findControl(1101).top) {
					y = top + itemHeight;
					alignY = 2;

					if (y + height > GameConfig.screenWidth) {
						y = (GameConfig.screenWidth - height) / 2;
						alignY = 3;
					}
				}

				// When the side chosen matches the grid's own tip alignment, the box moves a
				// further font height away from the anchor.
				if (alignX == itemGrid.tipAlignX && alignY == itemGrid.tipAlignY) {
					if (alignY == 1) {
						y -= GameConfig.fontHeight;
					} else {
						y += GameConfig.fontHeight;
					}
				}
			}

			messageBox.setBounds(x, y, 0, 0);
			bringToFront(messageBox);
			guide.setState((byte) 0);
		}
	}

	private void refreshAll() {
		refreshBag();
		ItemBagScreen bag = this;
		// Equipment slots with no item clear cell 0 of quickSlots[i], so getSlotCount must not
		// exceed the ten slots.
		for (int i = 0, count = EquipmentManager.getInstance().getSlotCount(); i < count; i++) {
			Item item;
			if ((item = EquipmentManager.getInstance().getSlot(i)) != null) {
				bag.showItemInSlot(item);
			} else {
				bag.quickSlots[i].clearItem(0);
			}
		}

		refreshStats();
		refreshBonusLabels();
		((PageLabel) findControl(1189)).setText(String
				.valueOf(GameCanvas.player.getOwner().silver));
		((PageLabel) bag.findControl(1190)).setText(String
				.valueOf(GameCanvas.player.count));
		// The HP and MP bars copy the player's current and maximum values each time the screen is
		// refreshed.
		bag.primaryBar.setValue(GameCanvas.player.hp);
		bag.primaryBar.setMaxValue(GameCanvas.player.maxHp);
		bag.secondaryBar.setValue(GameCanvas.player.mp);
		bag.secondaryBar.setMaxValue(GameCanvas.player.maxMp);
	}

	private void requestItemDetail(Item item) {
		if (item != null) {
			// The tooltip list opens at once with whatever tooltip exists, and pendingEvent
			// records the item. A missing tooltip, or any type 9 item, also sends a detail
			// request.
			UiManager.getInstance().showPagedList(item.getTooltip(), this);
			PagedListScreen.pendingEvent = item;

			if (item.tooltip == null) {
				PacketSender.sendItemDetailRequest(GameCanvas.player.attributes,
						item.uniqueId);
				UiManager.getInstance().showMessages("正在请求详细查看信息...",
						new short[] { 2513 });
				return;
			}

			if (item.getCatalogType() == 9) {
				PacketSender.sendItemDetailRequest(GameCanvas.player.attributes,
						item.uniqueId);
				UiManager.getInstance().showMessages("正在请求详细查看信息...",
						new short[] { 2513 });
			}
		}
	}

	private void handleMenuCommand(String str, Item item) {
		addOverlay(avatar);
		hideControl(contextMenu);
		String command;
		// The command is the text after the two-character prefix, so "2.x" and "8.x" both reduce
		// to "x". A string shorter than two characters would throw.
		if ((command = str.substring(2, str.length())).equals("查看")) {
			boolean flag = false;
			if (item != null) {
				flag = true;
			}

			// A view started from the popup or an equipment slot returns focus to that slot; one
			// started from the bag returns to the bag grid.
			if (popupMenu.getFocused()
					|| (focused2 != null && focused2.getKind() >= 10216 && focused2.getKind() <= 10225)) {
				if (flag) {
					requestItemDetail(item);
				} else {
					UiManager.getInstance().showError("此位置没有物品");
				}

				refreshSelection();
				return;
			}

			if (flag) {
				requestItemDetail(item);
			} else {
				UiManager.getInstance().showError("此位置没有物品");
			}

			selectControl(itemGrid);
			return;
		}

		if (command.equals("使用") || command.equals("骑乘") || command.equals("步行")) {
			// Items the player's type cannot use show an error instead of sending a request.
			if (!item.canUseByJob(GameCanvas.player.unitType)) {
				UiManager.showError("无法使用，职业不符");
			} else {
				useItem(item);
			}

			showControl(itemGrid.getKind(), true);
			return;
		}

		if (command.equals("分拆")) {
			showControl(itemGrid.getKind(), true);

			// Splitting needs a grade above 1, which is also shown in the prompt. The entered
			// count comes back through onAction as action 5.
			if (item != null && item.grade > 1) {
				UiManager.getInstance().showInput(this, "请输入分拆数量("
						+ item.grade + ")", "", -1, -1);
				return;
			}

			UiManager.getInstance().showError("拆分数量应大于1");
			return;
		} else if (command.equals("整理")) {
			tidyItems();
			refreshSelection();
			selectControl(itemGrid);
			return;
		} else if (command.equals("快捷")) {
			// Applies the same shortcut rule as soft key 8: type 7 or 2, and a selected type of 0.
			if (item.getCatalogType() == 7 || item.getCatalogType() == 2) {
				if (itemGrid.getSelectedType() == 0) {
					showItemMenu(item);
					return;
				}
			}

			UiManager.showError("当前无法使用的物品不能设置快捷键");
			refreshSelection();
			selectControl(itemGrid);
			return;
		} else if (command.equals("丢弃")) {
			if (item == null) {
				UiManager.getInstance().showError("此位置没有物品");
				selectControl(itemGrid);
				return;
			}
			// The discard prompt shows the item name in red, then resets to colour 0.
			UiManager.getInstance().showConfirm(this, "丢弃物品",
					"是否丢弃" + RichText.colorTag(0xff0000) + item.name + RichText.colorTag(0) + "？");
			selectControl(itemGrid);
			return;
		} else if (command.equals("绑定")) {
			if (item == null) {
				UiManager.getInstance().showError("此位置没有物品");
				showControl(itemGrid.getKind(), true);
				return;
			}

			// Binding needs item 11215 in the bag. With it, the player confirms and onAction
			// receives action 20; without it, the purchase prompt leads to action 22.
			if (Inventory.getInstance().findById(11215) != null) {
				UiManager.getInstance().showConfirm(
						this,
						"绑定物品",
						"绑定物品需要消耗一个" + RichText.colorTag(0xff0000)
								+ " “刻印水银”" + RichText.colorTag(0) + ",你确定绑定"
								+ RichText.colorTag(0xff0000) + item.name + RichText.colorTag(0)
								+ "吗？", (byte) 20);
			} else {
				UiManager.getInstance().showConfirm(
						this,
						"购买道具",
						"没有"
								+ RichText.colorTag(0xff0000) + " “刻印水银”"
								+ RichText.colorTag(0) + ",按确认键去商城购买道具.", (byte) 22);
			}

			showControl(itemGrid.getKind(), true);
			return;
		} else if (command.equals("装备")) {
			if (item != null) {
				// Items with no durability left cannot be equipped, and this check comes before
				// the job check.
				if (item.durability <= 0) {
					UiManager.showError("此物品耐久为0，不能装备");
				} else if (!item.canUseByJob(GameCanvas.player.unitType)) {
					UiManager.getInstance().showError("无法装备，职业不符");
				} else {
					useItem(item);
				}
			} else {
				UiManager.showError("此位置没有物品");
			}

			showControl(itemGrid.getKind(), true);
			return;
		} else if (command.equals("卸下")) {
			// The command reached from the popup's second entry also goes through useItem, with
			// the same packet as equipping.
			if (item != null) {
				useItem(item);
			} else {
				UiManager.getInstance().showError("此位置没有物品");
			}

			refreshSelection();
			return;
		} else {
			// Mirrors soft key 1. If the popup is not active, focus moves to the first equipment
			// slot; if it is, focus returns to the bag grid.
			if (command.equals("切换")) {
				if (!popupMenu.getActive()) {
					hideControl(contextMenu);
					showControl(10216, true);
					refreshBonusLabels();
				} else {
					refreshSelection();
					setSelected(itemGrid.getKind());
					refreshBonusLabels();
				}
			}

			return;
		}
	}

	/**
	 * Builds the equipment context menu (view, bind, sort, discard, toggle).
	 */
	private void fillEquipMenu(Item equipment) {
		contextMenu.addItem("2.\u67e5\u770b");

		// Unlike the other item types, equipment offers binding for bindFlags 1 or 2 and does not
		// check isBindLocked.
		if (equipment.bindFlags == 1 || equipment.bindFlags == 2) {
			contextMenu.addItem("4.\u7ed1\u5b9a");
		}

		contextMenu.addItem("5.\u6574\u7406");
		contextMenu.addItem("8.\u4e22\u5f03");
		contextMenu.addItem("0.\u5207\u6362");
	}
}
