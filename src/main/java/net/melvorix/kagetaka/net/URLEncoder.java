package net.melvorix.kagetaka.net;

import java.io.UnsupportedEncodingException;

/**
 * Encodes form data as application/x-www-form-urlencoded.
 */
public final class URLEncoder
{
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private URLEncoder()
	{
	}

	/**
	 * Letters, digits and ".-*_" stay, a space becomes '+', and every other character becomes
	 * %XX for each of its bytes in the encoding: "a b&\u3042" in UTF-8 gives "a+b%26%E3%81%82".
	 * A null or unusable encoding falls back to the platform default.
	 */
	public static String encode(String s, String encoding)
	{
		byte[] b;
		try {
			b = encoding == null ? s.getBytes() : s.getBytes(encoding);
		}
		catch (UnsupportedEncodingException e) {
			b = s.getBytes();
		}
		catch (UnsupportedOperationException e) {
			// a charset that can only decode
			b = s.getBytes();
		}
		StringBuffer sb = new StringBuffer(b.length * 3);
		for (int i = 0; i < b.length; i++) {
			int c = b[i] & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
				|| c == '.' || c == '-' || c == '*' || c == '_') {
				sb.append((char)c);
			}
			else if (c == ' ') {
				sb.append('+');
			}
			else {
				sb.append('%');
				sb.append(HEX[c >> 4]);
				sb.append(HEX[c & 0xf]);
			}
		}
		return sb.toString();
	}
}
