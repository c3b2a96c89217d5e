package net.prinerex.util;

/**
 * Base64 encoding (RFC 2045 alphabet, with padding, no line breaks).
 */
public final class Base64
{
	private Base64()
	{
	}

	/** The Base64 of the bytes, as ASCII bytes: "ab:cd" gives "YWI6Y2Q=". */
	public static byte[] encode(byte[] data)
	{
		return java.util.Base64.getEncoder().encode(data);
	}
}
