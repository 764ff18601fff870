/*
 * Shows one pet's stats, its seven equipment slots and its skills beside the player's bag, and
 * turns key presses into server requests. The constructor asks the server once for the pet's
 * details. handleMessage parses the replies into itemData, data and skills, and loadResources
 * binds the controls and draws the first state. Input arrives through onSelectionChanged, onAction
 * and onLayout, which open bagContextMenu or actionsMenu and then pass the chosen label to
 * runMenuAction, which builds and sends packets. Nearly every handler reads descriptionLabel and
 * the menus, and those are only bound in loadResources, so loadResources must run before any input
 * or reply is handled.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import ixvobex.GameCanvas;
import ixvobex.PacketSender;
import ixvobex.UiManager;

/**
 * 宠物信息页面
 */
public final class PetEquipScreen extends ScreenBase{
	
	/**
	 * Static model number that only the 4629 handler reads to rebuild the sprite path; nothing in
	 * this class assigns it.
	 */
	public static byte petModelId = 0;
	private AnimationSprite animationSprite;
	private boolean requestSent = false;
	private TextItem petName = null;
	private FramedPanel frame = null;
	/**
	 * Nine values that onData sets back to zero whenever an ItemData for this pet arrives.
	 */
	private short[] statCache = new short[9];
	/**
	 * Seven single-cell grids bound to controls 10216 to 10222 in loadResources; grid i shows the
	 * item whose typeCode is i + 1.
	 */
	private ItemGrid[] petEquipsGrids = new ItemGrid[7];
	private ItemGrid skillsGrid;
	/**
	 * Equipped items by slot, at index typeCode - 1. Index 6 is the slot that slotNames labels 口粮,
	 * which the onLayout timer consumes.
	 */
	private Item[] data = new Item[7];
	/**
	 * Skill entries by skillsList cell: the 4623 reply fills them, and each 4630 reply appends one
	 * at learnedSkill.
	 */
	private ChartEntry[] skills = new ChartEntry[8];
	/**
	 * Delta labels for controls 1138 to 1146. Indexes 0 to 4 show signed whole values and indexes
	 * 5 to 8 show percentOf25 values.
	 */
	private PageLabel[] statLabels = new PageLabel[9];
	private OptionList actionsMenu;
	private OptionList bagContextMenu;
	/**
	 * Control kind of the equipment slot recorded when actionsMenu opens, so menu actions still
	 * find that slot's item after focus has moved onto the menu.
	 */
	private int contextSlotKind;
	/**
	 * Started in loadResources; onLayout reads it to time ration consumption.
	 */
	private Stopwatch durability = new Stopwatch();
	/**
	 * Set only through triggerSoftKey; onAction refuses to feed when it equals 99.
	 */
	private int satiety = 0;
	/**
	 * Count of learned skills, which is also the next free index in skills for a 4630 reply.
	 */
	private byte learnedSkill = 0;
	/**
	 * True while bagContextMenu lists skill actions, so that 查看 requests skill text instead of
	 * item info; opening the bag menu or actionsMenu clears it.
	 */
	private boolean skillMenuOpen = false;
	private EntityManager entityManager = null;
	/**
	 * Skill descriptions from 4636 replies, cached by skillsList index.
	 */
	private RichText[] skillsTooltipCache = new RichText[9];
	/**
	 * Bag grid, control 113; its selected index picks the item for almost every bag action on this
	 * screen.
	 */
	private ItemGrid descriptionLabel;
	private ItemGrid skillsList;
	private ItemData itemData = null;

	/**
	 * Only stores the value, which onAction's feeding branch later checks.
	 */
	public final void triggerSoftKey(int satiety) {
		this.satiety = satiety;
	}

	/**
	 * stars is compared with the pet id in every pet-specific reply, so it fixes which pet this
	 * screen follows; the other values seed the name, level and sprite until real stats arrive.
	 */
	public PetEquipScreen(byte stars, byte grade, byte flags, String name, byte requiredLevel) {
		if (this.itemData == null) {
			this.itemData = new ItemData();
		}
		this.itemData.stars = stars;
		this.itemData.grade = grade;
		this.itemData.flags = flags;
		this.itemData.name = name;
		// Widened to short; loadResources shows it in control 10116.
		this.itemData.requiredLevel = (short) requiredLevel;
		// 只请求一次宠物详细信息
		if (!this.requestSent) {
			PacketWriter packet;
			(packet = new PacketWriter()).setCommand(4622);
			// Writes the player's own id first. lastItemId is the owner being viewed, and the
			// player's id stands in for it when it is 0. Elsewhere the check lastItemId ==
			// player.attributes decides between full menus and view-only menus.
			packet.writeInt(GameCanvas.player.attributes);
			if (GameCanvas.lastItemId == 0) {
				packet.writeInt(GameCanvas.player.attributes);
			} else {
				packet.writeInt(GameCanvas.lastItemId);
			}
			packet.writeByte(stars);
			packet.send(GameCanvas.connection);
			// 4623 is listed here and handleMessage parses it into stats, equipment and skills.
			UiManager.showMessages(null, new short[]{4607, 4623});
			this.requestSent = true;
		}
		this.titleBgEnabled = true;
		this.hasSideBars = true;
	}

	/**
	 * Bag first, then stats, then deltas: refreshStatDeltas reads the bag grid's selected item, so
	 * the bag must already be filled in.
	 */
	private void refreshAll() {
		this.refreshBag();
		this.refreshRegion();
		this.refreshStatDeltas();
	}

	/**
	 * 刷新装备
	 */
	private void refreshEquip() {
		// Walks all seven slots. An empty slot clears cell 0 of its grid, because each slot grid
		// holds a single item.
		for (int bagItemIndex = 0; bagItemIndex < this.data.length; ++bagItemIndex) {
			Item item = this.data[bagItemIndex];
			if (item != null) {
				this.updateEquipIcon(item);
			} else {
				this.petEquipsGrids[bagItemIndex].clearItem(0);
			}
		}
	}

	/**
	 * 刷新背包
	 */
	private void refreshBag() {
		((PageLabel)this.findControl(1189)).setText(String.valueOf(GameCanvas.player.getOwner().silver));
		((PageLabel)this.findControl(1190)).setText(String.valueOf(GameCanvas.player.level));
		// Resizes the grid on every refresh so its cell count matches the current bag capacity.
		int bagCapacity = Inventory.getInstance().getCapacity();
		this.descriptionLabel.initItems(bagCapacity);

		// Each item goes through updateEquipIcon, which places it by its own typeCode rather than
		// by this loop index.
		for (int bagItemIndex = 0; bagItemIndex < bagCapacity; ++bagItemIndex) {
			Item item = Inventory.getInstance().getItem(bagItemIndex);
			if (item != null) {
				this.updateEquipIcon(item);
			} else {
				this.descriptionLabel.clearItem(bagItemIndex);
			}
		}

		((PageLabel)this.findControl(1191)).setText(new StringBuffer()
				.append(Inventory.getInstance().getCount())
				.append(" / ")
				.append(Inventory.getInstance().getCapacity())
				.toString());
	}

	/**
	 * 打开通用道具使用菜单
	 */
	private void openBagContextMenu() {
		// Reset so that a later 查看 acts on the bag item, not on a skill.
		this.skillMenuOpen = false;
		this.bagContextMenu.clear();
		Item selectedItem = Inventory.getInstance().getItem(this.descriptionLabel.getSelectedIndex());

		// Per-type menus appear only when the viewed owner is the player; otherwise any item gets
		// just 查看.
		if (GameCanvas.lastItemId == GameCanvas.player.attributes) {
			if (selectedItem != null) {
				// Each label carries a digit prefix equal to its onLayout shortcut key minus one
				// (for example shortcut 3 runs "2.查看"), and runMenuAction strips those two
				// characters before matching.
				switch (selectedItem.getCatalogType()) {
					case 1:
						this.buildBagSubMenu();
						break;
					case 2:
					case 6:
					case 10:
						this.bagContextMenu.addItem("1.使用");
						this.bagContextMenu.addItem("2.查看");
						this.bagContextMenu.addItem("3.分拆");
						// 绑定 is offered only when the item is not bind-locked and its bindFlags is
						// exactly 1.
						if (!selectedItem.isBindLocked() && selectedItem.bindFlags == 1) {
							this.bagContextMenu.addItem("4.绑定");
						}

						this.bagContextMenu.addItem("5.整理");
						this.bagContextMenu.addItem("8.丢弃");
						this.bagContextMenu.addItem("0.切换");
						break;
					case 3:
					case 4:
					case 5:
						this.bagContextMenu.addItem("2.查看");
						this.bagContextMenu.addItem("3.分拆");
						if (!selectedItem.isBindLocked() && selectedItem.bindFlags == 1) {
							this.bagContextMenu.addItem("4.绑定");
						}

						this.bagContextMenu.addItem("5.整理");
						this.bagContextMenu.addItem("8.丢弃");
						this.bagContextMenu.addItem("0.切换");
						break;
					case 7:
						this.bagContextMenu.addItem("2.查看");
						if (!selectedItem.isBindLocked() && selectedItem.bindFlags == 1) {
							this.bagContextMenu.addItem("4.绑定");
						}

						this.bagContextMenu.addItem("5.整理");
						this.bagContextMenu.addItem("7.快捷");
						this.bagContextMenu.addItem("8.丢弃");
						this.bagContextMenu.addItem("0.切换");
						break;
					case 8:
						this.bagContextMenu.addItem("2.查看");
						if (!selectedItem.isBindLocked() && selectedItem.bindFlags == 1) {
							this.bagContextMenu.addItem("4.绑定");
						}

						this.bagContextMenu.addItem("5.整理");
						this.bagContextMenu.addItem("8.丢弃");
						this.bagContextMenu.addItem("0.切换");
						break;
					case 9:
						this.bagContextMenu.addItem("1.装备");
						this.buildBagSubMenu();
						break;
					// Any catalog type without a case throws, so a new item type needs an entry
					// here before it can be opened.
					default:
						throw new RuntimeException("无法处理左键菜单，对道具类型：" + selectedItem.getCatalogType());
				}

				this.skillMenuOpen = false;
				int itemCount = this.bagContextMenu.getItemCount();
				// Height is rows times row height plus a skin border above and below. For example,
				// 3 rows of 20 with skinHeight 4 gives 3*20 + 8 = 68.
				this.bagContextMenu.height = itemCount * this.bagContextMenu.getRowHeight()
						+ (this.bagContextMenu.skinHeight << 1);
				this.bagContextMenu.updateFont();
				this.bagContextMenu.sizeToLabels();
				this.bringToFront(this.bagContextMenu);
			}
		} else if (selectedItem != null) {
			this.bagContextMenu.addItem("2.查看");
			int itemCount = this.bagContextMenu.getItemCount();
			this.bagContextMenu.height = itemCount * this.bagContextMenu.getRowHeight()
					+ (this.bagContextMenu.skinHeight << 1);
			this.bagContextMenu.updateFont();
			this.bagContextMenu.sizeToLabels();
			this.bringToFront(this.bagContextMenu);
		}
	}

	/**
	 * Shared entries for catalog types 1 and 9; type 9 puts 1.装备 in front of them.
	 */
	private void buildBagSubMenu() {
		this.bagContextMenu.addItem("2.查看");
		this.bagContextMenu.addItem("4.喂食");
		this.bagContextMenu.addItem("5.整理");
		this.bagContextMenu.addItem("8.丢弃");
		this.bagContextMenu.addItem("0.切换");
	}

	public final void paint(Graphics graphics) {
		super.paint(graphics);
		// 只绘制当前激活的装备格提示
		for (int slotIndex = 0; slotIndex < this.petEquipsGrids.length; ++slotIndex) {
			if (this.petEquipsGrids[slotIndex].getActive()) {
				this.petEquipsGrids[slotIndex].paintExtra(graphics);
				return;
			}
		}
	}

	/**
	 * 转到物品信息页面
	 */
	private void showItemInfo(Item item) {
		// The tooltip opens at once and the item is recorded in PagedListScreen.pendingEvent. A
		// detail request is sent when no tooltip is cached, and for catalog type 9 it is sent even
		// when one is cached.
		if (item != null) {
			UiManager.getInstance().showPagedList(item.getTooltip(), this);
			PagedListScreen.pendingEvent = item;
			if (item.tooltip == null) {
				PacketSender.sendItemDetailRequest(GameCanvas.player.attributes, item.uniqueId);
				UiManager.getInstance().showMessages("正在请求详细查看信息...", new short[]{2513});
			} else {
				if (item.getCatalogType() != 9) {
					return;
				}

				PacketSender.sendItemDetailRequest(GameCanvas.player.attributes, item.uniqueId);
				UiManager.getInstance().showMessages("正在请求详细查看信息...", new short[]{2513});
			}
		}

	}

	/**
	 * Builds the same menu layout as the bag menu, from the selected skillsList cell. The owner
	 * gets 查看 and 快捷, anyone else only 查看, and skillMenuOpen is set so runMenuAction treats 查看 as
	 * a skill-text request.
	 */
	private void openSkillMenu() {
		this.bagContextMenu.clear();
		if (GameCanvas.lastItemId == GameCanvas.player.attributes) {
			if (this.skills[this.skillsList.getSelectedIndex()] != null) {
				this.showControl(this.bagContextMenu, true);
				this.bagContextMenu.addItem("2.查看");
				this.bagContextMenu.addItem("7.快捷");
				int itemCount = this.bagContextMenu.getItemCount();
				this.bagContextMenu.height = itemCount * this.bagContextMenu.getRowHeight()
						+ (this.bagContextMenu.skinHeight << 1);
				this.bagContextMenu.updateFont();
				this.bagContextMenu.sizeToLabels();
				this.bringToFront(this.bagContextMenu);
				this.skillMenuOpen = true;
			} else {
				UiManager.showError("此处无技能");
			}
		} else if (this.skills[this.skillsList.getSelectedIndex()] != null) {
			this.showControl(this.bagContextMenu, true);
			this.bagContextMenu.addItem("2.查看");
			int itemCount = this.bagContextMenu.getItemCount();
			this.bagContextMenu.height = itemCount * this.bagContextMenu.getRowHeight()
					+ (this.bagContextMenu.skinHeight << 1);
			this.bagContextMenu.updateFont();
			this.bagContextMenu.sizeToLabels();
			this.bringToFront(this.bagContextMenu);
			this.skillMenuOpen = true;
		} else {
			UiManager.showError("此处无技能");
		}

	}

	/**
	 * 刷新信息
	 */
	private void refreshRegion() {
		((PageLabel)this.findControl(1127)).setText(Integer.toString(this.itemData.hp));
		((PageLabel)this.findControl(1128)).setText(Integer.toString(this.itemData.mp));
		((PageLabel)this.findControl(1129)).setText(Integer.toString(this.itemData.exp));
		((PageLabel)this.findControl(1130)).setText(Integer.toString(this.itemData.gold));
		((PageLabel)this.findControl(1131)).setText(Integer.toString(this.itemData.cooldown));
		((PageLabel)this.findControl(1132)).setText(new StringBuffer()
				.append("")
				.append(Item.percentOf25(this.itemData.minDamage))
				.toString());
		((PageLabel)this.findControl(1133)).setText(new StringBuffer()
				.append("")
				.append(Item.percentOf25(this.itemData.posX))
				.toString());
		((PageLabel)this.findControl(1134)).setText(new StringBuffer()
				.append("")
				.append(Item.percentOf25(this.itemData.posY))
				.toString());
		((PageLabel)this.findControl(1135)).setText(new StringBuffer()
				.append("")
				.append(Item.percentOf25(this.itemData.width))
				.toString());
	}

	/**
	 * 更新物品图标（背包或宠物装备格）
	 */
	private void updateEquipIcon(Item item) {
		// typeCode is the item's slot number. Items with raw catalogType 25 or 26 go into pet slot
		// grid typeCode - 1, every other item into bag cell typeCode, and an item whose typeCode
		// is not below bag capacity is skipped.
		if (item.typeCode < Inventory.getInstance().getCapacity()) {
			RichText itemLabel = item.getNameLabel();
			if (item.catalogType != 25 && item.catalogType != 26) {
				// -1 means no quality frame; catalog types 1 and 9 get a colour from
				// GameConfig.palette indexed by quality.
				int frameIndex = -1;
				if (item.getCatalogType() == 1
						|| item.getCatalogType() == 9
						|| item.catalogType == 26) {
					frameIndex = GameConfig.palette[item.quality];
				}

				this.descriptionLabel.setItem(
						item.typeCode,
						item.templateId,
						GameCanvas.getIconPath((int)item.catalogType),
						item.grade,
						itemLabel,
						frameIndex,
						item
				);
			} else {
				// Slot numbers start at 1, so typeCode 1 draws into grid 0 and typeCode 7 into
				// grid 6.
				this.petEquipsGrids[item.typeCode - 1].setItem(0, item
						.templateId, GameCanvas
						.getIconPath((int)item.catalogType), item
						.grade, itemLabel, -1, item);
			}

		}
	}

	/**
	 * A positive value gets frame 1 and a "+" prefix, and any other value gets frame 2. For
	 * example 15 shows "+15" and -8 shows "-8". The callers never pass 0, because they skip zero
	 * deltas.
	 */
	private static void setStatLabel(PageLabel gridlabel, int num) {
		String numLabel = "";
		if (num > 0) {
			gridlabel.setFrame(1);
			numLabel = "+";
		} else {
			gridlabel.setFrame(2);
		}

		gridlabel.setText(new StringBuffer().append(numLabel).append(num).toString());
	}

	/**
	 * Shows the value through Item.percentOf25 with no sign prefix and picks the frame by the same
	 * positive/non-positive rule as setStatLabel.
	 */
	private static void setDeltaLabel(PageLabel gridlabel, int num) {
		gridlabel.setText(String.valueOf(Item.percentOf25(num)));
		gridlabel.setFrame(num > 0 ? 1 : 2);
	}

	/**
	 * Hides all nine delta labels, then shows the nonzero ones that compare the selected
	 * catalog-type-9 bag item with the item in slot extraFlag - 1. This only happens while the bag
	 * grid is active or the bag menu has focus.
	 */
	private void refreshStatDeltas() {
		// With an empty bag nothing is hidden or shown, so the labels keep their last state.
		if (!Inventory.getInstance().isEmpty()) {
			Item item = Inventory.getInstance().getItem(this.descriptionLabel.getSelectedIndex());

			for (int labelIndex = 0; labelIndex < this.statLabels.length; ++labelIndex) {
				if (this.statLabels[labelIndex] != null) {
					this.hideControl(this.statLabels[labelIndex]);
				}
			}

			if (item != null) {
				if (this.descriptionLabel.getActive() || this.bagContextMenu.getFocused()) {
					int equippedValue;
					int newValue;
					if (item.getCatalogType() == 9) {
						Item equippedItem = this.data[item.extraFlag - 1];
						// An empty slot counts as 0. For example, an item with maxHP 120 against
						// an equipped 100 shows "+20" in control 1138; against an empty slot it
						// shows "+120".
						equippedValue = equippedItem == null ? 0 : equippedItem.getAttrByName("maxHP");
						newValue = item.getAttrByName("maxHP");
						if (newValue - equippedValue != 0) {
							this.show(1138);
							setStatLabel(this.statLabels[0], newValue - equippedValue);
						}

						equippedValue = equippedItem == null ? 0 : equippedItem.getAttrByName("addPhycialAtk");
						newValue = item.getAttrByName("addPhycialAtk");
						if (newValue - equippedValue != 0) {
							this.show(1139);
							setStatLabel(this.statLabels[1], newValue - equippedValue);
						}

						equippedValue = equippedItem == null ? 0 : equippedItem.getAttrByName("addMagicAtk");
						newValue = item.getAttrByName("addMagicAtk");
						if (newValue - equippedValue != 0) {
							this.show(1140);
							setStatLabel(this.statLabels[2], newValue - equippedValue);
						}

						equippedValue = equippedItem == null ? 0 : equippedItem.getAttrByName("addPhycialDef");
						newValue = item.getAttrByName("addPhycialDef");
						if (newValue - equippedValue != 0) {
							this.show(1141);
							setStatLabel(this.statLabels[3], newValue - equippedValue);
						}

						equippedValue = equippedItem == null ? 0 : equippedItem.getAttrByName("magicDefencese");
						newValue = item.getAttrByName("magicDefencese");
						if (newValue - equippedValue != 0) {
							this.show(1142);
							setStatLabel(this.statLabels[4], newValue - equippedValue);
						}

						// From hitRate onward the attributes are rates, so they go through
						// setDeltaLabel instead of setStatLabel.
						equippedValue = equippedItem == null ? 0 : equippedItem.getAttrByName("hitRate");
						newValue = item.getAttrByName("hitRate");
						if (newValue - equippedValue != 0) {
							this.show(1143);
							setDeltaLabel(this.statLabels[5], newValue - equippedValue);
						}

						equippedValue = equippedItem == null ? 0 : equippedItem.getAttrByName("missRate");
						newValue = item.getAttrByName("missRate");
						if (newValue - equippedValue != 0) {
							this.show(1144);
							setDeltaLabel(this.statLabels[6], newValue - equippedValue);
						}

						equippedValue = equippedItem == null ? 0 : equippedItem.getAttrByName("critRate");
						newValue = item.getAttrByName("critRate");
						if (newValue - equippedValue != 0) {
							this.show(1145);
							setDeltaLabel(this.statLabels[7], newValue - equippedValue);
						}

						equippedValue = equippedItem == null ? 0 : equippedItem.getAttrByName("antiCritRate");
						newValue = item.getAttrByName("antiCritRate");
						if (newValue - equippedValue != 0) {
							this.show(1146);
							setDeltaLabel(this.statLabels[8], newValue - equippedValue);
						}
					}
				}

			}
		}
	}

	/**
	 * Opens the quick-slot grid (1151) with its labels 11333 and 1137 for the selected skill and
	 * refills it from QuickSlot.slots. The first slot already bound to this skill's score becomes
	 * the selection.
	 */
	private void buildSkillList() {
		if (this.skills[this.skillsList.getSelectedIndex()] != null) {
			ChartEntry skill = this.skills[this.skillsList.getSelectedIndex()];
			if (skill == null) {
				UiManager.showError("此技能没有觉醒.");
			} else {
				this.showControl(1151, true);
				this.show(11333);
				this.show(1137);
				// Clears the grid first so slots that are now empty do not keep old icons.
				this.skillsGrid.releaseItems();
				boolean matched = false;

				for (int skillIconIndex = 0; skillIconIndex < QuickSlot.slots.length; ++skillIconIndex) {
					QuickSlot slot = QuickSlot.slots[skillIconIndex];
					if (slot != null) {
						// The matched flag lets only the first matching slot take the selection.
						if (!matched && skill.score == slot.itemId) {
							matched = true;
							this.skillsGrid.setSelectedIndex(skillIconIndex);
						}

						// A slot of kind 0 uses its own typeId as the icon type; any other kind
						// uses type 88, the same type that skillsList and toggleShortcut use.
						byte iconType = 88;
						if (slot.kind == 0) {
							iconType = slot.typeId;
						}

						this.skillsGrid.setItem(skillIconIndex, slot.frame, GameCanvas.getIconPath((int)iconType), 0, null, -1, null);
					}
				}
			}

		} else {
			UiManager.showError("此位置没有技能.");
		}
	}

	/**
	 * Maps equipment control kinds to slots, for example 10219 to data[3] (the 武器 slot in
	 * slotNames order); any other kind returns null.
	 */
	private Item getEquipmentAt(int slotKind) {
		if (slotKind >= 10216 && slotKind <= 10222) {
			return this.data[slotKind - 10216];
		} else {
			return null;
		}
	}

	/**
	 * Clears the stat texts, binds every control, builds the sprite and menus, fills in the first
	 * state and starts the ration timer before passing on to the superclass.
	 */
	public final boolean loadResources() {
		int textLabelId;
		for (textLabelId = 1127; textLabelId <= 1135; ++textLabelId) {
			((PageLabel)this.findControl(textLabelId)).setText("");
		}

		for (textLabelId = 1138; textLabelId <= 1146; ++textLabelId) {
			((PageLabel)this.findControl(textLabelId)).setText("");
		}

		this.entityManager = EntityManager.getInstance();
		this.petName = (TextItem)this.findControl(10117);
		this.petName.setText(this.itemData.name);
		((PageLabel)this.findControl(10116)).setText(Integer.toString(this.itemData.requiredLevel));
		this.descriptionLabel = (ItemGrid)this.findControl(113);
		this.descriptionLabel.setFlag(65536, true);
		// When the bag is empty, it asks the server for it; onData refreshes the bag whenever an
		// Inventory notification arrives.
		if (Inventory.getInstance().isEmpty()) {
			PacketSender.sendBagRequest(GameCanvas.player.attributes);
		}

		this.descriptionLabel.setTipRequested(true);
		this.frame = (FramedPanel)this.findControl(10060);
		// Fills statLabels with controls 1138 to 1146 in order and hides each one;
		// refreshStatDeltas shows them again only for nonzero deltas.
		int labelIndex = 0;
		PageLabel[] gridlabel = this.statLabels;
		++labelIndex;
		gridlabel[0] = (PageLabel)this.findControl(1138);
		this.hide(1138);

		for (int controlId = 1139; controlId <= 1146; ++labelIndex) {
			this.statLabels[labelIndex] = (PageLabel)this.findControl(controlId);
			this.hide(controlId);
			++controlId;
		}

		// Names in slot order: entry i labels control 10216 + i and data[i].
		String[] slotNames = new String[]{"头部", "身体", "鞋子", "武器", "饰品", "造型", "口粮"};

		for (labelIndex = 0; labelIndex < this.petEquipsGrids.length; ++labelIndex) {
			this.petEquipsGrids[labelIndex] = (ItemGrid)this.findControl(labelIndex + 10216);
			String equipname = slotNames[labelIndex];
			// The tip text is coloured palette[0] and wrapped at the measured small-font width of
			// the name.
			this.petEquipsGrids[labelIndex].tipDrawable = RichText.create(new StringBuffer()
					.append(RichText.colorTag(GameConfig.palette[0]))
					.append(equipname).toString(), GameConfig.smallFont.stringWidth(equipname));
		}

		// Built only once. The path is "monster/mon" followed by Util.twoDigits of grade, and the
		// sprite stands at the frame's horizontal centre, 5 pixels above its bottom edge.
		if (this.animationSprite == null) {
			String modelId = Util.twoDigits(this.itemData.grade);
			this.animationSprite = AnimationSprite.createStatic(new StringBuffer()
					.append("monster/mon").append(modelId).toString(), -1, -1);
			this.addOverlay(this.animationSprite);
			this.animationSprite.setPosition(this.frame.left + this.frame.width / 2, this.frame.top + this.frame.height - 5);
		}

		this.actionsMenu = (OptionList)this.findControl(136);
		this.actionsMenu.clear();
		// The owner can view, unequip and switch; other viewers can only view.
		if (GameCanvas.lastItemId == GameCanvas.player.attributes) {
			this.actionsMenu.setItems(new String[]{"2.查看", "1.卸下", "0.切换"});
		} else {
			this.actionsMenu.setItems(new String[]{"2.查看"});
		}

		this.actionsMenu.sizeToLabels();
		this.bringToFront(this.actionsMenu);
		this.bagContextMenu = (OptionList)this.findControl(131);
		this.titleVisible = true;
		this.selectControl(this.descriptionLabel);
		this.skillsList = (ItemGrid)this.findControl(1022);
		this.refreshRegion();
		this.refreshAll();
		this.skillsGrid = (ItemGrid)this.findControl(1151);
		this.skillsGrid.markDirty(true);
		// Starts the interval that onLayout checks for ration consumption.
		this.durability.start();
		return super.loadResources();
	}

	public final void releaseMemory() {
		super.releaseMemory();
	}

	/**
	 * Code 18 opens the menu for whatever is active or runs the focused menu's entry; code 19
	 * closes the innermost open layer or leaves the screen.
	 */
	public final void onSelectionChanged(int selectControl) {
		Item selectedItem = null;
		if (Inventory.getInstance().getCount() > 0) {
			selectedItem = Inventory.getInstance().getItem(this.descriptionLabel.getSelectedIndex());
		}

		if (selectControl == 18) {
			if (this.descriptionLabel.getActive()) {
				if (selectedItem != null) {
					this.showControl(this.bagContextMenu, true);
					this.openBagContextMenu();
				} else {
					UiManager.showError("此位置没有任何物品");
				}
			} else if (this.skillsList.getActive()) {
				this.openSkillMenu();
			} else if (this.bagContextMenu.getFocused()) {
				this.runMenuAction(this.bagContextMenu.getSelectedItem(),
						Inventory.getInstance().getItem(this.descriptionLabel.getSelectedIndex()));
			} else if (this.skillsGrid.getFocused()) {
				// Only skills whose losses is 1 can be bound to a quick slot; any other skill
				// shows the passive-skill error.
				if (this.skills[this.skillsList.getSelectedIndex()].losses == 1) {
					this.toggleShortcut(this.skillsGrid.getSelectedIndex());
				} else {
					UiManager.showError("被动技能不能设置快捷键");
				}
			}

			// This check runs after the branches above, so focus on an equipment slot always opens
			// actionsMenu for it, or reports an empty slot.
			if (this.focused2 != null && this.focused2.getKind() >= 10216 && this.focused2.getKind() <= 10222) {
				Item equippedItem = this.getEquipmentAt(this.focused2.getKind());
				if (equippedItem == null) {
					UiManager.showError("此位置没有任何物品");
					return;
				}

				this.openActionsMenu();
				return;
			}

			if (this.actionsMenu.getFocused()) {
				String power = "";
				if (this.actionsMenu.getFocused()) {
					power = this.actionsMenu.getSelectedItem();
				}

				// Uses contextSlotKind because focus is now on the menu, not on the slot.
				this.runMenuAction(power, this.getEquipmentAt(this.contextSlotKind));
				return;
			}
		} else if (selectControl == 19) {
			if (this.bagContextMenu.getFocused()) {
				this.hideControl(this.bagContextMenu);
				this.selectControl(this.descriptionLabel);
				return;
			}

			if (this.actionsMenu.getFocused()) {
				this.closeMenu();
				return;
			}

			if (this.skillsGrid.getFocused()) {
				this.descriptionLabel.setFlag(262144, true);
				this.hide(1151);
				this.hide(11333);
				this.hide(1137);
				this.showControl(this.descriptionLabel.getKind(), true);
				return;
			}

			UiManager.getInstance().goBack();
			// Resets the viewed owner to the player, so the next opening starts with the player's
			// own pets.
			GameCanvas.lastItemId = GameCanvas.player.attributes;
		}

	}

	/**
	 * Returns true for every command it handles and false for the rest. Pet-specific replies are
	 * ignored unless their first byte equals itemData.stars.
	 */
	public final boolean handleMessage(PacketReader reader) {
		switch (reader.getCommand()) {
			// Single equipment record. Fields must be read in exactly this order, and the item is
			// stored in data[typeCode - 1] only when it belongs to this pet.
			case 4602: {
				Item item = new Item();
				byte petId = reader.readByte();
				item.uid = reader.readInt();
				item.templateId = (short)item.uid;
				item.slotIndex = reader.readInt();
				item.uniqueId = reader.readInt();
				item.name = reader.readString();
				item.grade = reader.readByte();
				item.quality = reader.readByte();
				item.typeCode = reader.readByte();
				item.requiredLevel = reader.readByte();
				item.catalogType = reader.readByte();
				item.bindFlags = reader.readByte();
				item.jobRequirement = reader.readByte();
				item.setExpire(reader.readByte(), reader.readInt());
				if (this.itemData.stars == petId) {
					this.data[item.typeCode - 1] = item;
					this.updateEquipIcon(item);
				}
				break;
			}
			// Slot count update, accepted only for this pet and only when
			// extractCatalogType(catalogType - 1) is 8 to 10. A grade of 0 empties the slot and
			// redraws every slot; any other grade updates the item and redraws it.
			case 4615: {
				byte petId = reader.readByte();
				byte catalogType = reader.readByte();
				byte slot = reader.readByte();
				byte grade = reader.readByte();
				int kind = Item.extractCatalogType(catalogType - 1);
				if (this.itemData.stars == petId && kind >= 8 && kind <= 10) {
					Item item;
					if ((item = this.data[slot - 1]) == null) {
						item = new Item();
					}

					item.catalogType = catalogType;
					item.typeCode = slot;
					item.grade = grade;
					if (grade == 0) {
						this.data[slot - 1] = null;
						this.refreshEquip();
					} else {
						this.updateEquipIcon(item);
					}
				}
				break;
			}
			// Level change: updates the level label and asks for fresh stats, which come back as
			// 4640.
			case 4619: {
				byte petId = reader.readByte();
				byte level = reader.readByte();
				if (this.itemData.stars == petId) {
					((PageLabel)this.findControl(10116)).setText(Integer.toString(level));
					PacketSender.sendPartnerFiguresRequest(this.itemData.stars);
					UiManager.getInstance().showMessages("正在请求详细查看信息...", new short[]{4640, 2219});
				}
				break;
			}
			// Full detail reply: viewed owner, stats, equipped items, skills and then grade and
			// flags, read in this fixed order.
			case 4623: {
				ItemData info = new ItemData();
				GameCanvas.lastItemId = reader.readInt();

				// Copying stars lets onData accept this ItemData as belonging to this pet when
				// notifyScreens passes it on.
				info.stars = this.itemData.stars;
				info.hp = reader.readInt();
				info.mp = reader.readInt();
				info.exp = reader.readInt();
				info.gold = reader.readInt();
				info.cooldown = reader.readInt();
				info.minDamage = (short)reader.readUnsignedShort();
				info.posX = (short)reader.readUnsignedShort();
				info.posY = (short)reader.readUnsignedShort();
				info.width = (short)reader.readUnsignedShort();
				UiManager.getInstance().notifyScreens(info);

				byte equipCount = reader.readByte();

				for (int i = 0; i < equipCount; ++i) {
					Item item;
					(item = new Item()).uid = reader.readInt();
					item.slotIndex = reader.readInt();
					item.uniqueId = reader.readInt();
					item.name = reader.readString();
					item.grade = reader.readByte();
					item.quality = reader.readByte();
					item.typeCode = reader.readByte();
					// extraFlag keeps the slot number so that refreshStatDeltas can find the item
					// equipped there.
					item.extraFlag = item.typeCode;
					item.requiredLevel = reader.readByte();
					item.catalogType = reader.readByte();
					item.bindFlags = reader.readByte();
					item.jobRequirement = reader.readByte();
					item.setExpire(reader.readByte(), reader.readInt());
					item.templateId = (short)item.uid;
					// Only catalog type 25 carries extra stat bits, and they must be read before
					// the next item begins.
					if (item.catalogType == 25) {
						item.readStatBits(reader);
					}

					this.data[item.typeCode - 1] = item;
				}

				// slotCount is the number of skill cells and learned is how many of them carry
				// data. For example, slotCount 4 and learned 2 read two entries, and cells 2 and 3
				// get frame 27 with skills left null.
				byte slotCount = reader.readByte();
				byte learned = reader.readByte();

				this.learnedSkill = learned;
				if (learned != 0) {
					for (int i = 0; i < slotCount; ++i) {
						if (i < learned) {
							this.skills[i] = new ChartEntry();
							this.skills[i].score = reader.readShort();
							this.skills[i].rank = reader.readByte();
							this.skills[i].losses = reader.readByte();
							this.skills[i].draws = reader.readShort();
							this.skills[i].nickname = reader.readString();
							this.skillsList.setItem(i, this.skills[i].draws, GameCanvas.getIconPath(88), 0, null, -1, null);
						} else if (i >= learned) {
							this.skillsList.setItem(i, 27, GameCanvas.getIconPath(88), 0, null, -1, null);
						}
					}
				} else {
					// With nothing learned, every cell gets a ChartEntry with draws 27 and no
					// score, so the null checks in openSkillMenu still pass.
					for (int i = 0; i < slotCount; ++i) {
						this.skills[i] = new ChartEntry();
						this.skills[i].draws = 27;
						this.skillsList.setItem(i, this.skills[i].draws,
								GameCanvas.getIconPath(88), 0, null, -1, null);
					}
				}

				info.grade = reader.readByte();
				info.flags = reader.readByte();
				// Redraws all seven slots from the array just filled.
				this.refreshEquip();
				break;
			}
			// Move between bag and pet: fromType 25 moves the pet slot's item into the bag, and
			// any other value moves bag item slot into pet slot newSlot. Afterwards fresh stats
			// are requested.
			case 4628: {
				byte petId = reader.readByte();
				byte fromType = reader.readByte();
				byte slot = reader.readByte();
				byte newType = reader.readByte();
				byte newSlot = reader.readByte();
				if (this.itemData.stars == petId) {
					Item item;
					if (fromType == 25) {
						(item = this.data[slot - 1]).catalogType = newType;
						item.typeCode = newSlot;
						Inventory.getInstance().put(item);
						this.data[slot - 1] = null;
						this.refreshEquip();
					} else {
						(item = Inventory.getInstance().getItem(slot)).catalogType = newType;
						item.typeCode = newSlot;
						// typeCode already holds newSlot here, so the item lands in data[newSlot -
						// 1].
						this.data[item.typeCode - 1] = item;
						Inventory.getInstance().removeAt(slot);
						this.updateEquipIcon(item);
					}

					PacketSender.sendPartnerFiguresRequest(this.itemData.stars);
					UiManager.getInstance().showMessages("正在请求详细查看信息...", new short[]{4640, 2219});
				}
				break;
			}
			// Drops the old sprite, lets EntityManager consume the rest of the packet, then builds
			// a new sprite from petModelId in the same position as in loadResources.
			case 4629: {
				this.removeOverlay(this.animationSprite);
				this.entityManager.onFaceDir(reader);
				String modelId = Util.twoDigits(petModelId);
				this.animationSprite = AnimationSprite.createStatic(new StringBuffer().append("monster/mon").append(modelId).toString(), -1, -1);
				this.addOverlay(this.animationSprite);
				this.animationSprite.setPosition(this.frame.left + this.frame.width / 2, this.frame.top + this.frame.height - 5);
				break;
			}
			// Appends a newly learned skill at learnedSkill, then increments it so the next one
			// takes the following cell.
			case 4630: {
				byte petId;
				if ((petId = reader.readByte()) == this.itemData.stars) {
					this.skills[this.learnedSkill] = new ChartEntry();
					this.skills[this.learnedSkill].score = reader.readShort();
					this.skills[this.learnedSkill].rank = reader.readByte();
					this.skills[this.learnedSkill].losses = reader.readByte();
					this.skills[this.learnedSkill].draws = reader.readShort();
					this.skills[this.learnedSkill].nickname = reader.readString();
					this.skillsList.setItem(this.learnedSkill, this.skills[this.learnedSkill].draws, GameCanvas.getIconPath(88), 0, null, -1, null);
					++this.learnedSkill;
				}
				break;
			}
			// Accepted only when the skill id matches the selected skill. The text is wrapped at
			// width 190, cached, shown in a paged list, and focus goes back to the bag grid.
			case 4636: {
				short skillId = reader.readShort();
				if (this.skills[this.skillsList.getSelectedIndex()].score == skillId) {
					String description = reader.readString();
					this.skillsTooltipCache[this.skillsList.getSelectedIndex()] = RichText.create(description, 190);
					UiManager.getInstance().showPagedList(this.skillsTooltipCache[this.skillsList.getSelectedIndex()], this);
					this.hideControl(this.bagContextMenu);
					this.selectControl(this.descriptionLabel);
				}
				break;
			}
			// Stat refresh for this pet, read in the same order as in 4623, written straight into
			// itemData and redrawn.
			case 4640: {
				byte petId;
				if ((petId = reader.readByte()) == this.itemData.stars) {
					this.itemData.hp = reader.readInt();
					this.itemData.mp = reader.readInt();
					this.itemData.exp = reader.readInt();
					this.itemData.gold = reader.readInt();
					this.itemData.cooldown = reader.readInt();
					this.itemData.minDamage = (short)reader.readUnsignedShort();
					this.itemData.posX = (short)reader.readUnsignedShort();
					this.itemData.posY = (short)reader.readUnsignedShort();
					this.itemData.width = (short)reader.readUnsignedShort();
					this.refreshRegion();
				}
				break;
			}
			default:
				return false;
		}

		return true;
	}

	/**
	 * 发送使用道具包裹
	 */
	private void sendItem(Item item) {
		int kind;
		if ((kind = Item.extractCatalogType(item.getCatalogType())) >= 8 && kind <= 10) {
			byte petType = item.catalogType;
			byte petCatalogType = item.typeCode;
			byte petId = this.itemData.stars;
			PacketWriter packet;
			(packet = new PacketWriter()).setCommand(4624);
			packet.writeInt(GameCanvas.player.attributes);
			packet.writeByte(petType);
			packet.writeByte(petCatalogType);
			packet.writeByte(petId);
			packet.send(GameCanvas.connection);
			// Replies 4615, 4602 and 4628 in this list are the ones handleMessage uses to update
			// the pet's slots.
			UiManager.showMessages("正在发送物品...", new short[]{2507, 2508, 2511, 4615, 4602, 4628, 2047});
		} else {
			// Any running charge bar is cancelled before a new use.
			GameCanvas.player.cancelChargeBar();
			if (item.getCatalogType() == 7) {
				// An item that is currently ridden resets equipment at once and notifies screens;
				// otherwise a charge bar of singTime starts first. In both cases the 2505 packet
				// below is still sent.
				if (item.beingRidden) {
					GameCanvas.player.resetEquipment();
					UiManager.getInstance().notifyScreens(GameCanvas.player);
				} else {
					int singTime = item.singTime;
					GameCanvas.player.startChargeBar(singTime);
					UiManager.showMessages("正在发送物品...", new short[]{2507, 2508, 2511, 2514, 4481, 2537, 2047});
				}
			} else {
				UiManager.showMessages("正在发送物品...",
						new short[]{2507, 2508, 2511, 2514, 2044, 2537, 2047});
			}

			PacketWriter packet;
			(packet = new PacketWriter()).setCommand(2505);
			packet.writeInt(GameCanvas.player.attributes);
			packet.writeByte(item.catalogType);
			packet.writeByte(item.typeCode);
			packet.send(GameCanvas.connection);
		}
	}

	/**
	 * 菜单操作
	 */
	private void runMenuAction(String action, Item item) {
		// action must have at least two characters, because the prefix is cut with substring(2).
		// For example "5.整理" becomes "整理".
		this.hideControl(this.bagContextMenu);
		// 去掉 "2." 之类的序号前缀
		String operLabel;
		if ((operLabel = action.substring(2, action.length())).equals("查看")) {
			// In skill mode, 查看 asks for the selected skill's text, and the 4636 reply then opens
			// it.
			if (this.skillMenuOpen) {
				if (this.skills[this.skillsList.getSelectedIndex()] != null) {
					if (this.skills[this.skillsList.getSelectedIndex()] != null) {
						PacketSender.sendPartnerSkillTextRequest(GameCanvas.lastItemId, this.itemData.stars, (short)this.skills[this.skillsList.getSelectedIndex()].score);
						UiManager.getInstance().showMessages("正在请求详细查看信息...", new short[]{4636, 2219});
					}

					return;
				}

				UiManager.showError("没有技能");
				return;
			}

			boolean hasItem = false;
			if (item != null) {
				hasItem = true;
			}

			// Viewed from the bag, focus goes back to the bag grid; viewed from an equipment slot
			// or actionsMenu, closeMenu returns focus to the recorded slot.
			if (!this.actionsMenu.getFocused() && (this.focused2 == null || this.focused2.getKind() < 10216 || this.focused2.getKind() > 10222)) {
				if (hasItem) {
					this.showItemInfo(item);
				} else {
					UiManager.showError("此位置没有物品");
				}

				this.selectControl(this.descriptionLabel);
				return;
			}

			if (hasItem) {
				this.showItemInfo(item);
			} else {
				UiManager.showError("此位置没有物品");
			}

			this.closeMenu();
		} else {
			// These labels expect a non-null item; the job check decides whether sendItem runs.
			if (operLabel.equals("使用") || operLabel.equals("骑乘") || operLabel.equals("步行")) {
				if (item.canUseByJob(GameCanvas.player.unitType)) {
					this.sendItem(item);
				} else {
					UiManager.showError("无法使用，职业不符");
				}

				this.showControl(this.descriptionLabel.getKind(), true);
				return;
			}

			// Splitting needs a count above 1. The prompt shows the current count, and onAction's
			// action 5 branch sends the number entered.
			if (operLabel.equals("分拆")) {
				this.showControl(this.descriptionLabel.getKind(), true);
				if (item != null && item.grade > 1) {
					UiManager.getInstance().showInput(this,
							new StringBuffer().append("请输入分拆数量(").append(item.grade)
									.append(")").toString(), "", -1, -1);
					return;
				}

				UiManager.showError("拆分数量应大于1");
				return;
			}

			// Sends only the player id with command 2515 and then closes any menu.
			if (operLabel.equals("整理")) {
				PacketWriter packet;
				(packet = new PacketWriter()).setCommand(2515);
				packet.writeInt(GameCanvas.player.attributes);
				packet.send(GameCanvas.connection);
				UiManager.getInstance().showMessages("正在整理物品...", new short[]{2504});
				this.closeMenu();
				this.selectControl(this.descriptionLabel);
				return;
			}

			// Only asks for confirmation here; onAction's action 3 branch checks
			// getDiscardBlockReason and sends the discard.
			if (operLabel.equals("丢弃")) {
				if (item == null) {
					UiManager.showError("此位置没有物品");
					this.selectControl(this.descriptionLabel);
					return;
				}
				UiManager.getInstance().showDialog(this, "丢弃物品",
						new StringBuffer().append("是否丢弃").append(RichText.colorTag(16711680)).append(item.name)
								.append(RichText.colorTag(0)).append("？").toString());
				this.selectControl(this.descriptionLabel);
				return;
			}

			if (operLabel.equals("绑定")) {
				// Binding consumes one 刻印水银 (item 11215); without one, the dialog offers action
				// 22, which opens the shop.
				if (item == null) {
					UiManager.showError("此位置没有物品");
				} else if (Inventory.getInstance().findById(11215) != null) {
					UiManager.getInstance().showConfirm(this, "绑定物品",
							new StringBuffer().append("绑定物品需要消耗一个").append(RichText.colorTag(16711680)).append(" “刻印水银”")
									.append(RichText.colorTag(0)).append(",你确定绑定").append(RichText.colorTag(16711680)).append(item.name)
									.append(RichText.colorTag(0)).append("吗？").toString(), (byte) 20);
				} else {
					UiManager.getInstance().showConfirm(this, "购买道具",
							new StringBuffer().append("没有").append(RichText.colorTag(16711680)).append(" “刻印水银”")
									.append(RichText.colorTag(0)).append(",按确认键去商城购买道具.").toString(), (byte) 22);
				}

				this.selectControl(this.descriptionLabel);
				return;
			}

			// Only catalog type 9 can be equipped from here; sendItem then routes it through the
			// pet command.
			if (operLabel.equals("装备")) {
				if (item != null) {
					if (9 != item.getCatalogType()) {
						UiManager.showError("此物品非伙伴装备类型，不能装备");
					} else {
						this.sendItem(item);
					}
				} else {
					UiManager.showError("此位置没有物品");
				}

				this.showControl(this.descriptionLabel.getKind(), true);
				return;
			}

			// Unequipping sends the equipped item through sendItem, which sends command 4624 for
			// catalog kinds 8 to 10.
			if (operLabel.equals("卸下")) {
				if (item != null) {
					this.sendItem(item);
				} else {
					UiManager.showError("此位置没有物品");
				}

				this.closeMenu();
				return;
			}

			// Toggles focus between the bag grid and the equipment slots: without an active
			// actionsMenu it moves to slot 10216, otherwise it closes the menu and goes back to
			// the bag.
			if (operLabel.equals("切换")) {
				if (!this.actionsMenu.getActive()) {
					this.hideControl(this.bagContextMenu);
					this.showControl(10216, true);
					this.refreshStatDeltas();
					return;
				}

				this.closeMenu();
				this.setSelected(this.descriptionLabel.getKind());
				this.refreshStatDeltas();
				return;
			}

			// The confirm's answers come back negated, and onAction decodes them with bitwiseNot;
			// answer 1 feeds. A null item does nothing.
			if (operLabel.equals("喂食")) {
				if (item != null) {
					UiManager.showConfirm(this, "喂食",
							"将装备喂食给宠物后，装备将永久消失，是否使用？",
							UiManager.bitwiseNot((byte) 1), UiManager.bitwiseNot((byte) 2));
					return;
				}
			} else if (operLabel.equals("快捷")) {
				this.buildSkillList();
			}
		}
	}

	/**
	 * 关闭菜单
	 */
	private void closeMenu() {
		// Hides actionsMenu only when it has focus, then always selects the slot recorded in
		// contextSlotKind.
		if (this.actionsMenu.getFocused()) {
			this.hideControl(this.actionsMenu);
		}

		this.setSelected(this.contextSlotKind);
	}

	/**
	 * 打开宠物装备格的操作菜单
	 */
	private void openActionsMenu() {
		// Records the focused slot's kind before the menu takes focus, so that runMenuAction and
		// closeMenu can still reach that slot.
		this.skillMenuOpen = false;
		this.actionsMenu.setBounds(this.actionsMenu.left, this.actionsMenu.top, -1, -1);
		this.actionsMenu.updateFont();
		this.actionsMenu.resetSelection();
		this.contextSlotKind = this.focused2.getKind();
		this.showControl(this.actionsMenu, true);
		this.actionsMenu.setFocused(true);
	}

	/**
	 * 按键
	 */
	public final void onAction(byte action, Widget target) {
		Item item = null;
		// Negative codes are confirm-dialog answers encoded with bitwiseNot; positive codes are
		// handled further down.
		if (UiManager.isNegativeByte(action)) {
			item = Inventory.getInstance().getItem(this.descriptionLabel.getSelectedIndex());
			new PartnerAndRankingScreen();
			if (this.itemData == null) {
				this.itemData = new ItemData();
			}

			switch(UiManager.bitwiseNot(action)) {
				case 1:
					// A satiety of 99 counts as full and only shows a notice.
					if (this.satiety == 99) {
						UiManager.getInstance().showConfirm(this, "喂食",
								"饱食度已满，不能喂食", UiManager.bitwiseNot((byte) 2));
					} else {
						// Sends player id, pet id and the bag slot of the selected item with
						// command 4601.
						int playerId = GameCanvas.player.attributes;
						byte petId = this.itemData.stars;
						byte slot = item.typeCode;
						PacketWriter packet;
						(packet = new PacketWriter()).setCommand(4601);
						packet.writeInt(playerId);
						packet.writeByte(petId);
						packet.writeByte(slot);
						packet.send(GameCanvas.connection);
						UiManager.showMessages("", new short[]{4607});
					}
					this.selectControl(this.descriptionLabel);
					break;
				default:
					break;
			}
		}

		// Picks up the selected bag item again for the branches below; if the bag is empty, item
		// keeps its earlier value.
		if (Inventory.getInstance().getCount() > 0) {
			item = Inventory.getInstance().getItem(this.descriptionLabel.getSelectedIndex());
		}

		// Action 2 repeats the confirm path of onSelectionChanged, except that the slot check
		// below looks at target's kind.
		if (action == 2) {
			if (this.descriptionLabel.getActive()) {
				if (item != null) {
					this.showControl(this.bagContextMenu, true);
					this.openBagContextMenu();
				} else {
					UiManager.showError("此位置没有任何物品");
				}
			} else if (this.skillsList.getActive()) {
				this.openSkillMenu();
			} else if (this.skillsGrid.getFocused()) {
				if (this.skills[this.skillsList.getSelectedIndex()].losses == 1) {
					this.toggleShortcut(this.skillsGrid.getSelectedIndex());
				} else {
					UiManager.showError("被动技能不能设置快捷键");
				}
			}

			if (this.focused2 != null && this.focused2.getKind() >= 10216 && this.focused2.getKind() <= 10222) {
				if (this.getEquipmentAt(target.getKind()) == null) {
					UiManager.showError("此位置没有任何物品");
					return;
				}

				this.openActionsMenu();
				return;
			}
		} else if (action == 1) {
			if (this.bagContextMenu.getFocused()) {
				this.runMenuAction(this.bagContextMenu.getSelectedItem(),
						Inventory.getInstance().getItem(this.descriptionLabel.getSelectedIndex()));
				return;
			}

			if (this.actionsMenu.getFocused()) {
				String menuLabel = "";
				if (this.actionsMenu.getFocused()) {
					menuLabel = this.actionsMenu.getSelectedItem();
				}

				this.runMenuAction(menuLabel, this.getEquipmentAt(this.contextSlotKind));
				return;
			}
		} else {
			int splitCount;
			// Action 5 is the split input: a positive count is sent for the selected item's slot,
			// and anything else is refused.
			if (action == 5) {
				if ((splitCount = ((TextInputField) target).getIntValue()) > 0) {
					PacketSender.sendSplit((int) item.typeCode, splitCount);
					UiManager.showMessages("正在发送物品...", new short[]{2502, 2511});
					this.selectControl(this.descriptionLabel);
				} else {
					UiManager.showError("分拆失败,分拆数量不能为0");
				}
			} else if (action == 6) {
				this.selectControl(this.descriptionLabel);
				this.refreshStatDeltas();
			} else if (action == 3) {
				this.selectControl(this.descriptionLabel);
				String blockReason;
				if ((blockReason = item.getDiscardBlockReason()) != null) {
					UiManager.showError(blockReason);
				} else {
					PacketSender.sendDiscard((int) item.typeCode);
					UiManager.showMessages("正在发送物品...", new short[]{2508, 2511});
				}
			} else if (action == 4) {
				this.selectControl(this.descriptionLabel);
				this.refreshStatDeltas();
			} else if (action == 20) {
				PacketSender.sendBind(item.typeCode, 11215);
				UiManager.getInstance().showMessages("正在绑定物品...", new short[]{2507, 2511});
			} else if (action == 22) {
				UiManager.getInstance().openScreen(-1);
				UiManager.getInstance().openScreen(62);
			} else if (action == 16) {
				this.refreshStatDeltas();
			}
		}

	}

	/**
	 * 按键触发
	 */
	public final void onLayout(int keyCode, int shortcutKey, int keyState, int repeatCount, int flags) {
		// 每 3 分钟消耗一次口粮
		if (this.durability.isStarted() && this.durability.getElapsed() >= 180000) {
				// Restarting from now keeps the interval measured from this tick. For example, a
				// grade of 2 drops to 1, then 0, and the slot empties on the third interval.
				this.durability.reset();
				this.durability.start();
				if (this.data[6] != null) {
					if (this.data[6].grade == 0) {
						this.data[6] = null;
					} else {
						--this.data[6].grade;
					}

					this.refreshEquip();
					this.invalidate();
				}
		}

		// Shortcut 1 does the same as 0.切换.
		if (shortcutKey == 1) {
			if (!this.descriptionLabel.getActive() && !this.bagContextMenu.getActive()) {
				this.closeMenu();
				this.setSelected(this.descriptionLabel.getKind());
				this.refreshStatDeltas();
			} else {
				this.hideControl(this.bagContextMenu);
				this.showControl(10216, true);
				this.refreshStatDeltas();
			}
		}

		// Item shortcuts work only for the player's own pets; everything else goes to the
		// superclass.
		if (GameCanvas.lastItemId == GameCanvas.player.attributes) {
			if (shortcutKey == 2) {
				// In the bag, catalog types 1 and 9 equip, types 2, 6, 7, 8 and 10 are used, and
				// other types do nothing. On an equipment slot or actionsMenu the key unequips.
				if (!this.actionsMenu.getFocused() && (this.focused2 == null || this.focused2.getKind() < 10216 || this.focused2.getKind() > 10222)) {
					if (this.bagContextMenu.getFocused() || this.descriptionLabel.getActive()) {
						Item selectedItem;
						if ((selectedItem = Inventory.getInstance().getItem(this.descriptionLabel.getSelectedIndex())) != null) {
							if (selectedItem.getCatalogType() != 1 && selectedItem.getCatalogType() != 9) {
								if (selectedItem.getCatalogType() == 2 || selectedItem.getCatalogType() == 6 || selectedItem.getCatalogType() == 7 || selectedItem
										.getCatalogType() == 8 || selectedItem.getCatalogType() == 10) {
									this.runMenuAction("1.使用", selectedItem);
								}
							} else {
								this.runMenuAction("1.装备", selectedItem);
							}
						} else {
							UiManager.showError("此位置没有物品!");
						}
					}
				} else {
					// Takes contextSlotKind while actionsMenu has focus, because focused2 then
					// points at the menu.
					this.runMenuAction("1.卸下", this.getEquipmentAt(this.actionsMenu.getFocused() ? this.contextSlotKind : this.focused2.getKind()));
				}
			} else if (shortcutKey == 3) {
				if (!this.actionsMenu.getFocused() && (this.focused2 == null || this.focused2.getKind() < 10216 || this.focused2.getKind() > 10222)) {
					if (this.bagContextMenu.getFocused() || this.descriptionLabel.getActive() || this.skillsList.getActive()) {
						this.runMenuAction("2.查看", Inventory.getInstance().getItem(this.descriptionLabel.getSelectedIndex()));
					}
				} else {
					this.runMenuAction("2.查看", this.getEquipmentAt(this.actionsMenu.getFocused() ? this.contextSlotKind : this.focused2.getKind()));
				}
			} else if (shortcutKey == 4) {
				if (this.bagContextMenu.getFocused() || this.descriptionLabel.getActive()) {
					this.runMenuAction("3.分拆", Inventory.getInstance().getItem(this.descriptionLabel.getSelectedIndex()));
				}
			} else if (shortcutKey == 5) {
				if (this.bagContextMenu.getFocused() || this.descriptionLabel.getActive()) {
					this.runMenuAction("4.喂食", Inventory.getInstance().getItem(this.descriptionLabel.getSelectedIndex()));
				}
			} else if (shortcutKey == 6) {
				if (!Inventory.getInstance().isEmpty()) {
					this.runMenuAction("5.整理", null);
				}
			} else if (shortcutKey == 8) {
				if (!this.bagContextMenu.getFocused() && !this.descriptionLabel.getActive()) {
					if (this.skillsList.getActive()) {
						this.buildSkillList();
					}
				} else {
					Item selectedItem;
					if ((selectedItem = Inventory.getInstance().getItem(this.descriptionLabel.getSelectedIndex())) == null) {
						UiManager.getInstance().showError("此位置没有任何物品.");
					}

					// Only types 7 and 2 whose selected cell type is 0 can go into a quick slot;
					// anything else shows the error and returns to the bag.
					if (selectedItem != null && (selectedItem.getCatalogType() == 7 || selectedItem.getCatalogType() == 2)
							&& this.descriptionLabel.getSelectedType() == 0) {
						this.hideControl(this.bagContextMenu);
						this.buildSkillList();
					} else {
						UiManager.showError("当前无法使用的物品不能设置快捷键");
						this.selectControl(this.descriptionLabel);
					}
				}
			} else if (shortcutKey == 9) {
				if (this.bagContextMenu.getFocused() || this.descriptionLabel.getActive()) {
					this.runMenuAction("8.丢弃", Inventory.getInstance().getItem(this.descriptionLabel.getSelectedIndex()));
				}
			} else {
				super.onLayout(keyCode, shortcutKey, keyState, repeatCount, flags);
			}
		} else {
			super.onLayout(keyCode, shortcutKey, keyState, repeatCount, flags);
		}

		// Any nonzero key refreshes the deltas so they follow the current selection.
		if (this.descriptionLabel != null && shortcutKey != 0) {
			this.refreshStatDeltas();
		}

	}

	/**
	 * 触发刷新
	 */
	public final void onData(Object data) {
		// Bag or equipment changes redraw everything. An ItemData for this pet replaces itemData
		// and clears statCache; ItemData for other pets is ignored.
		if (data instanceof Inventory) {
			this.refreshAll();
		} else if (data instanceof EquipmentManager) {
			this.refreshAll();
		}

		if (data instanceof ItemData) {
			ItemData info;
			if ((info = (ItemData)data).stars == this.itemData.stars) {
				for (int i = 0; i < this.statCache.length; ++i) {
					this.statCache[i] = 0;
				}

				this.itemData = info;
				this.refreshRegion();
			}
		} else if (data instanceof Inventory) {
			this.refreshBag();
		}

	}

	/**
	 * An occupied quick slot is cleared locally and reported. An empty one gets a kind-1 QuickSlot
	 * for the selected skill, is drawn with icon type 88 and is reported with the skill's score.
	 */
	private void toggleShortcut(int index) {
		QuickSlot slot;
		if ((slot = QuickSlot.slots[index]) != null) {
			PacketSender.sendQuickSlot(slot, slot.itemId, 0);
			this.skillsGrid.clearItem(index);
			QuickSlot.slots[index] = null;
		} else {
			QuickSlot.slots[index] = new QuickSlot();
			QuickSlot.slots[index].frame = this.skills[this.skillsList.getSelectedIndex()].draws;
			QuickSlot.slots[index].itemId = this.skills[this.skillsList.getSelectedIndex()].score;
			QuickSlot.slots[index].slotIndex = index;
			QuickSlot.slots[index].kind = 1;
			QuickSlot.slots[index].count = 0;
			this.skillsGrid.setItem(index,
					this.skills[this.skillsList.getSelectedIndex()].draws, GameCanvas.getIconPath(
							88), 0,
					null, -1, null);

			PacketSender.sendQuickSlot(QuickSlot.slots[index],
					this.skills[this.skillsList.getSelectedIndex()].score, 0);
		}

		// Redraws the HUD bar after either change so it shows the new quick slots.
		GameCanvas.getInstance().drawHudBar();
	}

}
