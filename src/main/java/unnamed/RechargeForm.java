/*
 * Form that takes a recharge card number and password. Once they pass validation, it sends them
 * with the target name and id as packet 4465 and returns to the game canvas. A validation failure
 * is shown in the message item and the form stays open; cancel returns to the canvas without
 * sending.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import ixvobex.GameCanvas;
import ixvobex.MyMIDlet;
import ixvobex.UiManager;

public final class RechargeForm
        extends Form
        implements CommandListener {

    private TextField cardField;
    private TextField passwordField;
    private StringItem messageItem;
    private Command okCommand, cancelCommand;
    private String targetName;
    private short targetId;

    /**
     * Both fields accept up to 30 numeric characters; targetName and targetId are only used when
     * sending.
     */
    public RechargeForm(String targetName, short targetId) {
        super("输入充值卡号和密码");
        this.targetName = targetName;
        this.targetId = targetId;
        cardField = new TextField("充值卡号", null, 30, TextField.NUMERIC);
        cardField.setLayout(Item.LAYOUT_CENTER);
        append(cardField);
        passwordField = new TextField("密码", null, 30, TextField.NUMERIC);
        passwordField.setLayout(Item.LAYOUT_CENTER);
        append(passwordField);
        messageItem = new StringItem(null, "");
        append(messageItem);
        okCommand = new Command("确定", Command.OK, 1);
        addCommand(okCommand);
        cancelCommand = new Command("取消", Command.CANCEL, 1);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        String cardText;
        String passwordText;
        // Checks run in order and stop at the first failure, so only one message shows. For
        // example, card 12345 fails as too short before the password is looked at. The password
        // only needs to be non-empty and all digits.
        if (command.equals(okCommand)) {
            cardText = cardField.getString();
            passwordText = passwordField.getString();
            boolean valid = true;
            String card = cardText;
            String password = passwordText;
            RechargeForm form = this;
            if (card.length() <= 0) {
                form.messageItem.setText("充值卡号不能为空！");
                valid = false;
            } else if (card.length() < 6) {
                form.messageItem.setText("充值卡号太短！");
                valid = false;
            } else if (!Util.isDigits(card)) {
                form.messageItem.setText("充值卡号只能是数字！");
                valid = false;
            } else if (password.length() <= 0) {
                form.messageItem.setText("充值卡密码不能为空！");
                valid = false;
            } else if (!Util.isDigits(password)) {
                form.messageItem.setText("充值卡密码只能是数字！");
                valid = false;
            }
            // Packet 4465 carries the sender id, then the target id in two int fields, then card,
            // password and target name, in this order.
            if (valid) {
                int playerId = GameCanvas.player.attributes;
                short targetId = this.targetId;
                String targetName = this.targetName;
                String name = targetName;
                short targetIdVal = targetId;
                int senderId = playerId;
                PacketWriter writer;
                (writer = new PacketWriter()).writeId(4465);
                writer.writeInt(senderId);
                writer.writeInt(targetIdVal);
                writer.writeInt(targetId);
                writer.writeString(card);
                writer.writeString(password);
                writer.writeString(name);
                writer.send(GameCanvas.connection);
                // The notice is shown on the game UI, so the display is switched back to the
                // canvas right after it.
                CountdownDialog dialog = UiManager.showConfirm(null, "充值已发送",
                        "充值请求已发送，如充值成功，金币将在30分钟内到账，请耐心等待",
                        (byte) -1, (byte) -1);
                dialog.setLabels("", "关闭");
                MyMIDlet.setDisplayable(GameCanvas.getInstance());
            }
        } else if (command.equals(cancelCommand)) {
            MyMIDlet.setDisplayable(GameCanvas.getInstance());
        }
    }
}
