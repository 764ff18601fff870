/*
 * Buffers bytes from an input stream in a 16384-byte ring and decodes big-endian bytes, shorts,
 * ints and length-prefixed UTF-8 strings from it. fillFrom appends at writeIndex and readers
 * consume at readIndex. Both indices keep growing and are masked with 16383 only on array access.
 * hasFullPacket peeks at a five-byte header so a caller can check that a whole packet has arrived
 * before reading it. Reads past the written data return zero instead of blocking.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import ixvobex.GameCanvas;

public final class PacketBuffer {
    // Ring buffer; indices are masked with 0x3fff when accessing the array
    private byte[] buffer = new byte[16384];

    /**
     * Count of bytes ever written, compared unmasked against readIndex, so the ring is empty
     * exactly when the two are equal.
     */
    private int writeIndex;
    private int readIndex;

    /**
     * Shared by all instances; holds a string that wraps past the ring end, and caps such strings
     * at 2048 bytes.
     */
    private static byte[] scratch = new byte[2048];

    /**
     * Frame counter value when the last byte was received; -1 until any byte arrives.
     */
    public int timestamp = -1;

    public final int getReadIndex() {
        return this.readIndex;
    }

    private boolean isEmpty() {
        if (this.writeIndex == this.readIndex) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unread byte count from the unmasked index difference, e.g. writeIndex 20000 and readIndex
     * 19990 give 10.
     */
    private int available() {
        int count;
        if ((count = this.writeIndex - this.readIndex) < 0) {
            count += 262144;
        }

        return count;
    }

    public final byte readByte() {
        if (!this.isEmpty()) {
            // An empty ring yields 0 without moving readIndex, so multi-byte reads on short data
            // get zero bytes filled in.
            return this.buffer[this.readIndex++ & 16383];
        } else {
            return 0;
        }
    }

    public final short readShort() {
        // The first byte read is the high byte, e.g. 0x01 then 0x02 gives 258.
        return (short) ((this.readByte() & 255) << 8 | this.readByte() & 255);
    }

    public final int readInt() {
        return (this.readByte() & 255) << 24 | (this.readByte() & 255) << 16 | (this.readByte() & 255) << 8 | this.readByte() & 255;
    }

    /**
     * Reads a two-byte unsigned length and then that many bytes; consumed[0] receives length + 2,
     * the total taken. If decoding throws, the bytes are still consumed and null is returned.
     */
    public final String readUtf(int[] consumed) {
        int length = this.readShort() & '\uffff';
        consumed[0] = length + 2;
        int start = this.readIndex & 16383;
        // If the string runs past the array end, the masked end wraps below start and the copy
        // branch is taken.
        int end = length + this.readIndex & 16383;
        int k;
        if (start < end) {
            // String lies contiguously in the buffer
            try {
                for (k = 0; k < length; ++k) {
                    this.readByte();
                }

                // The bytes are decoded straight from the array after readIndex has already moved
                // past them.
                k = Math.min(length, end - start + 1);
                return new String(this.buffer, start, k, "UTF-8");
            } catch (Exception ex) {
                Exception err = ex;
                ex.printStackTrace();
                return null;
            }
        } else {
            // String wraps around the buffer end; copy it out first
            try {
                // Only the first 2048 bytes are kept; the rest are read and dropped so that
                // readIndex still ends just after the string.
                k = Math.min(length, scratch.length);

                for (int i = 0; i < length; ++i) {
                    if (i < k) {
                        scratch[i] = this.readByte();
                    } else {
                        this.readByte();
                    }
                }

                return new String(scratch, 0, k, "UTF-8");
            } catch (Exception ex) {
                Exception err = ex;
                ex.printStackTrace();
                return null;
            }
        }
    }

    public final void fillFrom(InputStream stream) {
        try {
            int read;
            // Stops 10 bytes short of capacity or at end of stream; read() blocks, so this returns
            // only then or on an IOException, which is printed and swallowed.
            while (!(this.available() == 16374) && (read = stream.read()) != -1) {
                this.timestamp = GameCanvas.frameCounter;
                byte value = (byte) read;
                if ((this.available() == 16384)) {
                    throw new RuntimeException(new StringBuffer().append("环形队列已满！").append(this.writeIndex).append("/").append(this.readIndex).toString());
                }

                this.buffer[this.writeIndex & 16383] = value;
                ++this.writeIndex;
            }

        } catch (IOException ex) {
            IOException err = ex;
            ex.printStackTrace();
        }
    }

    /**
     * Discards bytes until readIndex equals base + offset or the ring runs dry, and returns how
     * many were dropped; if readIndex is already past the target, everything available is drained.
     */
    public final int skipUntil(int base, int offset) {
        int target = base + offset;

        int skipped;
        for (skipped = 0; target != this.readIndex && !this.isEmpty(); ++skipped) {
            this.readByte();
        }

        return skipped;
    }

    public final boolean hasFullPacket() {
        // Payload length is stored at header bytes 2..3; the header is 5 bytes long
        int count = -1;
        if (this.available() >= 5) {
            // Peeks without moving readIndex; e.g. bytes 0x00 0x20 give 32, so 37 bytes must be
            // available.
            count = (this.buffer[this.readIndex + 2 & 16383] & 255) << 8 | this.buffer[this.readIndex + 1 + 2 & 16383] & 255;
        }

        short shortLen;
        // The short cast also maps a length of 0xFFFF to -1, which is then handled like a missing
        // header.
        if ((shortLen = (short) count) == -1) {
            return false;
        } else {
            int l;
            // A packet bigger than the fill limit can never fit, so its bytes are drained,
            // yielding while waiting for more, and false is returned.
            if ((l = shortLen + 5) > 16374) {
                System.out.println(new StringBuffer().append("WARNNING:A BIG PACKET IS IGNORED::::::").append(l).toString());

                for (int i = 0; i < l; ) {
                    if (!this.isEmpty()) {
                        this.readByte();
                        ++i;
                    } else {
                        Thread.yield();
                    }
                }

                return false;
            } else {
                if (this.available() >= l) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    public final void reset() {
        // Drops unread bytes by rewinding both indices; the array keeps its old contents until
        // later fills overwrite them.
        this.writeIndex = 0;
        this.readIndex = 0;
    }
}
