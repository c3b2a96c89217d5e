package net.melvorix.kagetaka.token;

import java.util.Hashtable;

/**
 * Table of the element types.
 * <p>
 * Every element has an odd start type; its end type is the start type plus one. The thousands
 * tell the part of the document: 1 the root, 2 the head and the frames, 3 the body (31xx blocks,
 * 32xx inline, 33xx ruby, 34xx tables, 35xx forms). Names are looked up in upper case with the
 * suffix "_START" or "_END", as in getType("P_START"); elements without an end tag have no
 * "_END" name.
 */
public final class TokenTypes {

	/** element kinds (bits) */
	private static final int BLOCK      = 1;     // %block of HTML 4
	private static final int INLINE     = 2;     // %inline of HTML 4
	private static final int EMPTY      = 4;     // no content, no end tag
	private static final int TEXT       = 8;     // may hold text
	private static final int HAVE_BLOCK = 16;    // may hold blocks
	private static final int BLOCK_EX   = 32;    // laid out as a block, though not in %block
	private static final int RUBY       = 64;    // ruby and its parts
	private static final int TABLE_ITEM = 128;   // parts of a table
	private static final int FORM_ITEM  = 256;   // controls of a form
	private static final int CONTENT    = 512;   // raw content up to the next tag
	private static final int CONTENT_RAW = 1024; // raw content up to its own end tag

	private static final int FLOW = TEXT | HAVE_BLOCK;
	private static final int PHRASE = INLINE | TEXT;

	/** name, start type, kinds */
	private static final Object[][] TABLE = {
		{ "HTML",       new Integer(1001), new Integer(0) },

		{ "HEAD",       new Integer(2001), new Integer(0) },
		{ "TITLE",      new Integer(2003), new Integer(CONTENT_RAW) },
		{ "BASE",       new Integer(2005), new Integer(EMPTY) },
		{ "LINK",       new Integer(2007), new Integer(EMPTY) },
		{ "SCRIPT",     new Integer(2009), new Integer(INLINE | CONTENT_RAW) },
		{ "STYLE",      new Integer(2017), new Integer(CONTENT_RAW) },
		{ "META",       new Integer(2019), new Integer(EMPTY) },
		{ "FRAMESET",   new Integer(2041), new Integer(0) },
		{ "FRAME",      new Integer(2043), new Integer(EMPTY) },
		{ "NOFRAMES",   new Integer(2045), new Integer(FLOW) },

		{ "BODY",       new Integer(3001), new Integer(FLOW | BLOCK_EX) },
		{ "H1",         new Integer(3101), new Integer(BLOCK | TEXT) },
		{ "H2",         new Integer(3103), new Integer(BLOCK | TEXT) },
		{ "H3",         new Integer(3105), new Integer(BLOCK | TEXT) },
		{ "H4",         new Integer(3107), new Integer(BLOCK | TEXT) },
		{ "H5",         new Integer(3109), new Integer(BLOCK | TEXT) },
		{ "H6",         new Integer(3111), new Integer(BLOCK | TEXT) },
		{ "ADDRESS",    new Integer(3113), new Integer(BLOCK | TEXT) },
		{ "UL",         new Integer(3115), new Integer(BLOCK) },
		{ "OL",         new Integer(3117), new Integer(BLOCK) },
		{ "DIR",        new Integer(3119), new Integer(BLOCK) },
		{ "MENU",       new Integer(3121), new Integer(BLOCK) },
		{ "LI",         new Integer(3123), new Integer(BLOCK_EX | FLOW) },
		{ "DL",         new Integer(3125), new Integer(BLOCK) },
		{ "DT",         new Integer(3127), new Integer(BLOCK_EX | TEXT) },
		{ "DD",         new Integer(3129), new Integer(BLOCK_EX | FLOW) },
		{ "PRE",        new Integer(3131), new Integer(BLOCK | TEXT) },
		{ "XMP",        new Integer(3133), new Integer(BLOCK | TEXT) },
		{ "LISTING",    new Integer(3135), new Integer(BLOCK | TEXT) },
		{ "PLAINTEXT",  new Integer(3137), new Integer(BLOCK | TEXT) },
		{ "DIV",        new Integer(3139), new Integer(BLOCK | FLOW) },
		{ "CENTER",     new Integer(3141), new Integer(BLOCK | FLOW) },
		{ "BLOCKQUOTE", new Integer(3143), new Integer(BLOCK | FLOW) },
		{ "HR",         new Integer(3145), new Integer(BLOCK | EMPTY) },
		{ "NOSCRIPT",   new Integer(3147), new Integer(BLOCK | FLOW) },
		{ "P",          new Integer(3191), new Integer(BLOCK | TEXT) },

		{ "TT",         new Integer(3201), new Integer(PHRASE) },
		{ "I",          new Integer(3203), new Integer(PHRASE) },
		{ "B",          new Integer(3205), new Integer(PHRASE) },
		{ "U",          new Integer(3207), new Integer(PHRASE) },
		{ "S",          new Integer(3209), new Integer(PHRASE) },
		{ "STRIKE",     new Integer(3211), new Integer(PHRASE) },
		{ "BIG",        new Integer(3213), new Integer(PHRASE) },
		{ "SMALL",      new Integer(3215), new Integer(PHRASE) },
		{ "EM",         new Integer(3217), new Integer(PHRASE) },
		{ "STRONG",     new Integer(3219), new Integer(PHRASE) },
		{ "DFN",        new Integer(3221), new Integer(PHRASE) },
		{ "CODE",       new Integer(3223), new Integer(PHRASE) },
		{ "SAMP",       new Integer(3225), new Integer(PHRASE) },
		{ "KBD",        new Integer(3227), new Integer(PHRASE) },
		{ "Q",          new Integer(3229), new Integer(PHRASE) },
		{ "VAR",        new Integer(3231), new Integer(PHRASE) },
		{ "CITE",       new Integer(3233), new Integer(PHRASE) },
		{ "ABBR",       new Integer(3235), new Integer(PHRASE) },
		{ "ACRONYM",    new Integer(3237), new Integer(PHRASE) },
		{ "SUB",        new Integer(3239), new Integer(PHRASE) },
		{ "SUP",        new Integer(3241), new Integer(PHRASE) },
		{ "SPAN",       new Integer(3243), new Integer(PHRASE) },
		{ "BDO",        new Integer(3245), new Integer(PHRASE) },
		{ "FONT",       new Integer(3247), new Integer(PHRASE) },
		{ "BASEFONT",   new Integer(3249), new Integer(INLINE | EMPTY) },
		{ "A",          new Integer(3251), new Integer(PHRASE) },
		{ "IMG",        new Integer(3253), new Integer(INLINE | EMPTY) },
		{ "BR",         new Integer(3255), new Integer(INLINE | EMPTY) },
		{ "MAP",        new Integer(3257), new Integer(INLINE | HAVE_BLOCK) },
		{ "AREA",       new Integer(3259), new Integer(EMPTY) },
		{ "OBJECT",     new Integer(3261), new Integer(INLINE | FLOW) },
		{ "APPLET",     new Integer(3263), new Integer(INLINE | FLOW) },
		{ "PARAM",      new Integer(3265), new Integer(EMPTY) },
		{ "IFRAME",     new Integer(3267), new Integer(INLINE | FLOW) },
		{ "EMBED",      new Integer(3269), new Integer(INLINE | EMPTY) },
		{ "NOBR",       new Integer(3271), new Integer(PHRASE) },
		{ "WBR",        new Integer(3273), new Integer(INLINE | EMPTY) },
		{ "INS",        new Integer(3275), new Integer(INLINE | FLOW) },
		{ "DEL",        new Integer(3277), new Integer(INLINE | FLOW) },

		{ "RUBY",       new Integer(3301), new Integer(INLINE | RUBY) },
		{ "RB",         new Integer(3303), new Integer(RUBY | TEXT) },
		{ "RP",         new Integer(3305), new Integer(RUBY | TEXT) },
		{ "RT",         new Integer(3307), new Integer(RUBY | TEXT) },

		{ "TABLE",      new Integer(3401), new Integer(BLOCK) },
		{ "CAPTION",    new Integer(3403), new Integer(TABLE_ITEM | BLOCK_EX | FLOW) },
		{ "COLGROUP",   new Integer(3405), new Integer(TABLE_ITEM) },
		{ "COL",        new Integer(3407), new Integer(TABLE_ITEM | EMPTY) },
		{ "THEAD",      new Integer(3411), new Integer(TABLE_ITEM | BLOCK_EX) },
		{ "TFOOT",      new Integer(3413), new Integer(TABLE_ITEM | BLOCK_EX) },
		{ "TBODY",      new Integer(3415), new Integer(TABLE_ITEM | BLOCK_EX) },
		{ "TR",         new Integer(3421), new Integer(TABLE_ITEM | BLOCK_EX) },
		{ "TH",         new Integer(3431), new Integer(TABLE_ITEM | BLOCK_EX | FLOW) },
		{ "TD",         new Integer(3433), new Integer(TABLE_ITEM | BLOCK_EX | FLOW) },

		{ "FORM",       new Integer(3501), new Integer(BLOCK | FLOW) },
		{ "INPUT",      new Integer(3503), new Integer(FORM_ITEM | INLINE | EMPTY) },
		{ "SELECT",     new Integer(3505), new Integer(FORM_ITEM | INLINE) },
		{ "OPTION",     new Integer(3507), new Integer(FORM_ITEM | CONTENT) },
		{ "OPTGROUP",   new Integer(3509), new Integer(FORM_ITEM) },
		{ "TEXTAREA",   new Integer(3511), new Integer(FORM_ITEM | INLINE | CONTENT_RAW) },
		{ "BUTTON",     new Integer(3513), new Integer(FORM_ITEM | INLINE | FLOW) },
		{ "LABEL",      new Integer(3515), new Integer(FORM_ITEM | PHRASE) },
		{ "FIELDSET",   new Integer(3517), new Integer(FORM_ITEM | BLOCK | FLOW) },
		{ "LEGEND",     new Integer(3519), new Integer(FORM_ITEM | BLOCK_EX | TEXT) },
		{ "ISINDEX",    new Integer(3521), new Integer(FORM_ITEM | BLOCK | EMPTY) },
	};

	/** "P_START" -> Integer(3191) */
	private static final Hashtable types = new Hashtable();
	/** Integer(3191) -> "P" (start types only) */
	private static final Hashtable names = new Hashtable();
	/** Integer(3191) -> kinds (start types only) */
	private static final Hashtable kinds = new Hashtable();

	static {
		for (int i = 0; i < TABLE.length; i++) {
			String name = (String) TABLE[i][0];
			Integer type = (Integer) TABLE[i][1];
			int kind = ((Integer) TABLE[i][2]).intValue();
			types.put(name + "_START", type);
			// Empty elements have no end tag, so "BR_END" stays unknown.
			if ((kind & EMPTY) == 0) {
				types.put(name + "_END", new Integer(type.intValue() + 1));
			}
			names.put(type, name);
			kinds.put(type, TABLE[i][2]);
		}
	}

	private TokenTypes() {
	}

	/**
	 * The type for a name such as "P_START" or "P_END" (case-sensitive), or -1 if unknown.
	 */
	public static int getType(String name) {
		Integer type = (Integer) types.get(name);
		return (type == null) ? -1 : type.intValue();
	}

	/**
	 * The element name of a start or end type ("P" for 3191 and 3192), or null if unknown.
	 */
	public static String getName(int type) {
		return (String) names.get(new Integer(toStart(type)));
	}

	/** An end type maps to its start type; other types stay as they are. */
	private static int toStart(int type) {
		return (type >= 1000 && type % 2 == 0) ? type - 1 : type;
	}

	private static boolean is(int type, int kind) {
		Integer k = (Integer) kinds.get(new Integer(toStart(type)));
		return k != null && (k.intValue() & kind) != 0;
	}

	/** A block element of HTML 4 (P, lists, DIV, TABLE, FORM ...). */
	public static boolean isBlock(int type) {
		return is(type, BLOCK);
	}

	/** Laid out as a block: the blocks and BODY, LI, DT, DD, the table parts, LEGEND. */
	public static boolean isBlockEx(int type) {
		return is(type, BLOCK | BLOCK_EX);
	}

	/** An inline element (fonts, phrases, A, IMG, BR, RUBY, the form controls ...). */
	public static boolean isInline(int type) {
		return is(type, INLINE);
	}

	/** An element without content and end tag (BR, IMG, META, INPUT ...). */
	public static boolean isEmpty(int type) {
		return is(type, EMPTY);
	}

	/** RUBY, RB, RP or RT. */
	public static boolean isRuby(int type) {
		return is(type, RUBY);
	}

	/** A part of a ruby: RB, RP or RT. */
	public static boolean isRubyItem(int type) {
		return is(type, RUBY) && toStart(type) != 3301;
	}

	/** A part of a table: CAPTION, COLGROUP, COL, the row groups, TR, TH, TD. */
	public static boolean isTableItem(int type) {
		return is(type, TABLE_ITEM);
	}

	/** A control of a form: INPUT, SELECT, OPTION, TEXTAREA, BUTTON, LABEL, FIELDSET ... */
	public static boolean isFormItem(int type) {
		return is(type, FORM_ITEM);
	}

	/** BODY and everything inside it (the types from 3000 to 3999). */
	public static boolean isBody(int type) {
		return type >= 3000 && type < 4000;
	}

	/** The element may hold text. */
	public static boolean canHaveText(int type) {
		return is(type, TEXT);
	}

	/** The element may hold block elements. */
	public static boolean canHaveBlock(int type) {
		return is(type, HAVE_BLOCK);
	}

	/**
	 * Whether the element keeps its content as raw text: 0 no, 1 up to the next tag (OPTION),
	 * 2 up to its own end tag (TITLE, SCRIPT, STYLE, TEXTAREA).
	 */
	public static int isContent(int type) {
		if (type % 2 == 0) {
			return 0;
		}
		return is(type, CONTENT_RAW) ? 2 : (is(type, CONTENT) ? 1 : 0);
	}
}
