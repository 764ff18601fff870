/*
 * LCDUI form that asks for a new companion name and sends it to the server. Confirm rejects empty
 * names and names longer than 5 characters, and shows the reason in the hint item. A valid name is
 * sent as packet 4618 with the player's attributes, the mode byte from the constructor and the
 * name, and the display returns to the game canvas. Cancel returns without sending.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import ixvobex.GameCanvas;
import ixvobex.MyMIDlet;

public final class NameInputForm extends Form implements CommandListener {

    private TextField nameField;
    private StringItem hintItem;
    private Command confirmCommand;
    private Command cancelCommand;
    private byte mode;

    public NameInputForm(byte mode) {
        super("输入新的伙伴名字");
        // The field accepts up to 6 characters with constraint 0 (any text), but commandAction
        // rejects any name longer than 5.
        this.nameField = new TextField("伙伴名字", null, 6, 0);
        // Layout value 3 is Item.LAYOUT_CENTER.
        this.nameField.setLayout(3);
        this.append(this.nameField);
        this.hintItem = new StringItem(null, "");
        this.append(this.hintItem);
        this.mode = mode;
        // Command types 4 and 3 are OK and CANCEL.
        this.confirmCommand = new Command("确定", 4, 1);
        this.addCommand(this.confirmCommand);
        this.cancelCommand = new Command("取消", 3, 1);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
    }

    @Override
    public final void commandAction(Command command, Displayable displayable) {
        if (command.equals(this.confirmCommand)) {
            String name = this.nameField.getString();
            boolean valid = true;
            if (name.length() <= 0) {
                this.hintItem.setText("伙伴名字不能为空！");
                valid = false;
            } else if (name.length() > 5) {
                this.hintItem.setText("伙伴名字太长！");
                valid = false;
            }

            if (valid) {
                PacketWriter packet;
                (packet = new PacketWriter()).writeId(4618);
                packet.writeInt(GameCanvas.player.attributes);
                packet.writeByte(this.mode);
                packet.writeString(name);
                packet.send(GameCanvas.connection);
                MyMIDlet.setDisplayable(GameCanvas.getInstance());
            }
        } else if (command.equals(this.cancelCommand)) {
            MyMIDlet.setDisplayable(GameCanvas.getInstance());
        }

    }
}
