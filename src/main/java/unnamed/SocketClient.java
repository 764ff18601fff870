/*
 * TCP client that reads server packets on its own thread into packetReader. The constructor
 * registers itself as GameCanvas.connection, sets one listener, builds a socket URL, picks a
 * polling delay for the mode (always TCP, so 500 ms), starts the heartbeat timer and connects.
 * connect notifies the listener once and then drops it, on success or failure. start must be
 * called to run the read loop; stop ends it and closes the streams. flushOutput flushes pending
 * writes and adds a heartbeat after ten seconds of no heartbeat.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import ixvobex.GameCanvas;

public final class SocketClient extends Scene implements Runnable {
    public PacketBuffer packetReader = new PacketBuffer();
    /**
     * Counter shared across instances, raised by the heartbeat in flushOutput.
     */
    public static int bytesSent = 0;
    private byte mode;
    private int delay;
    private SocketConnection connection;
    private DataInputStream input;
    private DataOutputStream output;
    private String url = "null";

    // 定时发送心跳包的计时器
    private Stopwatch timer = new Stopwatch();
    private Thread thread = new Thread(this);

    static {
        new Object();
    }

    /**
     * Any old connection is closed first. On success the listener is notified via refresh and then
     * removed, and the frame counter is stored as the packet timestamp; on failure the timestamp
     * becomes -1 and an error is shown. The result is true in both cases.
     */
    private boolean connect(String url) {
        System.out.println("socket url@:" + url);
        try {
            closeConnection();
            connection = (SocketConnection) Connector.open(url);
            System.out.println("open socket success. @:" + url);
            connection.setSocketOption(SocketConnection.DELAY, 0);
            connection.setSocketOption(SocketConnection.KEEPALIVE, 0);
            connection.setSocketOption(SocketConnection.LINGER, 5);

            output = connection.openDataOutputStream();
            input = connection.openDataInputStream();
            refresh();
            clearListeners();

            packetReader.timestamp = GameCanvas.getInstance().frameCounter;
        } catch (Exception e) {
            packetReader.timestamp = -1;
            e.printStackTrace();
            GameCanvas.getInstance().showErrorAndDisconnect("服务器无法连接!");
            clearListeners();
        }
        return true;
    }

    /**
     * mode is assigned MODE_TCP just before the branch, so only the 500 ms delay is taken.
     */
    public SocketClient(String host, int port, EquipListener listener) {
        GameCanvas.getInstance().connection = this;
        switchTo(listener);
        url = "socket://" + host + ":" + port;
        mode = MODE_TCP;

        if (mode == MODE_BLOCK_HTTP) {
            delay = 3000;
        } else if (mode == MODE_POLL) {
            delay = 1000;
        } else if (mode == MODE_TCP) {
            delay = 500;
        }

        this.timer.start();
        connect(url);
    }

    /**
     * stop sets thread to null, which ends the loop at its next check. The HTTP modes throw. After
     * each read the thread yields until delay ms have passed since the cycle began; for example a
     * read taking 120 ms is followed by about 380 ms of yielding.
     */
    public void run() {
        System.out.println("Socket线程已经启动！" + Thread.currentThread());
        while (thread != null && thread.isAlive()) {
            long start = System.currentTimeMillis();
            switch (this.mode) {
                case MODE_BLOCK_HTTP:
                case MODE_POLL:
                    throw new RuntimeException("未实现HTTP协议连接方式！");
                case MODE_TCP:
                    if (input != null) {
                        packetReader.fillFrom(input);
                    }
                    break;
                default:
                    break;
            }
            while (delay > System.currentTimeMillis() - start) {
                Thread.yield();
            }
        }
        System.out.println("Socket线程已经正确关闭！" + Thread.currentThread());
    }

    /**
     * Starting the same Thread twice throws, so this is called once per client.
     */
    public final void start() {
        if (thread != null) {
            thread.start();
        }
    }

    /**
     * Clears the field rather than interrupting, so a blocking read finishes before the loop can
     * notice.
     */
    public final void stop() {
        if (thread != null) {
            thread = null;
        }
        closeConnection();
        packetReader.reset();
    }

    /**
     * The waiting flag is cleared even when nothing is open. The fields are nulled only if all
     * three closes succeed.
     */
    private void closeConnection() {
        GameCanvas.waitingForServer = false;
        if (connection != null) {
            try {
                input.close();
                output.close();
                connection.close();
                connection = null;
                input = null;
                output = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static final byte MODE_BLOCK_HTTP = 0;
    public static final byte MODE_POLL = 1;
    public static final byte MODE_TCP = 2;

    public final DataOutputStream getOutput() {
        return this.output;
    }


    public final boolean isConnected() {
        if (this.connection != null) {
            return true;
        }
        return false;
    }


    /**
     * Does nothing until connected. When the stopwatch shows at least 10 000 ms it restarts first,
     * then writes the heartbeat bytes before the flush; an IOException shows an error and
     * disconnects.
     */
    public final void flushOutput() {
        if (output != null) {
            try {
                // 超过10秒则发送心跳包
                if (this.timer.getElapsed() >= 10 * 1000) {
                    this.timer.start();
                    if (output != null) {
                        output.writeByte(32);
                        output.writeByte(2);
                        output.writeShort(0);
                        output.writeByte(1);
                        bytesSent += 3;

                    }
                }
                output.flush();
            } catch (IOException ex) {
                ex.printStackTrace();
                GameCanvas.getInstance().showErrorAndDisconnect("服务器无法连接！");
            }
        }

    }




}
