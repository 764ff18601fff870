/*
 * Lets the user change either the account name and password or only the password, as chosen by the
 * constructor flag and kept in static accountMode. On OK it checks that the confirmation matches
 * and that the length is 6 to 16. It then sends request 2087 (role id, new account, new password)
 * or 2088 (role id, old password, new password). Finally it keeps the new values in static fields
 * and returns to the game canvas, and submitChange later writes them to the saved account data.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import ixvobex.AccountInfo;
import ixvobex.GameCanvas;
import ixvobex.MyMIDlet;
import ixvobex.SaveManager;

public final class PasswordChangeForm extends Form implements CommandListener {

    private TextField accountField;
    private TextField oldPasswordField;
    private TextField newPasswordField;
    private TextField confirmField;
    private StringItem messageItem;
    private Command okCommand;
    private Command cancelCommand;
    private static boolean accountMode = true;
    private static String savedAccount = "";
    private static String savedPassword = "";

    /**
     * Uses the values from the most recent OK and the mode of the most recently built form,
     * storing the initial empty strings if no OK has happened yet. The password is always written;
     * the account name only in account mode.
     */
    public static void submitChange() {
        SaveManager manager = SaveManager.getInstance("SK2010JKL");
        AccountInfo data = manager.getData();
        data.password = savedPassword;
        if (accountMode) {
            data.accountName = savedAccount;
        }
        SaveManager.getInstance("SK2010JKL").save();
    }

    public PasswordChangeForm(boolean isChangeAccount) {
        super("游客信息修改");
        accountMode = isChangeAccount;
        if (isChangeAccount) {
            // The account field takes up to 10 characters and the password fields up to 16, which
            // matches the upper length limit checked on OK.
            accountField = new TextField("帐号", null, 10, TextField.ANY);
            accountField.setLayout(Item.LAYOUT_CENTER);
            append(accountField);
        } else {
            oldPasswordField = new TextField("旧密码", null, 16, TextField.PASSWORD);
            oldPasswordField.setLayout(Item.LAYOUT_CENTER);
            append(oldPasswordField);
        }
        newPasswordField = new TextField("新密码", null, 16, TextField.PASSWORD);
        newPasswordField.setLayout(Item.LAYOUT_CENTER);
        append(newPasswordField);
        confirmField = new TextField("确认新密码", null, 16, TextField.PASSWORD);
        confirmField.setLayout(Item.LAYOUT_CENTER);
        append(confirmField);

        messageItem = new StringItem(null, "");
        append(messageItem);

        okCommand = new Command("确定", Command.OK, 1);
        addCommand(okCommand);
        cancelCommand = new Command("取消", Command.CANCEL, 1);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    @Override
    public final void commandAction(Command c, Displayable d) {
        if (c.equals(okCommand)) {
            // 获取输入值
            String newAccount = "";
            String oldPassword = "";
            if (accountMode) {
                newAccount = accountField.getString();
            } else {
                oldPassword = oldPasswordField.getString();
            }
            String newPassword = newPasswordField.getString();
            // A mismatch is reported before length, so only a matching pair of, say, 5 characters
            // gets the length message.
            String confirm = confirmField.getString();

            // 校验两次密码一致
            if (!newPassword.equals(confirm)) {
                messageItem.setText("两次输入的密码不一致！");
                return;
            }
            // 校验密码长度
            if (newPassword.length() < 6 || newPassword.length() > 16) {
                messageItem.setText("密码长度必须在6位到16位之间");
                return;
            }

            if (accountMode) {
                // 改帐号.密码
                int roleId = GameCanvas.player.attributes;
                PacketWriter packet = new PacketWriter();
                packet.writeId(2087);
                packet.writeInt(roleId);
                packet.writeString(newAccount);
                packet.writeString(newPassword);
                packet.send(GameCanvas.connection);
                // The values are only kept in memory here; submitChange is what saves them.
                savedAccount = newAccount;
                savedPassword = newPassword;

            } else {
                int roleId = GameCanvas.player.attributes;
                PacketWriter packet = new PacketWriter();
                packet.writeId(2088);
                packet.writeInt(roleId);
                packet.writeString(oldPassword);
                packet.writeString(newPassword);
                packet.send(GameCanvas.connection);
                savedPassword = newPassword;
            }

            // The form closes after sending, even if send found no connection and returned without
            // sending.
            MyMIDlet.setDisplayable(GameCanvas.getInstance());
        } else if (c.equals(cancelCommand)) {
            MyMIDlet.setDisplayable(GameCanvas.getInstance());
        }
    }
}
