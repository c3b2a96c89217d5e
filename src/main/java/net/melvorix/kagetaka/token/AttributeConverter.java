package net.melvorix.kagetaka.token;

import java.awt.Color;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * conversions of attribute values.
 * <p>
 * every method throws IllegalArgumentException for a value it cannot read, so that the caller
 * keeps the earlier value and reports the attribute.
 */
public final class AttributeConverter {

	/** the sixteen colour names of HTML 4. */
	private static final Hashtable colors = new Hashtable();

	static {
		String[] names = { "black", "silver", "gray", "white", "maroon", "red",
			"purple", "fuchsia", "green", "lime", "olive", "yellow", "navy",
			"blue", "teal", "aqua" };
		int[] rgbs = { 0x000000, 0xC0C0C0, 0x808080, 0xFFFFFF, 0x800000, 0xFF0000,
			0x800080, 0xFF00FF, 0x008000, 0x00FF00, 0x808000, 0xFFFF00, 0x000080,
			0x0000FF, 0x008080, 0x00FFFF };
		for (int i = 0; i < names.length; i++) {
			colors.put(names[i], new Color(rgbs[i]));
		}
	}

	private AttributeConverter() {
	}

	/**
	 * an integer such as "3", "-2" or " 10 ".
	 */
	public static Integer convertToInteger(String value)
			throws IllegalArgumentException {
		return new Integer(Integer.parseInt(value.trim()));
	}

	/**
	 * a length in pixels ("100" gives 100px) or a percentage ("50%").
	 */
	public static Value convertToPercent(String value)
			throws IllegalArgumentException {
		value = value.trim();
		if (value.endsWith("%")) {
			return new Value(Long.parseLong(value.substring(0, value.length() - 1).trim()),
					Value.UNIT_PERCENT);
		}
		// "100px" is not HTML, but common enough to accept.
		if (value.toLowerCase().endsWith("px")) {
			value = value.substring(0, value.length() - 2).trim();
		}
		return new Value(Long.parseLong(value), Value.UNIT_PX);
	}

	/**
	 * a list of lengths as in FRAMESET cols and rows: "100,50%,2*,*" gives 100px, 50%, and the
	 * relative lengths 2 and 1.
	 */
	public static Value[] convertToMultiLengthList(String value)
			throws IllegalArgumentException {
		StringTokenizer st = new StringTokenizer(value, ",");
		Value[] list = new Value[st.countTokens()];
		for (int i = 0; i < list.length; i++) {
			String s = st.nextToken().trim();
			if (s.endsWith("*")) {
				s = s.substring(0, s.length() - 1).trim();
				list[i] = new Value((s.length() == 0) ? 1L : Long.parseLong(s),
						Value.UNIT_ASTERISK);
			} else {
				list[i] = convertToPercent(s);
			}
		}
		return list;
	}

	/**
	 * a colour: "#RRGGBB", "RRGGBB", "#RGB" or one of the sixteen names (any letter case).
	 */
	public static Color convertToColor(String value)
			throws IllegalArgumentException {
		value = value.trim().toLowerCase();
		Color color = (Color) colors.get(value);
		if (color != null) {
			return color;
		}
		if (value.startsWith("#")) {
			value = value.substring(1);
		}
		if (value.length() == 3) {
			// "#abc" is "#aabbcc"
			char[] c = { value.charAt(0), value.charAt(0), value.charAt(1),
				value.charAt(1), value.charAt(2), value.charAt(2) };
			value = new String(c);
		}
		if (value.length() != 6) {
			throw new IllegalArgumentException("invalid color: " + value);
		}
		return new Color(Integer.parseInt(value, 16));
	}

	/**
	 * a horizontal align: left 31, right 32, center (or middle) 33, justify 34.
	 */
	public static int convertToAlign(String value)
			throws IllegalArgumentException {
		value = value.trim().toLowerCase();
		if (value.compareTo("left") == 0) {
			return Value.ALIGN_LEFT;
		} else if (value.compareTo("right") == 0) {
			return Value.ALIGN_RIGHT;
		} else if (value.compareTo("center") == 0 || value.compareTo("middle") == 0) {
			return Value.ALIGN_CENTER;
		} else if (value.compareTo("justify") == 0) {
			return Value.ALIGN_JUSTIFY;
		}
		throw new IllegalArgumentException("invalid align: " + value);
	}

	/**
	 * a vertical align: top 44, middle (or center) 46, bottom 47, baseline 41.
	 */
	public static int convertToVAlign(String value)
			throws IllegalArgumentException {
		value = value.trim().toLowerCase();
		if (value.compareTo("top") == 0) {
			return Value.VALIGN_TOP;
		} else if (value.compareTo("middle") == 0 || value.compareTo("center") == 0) {
			return Value.VALIGN_MIDDLE;
		} else if (value.compareTo("bottom") == 0) {
			return Value.VALIGN_BOTTOM;
		} else if (value.compareTo("baseline") == 0) {
			return Value.VALIGN_BASELINE;
		}
		throw new IllegalArgumentException("invalid valign: " + value);
	}
}
