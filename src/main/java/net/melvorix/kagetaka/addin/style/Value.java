/*
 * Parses one CSS declaration value into the typed value of the token layer, setting the type code
 * and, depending on the kind, the keyword, url, color, number with unit or string. A single string
 * is tried as a keyword from KEYWORDS, then as url(...), then rgb(...), then a number with an
 * optional unit, then a hex or named colour; whatever is left becomes a string. When a list of
 * accepted types is given, the resulting type must be in it. The array constructor first strips a
 * trailing !important and requires exactly one value.
 */
package net.melvorix.kagetaka.addin.style;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import net.melvorix.kagetaka.token.AttributeConverter;

/**
 * CSS の値。宣言の文字列を解析して型 (token.Value の TYPE_*) を決める。
 * <p>
 * 識別子はキーワード、色、"url(...)"、数値 (単位付き) の順に調べ、どれでもなければ文字列
 * (TYPE_STRING) となる。受け付ける型の一覧に無い型なら ParseException。
 */
class Value extends net.melvorix.kagetaka.token.Value {

	/** キーワード (小文字) -> Integer(型) */
	private static final Hashtable KEYWORDS = new Hashtable();

	static {
		// Keywords and type codes alternate in this array, so it must keep an even length. Keys
		// are lower case because parse looks them up with the lower-cased text, so BOLD matches
		// bold.
		Object[] table = {
			"inherit", new Integer(TYPE_KEY_INHERIT), "normal", new Integer(TYPE_KEY_NORMAL),
			"none", new Integer(TYPE_KEY_NONE),
			"hidden", new Integer(TYPE_KEY_HIDDEN), "dotted", new Integer(TYPE_KEY_DOTTED),
			"dashed", new Integer(TYPE_KEY_DASHED), "solid", new Integer(TYPE_KEY_SOLID),
			"double", new Integer(TYPE_KEY_DOUBLE), "groove", new Integer(TYPE_KEY_GROOVE),
			"ridge", new Integer(TYPE_KEY_RIDGE), "inset", new Integer(TYPE_KEY_INSET),
			"outset", new Integer(TYPE_KEY_OUTSET),
			"thin", new Integer(TYPE_KEY_THIN), "medium", new Integer(TYPE_KEY_MEDIUM),
			"thick", new Integer(TYPE_KEY_THICK),
			"left", new Integer(TYPE_KEY_LEFT), "right", new Integer(TYPE_KEY_RIGHT),
			"center", new Integer(TYPE_KEY_CENTER), "justify", new Integer(TYPE_KEY_JUSTIFY),
			"both", new Integer(TYPE_KEY_BOTH),
			"baseline", new Integer(TYPE_KEY_BASELINE), "sub", new Integer(TYPE_KEY_SUB),
			"super", new Integer(TYPE_KEY_SUPER), "top", new Integer(TYPE_KEY_TOP),
			"text-top", new Integer(TYPE_KEY_TEXT_TOP), "middle", new Integer(TYPE_KEY_MIDDLE),
			"bottom", new Integer(TYPE_KEY_BOTTOM), "text-bottom", new Integer(TYPE_KEY_TEXT_BOTTOM),
			"pre", new Integer(TYPE_KEY_PRE), "nowrap", new Integer(TYPE_KEY_NOWRAP),
			"xx-small", new Integer(TYPE_KEY_XX_SMALL), "x-small", new Integer(TYPE_KEY_X_SMALL),
			"small", new Integer(TYPE_KEY_SMALL), "large", new Integer(TYPE_KEY_LARGE),
			"x-large", new Integer(TYPE_KEY_X_LARGE), "xx-large", new Integer(TYPE_KEY_XX_LARGE),
			"smaller", new Integer(TYPE_KEY_SMALLER), "larger", new Integer(TYPE_KEY_LARGER),
			"serif", new Integer(TYPE_KEY_SERIF), "sans-serif", new Integer(TYPE_KEY_SANS_SERIF),
			"cursive", new Integer(TYPE_KEY_CURSIVE), "fantasy", new Integer(TYPE_KEY_FANTASY),
			"monospace", new Integer(TYPE_KEY_MONOSPACE),
			"oblique", new Integer(TYPE_KEY_OBLIQUE), "italic", new Integer(TYPE_KEY_ITALIC),
			"bold", new Integer(TYPE_KEY_BOLD), "bolder", new Integer(TYPE_KEY_BOLDER),
			"lighter", new Integer(TYPE_KEY_LIGHTER),
			"disc", new Integer(TYPE_KEY_DISC), "circle", new Integer(TYPE_KEY_CIRCLE),
			"square", new Integer(TYPE_KEY_SQUARE), "decimal", new Integer(TYPE_KEY_DECIMAL),
			"decimal-leading-zero", new Integer(TYPE_KEY_DECIMAL_LEADING_ZERO),
			"lower-roman", new Integer(TYPE_KEY_LOWER_ROMAN),
			"upper-roman", new Integer(TYPE_KEY_UPPER_ROMAN),
			"hebrew", new Integer(TYPE_KEY_HEBREW), "georgian", new Integer(TYPE_KEY_GEORGIAN),
			"armenian", new Integer(TYPE_KEY_ARMENIAN),
			"cjk-ideographic", new Integer(TYPE_KEY_CJK_IDEOGRAPHIC),
			"hiragana", new Integer(TYPE_KEY_HIRAGANA), "katakana", new Integer(TYPE_KEY_KATAKANA),
			"hiragana-iroha", new Integer(TYPE_KEY_HIRAGANA_IROHA),
			"katakana-iroha", new Integer(TYPE_KEY_KATAKANA_IROHA),
			"lower-latin", new Integer(TYPE_KEY_LOWER_LATIN),
			"upper-latin", new Integer(TYPE_KEY_UPPER_LATIN),
			"lower-alpha", new Integer(TYPE_KEY_LOWER_ALPHA),
			"upper-alpha", new Integer(TYPE_KEY_UPPER_ALPHA),
			"lower-greek", new Integer(TYPE_KEY_LOWER_GREEK),
			"inside", new Integer(TYPE_KEY_INSIDE), "outside", new Integer(TYPE_KEY_OUTSIDE),
			"auto", new Integer(TYPE_KEY_AUTO),
			"inline", new Integer(TYPE_KEY_INLINE), "block", new Integer(TYPE_KEY_BLOCK),
			"list-item", new Integer(TYPE_KEY_LIST_ITEM), "run-in", new Integer(TYPE_KEY_RUN_IN),
			"compact", new Integer(TYPE_KEY_COMPACT), "marker", new Integer(TYPE_KEY_MARKER),
			"table", new Integer(TYPE_KEY_TABLE), "inline-table", new Integer(TYPE_KEY_INLINE_TABLE),
			"table-row-group", new Integer(TYPE_KEY_TABLE_ROW_GROUP),
			"table-header-group", new Integer(TYPE_KEY_TABLE_HEADER_GROUP),
			"table-footer-group", new Integer(TYPE_KEY_TABLE_FOOTER_GROUP),
			"table-row", new Integer(TYPE_KEY_TABLE_ROW),
			"table-column-group", new Integer(TYPE_KEY_TABLE_COLUMN_GROUP),
			"table-column", new Integer(TYPE_KEY_TABLE_COLUMN),
			"table-cell", new Integer(TYPE_KEY_TABLE_CELL),
			"table-caption", new Integer(TYPE_KEY_TABLE_CAPTION),
			"repeat", new Integer(TYPE_KEY_REPEAT), "repeat-x", new Integer(TYPE_KEY_REPEAT_X),
			"repeat-y", new Integer(TYPE_KEY_REPEAT_Y), "no-repeat", new Integer(TYPE_KEY_NO_REPEAT),
			"scroll", new Integer(TYPE_KEY_SCROLL), "fixed", new Integer(TYPE_KEY_FIXED),
			"underline", new Integer(TYPE_KEY_UNDERLINE), "overline", new Integer(TYPE_KEY_OVERLINE),
			"line-through", new Integer(TYPE_KEY_LINE_THROUGH), "blink", new Integer(TYPE_KEY_BLINK),
			"transparent", new Integer(TYPE_KEY_TRANSPARENT),
		};
		for (int i = 0; i < table.length; i += 2) {
			KEYWORDS.put(table[i], table[i + 1]);
		}
	}

	/** 単位 (小文字) と UNIT_* */
	private static final String[] UNITS = { "em", "ex", "px", "in", "cm", "mm", "pt", "pc", "%" };
	/**
	 * Parallel to UNITS index by index, so both arrays must keep the same order and length.
	 */
	private static final int[] UNIT_CODES = {
		UNIT_EM, UNIT_EX, UNIT_PX, UNIT_IN, UNIT_CM, UNIT_MM, UNIT_PT, UNIT_PC, UNIT_PERCENT
	};

	/**
	 * 長さの値。
	 */
	Value(long value, int unit) {
		// Builds a value directly from a number and a unit code, without parsing.
		super(value, unit);
	}

	/**
	 * 1 つの値を解析する。
	 * @param value 値の文字列
	 * @param types 受け付ける型。null ならすべて
	 */
	Value(String value, int[] types) throws ParseException {
		// No !important handling here; the whole string is treated as one value.
		parse(value, types);
	}

	/**
	 * 宣言の値の並び (1 つの値と、末尾にあれば !important) を解析する。
	 * @param values 値の文字列の並び
	 * @param types 受け付ける型。null ならすべて
	 */
	Value(String[] values, int[] types) throws ParseException {
		String[] v = stripImportant(values);
		// Anything but one value left after stripping is an error, for example "1px 2px" or a lone
		// "!important". The message is the last original token.
		if (v.length != 1) {
			throw new ParseException((values.length > 0) ? values[values.length - 1] : "", 0);
		}
		parse(v[0], types);
		// stripImportant returns the same array when nothing was stripped, so the identity check
		// tells whether !important was present.
		important = (v != values);
	}

	/**
	 * 末尾の "!important" ("! important"、"red!important" も) を除いた並びを返す。
	 * 無ければ values そのものを返す。
	 */
	static String[] stripImportant(String[] values) {
		int n = values.length;
		if (n == 0) {
			return values;
		}
		String last = values[n - 1].toLowerCase();
		String rest = null;
		// Separate tokens: ["red", "!", "important"] drops the last two. The match on important
		// ignores case, but the ! must match exactly.
		if (n >= 2 && last.compareTo("important") == 0 && values[n - 2].compareTo("!") == 0) {
			n -= 2;
		} else if (last.endsWith("!important")) {
			n -= 1;
			// Joined form: for "red!important" the text before the last ten characters, "red", is
			// kept. A token that is only "!important" leaves an empty rest, which is not added.
			rest = values[n].substring(0, last.length() - 10).trim();
		} else {
			return values;
		}
		String[] result = new String[(rest != null && rest.length() > 0) ? n + 1 : n];
		System.arraycopy(values, 0, result, 0, n);
		if (result.length > n) {
			result[n] = rest;
		}
		return result;
	}

	private void parse(String s, int[] types) throws ParseException {
		s = s.trim();
		String lc = s.toLowerCase();
		// Keywords are tried before all other forms, so a word in the table is never read as a
		// colour name or a string.
		Integer key = (Integer) KEYWORDS.get(lc);
		if (key != null) {
			type = key.intValue();
		} else if (lc.startsWith("url(") && lc.endsWith(")")) {
			type = TYPE_URL;
			// The url keeps the original case of s; only the test uses the lower-cased text.
			url = unquote(s.substring(4, s.length() - 1));
		} else if (lc.startsWith("rgb(") && lc.endsWith(")")) {
			type = TYPE_COLOR;
			color = parseRGB(s.substring(4, s.length() - 1));
		} else if (!parseNumber(lc, types)) {
			try {
				// "#abc", "#aabbcc" or a colour name; a word of hex letters alone is not a colour
				if (lc.length() == 0 || (lc.charAt(0) != '#' && isHex(lc))) {
					// Empty text and bare hex words such as "fff" are sent to the string branch,
					// while "#fff" goes on to convertToColor.
					throw new IllegalArgumentException(s);
				}
				color = AttributeConverter.convertToColor(lc);
				type = TYPE_COLOR;
			} catch (IllegalArgumentException e) {
				// Any text that convertToColor rejects with IllegalArgumentException becomes a
				// string, unquoted and unescaped.
				type = TYPE_STRING;
				string = unquote(s);
			}
		}
		// The accepted types are checked after parsing. For example, "red" offered where only
		// TYPE_LENGTH is accepted throws ParseException with the trimmed text.
		if (types != null && !contains(types, type)) {
			throw new ParseException(s, 0);
		}
	}

	/* A number with an optional unit; a number without unit is TYPE_INTEGER, or 0px where only
	   lengths are accepted. */
	private boolean parseNumber(String lc, int[] types) {
		// One leading sign is allowed. The scan then takes digits and at most one point, and stops
		// at the first other character.
		int i = (lc.startsWith("-") || lc.startsWith("+")) ? 1 : 0;
		int digits = 0;
		boolean point = false;
		for (; i < lc.length(); i++) {
			char ch = lc.charAt(i);
			if (ch >= '0' && ch <= '9') {
				digits++;
			} else if (ch == '.' && !point) {
				point = true;
			} else {
				break;
			}
		}
		// Text with no digit at all, such as "-", "." or "em", is not a number.
		if (digits == 0) {
			return false;
		}
		String unitText = lc.substring(i);
		int unit = -1;
		if (unitText.length() == 0) {
			unit = UNIT_NONE;
		}
		// The rest must equal one unit exactly, in lower case. "1.2.3" leaves ".3" and "5 px"
		// leaves " px", so both fail here and go on to the colour and string tests.
		for (int j = 0; j < UNITS.length && unit < 0; j++) {
			if (UNITS[j].compareTo(unitText) == 0) {
				unit = UNIT_CODES[j];
			}
		}
		if (unit < 0) {
			return false;
		}
		// A leading plus is dropped before conversion. A point gives a Double, otherwise a Long;
		// for example, "-1.5em" gives -1.5 with UNIT_EM.
		String text = lc.substring(lc.startsWith("+") ? 1 : 0, i);
		number = point ? (Number) new Double(text) : (Number) new Long(text);
		// A bare zero, as in margin: 0, becomes 0px when lengths are accepted but integers are
		// not.
		if (unit == UNIT_NONE && number.doubleValue() == 0 && types != null
				&& !contains(types, TYPE_INTEGER) && contains(types, TYPE_LENGTH)) {
			unit = UNIT_PX;
		}
		this.unit = unit;
		type = (unit == UNIT_NONE) ? TYPE_INTEGER : (unit == UNIT_PERCENT) ? TYPE_PERCENTAGE
			: TYPE_LENGTH;
		return true;
	}

	/* "r, g, b" as numbers 0 to 255 or percentages. */
	private static Color parseRGB(String s) throws ParseException {
		StringTokenizer st = new StringTokenizer(s, ",");
		// StringTokenizer skips empty fields, so "1,,2" counts as two tokens and is rejected like
		// any count other than three.
		if (st.countTokens() != 3) {
			throw new ParseException(s, 0);
		}
		int[] rgb = new int[3];
		try {
			for (int i = 0; i < 3; i++) {
				String t = st.nextToken().trim();
				// A percentage is scaled to the range 0 to 255: 50% gives 127.5, which rounds to
				// 128.
				double d = t.endsWith("%")
					? Double.parseDouble(t.substring(0, t.length() - 1)) * 255 / 100
					: Double.parseDouble(t);
				// Out-of-range parts are clamped, so 300 gives 255 and -5 gives 0.
				rgb[i] = Math.max(0, Math.min(255, (int) Math.round(d)));
			}
		} catch (NumberFormatException e) {
			throw new ParseException(s, 0);
		}
		return new Color(rgb[0], rgb[1], rgb[2]);
	}

	private static boolean contains(int[] types, int type) {
		for (int i = 0; i < types.length; i++) {
			if (types[i] == type) {
				return true;
			}
		}
		return false;
	}

	private static boolean isHex(String s) {
		for (int i = 0; i < s.length(); i++) {
			// Character.digit with radix 16 accepts 0-9 and a-f in either case. The empty string
			// passes this check, which is why parse tests the length first.
			if (Character.digit(s.charAt(i), 16) < 0) {
				return false;
			}
		}
		return true;
	}

	/* Strips matching quotes and expands the escapes. */
	private static String unquote(String s) {
		s = s.trim();
		int len = s.length();
		// Quotes count only when the same kind opens and closes the text. The inner text is then
		// unescaped with the flag true; otherwise the whole text is unescaped with false.
		if (len >= 2 && (s.charAt(0) == '"' || s.charAt(0) == '\'') && s.charAt(len - 1) == s.charAt(0)) {
			return CSSParser.unescape(s, 1, len - 1, true);
		}
		return CSSParser.unescape(s, 0, len, false);
	}

	/**
	 * URL の値を base からの URL にする。
	 * @param base 基準の URL
	 * @return URL。URL の値でないか不正なら null
	 */
	URL getURL(URL base) {
		// In this class, url is set only by the url( branch of parse, so values of other kinds
		// give null.
		if (url == null) {
			return null;
		}
		try {
			// A relative value is resolved against base; for example, "img/a.png" resolves against
			// the directory of a page URL.
			return new URL(base, url);
		} catch (MalformedURLException e) {
			return null;
		}
	}
}
