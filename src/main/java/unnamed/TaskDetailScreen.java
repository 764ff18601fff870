/*
 * Shows one task's details (a name line, a goal list, map, exp and hp values and a grid of reward
 * items) and acts on the player's choice. requestTaskDetail (mode 0) or requestTaskAccept (mode 1)
 * sends a request; handleMessage fills the shared PlayerProfile from reply 2812 or 2959 and calls
 * its refresh, and onData redraws the controls when handed that profile. onSelectionChanged then
 * picks an action from mode, the profile's camp and sourceIndex: listing goals to travel to,
 * sending packet 2951, answering an NPC option or opening a reward-choice dialog. pendingItems
 * maps each row of the option list back to its goal.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ixvobex.GameCanvas;
import ixvobex.PacketSender;
import ixvobex.UiManager;

public final class TaskDetailScreen extends ScreenBase {
	/**
	 * Created anew by each loadResources and registered with setCurrent; handleMessage only
	 * appends to its goal list (friends) and reward list (buffs).
	 */
	private PlayerProfile profile;

	/**
	 * Set by requestTaskDetail; 0 sends kinds 17 and 18 straight to the goal list, and camp 3 acts
	 * only when it is above 0.
	 */
	private int sourceIndex = 0;

	private OptionList optionList;

  /**
   * 0 after requestTaskDetail, 1 after requestTaskAccept, 3 after enterCloseMode; modes 0 and 1
   * act on the task, 3 goes back.
   */
  private int mode;

	/**
	 * Goals listed by showOptions, in the same order as the optionList rows, so a selected row
	 * index picks its goal.
	 */
	private Vector pendingItems = new Vector();

	private TextItem titleItem;

	private PageLabel levelLabel;

	private PageLabel expLabel;

	private PageLabel hpLabel;

	private RichTextList descLog;

	private RichTextList rewardLog;

	private RichTextList hintLog;

	private ItemGrid itemGrid;

  public final PlayerProfile getProfile() {
    return this.profile;
  }

  public final boolean loadResources() {
    ((PageLabel)this.findControl(10171)).setText("");
    ((PageLabel)this.findControl(10172)).setText("");
    ((PageLabel)this.findControl(10173)).setText("");
    ((RichTextList)this.findControl(2204)).clear();
    ((RichTextList)this.findControl(10105)).clear();
    // The page labels and logs are emptied before the base load, then each control is looked up
    // again into the fields.
    super.loadResources();
    this.titleItem = (TextItem)this.findControl(10169);
    this.levelLabel = (PageLabel)this.findControl(10171);
    this.expLabel = (PageLabel)this.findControl(10172);
    this.hpLabel = (PageLabel)this.findControl(10173);
    this.descLog = (RichTextList)this.findControl(10105);
    this.itemGrid = (ItemGrid)this.findControl(2209);
    this.itemGrid.setTipRequested(true);
    this.rewardLog = (RichTextList)this.findControl(2204);
    this.hintLog = (RichTextList)this.findControl(2205);
    this.rewardLog.updateFont();
    this.descLog.clear();
    this.rewardLog.clear();
    this.hintLog.clear();
    this.optionList = (OptionList)this.findControl(2211);
    this.bringToFront(this.optionList);
    // A new profile per load, so goals and rewards from an earlier task are not reused.
    this.profile = new PlayerProfile();
    this.profile.setCurrent(this, false);
    // The reward grid stays hidden until onData finds rewards.
    this.hide(2209);
    this.scrollable = false;
    this.selectControl(this.rewardLog);
    this.scrollable = false;
    // Control 99999 is deactivated when no tutorial guide exists or the guide has finished.
    if (GameCanvas.tutorialGuide == null || GameCanvas.tutorialGuide.isFinished()) ((TextItem)this.findControl(99999)).deactivate();
    return true;
  }

  public final void paint(Graphics graphics) {
    super.paint(graphics);
    UiManager.getInstance();
    // The grid's extra layer is drawn only when no other screen is on top.
    if (UiManager.getTopScreen() != null) return;
    this.itemGrid.paintExtra(graphics);
  }

  public final void onSelectionChanged(int kind) {
    // Kinds 17 and 18 act on the task; kind 19 closes the option list or leaves.
    if (kind == 18 || kind == 17) {
      // Outside modes 0 and 1: mode 2 toggles the goal list, mode 3 goes back, any other mode does
      // nothing.
      if (this.mode != 1 && this.mode != 0) {
        if (this.mode == 2) {
          if (!this.optionList.getFocused()) {
            this.showOptions();
            return;
          }

          this.confirmSelection();
          return;
        }

        if (this.mode == 3) {
          UiManager.getInstance().goBack();
          return;
        }

        return;
      }

      // In modes 0 and 1, camp 1 or a zero sourceIndex uses the goal list; camp 2, and camp 3 with
      // sourceIndex above 0, are handled below; other cases do nothing.
      if (this.profile.camp != 1 && this.sourceIndex != 0) {
        if (this.profile.camp != 2) {
          if (this.profile.camp != 3 || this.sourceIndex <= 0) {
            return;
          }

          // Flag 0 (no tag 7 rewards) answers the NPC option at once, reports tutorial event 4 and
          // closes; flag 1 opens dialog 23 to choose among the rewards.
          if (this.profile.flag == 0) {
            PacketSender.sendNpcOption(this.profile.roleId, this.profile.flag, 0);
            if (GameCanvas.tutorialGuide != null) GameCanvas.tutorialGuide.onTaskEvent(this.profile.roleId, 4);
            GameCanvas.player.notifyListeners();
            UiManager.getInstance().openScreen(-1);
            return;
          }

          AssignDialog rewardScreen;
          (rewardScreen = (AssignDialog)UiManager.getInstance().openScreen(23)).setParent(this);
          rewardScreen.setRewards(this.profile.roleId, this.sourceIndex, this.profile.buffs);
          return;
        }

        // Camp 2 sends packet 2951 with the player id and task id, then closes the screen.
        int taskId = this.profile.roleId;
        PacketWriter writer;
        (writer = new PacketWriter()).writeId(2951);
        writer.writeInt(GameCanvas.player.attributes);
        writer.writeInt(taskId);
        writer.send(GameCanvas.connection);
        UiManager.getInstance().openScreen(-1);
        ItemTemplate template;
        // Below level 15, if reply 2812 registered a template for this task, a dialog asks whether
        // to travel now; the template is kept in CountdownDialog.sharedLock for onAction, and the
        // buttons return the bitwise-not of 104 and 101.
        if ((template = GameCanvas.getInstance().findExItem(this.profile.roleId)) != null && GameCanvas.player.level < 15) {
          CountdownDialog dialog;
          (dialog = UiManager.showConfirm(this, template.name, "是否立即开始寻路？", UiManager.bitwiseNot((byte)104), UiManager.bitwiseNot((byte)101))).setLabels("寻路", "取消");
          CountdownDialog.sharedLock = template;
        }

        // Navigation and tutorial event 1 follow in every camp 2 case, whether or not the dialog
        // appeared.
        FriendNavigator.getInstance().navigateTo(this.profile.roleId, true);
        if (GameCanvas.tutorialGuide != null) GameCanvas.tutorialGuide.onTaskEvent(this.profile.roleId, 1);
        return;
      }

      // The first press shows the list; a second press while it has focus travels to the selected
      // goal.
      if (!this.optionList.getFocused()) {
        this.showOptions();
        return;
      }

      this.confirmSelection();
      return;
    }

    if (kind == 19) {
      // With the list open, back only hides it, moving focus from the reward grid to control 2204
      // if needed; otherwise mode 0 calls openScreen(-1) and other modes go back.
      if (this.optionList.getFocused()) {
        this.hide(2211);
        if (this.itemGrid.getFocused()) {
          this.setSelected(2204);
        }
      } else {
        if (this.mode != 0) {
          UiManager.getInstance().goBack();
          return;
        }

        UiManager.getInstance().openScreen(-1);
      }
    }
  }

  public final void onAction(byte action, Widget source) {
    // Action 2 on a focused reward grid shows the selected reward's tooltip, first asking the
    // server for it (reply 2961) when none is loaded; indexes past the reward list are ignored.
    if (action == 2) {
      if (this.itemGrid.getFocused()) {
        int index;
        if ((index = this.itemGrid.getSelectedIndex()) < this.profile.buffs.size()) {
          Item reward;
          if ((reward = (Item)this.profile.buffs.elementAt(index)).tooltip == null) {
            PacketSender.sendRewardDetailRequest(reward.uid);
            UiManager.getInstance();
            UiManager.showMessages("查看物品奖劢", new short[]{2961});
            return;
          }

          UiManager.getInstance();
          UiManager.showPagedList(reward.getTooltip(), this);
        }

        return;
      }
    } else if (action == 1) {
      this.confirmSelection();
    } else if (UiManager.isNegativeByte(action) && 104 == UiManager.bitwiseNot(action)) {
      ItemTemplate template = (ItemTemplate)CountdownDialog.sharedLock;
      FriendNavigator.getInstance().moveTo(template.defense, template.quality, template.durability);
    }
  }

  private void confirmSelection() {
    int selected = this.optionList.getSelectedIndex();
    // A selection beyond the listed goals is ignored; otherwise the goal's defense, quality and
    // durability go to moveTo and the screen closes.
    if (this.pendingItems.size() > selected) {
      ItemTemplate target = (ItemTemplate)this.pendingItems.elementAt(selected);
      FriendNavigator.getInstance().moveTo(target.defense, target.quality, target.durability);
      UiManager.getInstance().openScreen(-1);
    }

  }

  /**
   * Both replies 2812 and 2959 are awaited; mode 0 sends the next kind 17 or 18 selection through
   * the task logic.
   */
  public final void requestTaskDetail(int sourceIndex, int detailType) {
    this.sourceIndex = sourceIndex;
    PacketSender.sendNpcOption(GameCanvas.player.attributes, sourceIndex, detailType);
    UiManager.showMessages("请求任务详情", new short[]{2812, 2959});
    this.mode = 0;
  }

  /**
   * Packet 2958 carries the player id, sourceId and option, and only reply 2959 is awaited;
   * sourceIndex keeps its earlier value.
   */
  public final void requestTaskAccept(int sourceId, int option) {
    int selectedOption = option;
    PacketWriter writer;
    (writer = new PacketWriter()).writeId(2958);
    writer.writeInt(GameCanvas.player.attributes);
    writer.writeInt(sourceId);
    writer.writeInt(selectedOption);
    writer.send(GameCanvas.connection);
    UiManager.showMessages("请求任务详情", new short[]{2959});
    this.mode = 1;
  }

  public final void onData(Object changed) {
    if (changed != this.profile) return;
    this.descLog.clear();
    // The name log is sized to its one line "[status]nickname" plus 4 pixels.
    this.descLog.width = this.font.stringWidth("[" + this.profile.status + "]" + this.profile.nickname) + 4;
    this.descLog.updateFont();
    this.descLog.addItem(RichText.colorTag(this.descLog.frameColor) + "[" + this.profile.status + "]" + this.profile.nickname);
    this.rewardLog.clear();
    this.rewardLog.addItem(RichText.colorTag(5456437) + this.profile.guildName);
    String text = RichText.colorTag(5456437);
    // A non-empty goal list gets a heading line; an empty one gives the reward log and control
    // 10103 another 60 pixels; a null list leaves the hint text as just the colour tag.
    if (this.profile.friends != null) {
      if (this.profile.friends.size() > 0) text = text + "目标:" + RichText.colorTag(16711680) + "NEWLINE";
      else {
        this.rewardLog.height += 60;
        this.rewardLog.updateFont();
        this.findControl(10103).height += 60;
      }

      // Each goal adds one line ending in the NEWLINE marker: kind 8 adds its attack value, kinds
      // 1 and 2 add "(price/attack)", e.g. 3 and 10 give "(3/10)".
      for(int i = 0; i < this.profile.friends.size(); ++i) {
        ItemTemplate goal = (ItemTemplate)this.profile.friends.elementAt(i);
        String line = text + goal.description;
        if (goal.level == 8) line = line + goal.attack;
        else if (goal.level == 1 || goal.level == 2) line = line + "(" + goal.price + "/" + goal.attack + ")";
        text = line + "NEWLINE";
      }
    }

    // The suffix is added when profile.flag is 1, which handleMessage sets on a tag 7 reward.
    this.titleItem.setText("任务奖励：" + (this.profile.flag == 1 ? "[可选]" : ""));
    this.levelLabel.setText(String.valueOf(this.profile.mapId));
    this.expLabel.setText(String.valueOf(this.profile.exp));
    this.hpLabel.setText(String.valueOf(this.profile.hp));
    this.hintLog.clear();
    this.hintLog.addItem(text);
    // With rewards the grid is filled, shown and made scrollable and the reward log is selected;
    // without them the reward log's up and down keys are set to -1.
    if (this.profile.buffs.size() > 0) {
      this.fillRewardGrid();
      this.showControl(2209, true);
      this.scrollable = true;
      this.setSelected(this.rewardLog.getKind());
      return;
    }

    this.rewardLog.upKeyCode = -1;
    this.rewardLog.downKeyCode = -1;
  }

  private void fillRewardGrid() {
    // Each label is the reward name in the palette colour for its quality, sized to the name width
    // plus 10; only catalog types 1 and 9 pass that colour as the item colour, others pass -1.
    this.itemGrid.releaseItems();

    for(int i = 0; i < this.profile.buffs.size(); ++i) {
      Item reward = (Item)this.profile.buffs.elementAt(i);
      int width = this.font.stringWidth(reward.name) + 10;
      RichText layout = RichText.create(RichText.colorTag(GameConfig.palette[reward.quality]) + reward.name, width);
      this.itemGrid.setItem(i, reward.templateId, GameCanvas.getIconPath((int)reward.catalogType), reward.grade, layout, reward.getCatalogType() == 1 || reward.getCatalogType() == 9 ? GameConfig.palette[reward.quality] : -1, reward);
    }
  }

  private void showOptions() {
    this.optionList.clear();
    int count = this.profile.friends.size();
    this.pendingItems.removeAllElements();
    int maxWidth = 0;

    for(int i = 0; i < count; ++i) {
      ItemTemplate goal;
      // Goals with no description are left out of both the list and pendingItems, keeping the two
      // aligned.
      if ((goal = (ItemTemplate)this.profile.friends.elementAt(i)).description != null && !goal.description.equals("")) {
        String label = goal.description + "(" + goal.iconKey + ")";
        String text = label + goal.quality + "," + goal.durability;
        // Row width is 15 plus the text width; the widest row sets the list width.
        int width = 15 + this.font.stringWidth(goal.description + "(" + goal.iconKey + ")" + goal.quality + "," + goal.durability);
        if (maxWidth < width) maxWidth = width;
        this.optionList.addCustomItem(RichText.create(text, width));
        this.pendingItems.addElement(goal);
      }
    }

    this.optionList.width = maxWidth + this.optionList.getContentWidth() + 4;
    // Height counts all goals, including those left out, and the list is centred against
    // GameConfig.boardWidth and GameConfig.screenWidth before sizeToItems runs.
    this.optionList.height = this.optionList.itemHeight * count + this.optionList.getContentWidth();
    this.optionList.left = (GameConfig.boardWidth - this.optionList.width) / 2;
    this.optionList.top = (GameConfig.screenWidth - this.optionList.height) / 2;
    this.optionList.setFlag(1024, true);
    this.optionList.sizeToItems();
    this.optionList.updateFont();
    this.showControl(2211, true);
  }

  /**
   * Returns false for any command other than 2812 and 2959.
   */
  public final boolean handleMessage(PacketReader reader) {
    PlayerProfile task = this.profile;
    PacketReader input = reader;
    boolean handled = true;
    switch(reader.getCommand()) {
    // Reply 2812: task id, rank, task type, name, status, camp and a text line, then a count of
    // tagged reward fields.
    case 2812:
      task.roleId = input.readInt();
      task.rank = input.readByte();
      short taskType = input.readShort();
      task.nickname = input.readString();
      task.status = input.readByte();
      task.camp = input.readByte();
      task.guildName = input.readString();
      byte count = input.readByte();

      // Tags: 1 map id, 2 exp, 6 hp, 3 a reward item, 7 a reward item that also sets flag to 1;
      // any other tag reads nothing further.
      for(int i = 0; i < count; ++i) {
        byte tag;
        switch(tag = input.readByte()) {
        case 1:
          task.mapId = input.readShort();
          break;
        case 2:
          task.exp = input.readInt();
          break;
        case 3:
          Item reward;
          (reward = new Item()).readBasicInfo(input);
          task.buffs.addElement(reward);
          break;
        case 6:
          task.hp = input.readShort();
          break;
        case 7:
          task.flag = 1;
          (reward = new Item()).readBasicInfo(input);
          task.buffs.addElement(reward);
        }
      }

      ItemTemplate template;
      (template = new ItemTemplate()).count = task.roleId;
      template.name = task.nickname;
      template.slot = (short)task.rank;
      template.level = taskType;
      // A positive byte announces a location as an int and two shorts; a nonzero weight is
      // followed by two more shorts, otherwise both stay 0.
      if (input.readByte() > 0) {
        template.defense = input.readInt();
        template.quality = input.readShort();
        template.durability = input.readShort();
      }

      template.weight = input.readInt();
      if (template.weight != 0) {
        template.maxStack = input.readShort();
        template.rarity = input.readShort();
      } else {
        template.maxStack = 0;
        template.rarity = 0;
      }

      // Registering with GameCanvas lets onSelectionChanged find this template again by task id
      // through findExItem.
      if (GameCanvas.tutorialGuide != null) GameCanvas.tutorialGuide.registerTask(task.roleId, template);
      GameCanvas.getInstance().registerExItem(template);
      task.refresh();
      break;
    // Reply 2959 starts with a skipped byte, then the 2812 header without the task type, then the
    // goal list.
    case 2959:
      input.readByte();
      task.roleId = input.readInt();
      task.rank = input.readByte();
      task.nickname = input.readString();
      task.status = input.readByte();
      task.camp = input.readByte();
      task.guildName = input.readString();
      count = input.readByte();

      for(int i = 0; i < count; ++i) {
        ItemTemplate goal;
        (goal = new ItemTemplate()).level = (short)input.readByte();
        input.readByte();
        if (goal.level == 8) goal.attack = input.readShort();
        else if (goal.level == 1 || goal.level == 2) {
          goal.description = input.readString();
          goal.price = input.readByte() & 255;
          goal.attack = input.readByte() & 255;
          goal.defense = input.readInt();
          goal.iconKey = input.readString();
          goal.quality = input.readShort();
          goal.durability = input.readShort();
        } else if (goal.level == 32) {
          goal.description = input.readString();
          goal.defense = input.readInt();
          goal.iconKey = input.readString();
          goal.quality = input.readShort();
          goal.durability = input.readShort();
        } else if (goal.level == 4) {
          goal.description = input.readString();
          goal.defense = input.readInt();
          goal.iconKey = input.readString();
          goal.quality = input.readShort();
          goal.durability = input.readShort();
        }

        task.friends.addElement(goal);
      }

      // A nonzero state adds one more goal with text and a location, listed after the others.
      task.state = input.readByte();
      if (task.state != 0) {
        ItemTemplate extraGoal;
        (extraGoal = new ItemTemplate()).description = input.readString();
        extraGoal.defense = input.readInt();
        extraGoal.iconKey = input.readString();
        extraGoal.quality = input.readShort();
        extraGoal.durability = input.readShort();
        task.friends.addElement(extraGoal);
      }

      // The same tagged reward list as in 2812 ends the reply.
      count = input.readByte();

      for(int i = 0; i < count; ++i) {
        byte tag;
        switch(tag = input.readByte()) {
        case 1:
          task.mapId = input.readShort();
          break;
        case 2:
          task.exp = input.readInt();
          break;
        case 3:
          Item reward;
          (reward = new Item()).readBasicInfo(input);
          task.buffs.addElement(reward);
          break;
        case 6:
          task.hp = input.readShort();
          break;
        case 7:
          task.flag = 1;
          (reward = new Item()).readBasicInfo(input);
          task.buffs.addElement(reward);
        }
      }

      task.refresh();
      break;
    default:
      handled = false;
    }

    return handled;
  }

  /**
   * Mode 3 makes the next kind 17 or 18 selection go back; the code argument is not read.
   */
  public final void enterCloseMode(int code) {
    this.mode = 3;
  }
}
