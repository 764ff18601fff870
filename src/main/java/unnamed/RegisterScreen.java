/*
 * Runs the account registration screen. loadResources reads the stored account and sets up the
 * form controls. When the register control fires, onAction checks the account name, both passwords
 * and the agreement box, then sends a registration packet over GameCanvas.connection. Server
 * replies arrive through handleMessage, which shows the result, saves the credentials through the
 * SaveManager, and either moves on to the role screen or shows a login queue dialog. onAction
 * depends on agreementBox and optionalField, which only loadResources assigns, so loadResources
 * must run first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import ixvobex.AccountInfo;
import ixvobex.GameCanvas;
import ixvobex.PacketSender;
import ixvobex.SaveManager;
import ixvobex.UiManager;

public final class RegisterScreen extends ScreenBase {
   private String accountName = "";
   private String password = "";
   private RichTextList rulesText;
   private SaveManager saveManager;
   private TextInputField optionalField;
   private IconTextItem agreementBox;
   public static int state = 0;
   /**
    * Decides whether the password is kept in the save data after a successful login (result 8 in
    * handleMessage). It starts true and the code here never changes it.
    */
   private boolean rememberPassword = true;
   /**
    * Holds the 34 region names loaded into popup list 234. Choosing one copies its text into field
    * 227.
    */
   private String[] provinces = new String[]{
      "北京市",
      "天津市",
      "上海市",
      "重庆市",
      "河南省",
      "河北省",
      "山西省",
      "山东省",
      "湖南省",
      "湖北省",
      "四川省",
      "青海省",
      "吉林省",
      "辽宁省",
      "黑龙江省",
      "广东省",
      "浙江省",
      "福建省",
      "甘肃省",
      "江西省",
      "陕西省",
      "海南省",
      "江苏省",
      "安徽省",
      "云南省",
      "贵州省",
      "台湾省",
      "新疆维吾尔族自治区",
      "内蒙古自治区",
      "西藏自治区",
      "广西壮族自治区",
      "宁夏回族自治区",
      "香港特别行政区",
      "澳门特别行政区"
   };
   public static int selectedIndex = -1;

   /**
    * Fills accountName and password from the save data before any registration attempt. It also
    * sets up the controls and then defers to ScreenBase for the return value.
    */
   public final boolean loadResources() {
      this.rulesText = (RichTextList)this.findControl(10128);
      this.saveManager = SaveManager.getInstance("SK2010JKL");
      this.saveManager.load();
      AccountInfo account = this.saveManager.getData();
      this.accountName = account.accountName;
      this.password = account.password;
      ((OptionList)this.findControl(234)).clear();
      ((OptionList)this.findControl(234)).setItems(this.provinces);
      ((OptionList)this.findControl(234)).deactivate();
      ((OptionList)this.findControl(234)).width = 10 * GameConfig.smallFont.stringWidth("国");
      ((OptionList)this.findControl(234)).setRowCount(5);
      // Brings the popup list to the front so that it draws over the form fields it overlaps.
      this.bringToFront(this.findControl(234));
      this.setSelected(216);
      ((TextItem)this.findControl(230)).deactivate();
      ((TextInputField)this.findControl(217)).highlightColor = 0;
      ((TextInputField)this.findControl(216)).highlightColor = 0;
      ((TextInputField)this.findControl(226)).highlightColor = 0;
      ((TextInputField)this.findControl(227)).highlightColor = 0;
      this.optionalField = (TextInputField)this.findControl(10088);
      this.optionalField.highlightColor = 0;
      // This placeholder text says to press the middle key to enter text.
      this.optionalField.setText("按中键输入");
      this.agreementBox = (IconTextItem)this.findControl(10119);
      // Frame 0 counts as agreed, because onAction only sends the registration when frameIndex is
      // 0. The box therefore starts out agreed.
      this.agreementBox.setFrame(0);
      this.agreementBox.highlightColor = 0;
      ((IconTextItem)this.findControl(208)).top -= 2;
      ((IconTextItem)this.findControl(208)).setFrame(1);
      this.showAccountRules();
      return super.loadResources();
   }

   public final void paint(Graphics gfx) {
      super.paint(gfx);
   }

   /**
    * When event 17 arrives while the focused control is field 227, the province list opens and the
    * base handling is skipped. Every other case goes to ScreenBase.
    */
   public final void onLayout(int x, int y, int w, int h, int s) {
      switch (y) {
      case 17:
         if (227 == this.focused2.getKind()) {
            this.showControl(234, true);
            return;
         }
         break;
      default:
         break;
      }
      super.onLayout(x, y, w, h, s);
   }

   public final void onData(Object data) {
   }

   public final void onAction(byte action, Widget widget) {
      if (widget.getKind() == 208) {
         // If the agreement box is on frame 1, nothing is checked or sent and the error at the end
         // of this block is shown instead.
         if (this.agreementBox.frameIndex == 0) {
            if (
               ((TextInputField)this.findControl(216)).getText() == null
                  || ((TextInputField)this.findControl(216)).getText().equals("")
            ) {
               UiManager.getInstance();
               UiManager.showError("用户名不能为空");
               return;
            }

            // A name is accepted only if it has 3 to 10 characters. For example, "ab" (length 2)
            // is rejected and "abc" passes.
            if (
               ((TextInputField)this.findControl(216)).getText().length() < 3
                  || ((TextInputField)this.findControl(216)).getText().length() > 10
            ) {
               UiManager.showError("用户名应大于3位数字,小于10位数字");
               return;
            }

            // The password must be 6 to 16 characters long. The null check runs before the length
            // calls, so an empty field never reaches length().
            if (
               ((TextInputField)this.findControl(217)).getText() == null
                  || ((TextInputField)this.findControl(217)).getText().equals("")
                  || ((TextInputField)this.findControl(217)).getText().length() > 16
                  || ((TextInputField)this.findControl(217)).getText().length() < 6
            ) {
               UiManager.showError("密码不能为空,并且密码长度不能小于6位数字，密码长度不能大于16位数字!");
               return;
            }

            if (
               ((TextInputField)this.findControl(226)).getText() == null
                  || ((TextInputField)this.findControl(226)).getText().equals("")
                  || ((TextInputField)this.findControl(226)).getText().length() > 16
                  || ((TextInputField)this.findControl(226)).getText().length() < 6
            ) {
               UiManager.showError("重复密码不能为空,并且密码长度不能小于6位数字，密码长度不能大于16位数字!");
               return;
            }

            // This check runs only after both password fields have passed the length rules, so it
            // compares two strings of valid length.
            if (!((TextInputField)this.findControl(217)).getText().equals(((TextInputField)this.findControl(226)).getText())) {
               UiManager.showError("密码不一致!");
               return;
            }

            // The name and password are stored on the screen so that handleMessage can save them
            // when the server replies.
            this.accountName = ((TextInputField)this.findControl(216)).getText();
            this.password = ((TextInputField)this.findControl(217)).getText();
            String extraText = this.optionalField.getText().trim();
            // build and send the registration request
            PacketWriter packet = new PacketWriter();
            // The packet is command 1 with these fields in order: the tick counter as an int, the
            // name, the password, a zero byte, spareCounter cut down to a short, and then the two
            // version shorts.
            packet.setCommand(1);
            packet.writeInt(GameCanvas.tickCounter);
            packet.writeString(this.accountName);
            packet.writeString(this.password);
            packet.writeByte(0);
            packet.writeShort((short)GameCanvas.spareCounter);
            packet.writeShort(GameCanvas.versionMajor);
            packet.writeShort(GameCanvas.versionMinor);
            packet.send(GameCanvas.connection);
            System.out.println("c:8_" + GameCanvas.spareCounter);
            UiManager.showMessages("正在发送注册信息", new short[]{2, 10, 2047});
            return;
         }

         UiManager.showError("不同意《用户协议》无法注册账号");
         return;
      } else if (widget.getKind() == 209) {
         // If the province popup has focus, Back closes only the popup. Focus goes to 217 and then
         // 227, so it ends on the province field.
         if (this.findControl(234).getFocused()) {
            this.findControl(234).deactivate();
            this.setSelected(217);
            this.hide(234);
            this.setSelected(227);
            return;
         }

         GameCanvas.getInstance();
         // Outside the popup, Back stops the connection if there is one and opens screen 1.
         if (GameCanvas.connection != null) {
            GameCanvas.getInstance();
            GameCanvas.connection.stop();
         }

         UiManager.getInstance().openScreen(1);
         return;
      } else if (widget.getKind() == 234 && action == 1) {
         String province = ((OptionList)this.findControl(234)).getSelectedItem();
         ((TextInputField)this.findControl(227)).setText(province);
         this.hide(234);
         this.setSelected(227);
         return;
      } else {
         // Action 18 redraws the rules text. Action 7 either opens the About screen from control
         // 888 or toggles the agreement box between frames 0 and 1.
         if (action == 18) {
            this.showAccountRules();
         } else if (action == 7) {
            if (widget.getKind() == 888) {
               AboutScreen about = new AboutScreen();
               about.setParent(this);
               UiManager.getInstance().showScreen(about, "56");
               return;
            }

            if (widget.getKind() == 10119) {
               IconTextItem ti = (IconTextItem)widget;
               ti.setFrame(1 - ti.frameIndex);
            }

            return;
         } else if (UiManager.isNegativeByte(action)) {
            switch (UiManager.bitwiseNot(action)) {
               case 1:
                  PacketSender.sendPing();
                  UiManager.getInstance().popScreen();
                  UiManager.getInstance().openScreen(1);
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * Returns true for commands 2, 5, 7 and 10 and false for any other command, so unhandled
    * packets can be passed on. Each case reads the packet fields in the order the server sends
    * them, including fields it ignores.
    */
   public final boolean handleMessage(PacketReader in) {
      SaveManager save = SaveManager.getInstance("SK2010JKL");
      switch (in.getCommand()) {
         case 2: {
            short msgId = in.readShort();
            String message = in.readString().trim();
            UiManager.showError(message);
            switch (msgId) {
               // Message 1003 saves the new credentials and clears selectedRoleId to -1, so no
               // earlier role stays selected.
               case 1003:
                  AccountInfo account;
                  (account = save.getData()).accountName = this.accountName;
                  account.password = this.password;
                  account.selectedRoleId = -1;
                  save.save();
                  UiManager.showMessages("登录中,请稍后......", new short[]{5, 10});
                  break;
               default:
                  break;
            }
            break;
         }
         case 5: {
            short resultCode = in.readShort();
            in.readString();
            // Result 1005 reports a successful login, and 1006 to 1008 report a missing account, a
            // wrong account or a wrong password. Other codes show nothing.
            switch (resultCode) {
               case 1005:
                  UiManager.getInstance();
                  UiManager.showError("登录成功！");
                  break;
               case 1006:
                  UiManager.getInstance();
                  UiManager.showError("账号不存在！");
                  break;
               case 1007:
                  UiManager.getInstance();
                  UiManager.showError("账号错误！");
                  break;
               case 1008:
                  UiManager.getInstance();
                  UiManager.showError("密码错误！");
                  break;
               default:
                  break;
            }
            break;
         }
         case 7: {
            int playerId = in.readInt();
            int loginKey = in.readInt();
            short resultCode = in.readShort();
            in.readString();
            in.readShort();
            switch (resultCode) {
               // Result 8 is a successful login. The account is saved, the role screen opens, and
               // the player id and key are sent. The thread then pauses for 500 ms before
               // localPlayerId is set.
               case 8:
                  if (this.rememberPassword) {
                     AccountInfo account;
                     (account = save.getData()).accountName = this.accountName;
                     account.password = this.password;
                     save.save();
                  } else {
                     AccountInfo account;
                     (account = save.getData()).accountName = this.accountName;
                     account.password = "";
                     save.save();
                  }

                  GameCanvas.waitingForServer = true;
                  UiManager.getInstance().openScreen(3);
                  RoleScreen.sendLogin(playerId, loginKey);

                  try {
                     Thread.sleep(500L);
                  } catch (InterruptedException e) {
                     e.printStackTrace();
                  }

                  GameCanvas.localPlayerId = playerId;
                  break;
               // Result 9 means the server is full.
               case 9:
                  UiManager.getInstance();
                  UiManager.showError("服务器满员人数达到上限!");
                  break;
               default:
                  break;
            }

            // The screen stack is cleared after every command 7 reply, whatever its result.
            UiManager.getInstance().clearScreens();
            break;
         }
         case 10: {
            // The queue message reads "there are N players ahead of you waiting to log in", where
            // N is queuePosition. A Cancel button is offered.
            int queuePosition = in.readInt();
            UiManager.getInstance().clearScreens();
            UiManager.getInstance()
               .showDialogFull(
                  this, "登录排队", "你前面有NEWLINE" + queuePosition + "名玩家NEWLINE排队等待登录，请稍候。", (byte)3, UiManager.bitwiseNot((byte)1), "", "取消", -1, 1, 1
               );
            break;
         }
         default:
            return false;
      }

      return true;
   }

   /**
    * Replaces the contents of rulesText with one colored block of the three rules. NEWLINE markers
    * separate the lines: account name length 3 to 10, allowed characters, and password length 6 to
    * 16. invalidate then requests a repaint.
    */
   private void showAccountRules() {
      this.rulesText.clear();
      this.rulesText
         .addItemsSplit(
            new StringBuffer()
               .append(RichText.colorTag(this.rulesText.frameColor))
               .append("账号长度：3到10个字符")
               .append("NEWLINE")
               .append("组成：数字、英文及符号")
               .append("NEWLINE")
               .append("密码长度：6到16个字符")
               .toString()
         );
      this.invalidate();
   }
}
