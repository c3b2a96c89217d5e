package net.melvorix.kagetaka.token;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;

/**
 * creates the tokens of every element type.
 * <p>
 * the element families (frames, ruby, tables, forms, style) are made by the Creater of their
 * package, found by class name, so a family left out of the build falls back to the plain
 * StartToken and EndToken. the other types are plain tokens too.
 */
public final class TokenManager {

	/** first type and last type (end types included) of each family */
	private static final int[][] RANGES = {
		{ 2017, 2018 }, { 2041, 2046 }, { 3301, 3308 }, { 3401, 3499 }, { 3501, 3599 }
	};
	/** Creater class of each family */
	private static final String[] CREATERS = {
		"net.melvorix.kagetaka.token.style.Creater",
		"net.melvorix.kagetaka.token.frame.Creater",
		"net.melvorix.kagetaka.token.ruby.Creater",
		"net.melvorix.kagetaka.token.table.Creater",
		"net.melvorix.kagetaka.token.form.Creater",
	};

	/** null where the family could not be loaded */
	private static TokenCreater[] creaters = new TokenCreater[CREATERS.length];

	static {
		for (int i = 0; i < CREATERS.length; i++) {
			try {
				creaters[i] = (TokenCreater) Class.forName(CREATERS[i]).newInstance();
			} catch (Exception ex) {
				// not available: plain tokens
			} catch (LinkageError ex) {
			}
		}
	}

	private TokenManager() {
	}

	/** the Creater of the type's family, or null. */
	private static TokenCreater getCreater(int type) {
		for (int i = 0; i < RANGES.length; i++) {
			if (RANGES[i][0] <= type && type <= RANGES[i][1]) {
				return creaters[i];
			}
		}
		return null;
	}

	/**
	 * whether ruby tokens can be made (the ruby family is present).
	 */
	public static boolean canUseRuby() {
		return getCreater(3301) != null;
	}

	/**
	 * create the start token of the type.
	 *
	 * @param complete
	 *            true for a token that the parser supplied, not read from the document.
	 */
	public static StartToken createStartToken(Content content, int line, int column,
			Reporter reporter, int type, boolean complete) {
		TokenCreater creater = getCreater(type);
		if (creater != null) {
			return creater.createStartToken(content, line, column, reporter, type, complete);
		}
		return new StartToken(content, line, column, reporter, type, complete);
	}

	/**
	 * create the end token of the type.
	 */
	public static EndToken createEndToken(Content content, int line, int column,
			Reporter reporter, int type, boolean complete) {
		TokenCreater creater = getCreater(type);
		if (creater != null) {
			return creater.createEndToken(content, line, column, reporter, type, complete);
		}
		return new EndToken(content, line, column, reporter, type, complete);
	}
}
