/*
 * Runs the companion evolution screen: loadResources blanks and disables its controls, fills a
 * three-entry evolution menu and passes codes 2818 and 4607 to UiManager.showMessages. A 2818
 * packet in handleMessage fills the shared fields (type, item, levels, bonus, rate, cost) and
 * calls refreshInfo to redraw the item slots and texts. Picking a menu entry stores chosenType and
 * opens a confirm dialog. onAction then checks silver, sends packet 4626 with the player id,
 * selectedType and chosenType, and makes the same showMessages call again. setPet supplies the
 * companion whose label and classIndex the texts use.
 */
package unnamed;

import ixvobex.GameCanvas;
import ixvobex.UiManager;

public final class EvolutionPanel extends ScreenBase {

	/**
	 * Stays -1 until a 2818 packet arrives, and isCoinSufficient refuses to send while it is -1.
	 */
	private byte selectedType = (byte) -1;

	/**
	 * Raw value that refreshInfo divides by 100 and shows as a whole percent, so 1250 shows as
	 * 12%.
	 */
	private short attackBonus;

	private short successRate;

	private int coinCost;

	private byte failLevel;

	private byte currentLevel;

	private Companion pet;

	/**
	 * 0 is normal, 2 is level-keeping and 1 is lucky. It is the byte sent in packet 4626 and the
	 * index getItemName uses, and only onSelectionChanged sets it.
	 */
	private byte chosenType;

	/**
	 * -1 means no item yet, so refreshInfo leaves both item slots unchanged.
	 */
	private int itemId = -1;

	public final boolean loadResources() {
		super.loadResources();

		titleVisible = true;

		((PageLabel) findControl(10141)).setText("");
		((PageLabel) findControl(10144)).setText("");
		((TextItem) findControl(1413)).setText("");
		((TextItem) findControl(1414)).setText("");
		((PageLabel) findControl(1417)).setText("");
		((TextItem) findControl(1416)).setText("");
		hide(1423);

		findControl(10141).deactivate();
		findControl(10142).deactivate();
		findControl(10144).deactivate();
		findControl(10138).deactivate();
		findControl(1415).deactivate();
		findControl(1428).deactivate();
		findControl(1417).deactivate();
		findControl(1418).deactivate();

		leftLabel = (TextItem) findControl(1413);
		rightLabel = (TextItem) findControl(1414);
		normalSlot = (ItemGrid) findControl(1411);
		secondarySlot = (ItemGrid) findControl(1412);

		leftLabel.left -= 30;
		rightLabel.left -= 30;
		findControl(1416).left += 30;

		title = "伙伴进化";
		leftFrame = 17;

		((TextItem) findControl(10214)).setText("");

		evolveMenu = (OptionList) findControl(1426);
		evolveMenu.clear();
		evolveMenu.addItem("普通进化");
		evolveMenu.addItem("保级进化");
		evolveMenu.addItem("幸运进化");
		evolveMenu.sizeToLabels();
		bringToFront(evolveMenu);
		((TextItem) findControl(10214)).top -= 10;

		// onAction makes the same call after each evolution request.
		UiManager.showMessages("", new short[] { 2818, 4607 });

		return true;
	}

	public final void onSelectionChanged(int i) {
		if (i == 18 || i == 17) {
			invalidate();
			if (evolveMenu.getFocused()) {
				EvolutionPanel evo = this;
				String selected = evo.evolveMenu.getSelectedItem();
				evo.invalidate();
				// Menu order and chosenType differ: the second entry maps to 2 and the third to 1,
				// which matches getItemName's stone choice. Each dialog's confirm code is
				// bitwiseNot of 1, 2 or 3, and the other button's code is bitwiseNot of 4.
				if (selected.equals("普通进化")) {
					evo.chosenType = 0;
					UiManager.showConfirm(
							evo,
							"道具消耗确认",
							"普通进化——消耗" + evo.getItemName(0)
									+ "和" + evo.coinCost
									+ "银币。确实要进化吗？",
							UiManager.bitwiseNot((byte) 1),
							UiManager.bitwiseNot((byte) 4));
				} else if (selected.equals("保级进化")) {
					evo.chosenType = 2;
					UiManager.showConfirm(
							evo,
							"道具消耗确认",
							"保级进化——消耗" + evo.getItemName(2)
									+ "和" + evo.coinCost
									+ "银币。确实要进化吗？",
							UiManager.bitwiseNot((byte) 2),
							UiManager.bitwiseNot((byte) 4));
				} else if (selected.equals("幸运进化")) {
					evo.chosenType = 1;
					UiManager.showConfirm(
							evo,
							"道具消耗确认",
							"幸运进化——消耗" + evo.getItemName(1)
									+ "和" + evo.coinCost
									+ "银币。确实要进化吗？",
							UiManager.bitwiseNot((byte) 3),
							UiManager.bitwiseNot((byte) 4));
				}
				// The menu closes while the dialog is up, and the choice lives on in chosenType.
				evolveMenu.deactivate();
			} else {
				// The first 17/18 press only shows the menu. A second press, with the menu
				// focused, opens the confirm dialog.
				showControl(evolveMenu, true);
			}
		} else if (i == 19) {
			// Code 19 closes an open menu first, and it leaves the screen only when the menu is
			// not focused.
			if (!evolveMenu.getFocused())

				UiManager.getInstance().goBackAndRefresh();
			else
				evolveMenu.deactivate();
		}
		invalidate();
	}

	public final void onAction(byte b, Widget clickable1) {
		// Dialog results arrive as negative bytes. Undoing bitwiseNot gives the button, and any
		// choice except 4 goes ahead. The request uses chosenType, not the button value.
		if (UiManager.isNegativeByte(b)) {
			byte choice;
			if ((choice = UiManager.bitwiseNot(b)) != 4) {
				EvolutionPanel evo = this;
				if (evo.isCoinSufficient(evo.coinCost)) {
					int playerId = GameCanvas.player.attributes;
					byte type = this.selectedType;
					byte mode = this.chosenType;
					PacketWriter writer;
					(writer = new PacketWriter())
							.writeId((short) 4626);
					writer.writeInt(playerId);
					writer.writeByte(type);
					writer.writeByte(mode);
					writer.send(GameCanvas.connection);
					UiManager.showMessages("", new short[] { 2818,
							4607 });
				}
			}
		} else if (b == 1)
			onSelectionChanged(18);
	}

	// False when coins are short (with an error shown) or no evolution data has arrived yet
	private boolean isCoinSufficient(int cost) {

		int coin = GameCanvas.player.getOwner().silver;
		if (coin < cost) {
			UiManager.showError("银币不足！");
			return false;
		}
		return selectedType != -1;
	}

	public final void setPet(Companion t) {
		this.pet = t;

		refreshInfo();
	}

	private void refreshInfo() {
		invalidate();

		if (itemId != -1) {
			normalSlot.setItem(0, itemId, GameCanvas.getIconPath(8), 1, null, -1, null);
			secondarySlot.setItem(0, itemId, GameCanvas.getIconPath(8), 1,
					null, -1, null);
		}

		// The left label shows the current level and the right one the next level, so level 3
		// reads +3 and +4.
		if (pet != null) {
			leftLabel.setRichText(RichText.create(
					RichText.colorTag(16777215)
							+ pet.label
							+ RichText.fontTag(80)
							+ "进化+" + this.currentLevel,
					240));

			rightLabel.setRichText(RichText.create(
					RichText.colorTag(16777215)
							+ pet.label
							+ RichText.fontTag(80)
							+ "进化+" + (this.currentLevel + 1),
					240));
		}

		((TextItem) findControl(1416))
				.setText("提升全属性" + this.attackBonus / 100 + "%");

		TextItem info = (TextItem) findControl(10214);
		EvolutionPanel evo = this;
		// Integer division drops fractions, so a successRate of 7550 shows as 75%. The penalty
		// line says the level is kept when failLevel equals currentLevel, and otherwise names the
		// level it falls to. The item uses index 0, so no stone is listed here.
		info.setRichText(RichText.create(new StringBuffer()
				.append("成功率：")
				.append(evo.successRate / 100)
				.append("%")
				.append("消耗银币：")
				.append(evo.coinCost)
				.append("NEWLINE")
				.append("消耗道具：")
				.append(evo.getItemName(0))
				.append("NEWLINE")
				.append("失败惩罚：")
				.append(evo.currentLevel == evo.failLevel ? "保持原级"
						: "失败掉为：" + evo.failLevel + "级").toString(), 235));
	}

	public final boolean handleMessage(PacketReader reader) {
		switch (reader.getCommand()) {
		case 2818:
			// Fields must be read in exactly this order. The short after attackBonus is read and
			// discarded to keep the reads aligned.
			this.selectedType = reader.readByte();
			this.itemId = (short) (reader.readShort());
			this.currentLevel = reader.readByte();

			this.attackBonus = (short) (reader.readShort());
			reader.readShort();

			this.successRate = (short) (reader.readShort());
			this.coinCost = (int) (reader.readInt());
			this.failLevel = reader.readByte();
			refreshInfo();
			// true tells the caller the packet was used, and every other command returns false.
			return true;
		default:
			return false;
		}
	}

	private String getItemName(int i)// 消耗道具名
	{
		String string = "";

		// classIndex picks the potion tier: 0–2 low, 3–5 middle, 6–8 high. Any other value leaves
		// the base name empty. This dereferences pet, so setPet must have run first.
		switch (this.pet.classIndex) {
		case 0:
		case 1:
		case 2:
			string = "低级进化药";
			break;
		case 3:
		case 4:
		case 5:
			string = "中级进化药";
			break;
		case 6:
		case 7:
		case 8:
			string = "高级进化药";
			break;
		}
		// 2 appends the level-keeping stone, 1 appends the luck stone, and 0 appends nothing.
		if (i == 2) {
			string += "，进化保级石";
		} else if (i == 1) {
			string += "，进化幸运石";
		}
		return string;
	}

	private ItemGrid normalSlot;
	private ItemGrid secondarySlot;
	private TextItem leftLabel;
	private TextItem rightLabel;

	private OptionList evolveMenu;
}
