/*
 * Shows one of two lists in a single option list: the player's pets (reply 4604) or a ranking or
 * social list (reply 4104, subtypes 1 to 5). Header controls 10159, 10066, 10161, 10160 and 10163
 * give each column's left edge and width, and every row is a RichText whose locate tags place its
 * cells under those headers. Parallel arrays indexed by list row keep the id, name and, for pets,
 * icon, satiety, level, flags and type. Choosing a row opens popup 1908, whose entries send
 * requests. Replies 4606, 4609 and 4638 then redraw rows or the count line.
 */
package unnamed;

import ixvobex.GameCanvas;
import ixvobex.MyMIDlet;
import ixvobex.PacketSender;
import ixvobex.UiManager;

public final class PartnerAndRankingScreen extends ScreenBase
{
  /**
   * Holds the pet count line, or in ranking modes the player's own row built by addInfoRow.
   */
  private TextItem infoLabel;
  private OptionList memberList;
  /**
   * Parallel arrays indexed by list row. 4604 sizes them all to 8, while 4104 subtypes 3 to 5
   * replace only memberIds and memberNames with 50-entry arrays.
   */
  private int[] memberIds;
  private short[] memberIcons;
  private byte[] memberStates;
  private byte[] memberTypes;
  private byte[] memberLevels;
  private byte[] memberFlags;
  private String[] memberNames;
  private OptionList actionMenu;
  /**
   * executeAction shows the pet menu when this is 5, which it becomes after a 4604 list, and the
   * social menu for 1 to 4.
   */
  private byte menuMode = 1;
  /**
   * Row of the pet currently summoned. 4606 uses it to redraw that row as resting when another pet
   * is summoned.
   */
  private byte selectedIndex;
  /**
   * Kept so that 4638, which carries only the new capacity, can rebuild the count text.
   */
  private byte petCount = 0;
  /**
   * Cleared by 4104 subtype 5, after which neither action 1 nor selection 18 opens the popup.
   */
  private boolean actionsEnabled = true;

  public final boolean loadResources()
  {
    this.titleVisible = true;
    this.infoLabel = ((TextItem)findControl(3508));
    this.memberList = ((OptionList)findControl(2708));
    this.memberList.clear();
    this.actionMenu = ((OptionList)findControl(1908));
    // Raised above the list so the popup draws over the rows.
    bringToFront(this.actionMenu);
    setSelected(2708);
    return super.loadResources();
  }

  public final void onAction(byte action, Widget widget)
  {
    byte code;
    int id;
    PacketWriter writer;
    // Negative codes are bitwise-nots of confirm button codes. The 扩建 confirm in executeAction
    // passes ~1 and ~2, and code 1 sends expand request 4637 with the player id, then waits for
    // 4638 and 4607.
    if (UiManager.isNegativeByte(action)) {
      switch (code = UiManager.bitwiseNot(action)) {
      case 1:
        id = GameCanvas.player.attributes;
        writer = new PacketWriter();
        writer.writeId(4637);
        writer.writeInt(id);
        writer.send(GameCanvas.connection);
        UiManager.showMessages("", new short[] { 4638, 4607 });
        break;
      }
    }
    else if (action == 3) {
      // Sends release request 4608 for the selected row. The pet id is narrowed to the slot byte
      // the request carries, and reply 4609 removes the row.
      byte slot = (byte)this.memberIds[this.memberList.getSelectedIndex()];
      writer = new PacketWriter();
      writer.writeId(4608);
      writer.writeInt(GameCanvas.player.attributes);
      writer.writeByte2(slot);
      writer.send(GameCanvas.connection);
      UiManager.showMessages("解除", new short[] { 4609, 4607 });
    }
    else
    {
      // While the popup is closed, action 1 opens it. Once it has focus, action 1 runs the chosen
      // entry.
      if (!this.actionMenu.getFocused()) {
        if (action == 1)
          if (this.memberList == null) {
            UiManager.showError("没有宠物！");
          } else if (this.actionsEnabled)
            showActionMenu();
        return;
      }
      if (action == 1)
        executeAction();
    }
  }

  public final void onSelectionChanged(int selection)
  {
    // Selection 18 works like action 1: it runs the open popup's entry or opens the popup.
    // Selection 19 closes the popup back to the list, or leaves the screen when the popup is not
    // open.
    if (selection == 18) {
      if (this.actionsEnabled)
        if (this.actionMenu.getFocused()) {
          executeAction();
        }
        else if (this.memberList != null)
          showActionMenu();
        else
          UiManager.showError("没有宠物！");
    }
    else if (selection == 19) {
      if (!this.actionMenu.getFocused()) {
        UiManager.getInstance().openScreen(-1);
        return;
      }
      hide(1908);
      setSelected(2708);
    }
  }

  public final boolean handleMessage(PacketReader reader)
  {
    short command;
    byte subType;
    int unitId;
    BattleUnit target;
    switch (command = reader.getCommand()) {
    // Layout: byte capacity, byte count, then per pet byte id, short icon, String name, byte
    // satiety (shown as n/99), byte active, short exp, short maxExp, byte type, byte level, byte
    // flags. Pets past the eighth are still read so the reader stays aligned, but they are neither
    // stored nor listed.
    case 4604:
      GameCanvas.lastItemId = GameCanvas.player.attributes;
      this.memberIds = new int[8];
      this.memberNames = new String[8];
      this.memberIcons = new short[8];
      this.memberStates = new byte[8];
      this.memberTypes = new byte[8];
      this.memberLevels = new byte[8];
      this.memberFlags = new byte[8];
      this.menuMode = 5;
      this.title = "伙伴";
      // Relabels the header for the pet columns. The lefts set here (60, 142, 200) are the
      // positions buildMemberRow later measures from.
      findControl(10066).setFocused(false);
      ((TextItem)findControl(10159)).setText("形象");
      findControl(10161).left = 60;
      ((TextItem)findControl(10161)).setText("名称");
      findControl(10161).setLeft(findControl(10161).width / 2);
      findControl(10160).left = 142;
      ((TextItem)findControl(10160)).setText("饱食");
      findControl(10163).left = 200;
      ((TextItem)findControl(10163)).setText("状态");
      findControl(10163).setFocused(true);
      this.actionMenu.clear();
      this.actionMenu.setItems(new String[] { "招出/回", "属性", "装配", "派遣", "解除", "扩建" });
      byte capacity = reader.readByte();
      byte count = reader.readByte();
      this.petCount = count;
      this.infoLabel.setText(count + "/" + capacity + "(" + "宠物个数" + "/" + "宠物栏个数" + ")");
      for (int i = 0; i < count; i++) {
        byte id = reader.readByte();
        short icon = reader.readShort();
        String name = reader.readString();
        byte hp = reader.readByte();
        byte active = reader.readByte();
        short exp = reader.readShort();
        short maxExp = reader.readShort();
        byte type = reader.readByte();
        byte level = reader.readByte();
        byte flags = reader.readByte();
        if (i >= this.memberIds.length) {
          continue;
        }
        this.memberIds[i] = id;
        this.memberNames[i] = name;
        this.memberIcons[i] = icon;
        this.memberStates[i] = hp;
        this.memberLevels[i] = level;
        this.memberFlags[i] = flags;
        this.memberTypes[i] = type;
        // The last pet with a non-zero active byte becomes selectedIndex. With none active it
        // keeps its earlier value, 0 at first.
        if (active != 0) {
          this.selectedIndex = (byte)i;
        }
        this.memberList.addCustomItem(buildMemberRow(icon, name, hp, active)); }
      break;
    case 4606:
      // Layout: int unit id, byte pet id, byte effect flag. Only when the flag is non-zero and the
      // unit is found do byte direction frames, String effect name, byte frame count, byte
      // interval and one more byte follow.
      unitId = reader.readInt();
      byte effectType = reader.readByte();
      byte hasEffect = reader.readByte();
      target = (BattleUnit)EntityManager.getInstance().findById(unitId);
      boolean isActive = hasEffect != 0;
      if (target != null) {
        if (isActive) {
          byte directionFrames = reader.readByte();
          String effectName = reader.readString();
          byte frameCount = reader.readByte();
          byte interval = reader.readByte();
          target.castSkill(effectName, hasEffect, frameCount, directionFrames, interval, reader.readByte(), effectType);
        } else {
          target.clearSkillEffect();
        }
      }
      // Only the player's own summon changes the list, and each changed row is redrawn by removing
      // it and reinserting it at the same index. On a summon the previous pet's row is redrawn as
      // resting first and selectedIndex moves; on a recall only this pet's row changes.
      if (unitId == GameCanvas.player.attributes) {
        byte memberIndex = findMemberIndex(effectType);
        if (memberIndex != -1) {
          // the previously summoned pet goes back to rest
          if (isActive) {
            this.memberList.removeItem(this.selectedIndex);
            this.memberList.insertItem(buildMemberRow(this.memberIcons[this.selectedIndex], this.memberNames[this.selectedIndex], this.memberStates[this.selectedIndex], (byte)0), this.selectedIndex);
            this.selectedIndex = (byte)memberIndex;
          }
          this.memberList.removeItem(memberIndex);
          this.memberList.insertItem(buildMemberRow(this.memberIcons[memberIndex], this.memberNames[memberIndex], this.memberStates[memberIndex], (byte)(isActive ? 1 : 0)), memberIndex);
        }
      }
      break;
    case 4104:
      // Subtypes 1 and 2 list rows without storing ids, subtype 1 adding an unsigned short value
      // column. Subtypes 3 and 4 keep each row's int id and name for the social actions, 4 adding
      // an int kill count. Subtype 5 lists guilds with short kills and short deaths and turns the
      // popup off.
      switch (subType = reader.readByte())
      {
      case 3:
        this.memberIds = new int[50];
        this.memberNames = new String[50];
        findControl(10163).setFocused(false);
        // Each subtype first shows the player's own row in infoLabel. The leading int becomes the
        // rank cell, and 0 shows 无.
        addInfoRow(reader.readInt(), GameCanvas.player.unitType, ((PlayerInfo)GameCanvas.player).label, GameCanvas.player.level, -1);
        byte byteCount = reader.readByte();
        for (int i = 0; i < byteCount; i++) {
          int memberId = reader.readInt();
          byte memberIcon = reader.readByte();
          byte memberLevel = reader.readByte();
          String memberName = reader.readString();
          if (i >= this.memberIds.length) {
            continue;
          }
          this.memberIds[i] = memberId;
          this.memberNames[i] = memberName;
          // Rows are numbered from 1, because rank 0 would print 无.
          addMemberRow(i + 1, memberIcon, memberName, memberLevel, -1); }
        break;
      case 4:
        ((TextItem)findControl(10163)).setText("击杀");
        this.memberIds = new int[50];
        this.memberNames = new String[50];
        findControl(10163).setFocused(true);
        addInfoRow(reader.readInt(), GameCanvas.player.unitType, ((PlayerInfo)GameCanvas.player).label, GameCanvas.player.level, -1);
        byte byteCount2 = reader.readByte();
        for (int i = 0; i < byteCount2; i++) {
          int memberId = reader.readInt();
          byte memberIcon = reader.readByte();
          byte memberLevel = reader.readByte();
          int memberValue = reader.readInt();
          String memberName = reader.readString();
          if (i >= this.memberIds.length) {
            continue;
          }
          this.memberIds[i] = memberId;
          this.memberNames[i] = memberName;
          addMemberRow(i + 1, memberIcon, memberName, memberLevel, memberValue); }
        break;
      case 5:
        this.actionsEnabled = false;
        ((TextItem)findControl(10066)).deactivate();
        ((TextItem)findControl(10161)).setText("公会名称");
        ((TextItem)findControl(10161)).left -= 16;
        ((TextItem)findControl(10160)).setText("击杀");
        ((TextItem)findControl(10163)).setText("被杀");
        this.memberIds = new int[50];
        this.memberNames = new String[50];
        findControl(10163).setFocused(true);
        reader.readInt();
        int sessionCount = reader.readByte();
        for (int i = 0; i < sessionCount; i++) {
          int sessionId = reader.readInt();
          String sessionName = reader.readString();
          short sessionLevel = reader.readShort();
          short sessionValue = reader.readShort();
          if (i >= this.memberIds.length) {
            continue;
          }
          this.memberIds[i] = sessionId;
          this.memberNames[i] = sessionName;
          addMemberRow(i + 1, (byte)0, sessionName, sessionLevel, sessionValue); }
        // Subtype 5 read and dropped the leading int, and the info line is emptied instead of
        // showing a player row.
        this.infoLabel.setRichText(RichText.create("", 0));
        break;
      case 1:
        unitId = reader.readInt();
        int powerLevel = reader.readShort() & 0xFFFF;
        addInfoRow(unitId, GameCanvas.player.unitType, ((PlayerInfo)GameCanvas.player).label, GameCanvas.player.level, powerLevel);
        byte rowCount = reader.readByte();
        for (int i = 0; i < rowCount; i++) {
          byte rowIcon = reader.readByte();
          byte rowLevel = reader.readByte();
          byte rowFlags = reader.readByte();
          int rowValue = reader.readShort() & 0xFFFF;
          String rowName = reader.readString();
          addMemberRow(i + 1, rowIcon, rowName, rowLevel, rowValue); }
        break;
      case 2:
        addInfoRow(reader.readInt(), GameCanvas.player.unitType, ((PlayerInfo)GameCanvas.player).label, GameCanvas.player.level, -1);
        byte memberCount = reader.readByte();
        for (int i = 0; i < memberCount; i++) {
          byte memberIconValue = reader.readByte();
          byte memberLevelValue = reader.readByte();
          byte memberValueFlags = reader.readByte();
          String memberNameValue = reader.readString();
          addMemberRow(i + 1, memberIconValue, memberNameValue, memberLevelValue, -1); } break;
      }
      // After any subtype the popup holds the four social actions that executeAction matches by
      // text.
      this.actionMenu.clear();
      this.actionMenu.setItems(new String[] { "添加好友", "私聊", "邀请入会", "邀请组队" });
      break;
    case 4609:
      // Carries the released pet's byte id. When the removed row lay above the summoned one,
      // selectedIndex steps back by one so it still points at that pet.
      byte index = findMemberIndex(reader.readByte());
      if (index < 0) {
        break;
      }
      this.memberList.removeItem(index);
      if (index < this.selectedIndex)
        this.selectedIndex--;
      // Entries after the removed row move up one and the last slot is zeroed. For example,
      // removing row 2 of 8 moves rows 3 to 7 into 2 to 6 and clears 7, whose id 0 then marks it
      // empty.
      int memberSlots = Math.min(this.memberIds.length, this.memberIcons.length);
      // shift the following entries down and clear the last slot
      for (int i = index; i < memberSlots; i++)
        if (i != memberSlots - 1) {
          this.memberIds[i] = this.memberIds[(i + 1)];
          this.memberNames[i] = this.memberNames[(i + 1)];
          this.memberIcons[i] = this.memberIcons[(i + 1)];
          this.memberStates[i] = this.memberStates[(i + 1)];
          this.memberLevels[i] = this.memberLevels[(i + 1)];
          this.memberFlags[i] = this.memberFlags[(i + 1)];
          this.memberTypes[i] = this.memberTypes[(i + 1)];
        }
        else {
          this.memberIds[i] = 0;
          this.memberNames[i] = "";
          this.memberIcons[i] = 0;
          this.memberStates[i] = 0;
          this.memberLevels[i] = 0;
          this.memberFlags[i] = 0;
          this.memberTypes[i] = 0;
        }
      break;
    case 4638:
      // The new capacity after an expand; the pet count is unchanged.
      byte updatedCapacity = reader.readByte();
      this.infoLabel.setText(this.petCount + "/" + updatedCapacity + "(" + "宠物个数" + "/" + "宠物栏个数" + ")");
      break;
    default:
      return false;
    }
    return true;
  }

  private void addMemberRow(int rank, int iconIndex, String name, int level, int power)
  {
    RichText layout = buildRow(rank, iconIndex, name, level, power);
    this.memberList.addCustomItem(layout);
  }

  private void addInfoRow(int leaderId, int job, String leaderName, int level, int power)
  {
    RichText layout = buildRow(leaderId, job, leaderName, level, power);
    this.infoLabel.setRichText(layout);
  }

  /**
   * Each cell is centred under its header: header left minus infoLabel's left, minus (text width −
   * header width) / 2. For example, a header at 100, infoLabel at 20, header width 40 and text
   * width 20 give 80 − (−10) = 90.
   */
  private RichText buildRow(int rank, int iconIndex, String name, int level, int power)
  {
    String rankText = "  无  ";
    if (rank != 0) {
      rankText = "  " + rank + "  ";
    }
    String rowText = RichText.locateTag(findControl(10159).left - findControl(3508).left - (GameConfig.smallFont.stringWidth(rankText) - findControl(10159).width) / 2) + RichText.colorTag(5456437) + rankText;
    // The job icon cell appears only for a positive index and shows clip iconIndex − 1, so 0
    // leaves it out.
    if (iconIndex > 0) {
      rowText = rowText + RichText.locateTag(findControl(10066).left - findControl(3508).left) + RichText.imageClipTag("uires/_zhiye20", iconIndex - 1) + "  ";
    }
    // The name cell sits 8 pixels left of its centred place.
    rowText = rowText + RichText.locateTag(-8 + findControl(10161).left - findControl(3508).left - (GameConfig.smallFont.stringWidth(name) - findControl(10161).width) / 2) + RichText.colorTag(5456437) + name + "  ";
    rowText = rowText + RichText.locateTag(findControl(10160).left - findControl(3508).left - (GameConfig.smallFont.stringWidth("" + level) - findControl(10160).width) / 2) + RichText.colorTag(4498436) + level + "  ";
    // A negative power, as the −1 the callers pass, leaves out the last column.
    if (power >= 0) {
      rowText = rowText + RichText.locateTag(findControl(10163).left - findControl(3508).left - (GameConfig.smallFont.stringWidth("" + power) - findControl(10163).width) / 2) + power;
    }
    RichText layout;
    return layout = RichText.create(rowText, findControl(3508).width);
  }

  private void showActionMenu()
  {
    this.actionMenu.resetSelection();
    // Centres the popup horizontally on the board width before showing it.
    this.actionMenu.setBounds((GameConfig.boardWidth - this.actionMenu.width) / 2, (GameConfig.screenWidth - this.actionMenu.height) / 2, 0, 0);
    this.actionMenu.updateFont();
    showControl(1908, true);
  }

  public final void releaseMemory()
  {
    super.releaseMemory();
    // Asks the VM to reclaim what the base release let go.
    System.gc();
  }

  private void executeAction()
  {
    String item;
    switch (this.menuMode) {
    case 1:
    case 2:
    case 3:
    case 4:
      // Social actions refuse the player's own row. For a guild invite, −1 means no guild, and
      // otherwise only positions up to 2 may invite.
      if (GameCanvas.player.attributes != this.memberIds[this.memberList.getSelectedIndex()]) {
        if ((item = this.actionMenu.getSelectedItem()).equals("添加好友")) {
          PacketSender.sendAddFriend(this.memberNames[this.memberList.getSelectedIndex()], (byte)0);
        }
        else if (item.equals("私聊")) {
          MyMIDlet.setDisplayable(new ChatInputForm("发送聊天", "(内容少于30个字)", 30, 1, GameCanvas.getInstance(), null, 1, 0, this.memberNames[this.memberList.getSelectedIndex()], true));
        }
        else if (item.equals("邀请入会")) {
          if (GameCanvas.player.guildPosition == -1) {
            UiManager.showError("当前还未加入任何公会！");
          }
          else if (GameCanvas.player.guildPosition <= 2) {
            PacketSender.sendGuildInvite(GameCanvas.player.attributes, this.memberIds[this.memberList.getSelectedIndex()]);
          }
          else
            UiManager.showError("你没有权限");
        }
        else
        {
          if (item.equals("邀请组队")) {
            PacketSender.sendTeamInvite(GameCanvas.player.attributes, this.memberIds[this.memberList.getSelectedIndex()]);
          }
        }
      }
      else
        UiManager.showError("不能和自己互动");
      break;
    case 5:
      if ((item = this.actionMenu.getSelectedItem()).equals("招出/回")) {
        // A pet id of 0 marks an empty or cleared slot, so each pet action first checks for a
        // non-zero id.
        if (this.memberIds[this.memberList.getSelectedIndex()] != 0) {
          byte slot = (byte)this.memberIds[this.memberList.getSelectedIndex()];
          PacketWriter request = new PacketWriter();
          request.writeId(4605);
          request.writeInt(GameCanvas.player.attributes);
          request.writeByte2(slot);
          request.send(GameCanvas.connection);
          // The row is redrawn only when reply 4606 arrives, not here.
          UiManager.showMessages("招出/回", new short[] { 4606, 4607 });
        }
      }
      else if (item.equals("属性")) {
        if (this.memberIds[this.memberList.getSelectedIndex()] != 0) {
          PetScreen attributeScreen = new PetScreen((byte)this.memberIds[this.memberList.getSelectedIndex()], this.memberLevels[this.memberList.getSelectedIndex()], this.memberFlags[this.memberList.getSelectedIndex()]);
          UiManager.getInstance().showScreen(attributeScreen, "73_1");
          attributeScreen.onData(this);
        }
      }
      else if (item.equals("装配")) {
        if (this.memberIds[this.memberList.getSelectedIndex()] != 0) {
          PetEquipScreen equipScreen = new PetEquipScreen((byte)this.memberIds[this.memberList.getSelectedIndex()], this.memberLevels[this.memberList.getSelectedIndex()], this.memberFlags[this.memberList.getSelectedIndex()], this.memberNames[this.memberList.getSelectedIndex()], this.memberTypes[this.memberList.getSelectedIndex()]);
          UiManager.getInstance().showScreen(equipScreen, "74");
          equipScreen.triggerSoftKey(this.memberStates[this.memberList.getSelectedIndex()]);
          equipScreen.onData(this);
        }
      }
      else if (item.equals("派遣")) {
        UiManager.showError("暂不开放");
      }
      else if (item.equals("解除")) {
        selectControl(this.memberList);
        if (this.memberIds[this.memberList.getSelectedIndex()] != 0)
          UiManager.getInstance().showConfirm(this, "解除伙伴", "选择解除后，该伙伴将" + RichText.colorTag(16711680) + "永久离开" + RichText.colorTag(0) + "，你确定要这么做吗？");
      }
      else
      {
        if (item.equals("扩建"))
        {
          UiManager.getInstance();
          // Passes ~1 for confirm and ~2 for cancel, which reach onAction's negative branch.
          UiManager.showConfirm(this, "扩建", "选择扩建后，将消耗伙伴扩展卷，开启请点确定。", UiManager.bitwiseNot((byte)1), UiManager.bitwiseNot((byte)2));
        }
        else {
          UiManager.showError("error:RL1");
        }
      }break;
    default:
      UiManager.showError("未选中玩家！");
    }

    // Whatever entry ran, the popup closes and focus returns to the list.
    hide(1908);
    setSelected(2708);
  }

  /**
   * Scans only the first 8 ids, the size 4604 gives the pet arrays, and returns the row or −1.
   */
  private byte findMemberIndex(byte targetId)
  {
    for (int i = 0; i < 8; i++) {
      if (targetId == this.memberIds[i]) {
        return (byte)i;
      }
    }
    return -1;
  }

  /**
   * Builds a pet row: the icon is a frame of the item icon sprite, satiety is shown out of 99, and
   * the status is 休息 when activeFlag is 0 and 招出中 otherwise.
   */
  private RichText buildMemberRow(short memberId, String memberName, byte memberState, byte activeFlag)
  {
    String row = RichText.locateTag(findControl(10159).left - findControl(3508).left) + RichText.spriteTag("item/itemicon_08", memberId);
    row = row + RichText.locateTag(findControl(10161).left - findControl(3508).left - (GameConfig.smallFont.stringWidth(memberName) - findControl(10161).width) / 2) + memberName;
    row = row + RichText.locateTag(findControl(10160).left - findControl(3508).left - (GameConfig.smallFont.stringWidth(Integer.toString(memberState) + "/99") - findControl(10160).width) / 2) + memberState + "/99";
    if (activeFlag == 0)
      row = row + RichText.locateTag(findControl(10163).left - findControl(3508).left - (GameConfig.smallFont.stringWidth("休息") - findControl(10163).width) / 2) + "休息";
    else {
      row = row + RichText.locateTag(findControl(10163).left - findControl(3508).left - (GameConfig.smallFont.stringWidth("招出中") - findControl(10163).width) / 2) + "招出中";
    }
    RichText layout;
    return layout = RichText.create(row, findControl(3508).width);
  }
}
