/*
 * Loads line-based key=value text into this Hashtable as strings, reading the bytes as ISO-8859-1.
 * Blank lines and lines starting with # or ! are skipped. Keys and values are trimmed, and Unicode
 * escapes are turned into characters. A later duplicate key replaces an earlier one.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

public final class PropertyTable extends Hashtable
{
	public final String getProperty(String key)
	{
		return (String) get(key);
	}

	/** 加载配置文件 */
	public final void load(InputStream in) throws IOException
	{
		Reader reader = new InputStreamReader(in, "ISO8859_1");
		boolean continueLine = true;
		StringBuffer line = new StringBuffer();
		while (continueLine)
		{
			int ch;
			// Characters build up until a newline, and every carriage return is dropped, so CRLF
			// files parse the same way as LF files.
			switch (ch = reader.read())
			{
				// 到达文件末尾
				case -1:
					continueLine = false;
					continue;
				// 忽略回车符
				case '\r':
					continue;
				// 换行符，处理当前行
				case '\n':
					Object[] result = parseLine(line.toString());
					if (result != null)
					{
						put(result[0], result[1]);
					}
					line.setLength(0);
					continue;
				// 其他字符，追加到当前行
				default:
					line.append((char) ch);
					continue;
			}
		}

		// 处理最后一行（文件末尾可能没有换行）
		Object[] result = parseLine(line.toString());
		// Handles a last line that has no newline; if it is empty, it parses to null and is
		// skipped.
		if (result != null)
		{
			put(result[0], result[1]);
		}
	}

	/**
	 * 解析一行属性
	 *
	 * @param line 原始行文本
	 * @return Object[2]{key, value}，若为注释行或空行，返回null
	 */
	private static Object[] parseLine(String line)
	{
		// 空行/null跳过
		if (line == null || line.trim().length() == 0)
		{
			return null;
		}

		// 处理注释行（以#或!开头）
		String trimmed = line.trim();
		if (trimmed.startsWith("#") || trimmed.startsWith("!"))
		{
			return null;
		}

		// 查找等号
		int eqIndex = trimmed.indexOf('=');
		// Only the first '=' splits the line: "a=b=c" gives key "a" and value "b=c". A line with
		// no '=' becomes a key with an empty value.
		if (eqIndex == -1)
		{
			// 无等号：整行作为键，值为空串
			return new String[]
			{
				unescape(trimmed),
				""
			};
		}

		// 有等号 → 正常处理键值对
		String key = trimmed.substring(0, eqIndex).trim();
		String value = trimmed.substring(eqIndex + 1).trim();
		key = unescape(key);
		value = unescape(value);
		return new String[]
		{
			key,
			value
		};
	}

	/**
	 * 将Unicode转义（反斜杠加字母u和4位十六进制数）转换为实际字符，
	 * 其他反斜杠序列原样保留
	 */
	private static final String unescape(String input)
	{
		// Only backslash-u escapes are converted, and other backslash pairs stay as written. A
		// truncated escape or a trailing backslash ends the output early: "ab" followed by a
		// backslash, u and two hex digits gives "ab". Characters that are not hex digits throw
		// NumberFormatException out of load.
		int i = 0;
		final int len = input.length();
		StringBuffer buffer = new StringBuffer();
		try
		{
			while (i < len)
			{
				char c = input.charAt(i++);
				if (c == '\\')
				{
					// 处理转义字符：读取转义后的下一个字符
					char next = input.charAt(i++);
					if (next == 'u')
					{
						// 处理Unicode转义：读取接下来的4个16进制字符
						StringBuffer hexBuffer = new StringBuffer(4);
						for (int j = 0; j < 4; j++)
						{
							hexBuffer.append(input.charAt(i++));
						}
						// 将16进制字符串转换为字符
						char unicodeChar = (char) Integer.parseInt(hexBuffer.toString(), 16);
						buffer.append(unicodeChar);
					}
					else
					{
						// 其他转义序列原样保留
						buffer.append("\\").append(next);
					}
				}
				else
				{
					// 普通字符直接添加
					buffer.append(c);
				}
			}
		}
		catch (StringIndexOutOfBoundsException e)
		{
			// 截断情况：已处理的部分已添加到缓冲区，直接返回
		}

		return buffer.toString();
	}
}
