/*
 * Holds the gold offered in a trade. spend checks the amount against the owner's current gold,
 * records it in the wallet strip and sends it to the server, and setMode sets the strip state and
 * sends a trade lock.
 */
package unnamed;

import ixvobex.GameCanvas;
import ixvobex.PacketSender;
import ixvobex.UiManager;

/**
 * 金币输入与交易数据
 */
public final class GoldWallet extends Scene {

    public ItemStrip wallet = new ItemStrip();
    public ItemStrip reserve = new ItemStrip();
    // 剩余金币
    public int coins = GameCanvas.player.getOwner().gold;
    public int pending = 0;

    /**
     * An amount above the balance is shown as an error and replaced by 0, which is still sent. A
     * negative amount updates the strip but is not sent. The method returns false in every case.
     */
    public final boolean spend(int amount) {
        coins = GameCanvas.player.getOwner().gold;

        if (amount > coins) {
            UiManager.getInstance().showError("金币不足,请重新输入.");
            amount = 0;
        }
        wallet.setGold(amount);
        coins -= amount;

        // 发送到服务器
        if (amount >= 0) {
            PacketWriter server = new PacketWriter();
            server.writeId(2861);

            server.writeInt(GameCanvas.player.attributes);
            server.writeInt(amount);

            server.send(GameCanvas.connection);
        }
        return false;
    }

    public final void setMode(byte max_page) {
        wallet.setState(max_page);
        PacketSender.sendTradeLock(max_page);
    }
}
