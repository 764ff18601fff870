/*
 * Holds a short code with text and an extra value. Equality and hashing use the code alone, so two
 * keys with the same code match in a Hashtable whatever their text.
 */
package unnamed;

final class ItemKey
{
	short code;
	String text;
	short extra;

	public ItemKey(ServerListScreen screen, short code, String text, short extra)
	{
		this.code = code;
		this.text = text;
		this.extra = extra;
	}

	public final boolean equals(Object o)
	{
		if (o == null)
		{
			return false;
		}
		if (getClass() != o.getClass())
		{
			return false;
		}
		ItemKey v = (ItemKey) o;
		if (this.code != v.code)
			return false;

		return true;
	}

	public final int hashCode()
	{
		int hash = 3;
		hash = 97 * hash + this.code;
		return hash;
	}
}
