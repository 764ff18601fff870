/*
 * Reads one packet from a PacketBuffer. open consumes the header and records where the body
 * starts, readCommand fetches the command that getCommand then returns, and the typed reads take
 * values in order. flush passes the body offset and the header length to skipUntil.
 */
package unnamed;

public class PacketReader
{
    private short command;
     private PacketBuffer stream;
    private int length;
    private int offset;
    int[] scratch;

    public PacketReader()
    {
	stream = null;
	length = 0;
	offset = 0;
	scratch = new int[1];
    }

    public short getCommand()
    {
	return command;
    }

    public int getLength()
    {
	return length;
    }

    public byte readByte()
    {
	return stream.readByte();
    }

    public short readCommand()
    {
	command = readShort();
	return command;
    }

    public int readInt()
    {
	int value = stream.readInt();
	return value;
    }

    public short readShort()
    {
	short value = stream.readShort();
	return value;
    }

    public String readString()
    {
	scratch[0] = 0;
	String s = stream.readUtf(scratch).trim();
	return s;
    }

    public int readUnsignedShort()
    {
	int value = stream.readShort() & 0xffff;

	return value;
    }

    public void open(PacketBuffer buffer)
    {
	stream = buffer;
	stream.readShort();
	// The header is a skipped short, then the length short, then a skipped byte.
	length = stream.readShort();
	stream.readByte();
	offset = stream.getReadIndex();
    }

    public void flush()
    {
	stream.skipUntil(offset, length);
    }
}
