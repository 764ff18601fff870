/*
 * Builds a message body big-endian in one static 1024-byte buffer, then sends it after a five-byte
 * header: 0x20, 2, the body length as a 16-bit value, and a zero byte. Every instance shares the
 * buffer and writes from its own offset 0, so each packet must be written and sent before the next
 * one is started.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import ixvobex.GameCanvas;

public final class PacketWriter
{

	private static byte[] buffer = new byte[1024];
	private int length;

	public PacketWriter()
	{
		this.length = 0;
	}

	public final void writeString(String value)
	{
		try
		{
			// Writes the string as a 16-bit byte count followed by its UTF-8 bytes.
			byte[] bytes = value.getBytes("UTF-8");
			writeShort(bytes.length);
			for (byte b : bytes)
			{
				writeByte2(b);
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	public final void writeInt(int value)
	{
		buffer[this.length++] = (byte) (value >>> 24);
		buffer[this.length++] = (byte) (value >> 16);
		buffer[this.length++] = (byte) (value >> 8);
		buffer[this.length++] = (byte) value;
	}

	public final void writeShort(int value)
	{
		buffer[this.length++] = (byte) (value >> 8);
		buffer[this.length++] = (byte) value;
	}

	public final void writeByte2(int value)
	{
		buffer[this.length++] = (byte) value;
	}

	public final void writeId(int id)
	{
		writeShort(id);
	}

	public final void setCommand(int id)
	{
		writeId(id);
	}

	public final void writeByte(int value)
	{
		writeByte2(value);
	}

	public final void send(SocketClient client)
	{
		try
		{
		    // With no live connection nothing is sent; an I/O failure shows an error and
		    // disconnects.
		    if(client == null || !client.isConnected()) {
                System.out.println("网络没未连接!");
                return;
		    }
		    DataOutputStream output = client.getOutput();
		    output.writeByte(0x20);
			output.writeByte(2);
			output.writeShort(this.length);
			output.write(0);
			output.write(buffer, 0 , this.length);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			GameCanvas.getInstance().showErrorAndDisconnect("服务器无法连接！");
		}
	}
}
