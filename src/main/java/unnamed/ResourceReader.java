/*
 * Reads records of strings and variable-length ints from a classpath resource. The constructor
 * opens "/"+path and reads the record count as the first varint. Each call to skipToNextRecord
 * discards what is left of the current record, reads the next record's length, and returns false
 * once the count is reached. readString and readInt then consume bytes from that record, tracked
 * by remaining, and close releases the stream.
 */
package unnamed;

import java.io.InputStream;

public final class ResourceReader {
    private InputStream stream;
    private int totalLength;
    private int bytesRead;
    private int remaining;

    public ResourceReader(String path) {
        this.stream = this.getClass().getResourceAsStream((new StringBuffer()).append("/").append(path).toString());

        try {
            this.totalLength = this.readVarInt((byte) this.stream.read());
            // readVarInt has just subtracted the header's size from remaining, so remaining is
            // zeroed afterwards; no record is open yet.
            this.remaining = 0;
            this.bytesRead = 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public final void close() {
        try {
            this.stream.close();
            this.stream = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private boolean hasMore() {
        // bytesRead counts the length prefixes read; once it reaches totalLength, no further
        // record is opened.
        if (this.bytesRead >= this.totalLength) {
            return false;
        } else {
            if (this.remaining <= 0) {
                ++this.bytesRead;

                try {
                    // This assignment overwrites the decrement that readVarInt makes to remaining,
                    // so remaining becomes exactly the record length.
                    this.remaining = this.readVarInt((byte) this.stream.read());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            return true;
        }
    }

    public final boolean skipToNextRecord() {
        if (this.remaining <= 0) {
            this.remaining = 0;
        }

        // On the first call remaining is 0, so nothing is skipped and hasMore opens the first
        // record; callers therefore call this before every record, including the first.
        int count = this.remaining;

        try {
            long left = count;
            while (left > 0) {
                long n = this.stream.skip(left);
                // skip may move zero bytes, so a single read is used to make progress and to
                // detect the end of the stream.
                if (n <= 0) {
                    if (this.stream.read() < 0) {
                        break;
                    }
                    n = 1;
                }
                left -= n;
            }
            this.remaining -= count;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return this.hasMore();
    }

    public final String readString() {
        if (this.remaining <= 0) {
            // Returns null once the current record has no bytes left.
            return null;
        } else {
            short length = 0;

            try {
                // The length prefix is two bytes with the top two bits of the first byte dropped;
                // for example, bytes 0x01 0x05 give 261.
                length = (short) ((byte) (this.stream.read() & 0x3f) << 8 | this.stream.read() & 255);
                this.remaining -= length + 2;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return Util.readUtf8(this.stream, length);
        }
    }

    private int readVarInt(byte prefix) {
        int _byte = 0;

        try {
            // The top two bits pick the size: 00 is one byte, 01 two, 10 four and 11 five. Bit 5
            // is the sign, and when it is set the head is filled with ones so the value comes out
            // negative. Example: prefix 0x05 gives 5 and prefix 0x25 gives -27.
            int tag = prefix & 192;
            byte head = (prefix & 32) == 0 ? (byte) (prefix & 63) : (byte) (prefix | 192);
            if (tag == 0) {
                _byte = head;
            } else if (tag == 64) {
                _byte = head << 8;
                _byte |= this.stream.read() & 255;
                _byte = (short) _byte;
            } else {
                int i;
                if (tag == 128) {
                    _byte = head;

                    for (i = 0; i < 3; ++i) {
                        _byte <<= 8;
                        _byte |= this.stream.read() & 255;
                    }
                } else if (tag == 192) {
                    _byte = head;

                    for (i = 0; i < 4; ++i) {
                        _byte <<= 8;
                        _byte |= this.stream.read() & 255;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The bytes consumed are inferred from the value's range, not from the tag: -32 to 31
        // counts 1, -8192 to 8191 counts 2, up to about 2^29 either way counts 4, and anything
        // else counts 5.
        this.remaining -= _byte <= 31 && _byte >= -32 ? 1 : (_byte <= 8191 && _byte >= -8192 ? 2 : (_byte <= 536870911 && _byte >= -536870912 ? 4 : (_byte <= 2147483647 && _byte >= -2147483648 ? 5 : 0)));
        return _byte;
    }

    public final int readInt() {
        if (this.remaining <= 0) {
            // Returns -1 once the current record has no bytes left.
            return -1;
        } else {
            int value = 0;

            try {
                value = this.readVarInt((byte) this.stream.read());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return value;
        }
    }
}
