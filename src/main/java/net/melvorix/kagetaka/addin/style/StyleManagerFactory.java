/*
 * Creates the style-sheet-based manager and turns list numbers into counter text for the list
 * styles it knows. Alphabetic styles use bijective numbering over a letter table, with the table's
 * length as the base. Roman and kanji numerals are built by place value, and any style without a
 * branch falls back to decimal.
 */
package net.melvorix.kagetaka.addin.style;

import net.melvorix.kagetaka.rendering.Document;
import net.melvorix.kagetaka.rendering.HawkContext;
import net.melvorix.kagetaka.rendering.Request;

/**
 * StyleManagerFactory
 * @class StyleManagerFactory
 * 
 * StyleManager の生成とリストのカウンタ文字列の作成を行います。
 */
public class StyleManagerFactory
	implements net.melvorix.kagetaka.addin.StyleManagerFactory
{
	private static final String CJK_DIGITS = "\u3007\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d";
	/**
	 * Indexed by i in toCJK: 0 for the thousands place, 1 for hundreds, 2 for tens. CJK_DIGITS is
	 * indexed by the digit value 0 to 9.
	 */
	private static final String CJK_UNITS = "\u5343\u767e\u5341";
	/**
	 * toAlphabet uses only the length and order of each letter table, and the length serves as its
	 * base.
	 */
	private static final String HIRAGANA = "\u3042\u3044\u3046\u3048\u304a\u304b\u304d\u304f\u3051\u3053\u3055\u3057\u3059\u305b\u305d\u305f\u3061\u3064\u3066\u3068\u306a\u306b\u306c\u306d\u306e\u306f\u3072\u3075\u3078\u307b\u307e\u307f\u3080\u3081\u3082\u3084\u3086\u3088\u3089\u308a\u308b\u308c\u308d\u308f\u3092\u3093";
	private static final String IROHA = "\u3044\u308d\u306f\u306b\u307b\u3078\u3068\u3061\u308a\u306c\u308b\u3092\u308f\u304b\u3088\u305f\u308c\u305d\u3064\u306d\u306a\u3089\u3080\u3046\u3090\u306e\u304a\u304f\u3084\u307e\u3051\u3075\u3053\u3048\u3066\u3042\u3055\u304d\u3086\u3081\u307f\u3057\u3091\u3072\u3082\u305b\u3059";
	private static final String LATIN = "abcdefghijklmnopqrstuvwxyz";
	private static final String GREEK = "\u03b1\u03b2\u03b3\u03b4\u03b5\u03b6\u03b7\u03b8\u03b9\u03ba\u03bb\u03bc\u03bd\u03be\u03bf\u03c0\u03c1\u03c3\u03c4\u03c5\u03c6\u03c7\u03c8\u03c9";

	/**
	 * Each call builds a new manager for the document.
	 */
	public net.melvorix.kagetaka.addin.StyleManager
		create(HawkContext context, Document document, Request defaultRequest)
	{
		return new StyleManager(context.getReporter());
	}

	/**
	 * 94 decimal, 95 decimal-leading-zero, 96/97 roman, 101 cjk-ideographic, 102 to 105 kana,
	 * 106 to 109 latin, 110 lower-greek; any other style (and numbers below 1) gives decimal.
	 */
	public String getListCounter(int style, int number)
	{
		// Zero and negative numbers are handled by no branch below, so they print as decimals; for
		// example, -3 gives "-3".
		if (number < 1) {
			return String.valueOf(number);
		}
		switch (style) {
		case 95:
			// 7 gives "07" and 12 gives "12"; at most one zero is added.
			return (number < 10 ? "0" : "") + number;
		case 96:
			return toRoman(number).toLowerCase();
		case 97:
			return toRoman(number);
		case 101:
			return toCJK(number);
		case 102:
			return toAlphabet(number, HIRAGANA);
		case 103:
			// Styles 103 and 105 reuse the same tables and shift every letter of the result with
			// toKatakana.
			return toKatakana(toAlphabet(number, HIRAGANA));
		case 104:
			return toAlphabet(number, IROHA);
		case 105:
			return toKatakana(toAlphabet(number, IROHA));
		case 106:
		case 108:
			return toAlphabet(number, LATIN);
		case 107:
		case 109:
			return toAlphabet(number, LATIN).toUpperCase();
		case 110:
			return toAlphabet(number, GREEK);
		default:
			return String.valueOf(number);
		}
	}

	/* 1 = a, 26 = z, 27 = aa ... */
	private static String toAlphabet(int n, String letters)
	{
		int len = letters.length();
		StringBuffer sb = new StringBuffer();
		// Each round takes the letter at (n - 1) % len and moves on to (n - 1) / len. With 26
		// letters, 28 gives b, then n = 1 gives a, so the result is "ab".
		for (; n > 0; n = (n - 1) / len) {
			sb.insert(0, letters.charAt((n - 1) % len));
		}
		return sb.toString();
	}

	/* Hiragana to katakana: the same letters 0x60 higher. */
	private static String toKatakana(String s)
	{
		StringBuffer sb = new StringBuffer(s);
		for (int i = 0; i < sb.length(); i++) {
			sb.setCharAt(i, (char) (sb.charAt(i) + 0x60));
		}
		return sb.toString();
	}

	/* Roman numerals up to 3999 (decimal above). */
	private static String toRoman(int n)
	{
		if (n > 3999) {
			return String.valueOf(n);
		}
		String[] r = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };
		int[] v = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < v.length; i++) {
			// Greedy subtraction from the largest value: 1994 takes M, CM, XC and IV, giving
			// MCMXCIV.
			for (; n >= v[i]; n -= v[i]) {
				sb.append(r[i]);
			}
		}
		return sb.toString();
	}

	/* Kanji numerals: 11 = 十一, 20 = 二十, 105 = 百五, 10000 = 一万. */
	private static String toCJK(int n)
	{
		StringBuffer sb = new StringBuffer();
		if (n >= 10000) {
			// The part from ten thousand up is written by the same method and followed by its unit
			// sign. For example, 20000 gives the digit 2 and that sign only, because the remainder
			// is 0.
			sb.append(toCJK(n / 10000)).append('\u4e07');
			n %= 10000;
		}
		for (int unit = 1000, i = 0; unit > 1; unit /= 10, i++) {
			int d = n / unit;
			// A digit of 1 is left out before its unit. For 2305: digit 2 and the first unit, then
			// digit 3 and the second unit, no tens since d is 0, then digit 5 after the loop.
			if (d > 1) {
				sb.append(CJK_DIGITS.charAt(d));
			}
			if (d > 0) {
				sb.append(CJK_UNITS.charAt(i));
			}
			n %= unit;
		}
		if (n > 0) {
			sb.append(CJK_DIGITS.charAt(n));
		}
		return sb.toString();
	}
}
