/*
 * Drives role selection for up to three slots filled from a server role list. Slot i owns controls
 * i*10 to i*10+4, plus i+10150 and placeholder i+10070, while cards 302 to 304 map to slots 0 to 2
 * through selectedIndex. loadResources empties every slot, message 2010 fills one slot per role,
 * and 2030 clears the selected slot after a delete. Activating an occupied card opens option list
 * 333 beside it. Its "进入游戏" entry copies the role into GameCanvas.player, asks to enter the world
 * and stores the role id in saved account data.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import ixvobex.AccountInfo;
import ixvobex.GameCanvas;
import ixvobex.PacketSender;
import ixvobex.SaveManager;
import ixvobex.UiManager;

public final class RoleScreen extends ScreenBase {
   /**
    * Index i holds the role shown on card 302+i; null marks an empty slot.
    */
   private PlayerInfo[] roles = new PlayerInfo[3];
   /**
    * The card that opened option list 333; it is passed to showControl and cleared when the list
    * closes.
    */
   private Widget pendingWidget;
   /**
    * List top for slot 0; each later slot adds 70, so slot 2 puts the list at 240.
    */
   private int baseY;
   private OptionList listBox;
   private IconTextItem startButton;
   public static RoleScreen instance = null;
   /**
    * Set from the last 2010 message and lowered by one per successful delete.
    */
   private int roleCount = 0;

   /**
    * The layout loads only when the singleton is first built, but loadResources runs on every
    * call, so each fetch empties the slots.
    */
   public static RoleScreen getInstance() {
      if (instance == null) {
         instance = new RoleScreen();
         String uiName = Util.padNumberString(String.valueOf(3), 2);
         UiManager.getInstance().loadUi(instance, uiName);
      }

      instance.loadResources();
      return instance;
   }

   /**
    * Clearing the singleton makes the next getInstance build and lay out a new screen.
    */
   public final void release() {
      super.releaseMemory();
      instance = null;
   }

   public final boolean loadResources() {
      GameCanvas.musicInitPending = true;

      // Clears name, level and notice texts of each slot; slot 1 uses ids 11, 12 and 13.
      for(int i = 0; i < 3; ++i) {
         ((TextItem)this.findControl(i * 10 + 1)).setText("");
         ((TextItem)this.findControl(i * 10 + 3)).setText("");
         ((PageLabel)this.findControl(i * 10 + 2)).setText("");
      }

      // A fresh array drops roles kept from an earlier visit.
      this.roles = new PlayerInfo[3];
      this.baseY = 100;
      ((TextItem)this.findControl(302)).highlightColor = 787488;
      ((TextItem)this.findControl(302)).setFlag(8388608, false);
      ((TextItem)this.findControl(303)).highlightColor = 787488;
      ((TextItem)this.findControl(303)).setFlag(8388608, false);
      ((TextItem)this.findControl(304)).highlightColor = 787488;
      ((TextItem)this.findControl(304)).setFlag(8388608, false);
      ((TextItem)this.findControl(302)).setFlag(262144, true);
      ((TextItem)this.findControl(303)).setFlag(262144, true);
      ((TextItem)this.findControl(304)).setFlag(262144, true);
      // Only card 302 starts with a highlight shadow, the same blank image action 18 gives a card.
      TextItem firstSlot;
      (firstSlot = (TextItem)this.findControl(302)).shadowImage = SpriteImage.acquireBlank(6, firstSlot.highlightColor);

      // Every slot starts empty, with panels deactivated and placeholder focused, which the 2010
      // handler reverses for each role.
      for(int i = 0; i < 3; ++i) {
         ((FramedPanel)this.findControl(i * 10)).deactivate();
         ((TextItem)this.findControl(i * 10 + 1)).deactivate();
         ((PageLabel)this.findControl(i * 10 + 2)).deactivate();
         ((TextItem)this.findControl(i * 10 + 3)).deactivate();
         ((FramedPanel)this.findControl(i * 10 + 4)).deactivate();
         ((FramedPanel)this.findControl(i + 10150)).deactivate();
         ((TextItem)this.findControl(i + 10070)).setFocused(true);
      }

      this.listBox = (OptionList)this.findControl(333);
      this.listBox.sizeToLabels();
      this.bringToFront(this.listBox);
      super.loadResources();
      this.startButton = (IconTextItem)this.findControl(315);
      // Frame 1 stays until a role list with at least one role sets frame 0.
      this.startButton.frameIndex = 1;
      return true;
   }

   public final void onLayout(int source, int keyCode, int x, int y, int delta) {
      boolean handled = false;
      // Key 17 with the list closed acts like activating the start button, which reaches the final
      // branch of onAction.
      switch(keyCode) {
         case 17:
            if (!this.findControl(333).getFocused()) {
               this.onAction((byte)0, this.findControl(315));
               handled = true;
            }
            break;
         default:
            break;
      }

      if (!handled) {
         super.onLayout(source, keyCode, x, y, delta);
      }

      // The delta argument becomes the speed of each loaded role body.
      for(int i = 0; this.roles != null && i < this.roles.length; ++i) {
         if (this.roles[i] != null) {
            this.roles[i].body.setSpeed(delta);
         }
      }
   }

   public final void paint(Graphics graphics) {
      super.paint(graphics);

      for(int i = 0; i < this.roles.length; ++i) {
         if (this.roles[i] != null) {
            AnimationSprite sprite = this.roles[i].body;
            // Each role is drawn 30 right of and 47 below its card's top-left corner.
            int x = this.findControl(i + 302).left + 30;
            int y = this.findControl(i + 302).top + 47;
            // The delete hint shows only while the selected slot holds a role and the list is
            // closed.
            if (this.roles[this.selectedIndex()] != null && !((OptionList)this.findControl(333)).getFocused()) {
               Util.drawShadowString(graphics, "按0键删除角色", GameConfig.boardWidth >> 1, GameConfig.screenWidth - 10, GameConfig.smallFont, 16711680, 16777215, 33);
            }

            this.roles[i].drawAt(graphics, x, y);
            sprite.setPosition(x, y);
            sprite.paint(graphics);
         }
      }

   }

   public final void onSelectionChanged(int key) {
      // Key 18 on list 333 runs the start button action; key 1 with the list closed asks to delete
      // the selected role or reports an empty slot.
      if (key == 18) {
         if (this.getSelectedId() == 333) {
            this.onAction((byte)0, this.startButton);
         }
      } else if (key == 1 && !((OptionList)this.findControl(333)).getFocused()) {
         if (this.roles[this.selectedIndex()] != null) {
            UiManager.getInstance().showConfirm(this, "删除角色", "是否确定删除选中角色？（[CT16711680/CD]注意：该角色持有的金币也将会删除！[CT5456437/CD]）");
         } else {
            UiManager.getInstance();
            UiManager.showError("此处无角色!");
         }

      }
   }

   public final void onAction(byte action, Widget source) {
      int kind = source.getKind();
      // Takes any source besides the start button and cards 302 to 304, plus any action 18 or 19;
      // other actions on those four fall to the final else.
      if (source.getKind() != 315 && kind != 302 && kind != 303 && kind != 304 || action == 19 || action == 18) {
         if (source.getKind() == 316) {
            // Back first closes an open list; only with the list closed does it stop the
            // connection and open screen 1.
            if (((OptionList)this.findControl(333)).getFocused()) {
               this.hide(333);
               this.showControl(this.pendingWidget.getKind(), true);
               this.pendingWidget = null;
            } else {
               GameCanvas.getInstance();
               if (GameCanvas.connection != null) {
                  GameCanvas.getInstance();
                  GameCanvas.connection.stop();
               }

               UiManager.getInstance().openScreen(1);
            }
         } else if (source.getKind() != 333 || action != 1) {
            // Action 3 sends request 2015 with the local player id and role slot, then waits on
            // reply 2030.
            if (action == 3) {
               PlayerInfo role = this.roles[this.selectedIndex()];
               PacketWriter packet;
               (packet = new PacketWriter()).writeId(2015);
               packet.writeInt(GameCanvas.localPlayerId);
               packet.writeInt(role.slot);
               packet.send(GameCanvas.connection);
               UiManager.getInstance();
               UiManager.showMessages("正在删除角色,请稍后......", new short[]{2030});
               SaveManager saveManager;
               AccountInfo account;
               // If the deleted role is the saved choice, the saved id becomes -1.
               if ((account = (saveManager = SaveManager.getInstance("SK2010JKL")).getData()).selectedRoleId == role.slot) {
                  account.selectedRoleId = -1;
               }

               saveManager.save();
            } else if (action == 18) {
               // Actions 18 and 19 switch a card's shadow between its highlight and fill colours.
               if (kind == 302 || kind == 303 || kind == 304) {
                  source.shadowImage = SpriteImage.acquireBlank(6, source.highlightColor);
               }
            } else if (action == 19 && (kind == 302 || kind == 303 || kind == 304)) {
               source.shadowImage = SpriteImage.acquireBlank(6, source.fillColor);
            }
         } else {
            // Picking from list 333 closes it and restores the card before the chosen entry runs.
            RoleScreen screen = this;
            String option = ((OptionList)this.findControl(333)).getSelectedItem();
            screen.hide(333);
            screen.showControl(screen.pendingWidget.getKind(), true);
            screen.pendingWidget = null;
            if (option.equals("进入游戏")) {
               RoleScreen target = screen;
               GameCanvas.getInstance().enterLoading();
               GameCanvas.getInstance().pauseFrame(30, "检查更新");
               // The role is copied first because sendEnterWorld reads attributes and slot from
               // GameCanvas.player.
               GameCanvas.player.copyFrom(target.roles[target.selectedIndex()]);
               GameCanvas.getInstance().serverNotice = ((TextItem)target.findControl(target.selectedIndex() * 10 + 3)).getText();
               PacketSender.sendEnterWorld(GameCanvas.player.attributes, GameCanvas.player.slot);
               AccountInfo account = SaveManager.getInstance("SK2010JKL").getData();
               account.selectedRoleId = GameCanvas.player.slot;
               SaveManager.getInstance("SK2010JKL").save();
            }
         }
      } else if (!((OptionList)this.findControl(333)).getFocused()) {
         if (this.roles[this.selectedIndex()] != null) {
            ((OptionList)this.findControl(333)).resetSelection();
            ((OptionList)this.findControl(333)).top = this.baseY + this.selectedIndex() * 70;
            this.pendingWidget = this.findControl(this.getSelectedId());
            this.showControl(333, true);
         } else {
            RoleSelectScreen roleSelect;
            (roleSelect = (RoleSelectScreen)UiManager.getInstance().openScreen(4)).setParent(this);
         }
      }

   }

   /**
    * Sends request 2005 with account and role ids, showing a waiting message that lists reply
    * 2010, the role list read by handleMessage.
    */
   public static void sendLogin(int accountId, int roleId) {
      PacketWriter packet;
      (packet = new PacketWriter()).writeId(2005);
      packet.writeInt(accountId);
      packet.writeInt(roleId);
      packet.send(GameCanvas.connection);
      UiManager.showMessages("正在登录游戏服务器", new short[]{2010});
   }

   /**
    * Maps cards 302, 303 and 304 to slots 0, 1 and 2; any other selection falls back to slot 0.
    */
   private int selectedIndex() {
      if (this.getSelectedId() == 302) {
         return 0;
      } else if (this.getSelectedId() == 303) {
         return 1;
      } else {
         return this.getSelectedId() == 304 ? 2 : 0;
      }
   }

   public final boolean handleMessage(PacketReader reader) {
      switch(reader.getCommand()) {
         case 2010:
            // Role list: at most three roles are shown.
            this.roleCount = reader.readByte();
            // Only the first roleCount entries are rewritten, each read as id, name, level, job,
            // style, weapon and notice in order.
            this.roleCount = Util.clampByte((byte)0, (byte)this.roleCount, (byte)3);
            if (this.roleCount > 0) {
               for(int i = 0; i < this.roleCount; ++i) {
                  int roleId = reader.readInt();
                  String name = reader.readString();
                  byte level = reader.readByte();
                  byte job = reader.readByte();
                  byte style = reader.readByte();
                  // The mask keeps the weapon byte unsigned, so -1 is stored as 255.
                  int weapon = reader.readByte() & 255;
                  String notice = reader.readString();
                  this.roles[i] = new PlayerInfo(0, roleId, GameCanvas.localPlayerId, name);
                  this.roles[i].level = level;
                  this.roles[i].animId = weapon;
                  // A level of zero or below is stored as 1, though the level label still shows
                  // the raw byte.
                  if (this.roles[i].level <= 0) {
                     this.roles[i].level = 1;
                  }

                  this.roles[i].setState(1);
                  this.roles[i].setDirection(1);
                  this.roles[i].setRole(job, style, weapon);
                  this.roles[i].visible = false;
                  ((FramedPanel)this.findControl(i * 10)).frameIndex = job - 1;
                  ((FramedPanel)this.findControl(i * 10)).setFocused(true);
                  ((TextItem)this.findControl(i * 10 + 1)).setText(name);
                  ((PageLabel)this.findControl(i * 10 + 2)).setText(new StringBuffer().append("").append(level).toString());
                  ((TextItem)this.findControl(i * 10 + 3)).setText(notice);
                  ((FramedPanel)this.findControl(i * 10 + 4)).setFocused(true);
                  ((FramedPanel)this.findControl(i + 10150)).setFocused(true);
                  ((TextItem)this.findControl(i + 10070)).setFocused(false);
                  this.findControl(i * 10).setFocused(true);
                  this.findControl(i * 10 + 1).setFocused(true);
                  this.findControl(i * 10 + 2).setFocused(true);
                  this.findControl(i * 10 + 3).setFocused(true);
                  this.findControl(i * 10 + 4).setFocused(true);
               }

               // At least one role was read, so the start button switches to frame 0.
               this.startButton.frameIndex = 0;
            }
            break;
         case 2030:
            // Result of a delete request; 2031 means the role was removed.
            int deletedId = reader.readInt();
            int result = reader.readShort();
            // Any other result leaves the slots as they are.
            if (result == 2031) {
               // Clears the selected slot's controls; slot 2 uses 20 to 24, 10152 and 10072.
               int id = this.selectedIndex() * 10;
               ((FramedPanel)this.findControl(id++)).deactivate();
               ((TextItem)this.findControl(id++)).setText("");
               ((PageLabel)this.findControl(id++)).setText("");
               ((TextItem)this.findControl(id++)).setText("");
               ((FramedPanel)this.findControl(id)).deactivate();
               ((FramedPanel)this.findControl(10150 + this.selectedIndex())).deactivate();
               ((TextItem)this.findControl(10070 + this.selectedIndex())).setFocused(true);
               int removedId = deletedId;
               RoleScreen screen = this;
               int index = 0;

               // The array entry is found by role slot id, not by the selected card, and only the
               // first match is cleared.
               while(index < screen.roles.length) {
                  if (screen.roles[index] != null && screen.roles[index].slot == removedId) {
                     screen.roles[index] = null;
                     break;
                  }

                  ++index;
               }

               --screen.roleCount;
               // With no roles left the start button returns to frame 1.
               if (screen.roleCount == 0) {
                  screen.startButton.frameIndex = 1;
               }
            }
            break;
         default:
            // Only 2010 and 2030 return true.
            return false;
      }

      return true;
   }
}
