/*
 * Reads n records from a packet, each a string, an int and five bytes, and inserts each at index
 * 0, so items ends up in reverse read order.
 */
package unnamed;

import java.util.Vector;

public final class ItemList extends Scene
{
	public Vector items;

	public ItemList()
	{
		this.items = new Vector();
	}

	public final void readItems(PacketReader pr, int n)
	{
		for (int i = 0; i < n; ++i)
		{
			FriendEntry f = new FriendEntry();
			f.name = pr.readString();
			f.id = pr.readInt();
			
			f.job = pr.readByte();
			f.score = pr.readByte();
			f.level = pr.readByte();
			f.rank = pr.readByte();
			f.kind = pr.readByte();
			this.items.insertElementAt(f, 0);
		}
	}
}
