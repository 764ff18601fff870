/*
 * Runs an NPC conversation window: the NPC's message is shown one page at a time inside a clipped
 * strip, and after the last page the list of player replies takes focus. showOptions fills the
 * message board, the reply list and two tables, one keyed by list position and one by option id.
 * refresh picks message or reply mode and loads the NPC head, paint draws the current page, and
 * onAction either turns a page or turns a chosen reply into a screen, a packet or a text prompt.
 * loadResources must run first because it binds the controls that every other method reads. Static
 * fields keep the last target id across instances, and refresh compares the current target against
 * it.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import ixvobex.GameCanvas;
import ixvobex.MyMIDlet;
import ixvobex.PacketSender;
import ixvobex.UiManager;

/**
 * NPC对话屏幕窗口
 * 负责显示NPC头像、对话消息和玩家选项
 */
public final class NpcDialogScreen extends ScreenBase {

   /**
    * 选项列表控件
    */
   private OptionList session;

   /**
    * 选项ID映射哈希表
    */
   private Hashtable optionIds = new Hashtable(10);

   /**
    * 选项文本映射哈希表
    */
   private Hashtable optionTexts = new Hashtable(10);

   /**
    * NPC消息显示控件
    */
   private RichTextList messageBoard;

   /**
    * 绑定类型标签
    */
   private static String[] bindLabels = new String[]{"邮箱", "手机号码", "身份证号"};

   /**
    * 绑定类型
    */
   private int bindType;

   /**
    * 当前页索引
    */
   private int pageIndex = 0;

   /**
    * 总页数
    */
   private int pageCount = 1;

   /**
    * 每页显示高度
    */
   private int linesPerPage = 0;

   /**
    * NPC头像面板
    */
   private FramedPanel npcPanel;

   /**
    * 状态文本控件
    */
   private TextItem statusBar;

   /**
    * 上一次玩家ID（用于判断是否需要刷新）
    */
   private static int lastPlayerId = -1;

   /**
    * 页面状态：0=对话中，1=选项中
    */
   private int pageState;

   /**
    * 分页导航器覆盖层
    */
   private AnimationSprite pageNav;

   /**
    * 上一次NPC ID
    */
   private static int lastNpcId = -1;

   /**
    * 绑定输入临时存储
    */
   private String bindInput = "";

   /**
    * 刷新屏幕
    */
   public final void refresh() {
      // Reply mode is chosen only when the target id equals the one stored by the previous refresh
      // and the reply list already holds items; otherwise the message restarts at page 0.
      PlayerInfo player = GameCanvas.player;
      if(lastPlayerId == player.targetId && this.session.getItemCount() > 0) {
         // 已有选项，显示选项模式
         this.session.setFocused(true);
         this.selectControl(this.session);
         this.pageState = 1;
         // scrollable follows pageState, and in reply mode the page-turn overlay is taken off.
         this.scrollable = this.pageState == 1;
         if(this.scrollable) {
            this.removeOverlay(this.pageNav);
         } else {
            this.addOverlay(this.pageNav);
         }
      } else {
         // 显示消息模式
         this.session.deactivate();
         this.pageIndex = 0;
         this.pageState = 0;
         // In message mode scrollable is false, so the page-turn overlay is added.
         this.scrollable = this.pageState == 1;
         if(this.scrollable) {
            this.removeOverlay(this.pageNav);
         } else {
            this.addOverlay(this.pageNav);
         }
      }

      // 更新状态栏
      this.statusBar.setText(player.targetName);
      // Stored statically, so a later refresh, even on a new instance, can tell whether it is the
      // same target.
      lastPlayerId = player.targetId;
      // 加载NPC头像
      int npcId = player.targetLevel;
      lastNpcId = npcId;
      SpriteImage head = null;
      // Only the ten listed values get a head image; any other value leaves the panel without an
      // image.
      if(npcId != 0 && npcId != 5 && npcId != 8 && npcId != 12 && npcId != 14 && npcId != 18 && npcId != 33 && npcId != 35 && npcId != 36 && npcId != 46) {
         head = null;
      } else {
         // The image path is the prefix, the value padded to two places, then "00".
         String numStr = Util.padNumberString(String.valueOf(npcId), 2);
         head = SpriteImage.acquire("uires/_NPC_head" + numStr + "00");
      }

      if(head == null) {
         this.npcPanel.image = null;
      } else {
         this.npcPanel.image = null;
         this.npcPanel.image = head;
         // The panel takes the image's own size and is pinned to the left edge before its top is
         // derived from the anchor panel.
         this.npcPanel.width = head.width;
         this.npcPanel.height = head.height;
         this.npcPanel.left = 0;

         // 头像底边对齐到锚点控件的顶部
         FramedPanel anchor = (FramedPanel)this.findControl(10163);
         // The head image's bottom edge sits on the anchor panel's top: an anchor top of 200
         // and an image height of 80 give 120.
         this.npcPanel.top = anchor.top - this.npcPanel.height;
         this.npcPanel.setFocused(true);
      }
      // 重新布置界面
      UiManager.getInstance();
      // The layout refresh runs after the panel has moved, so the new head size and position are
      // used.
      UiManager.refreshScreen();
   }

   /**
    * Reverses loadResources: drops the head image, sets the canvas bottom offset back from 75 to 0
    * and clears the shared resource cache.
    */
   public final void releaseMemory() {
      super.releaseMemory();
      this.npcPanel.image = null;
      GameCanvas.getInstance().bottomOffset = 0;
      ResourceCache.clearShared();
   }

   /**
    * 解析点击位置对应的操作
    * @param actionCode 动作码
    * @param clickY 点击Y坐标
    * @return 动作代码（19=关闭对话，18=继续对话，0=无操作）
    */
   private int resolveAction(int actionCode, int clickY) {
      // A clickY of -1 means there is no position, so nothing resolves. For example, with panel
      // 10159's top at 60, a tap at y 40 gives 19. A tap at y 80 in message mode with a nonzero
      // code gives 18, and the same tap in reply mode gives 0.
      if(clickY != -1) {
         if(clickY <= ((FramedPanel)this.findControl(10159)).top) {
            return 19; // 关闭对话窗口
         }
         if(this.pageState != 1 && actionCode != 0) {
            return 18; // 继续对话
         }
      }

      return 0;
   }

   /**
    * Only events that arrive without an action code are reinterpreted: coordinates carrying one of
    * the two flags are stripped and resolved into 19, 18 or 0 before the base handler runs.
    */
   public final void onLayout(int eventType, int actionCode, int x, int y, int layoutType) {
      if(actionCode == 0) {
         if(Util.shareFlagN(x, y)) {
            // Here 0 is passed as the code, so only 19 or 0 can come back; on 19 the coordinates
            // are reset to -1 before they are forwarded.
            actionCode = this.resolveAction(0, Util.stripFlagsCopy(y));
            if(actionCode == 19) {
               x = -1;
               y = -1;
            }
         } else if(Util.shareFlagP(x, y)) {
            // Here the stripped x becomes the code, so a tap in message mode can also yield 18 and
            // turn the page.
            actionCode = this.resolveAction(Util.stripFlags(x), Util.stripFlagsCopy(y));
         }
      }

      super.onLayout(eventType, actionCode, x, y, layoutType);
   }

   /**
    * 显示NPC选项
    * @param ids 选项ID数组
    * @param texts 消息文本与选项文本数组
    */
   public final void showOptions(int[] ids, String[] texts) {
      // The screen is marked for repaint and the lists are cleared before they are rebuilt, so options from a previous
      // NPC never mix in.
      this.invalidate();
      // ids[i] pairs with texts[i + 1] and texts[0] is the NPC message, so ids needs at least
      // texts.length - 1 entries.
      this.messageBoard = (RichTextList)this.findControl(1501);
      this.messageBoard.clear();
      this.optionIds.clear();
      this.optionTexts.clear();
      this.session.clear();
      this.session.setActive(true);
      // When texts holds only the message, no replies and no trailing item are added, optionIds
      // stays empty, and a confirm in reply mode closes the window.
      if(texts.length - 1 > 0) {
         int optionCount = texts.length - 1;

         for(int index = 0; index < optionCount; ++index) {
            // Only ids 2 to 1000 have their plain text kept in optionTexts, captured before the
            // colour tag is put in front; these plain strings later become window titles. Other
            // ids are listed without the colour tag.
            if(ids[index] >= 2 && ids[index] <= 1000) {
               this.optionTexts.put(new Integer(ids[index]), texts[index + 1]);
               texts[index + 1] = RichText.colorTag(0x282829) + texts[index + 1];
            }

            this.session.addCustomItem(RichText.create(texts[index + 1], this.session.width));
            // Maps list position to option id, which onAction reads back from the selected index.
            this.optionIds.put(new Integer(index), new Integer(ids[index]));
         }

         if(optionCount > 0) {
            // A trailing reply goes after the real ones and has no optionIds entry; onAction
            // treats picking the last item as rereading the message. For example, three options
            // give items 0 to 3, and picking index 3 returns to page 0.
            this.session.addCustomItem(RichText.create(RichText.colorTag(0x282829) + "\u968F\u4FBF\u8BF4\u70B9\u4EC0\u4E48", this.session.width));
         }
      }

      // The window starts in message mode, so it does not scroll.
      this.scrollable = false;
      // 显示消息文本
      if(texts[0].length() != 0) {
         RichText titleText = this.messageBoard.addItem(RichText.colorTag(0x785542) + texts[0]);
         int viewWidth = this.messageBoard.getInnerWidth();
         // A page is the whole text height when that is below the board's inner width; otherwise
         // it is the inner width rounded down to whole lines of the small font. Example: font
         // height 12, inner width 100, text height 150 gives 100 / 12 = 8 lines, so 96 pixels per
         // page.
         this.linesPerPage = titleText.getHeight() < viewWidth ? titleText.getHeight() : viewWidth / GameConfig.smallFont.getHeight() * GameConfig.smallFont.getHeight();
         // Ceiling division: 150 / 96 = 1, plus 1 for the remainder 54, gives 2 pages; a text
         // height of exactly 192 also gives 2, with no extra page.
         this.pageCount = titleText.getHeight() / this.linesPerPage + (titleText.getHeight() % this.linesPerPage == 0 ? 0 : 1);
         this.pageIndex = 0;
      } else {
         // An empty message closes the window instead of showing it.
         UiManager.getInstance().removeScreen(this);
      }

   }

   /**
    * 加载资源
    */
   public final boolean loadResources() {
      // Clears the old message and name, reserves 75 pixels at the bottom of the canvas and runs
      // the base loader; after that the fields are bound by control id.
      this.enabled2 = true;
      ((RichTextList)this.findControl(1501)).clear();
      ((TextItem)this.findControl(10106)).setText("");
      GameCanvas.getInstance().bottomOffset = 75;
      super.loadResources();
      this.titleVisible = true;
      this.npcPanel = (FramedPanel)this.findControl(10164);
      this.npcPanel.image = null;
      this.statusBar = (TextItem)this.findControl(10106);
      this.session = (OptionList)this.findControl(1502);
      // Reply list styling: skin 2 and a font update, then custom text and frame colours with
      // selection drawing turned off.
      this.session.setSkin(2);
      this.session.updateFont();
      this.session.selectedTextColor = 0x5E0020;
      this.session.frameColor = 0xDBB25F;
      this.session.drawSelection = false;
      this.session.clear();
      this.messageBoard = (RichTextList)this.findControl(1501);
      this.messageBoard.clear();
      // The board stays hidden because paint draws its first item itself, clipped to one page.
      this.hideControl(this.messageBoard);
      // The reply list starts inactive and gets focus only when the message pages run out or
      // refresh finds replies ready.
      this.session.deactivate();
      this.selectControl(this.session);
      // Page-turn overlay, added or removed each time the mode changes.
      this.pageNav = AnimationSprite.createOnce("uires/_fanye", 210, 298);
      // Control 99999 stays active only while a tutorial guide exists and is unfinished.
      if(GameCanvas.tutorialGuide == null || GameCanvas.tutorialGuide.isFinished()) {
         ((TextItem)this.findControl(99999)).deactivate();
      }

      this.npcPanel.image = null;
      String head = "uires/_NPC_head0000";
      // The default head is acquired here, but the panel image stays null until refresh sets it.
      SpriteImage.acquire(head);
      return true;
   }

   /**
    * 选项选中事件处理
    * @param index 动作代码
    */
   public final void onSelectionChanged(int index) {
      // Takes the codes from resolveAction: 19 opens screen -1. 18 is passed on as a confirm on
      // the reply list, which in message mode turns the page.
      if(index == 19) {
         // 关闭对话
         UiManager.getInstance().openScreen(-1);
      } else if(index == 18) {
         // 继续对话
         this.onAction((byte)1, this.session);
      }
   }

   /**
    * After the base drawing, the first message item is drawn only while the reply list is
    * unfocused, clipped to a strip linesPerPage tall starting at the board's inner top.
    */
   public final void paint(Graphics graphics) {
      super.paint(graphics);
      // 显示消息分页
      if(!this.session.getFocused() && !this.messageBoard.items.isEmpty()) {
         RichText text = (RichText)this.messageBoard.items.elementAt(0);
         if(text != null) {
            int top = this.messageBoard.top + this.messageBoard.skinHeight;
            graphics.setClip(0, top, this.width, this.linesPerPage);
            // The text is centred on boardWidth and shifted up by whole pages. With linesPerPage
            // 96 and pageIndex 1 it starts 96 pixels above the strip, so the second page shows.
            text.draw(graphics, (GameConfig.boardWidth - text.getWidth()) / 2, top - this.pageIndex * this.linesPerPage, 0xE4BC74, -1);
            // The clip is widened again, so later drawing is not cut to the strip.
            graphics.setClip(0, 0, GameConfig.boardWidth, GameConfig.screenWidth);
         }
      }

   }

   /**
    * Both area tests return false for every point.
    */
   protected final boolean isInNormalArea(int x, int y) {
      return false;
   }

   protected final boolean isInAltArea(int x, int y) {
      return false;
   }

   /**
    * 处理各种事件
    * @param eventType 事件类型
    * @param source 事件源
    */
   public final void onAction(byte eventType, Widget source) {
      // Event 1 is a confirm and event 5 a finished text input. Codes accepted by
      // UiManager.isNegativeByte come from confirm dialogs opened with bitwiseNot codes and are
      // handled in the last branch.
      this.invalidate();
      if(!UiManager.isNegativeByte(eventType)) {
         if(eventType == 1) {
            // If the reply list has focus, a reply was chosen; otherwise the confirm turns a
            // message page.
            if(this.session.getFocused()) {
               NpcDialogScreen self = this;
               // With no real options there is nothing to send, so the window closes.
               if(self.optionIds.size() <= 0) {
                  UiManager.getInstance().removeScreen(self);
                  return;
               }

               // The last item is the trailing reply from showOptions: go back to message mode at
               // page 0 and show the overlay.
               if(self.session.getSelectedIndex() == self.session.getItemCount() - 1) {
                  self.session.deactivate();
                  self.pageIndex = 0;
                  self.pageState = 0;
                  self.scrollable = self.pageState == 1;
                  if(!self.scrollable) {
                     self.addOverlay(self.pageNav);
                     return;
                  }

                  self.removeOverlay(self.pageNav);
               } else {
                  int selectedIndex = self.session.getSelectedIndex();
                  int optionId = ((Integer)self.optionIds.get(new Integer(selectedIndex))).intValue();
                  // The window is removed before the switch, so each branch below runs with this
                  // dialog already closed.
                  UiManager.getInstance().removeScreen(self);
                  switch(optionId) {
                  // Cases 58 to 60 open ranking screen 69, titled with the option's plain text,
                  // and request ranking types 5, 4 and 3.
                  case 58:
                     (
                           (PartnerAndRankingScreen)UiManager.getInstance().openScreen(69)
                     ).title = (String)self.optionTexts.get(new
                           Integer(optionId)
                              );
                     PacketSender.sendRankingRequest((byte)5);
                     UiManager.showMessages("乱斗", new short[]{4104});
                     return;
                  case 59:
                     (
                           (PartnerAndRankingScreen)UiManager.getInstance().openScreen(69)
                     ).title = (String)self.optionTexts.get(new
                           Integer(optionId)
                              );
                     PacketSender.sendRankingRequest((byte)4);
                     UiManager.showMessages("乱斗", new short[]{4104});
                     return;
                  case 60:
                     (
                           (PartnerAndRankingScreen)UiManager.getInstance().openScreen(69)
                     ).title = (String)self.optionTexts.get(new
                           Integer(optionId)
                              );
                     PacketSender.sendRankingRequest((byte)3);
                     UiManager.showMessages("竞技", new short[]{4104});
                     return;
                  case 71:
                     // Cases 71 to 76 need a pet in mountEffect. With one, they open the matching
                     // pet screen for it and send the option to the server; without one, a dialog
                     // says no pet is out and nothing is sent.
                     if(GameCanvas.player.mountEffect != null) {
                        SkillScreen abandon = new SkillScreen();
                        UiManager.getInstance().showScreen(abandon, "79");
                        abandon.setSelectedMonster(GameCanvas.player.mountEffect);
                        PacketSender.sendNpcOption(GameCanvas.player.attributes, GameCanvas.player.attributes, optionId);
                     } else {
                        UiManager.getInstance().showDialog(self, "遗忘技能", "未放出宠物！");
                     }
                     return;
                  case 72:
                     if(GameCanvas.player.mountEffect != null) {
                        SkillPanel learnSkill = (SkillPanel)UiManager.getInstance().openScreen(79);
                        GameCanvas.getInstance();
                        learnSkill.setCurrentMonster(GameCanvas.player.mountEffect);
                        PacketSender.sendNpcOption(GameCanvas.player.attributes, GameCanvas.player.attributes, optionId);
                     } else {
                        UiManager.getInstance().showDialog(self, "技能开格", "未放出宠物！");
                     }
                     return;
                  case 73:
                     if(GameCanvas.player.mountEffect != null) {
                        EvolutionPanel evolveWindow = new EvolutionPanel();
                        UiManager.getInstance().showScreen(evolveWindow, "14");
                        evolveWindow.setPet(GameCanvas.player.mountEffect);
                        PacketSender.sendNpcOption(GameCanvas.player.attributes, GameCanvas.player.attributes, optionId);
                     } else {
                        UiManager.getInstance().showDialog(self, "进化升级", "未放出宠物！");
                     }
                     return;
                  case 74:
                     if(GameCanvas.player.mountEffect != null) {
                        SpiritEnhanceScreen spiritUpgrade = new SpiritEnhanceScreen();
                        UiManager.getInstance().showScreen(spiritUpgrade, "14");
                        spiritUpgrade.setPartner(GameCanvas.player.mountEffect);
                        PacketSender.sendNpcOption(GameCanvas.player.attributes, GameCanvas.player.attributes, optionId);
                     } else {
                        UiManager.getInstance().showDialog(self, "灵性升级", "未放出宠物！");
                     }
                     return;
                  case 75:
                     if(GameCanvas.player.mountEffect != null) {
                        WashScreen qualityReset = new WashScreen();
                        UiManager.getInstance().showScreen(qualityReset, "14");
                        qualityReset.setItem(GameCanvas.player.mountEffect);
                        PacketSender.sendNpcOption(GameCanvas.player.attributes, GameCanvas.player.attributes, optionId);
                     } else {
                        UiManager.getInstance().showDialog(self, "品质重置", "未放出宠物！");
                     }
                     return;
                  case 76:
                     if(GameCanvas.player.mountEffect != null) {
                        PartnerTrainPage trainingWindow = new PartnerTrainPage();
                        UiManager.getInstance().showScreen(trainingWindow, "14");
                        trainingWindow.setPartner(GameCanvas.player.mountEffect);
                        PacketSender.sendNpcOption(GameCanvas.player.attributes, GameCanvas.player.attributes, optionId);
                     } else {
                        UiManager.getInstance().showDialog(self, "性格调教", "未放出宠物！");
                     }
                     return;
                  case 77:
                     // Redeem-code prompt limited to 10 characters, shown as a MIDlet displayable
                     // rather than through UiManager.
                     ChatInputForm inputWindow = new ChatInputForm("输入兑换码", "请输入10个字符", 10, 8, GameCanvas.getInstance(), null, 0, 3, null, false);
                     MyMIDlet.setDisplayable(inputWindow);
                     return;
                  case 78:
                     // Case 78 opens craft screen 12 titled for forging, with type 20 and craft
                     // mode on; case 99 below opens the same screen without those settings.
                     CraftScreen craft = (CraftScreen)UiManager.getInstance().openScreen(12);
                     craft.setTitle("打造");
                     craft.setType(20);
                     craft.triggerSoftKey(GameCanvas.player.attributes);
                     craft.enterCraftMode(true);
                     return;
                  case 79:
                     WarehouseWindow warehouse = (WarehouseWindow)UiManager.getInstance().openScreen(70);
                     // The title comes from optionTexts, which holds ids 2 to 1000, so 79 is
                     // present.
                     String warehouseTitle = (String)self.optionTexts.get(new Integer(optionId));
                     warehouse.title = warehouseTitle;
                     PacketSender.sendNpcOption(GameCanvas.player.attributes, GameCanvas.player.attributes, optionId);
                     UiManager.showMessages("仓库", new short[]{4501, 4507});
                     return;
                  case 81:
                  case 82:
                  case 83:
                     // 绑定邮箱、手机号码或身份证号
                     self.bindType = optionId;
                     UiManager.getInstance().showInputBox(self, "请输入" + bindLabels[optionId - 81], 1, 20, 2);
                     return;
                  case 84:
                     // Opens confirm window 17 in menu mode 5, sends the option and shows message
                     // 2101.
                     ConfirmWindow stallWindow = (ConfirmWindow)UiManager.getInstance().openScreen(17);
                     stallWindow.showMenu(5, -1, "", null);
                     PacketSender.sendNpcOption(GameCanvas.player.attributes, GameCanvas.player.attributes, optionId);
                     UiManager.showMessage(null, (short)2101);
                     return;
                  case 85:
                     // Codes 3 and 4 are encoded; only 3 has a handler below, which cancels the
                     // guild application.
                     UiManager.showConfirm(self, "", "取消申请加入此公会？", UiManager.bitwiseNot((byte)3), UiManager.bitwiseNot((byte)4));
                     return;
                  case 86:
                     UiManager.getInstance().openScreen(57);
                     return;
                  case 87:
                     UiManager.getInstance();
                     // Codes 1 and 2 are encoded; only 1 has a handler below, which opens the
                     // guild-name prompt.
                     UiManager.showConfirm(self, "公会创建说明", "消耗10000银币NEWLINE等级要求30NEWLINE声望要求10NEWLINE创建自己的公会吗？", UiManager.bitwiseNot((byte)1), UiManager.bitwiseNot((byte)2));
                     return;
                  // Cases 88 and 89 use ranking panel 35 with request types 2 and 1.
                  case 88:
                     (
                           (RankingPanel)UiManager.getInstance().openScreen(35)
                     ).title = (String)self.optionTexts.get(new
                           Integer(optionId)
                              );
                     PacketSender.sendRankingRequest((byte)2);
                     UiManager.showMessages("竞技", new short[]{4104});
                     return;
                  case 89:
                     (
                           (RankingPanel)UiManager.getInstance().openScreen(35)
                     ).title = (String)self.optionTexts.get(new
                           Integer(optionId)
                              );
                     PacketSender.sendRankingRequest((byte)1);
                     UiManager.showMessages("竞技", new short[]{4104});
                     return;
                  case 90:
                     // Pops the current screen before opening screen 32; the target id sent is the
                     // player's own attributes value.
                     UiManager.getInstance().popScreen();
                     UiManager.getInstance().openScreen(32);
                     int arenaTargetId = GameCanvas.player.attributes;
                     PacketSender.sendNpcOption(GameCanvas.player.attributes, arenaTargetId, optionId);
                     UiManager.showMessages("竞技", new short[]{4057});
                     return;
                  case 92:
                     // The request is sent only if hp or mp is below its maximum; when both are
                     // full an error is shown and nothing is sent.
                     if(GameCanvas.player.hp >= GameCanvas.player.maxHp && GameCanvas.player.mp >= GameCanvas.player.maxMp) {
                        UiManager.showError("体力满值，不需要恢复。");
                     } else {
                        PacketSender.sendNpcOption(GameCanvas.player.attributes, GameCanvas.player.attributes, optionId);
                     }

                     return;
                  case 93:
                     // Cases 93 and 94 send repair requests of kinds 2 and 3 with zero for the
                     // other two arguments.
                     PacketSender.sendRepair((byte)2, (byte)0, (byte)0);
                     return;
                  case 94:
                     PacketSender.sendRepair((byte)3, (byte)0, (byte)0);
                     return;
                  case 95:
                     UiManager.getInstance().openScreen(11);
                     ItemBagScreen itemSlots = (ItemBagScreen)UiManager.getInstance().openScreen(11);
                     // The bag opens in mode 4, the repair mode.
                     itemSlots.triggerSoftKey(4);
                     return;
                  case 96:
                     // Cases 96, 97, 98 and 100 open item picker 20, owned by this window, in
                     // modes 7, 6, 5 and 4.
                     ItemPickScreen insertRune = (ItemPickScreen)UiManager.getInstance().openScreen(20);
                     insertRune.setOwner(self);
                     insertRune.showMode((byte)7, "插入附件");
                     insertRune.refreshList();
                     insertRune.triggerSoftKey(GameCanvas.player.attributes);
                     return;
                  case 97:
                     ItemPickScreen insertStar = (ItemPickScreen)UiManager.getInstance().openScreen(20);
                     insertStar.setOwner(self);
                     insertStar.showMode((byte)6, "插入附件");
                     insertStar.refreshList();
                     insertStar.triggerSoftKey(GameCanvas.player.attributes);
                     return;
                  case 98:
                     ItemPickScreen insertRuneFragment = (ItemPickScreen)UiManager.getInstance().openScreen(20);
                     insertRuneFragment.setOwner(self);
                     insertRuneFragment.showMode((byte)5, "插入附件");
                     insertRuneFragment.refreshList();
                     insertRuneFragment.triggerSoftKey(GameCanvas.player.attributes);
                     return;
                  case 99:
                     CraftScreen craftAll = (CraftScreen)UiManager.getInstance().openScreen(12);
                     craftAll.triggerSoftKey(GameCanvas.player.attributes);
                     return;
                  case 100:
                     ItemPickScreen insertDivine = (ItemPickScreen)UiManager.getInstance().openScreen(20);
                     insertDivine.setOwner(self);
                     insertDivine.showMode((byte)4, "插入附件");
                     insertDivine.refreshList();
                     insertDivine.triggerSoftKey(GameCanvas.player.attributes);
                     return;
                  default:
                     // Ids without a case are sorted by range. 900 to 1000 open screen 52 and send
                     // the option; above 1000 open task detail 22 and request it by option id; 2
                     // to 80 send the option and show two status messages. Any other id does
                     // nothing more.
                     if(900 <= optionId && optionId <= 1000) {
                        UiManager.getInstance().openScreen(52);
                        int skillTargetId = GameCanvas.player.attributes;
                        PacketSender.sendNpcOption(GameCanvas.player.attributes, skillTargetId, optionId);
                     } else if(optionId > 1000) {
                        // 商店选项
                        TaskDetailScreen player = (TaskDetailScreen)UiManager.getInstance().openScreen(22);
                        int shopTargetId = GameCanvas.player.attributes;
                        self.optionIds.size();
                        player.requestTaskDetail(shopTargetId, optionId);
                     } else if(optionId >= 2 && optionId <= 80) {
                        int requestTargetId = GameCanvas.player.attributes;
                        PacketSender.sendNpcOption(GameCanvas.player.attributes, requestTargetId, optionId);
                        UiManager.showMessages(null, new short[]{2813, 2047});
                     }
                  }
               }
            } else {
               // Turning a page. With pageCount 2, the first confirm shows page 1 and the second
               // hides the board and gives the reply list focus.
               ++this.pageIndex;
               if(this.pageIndex >= this.pageCount) {
                  this.hideControl(this.messageBoard);
                  this.session.setFocused(true);
                  this.selectControl(this.session);
                  this.pageState = 1;
                  this.scrollable = this.pageState == 1;
                  if(this.scrollable) {
                     this.removeOverlay(this.pageNav);
                  } else {
                     this.addOverlay(this.pageNav);
                  }

                  // If there are no replies at all, the window closes after the last page.
                  if(this.session.getItemCount() <= 0) {
                     UiManager.getInstance().removeScreen(this);
                  }
               }
            }
         } else if(eventType == 5) {
            // AmountScreen.unitPrice holds the last argument of showInputBox: 1 is the guild-name prompt and 2
            // the binding prompt, both opened from this screen.
            if(AmountScreen.unitPrice == 1) {
               // 公会名称输入
               String guildName = ((TextInputField)source).getText();
               int nameLength = guildName.length();
               // The name must be 1 to 5 characters long, matching the prompt's limit of 5.
               if(nameLength <= 0 || nameLength > 5) {
                  UiManager.showError("名称不符合规范。");
                  return;
               }

               UiManager.showMessages("正在创建公会", new short[]{4302, 2047});
               int characterId = GameCanvas.player.attributes;
               // Packet 4311 carries the player's attributes value followed by the guild name.
               PacketWriter out = new PacketWriter();
               out.writeId(4311);
               out.writeInt(characterId);
               out.writeString(guildName);
               out.send(GameCanvas.connection);
            } else if(AmountScreen.unitPrice == 2) {
               // 绑定信息输入
               this.bindInput = ((TextInputField)source).getText();
               // The input is trimmed, so input that is only spaces counts as empty and is
               // refused.
               this.bindInput = this.bindInput.trim();
               if(this.bindInput.length() > 0) {
                  // The confirmation uses code 5, which the last branch answers by sending the
                  // binding.
                  UiManager.getInstance().showConfirm(this, "绑定确认", "您输入的" + bindLabels[this.bindType - 81] + "是：" + this.bindInput + "请确认是否正确？", UiManager.bitwiseNot((byte)5));
                  return;
               }

               UiManager.showError("输入不能为空！");
               return;
            }
         }
      } else {
         // key turns the dialog code back through bitwiseNot. 1 opens a guild-name prompt limited
         // to 5 characters and marked 1, 3 cancels the application and 5 sends the binding; any
         // other key does nothing.
         byte key = UiManager.bitwiseNot(eventType);
         PacketWriter out;
         switch(key) {
         case 1:
            UiManager.getInstance().showInputBox(this, "取名吧，最多5个字符。", 1, 5, 1);
            return;
         case 3:
            // 取消加入公会申请对应事件
            UiManager.showMessages("正在取消加入公会申请", new short[]{4302});
            int characterId = GameCanvas.player.attributes;
            out = new PacketWriter();
            // Packet 4308 carries only the player's attributes value.
            out.writeId(4308);
            out.writeInt(characterId);
            out.send(GameCanvas.connection);
            return;
         case 5:
            int playerUid = GameCanvas.player.attributes;
            out = new PacketWriter();
            // Packet 2098 carries the player's value, bindType as a short (81 to 83) and the
            // trimmed input stored during event 5.
            out.writeId(2098);
            out.writeInt(playerUid);
            out.writeShort(this.bindType);
            out.writeString(this.bindInput);
            out.send(GameCanvas.connection);
         }
      }

   }
}
