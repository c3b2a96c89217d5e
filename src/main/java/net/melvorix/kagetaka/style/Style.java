/*
 * Holds the declarations of one CSS rule and turns them into typed Value objects that are later
 * copied onto a rendering Status. initProperties is called once per declaration: it records the
 * raw strings for toString, then picks a table of accepted type codes by property name and parses
 * the strings. Shorthands such as margin, border and list-style are expanded into per-side or
 * per-part fields. Unknown or unparsable declarations produce a warning through the reporter
 * instead of an exception. changeStatus then writes only the fields that were set, so applying
 * this style over an existing Status overrides just what it declares.
 */
package net.melvorix.kagetaka.style;

import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.melvorix.kagetaka.Reporter;
import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.rendering.Document;
import net.melvorix.kagetaka.rendering.Status;

/**
 * Style
 * @class Style
 *
 * CSS1のプロパティ値を保持するクラスです。
 * CSS1値のチェックやStatus値の設定はこのクラスに
 * 隠蔽されています。
 */
public class Style
	implements net.melvorix.kagetaka.token.Style
{
	/**
	 * Indices into the four-element per-side arrays, in the top, right, bottom, left order that
	 * CSS shorthands use.
	 */
	private static final int TOP = 0;
	private static final int RIGHT = 1;
	private static final int BOTTOM = 2;
	private static final int LEFT = 3;

	/**
	 * Bit flags naming which sides a border shorthand writes; distributeBorder tests each bit, and
	 * TARGET_ALL is all four ORed together.
	 */
	private static final int TARGET_TOP = 0x1;
	private static final int TARGET_RIGHT = 0x2;
	private static final int TARGET_BOTTOM = 0x4;
	private static final int TARGET_LEFT = 0x8;
	private static final int TARGET_ALL = 0xF;
	
	/**
	 * Reporter and source position used by reportMessage, so every warning from this style carries
	 * the rule's position, not that of the individual declaration.
	 */
	protected Reporter reporter = null;
	protected int lineNumber = 0;
	protected int columnNumber = 0;

	Style next = null;
	/**
	 * Bitmask in the form built by convertMedia; toString prints no media list when it is 0 or 1.
	 */
	private int media = 0;
	private Selector selector = null;
	private boolean page = false;

	/**
	 * Raw declaration strings keyed by lower-cased property name, created on the first declaration
	 * and read only by toString. The entry is stored before parsing, so a repeated name replaces
	 * the earlier entry even when the new value fails to parse.
	 */
	private Hashtable properties = null;

	private Value propertyTextIndent = null;
	private Value propertyTextAlign = null;
	private Value propertyWhiteSpace = null;

	/**
	 * Per-side values indexed by TOP to LEFT; a null slot means that side was never declared and
	 * changeStatus leaves it alone. Shorthands may store one Value object in several slots.
	 */
	private Value[] propertyMargin = new Value[4]; //TRBL
	private Value[] propertyBorderStyle = new Value[4]; //TRBL
	private Value[] propertyBorderColor = new Value[4]; //TRBL
	private Value[] propertyBorderWidth = new Value[4]; //TRBL
	private Value[] propertyPadding = new Value[4]; //TRBL

	private Value propertyWidth = null;
	private Value propertyHeight = null;
	private Value propertyLineHeight = null;
	private Value propertyVerticalAlign = null;
	private Value propertyLetterSpacing = null;
	private Value propertyListStyleType = null;
	private Value propertyListStylePosition = null;
	private Value propertyListStyleImage = null;
	private Value propertyFloat = null;
	private Value propertyClear = null;
	private Value propertyColor = null;
	private Value propertyBackgroundColor = null;
	/**
	 * font-family accepts a list, built by createValues, and each declaration replaces the whole
	 * list.
	 */
	private Value[] propertyFontFamily = null;
	private Value propertyFontStyle = null;
	private Value propertyFontWeight = null;
	private Value propertyFontSize = null;

	/**
	 * text-decoration is also a list, but each new declaration is appended to the previous one
	 * rather than replacing it.
	 */
	private Value[] propertyTextDecoration = null;

	/**
	 * Each TYPES_ table lists the type codes a Value may take for one property and is handed to
	 * the Value constructor to check a parsed string. Every table admits code 1, which
	 * createValues and getOr treat as a value that cannot be combined with others.
	 */
	private final static int[] TYPES_LEN_PER = { 
		1, -2, -3 };
	private final static int[] TYPES_SIZE = { 
		1, -2, -3 };
	private final static int[] TYPES_COLOR = { 
		1, -5 };
	private final static int[] TYPES_COLOR_TRANS = { 
		1, -5, 901 };
	private final static int[] TYPES_ALIGN = { 
		1, 31, 32, 33 };
	private final static int[] TYPES_WHITE_SPACE = { 
		1, 2, 51, 52 };
	private final static int[] TYPES_BORDER_WIDTH = { 1,
		21, 22, 23, -2 };
	private final static int[] TYPES_BORDER_STYLE = { 1,
		3, 11, 12, 13, 
		14, 15, 16, 17, 18, 19 };
	private final static int[] TYPES_LINE_HEIGHT = { 1,
		2, -1, -2, -3 };
	private final static int[] TYPES_VERTICAL_ALIGN = { 1,
		41, 42, 43,
		44, 45, 46,
		47, 48,
		-1, -2, -3 };
	private final static int[] TYPES_LETTER_SPACING = {
		1, 2, -2 };
	/**
	 * Code 3 also appears in TYPES_LIST_STYLE_IMAGE; normalizeListStyle checks this table first,
	 * so a type-3 token inside list-style always lands in the list style type.
	 */
	private final static int[] TYPES_LIST_STYLE_TYPE = { 
		1, 3, 81, 82, 83, 
		84, 85, 86, 
		87, 88,
		89, 90, 91, 
		92, 93, 94,
		95, 96,
		97, 98, 99, 100 };
	private final static int[] TYPES_LIST_STYLE_POSITION = { 
		1, 101, 102 };
	private final static int[] TYPES_LIST_STYLE_IMAGE = { 
		1, 3, -6 };
	private final static int[] TYPES_FLOAT = { 
		1, 31, 32, 3 };
	private final static int[] TYPES_CLEAR = { 
		1, 3, 31, 32, 35 };
	private final static int[] TYPES_FONT_FAMILY = { 
		1, -4 };
	private final static int[] TYPES_FONT_STYLE = { 
		1, 2, 72, 71 };
	private final static int[] TYPES_FONT_WEIGHT = { 
		1, 2, 75, 76, 77, 
		-1 };
	private final static int[] TYPES_FONT_SIZE = { 
		1, 61, 62, 63, 22, 
		65, 66, 67, 69, 68,
		-2, -3 };
	/**
	 * Single-bit codes, so getOr can merge several decorations into one int with OR.
	 */
	private final static int[] TYPES_TEXT_DECORATION = { 
		1, 3, 
		4096, 8192, 16384, 32768 };

	/**
	 * properties stays null until the first initProperties call; all per-property fields start
	 * unset.
	 */
	public Style(Reporter reporter, int line, int column,
		int media, Selector selector, boolean page)
	{
		this.reporter = reporter;
		this.lineNumber = line;
		this.columnNumber = column;
		this.media = media;
		this.selector = selector;
		this.page = page;
	}

	/**
	 * Only the name is lower-cased, so name matching ignores case while values keep theirs. A
	 * later declaration of the same property overwrites its field, and a shorthand overwrites each
	 * side it covers, so declaration order decides between, say, margin and margin-left.
	 */
	public void initProperties(String name, String[] values)
	{
		name = name.toLowerCase();
		if (properties == null)
			properties = new Hashtable();
		properties.put(name, values);

		// An empty list is recorded but sets nothing, which also guarantees distribute and the
		// normalize helpers never see zero values.
		if (values.length == 0)
			return;

		try {
			if (name.compareTo("text-indent") == 0) {
				propertyTextIndent = new Value(values, TYPES_LEN_PER);
			}
			else if (name.compareTo("text-align") == 0) {
				propertyTextAlign = new Value(values, TYPES_ALIGN);
			}
			else if (name.compareTo("white-space") == 0) {
				propertyWhiteSpace = new Value(values, TYPES_WHITE_SPACE);
			}
			else if (name.compareTo("clear") == 0) {
				propertyClear = new Value(values, TYPES_CLEAR);
			}
			else if (name.compareTo("margin-top") == 0) {
				propertyMargin[TOP] = new Value(values, TYPES_SIZE);
			}
			else if (name.compareTo("margin-right") == 0) {
				propertyMargin[RIGHT] = new Value(values, TYPES_SIZE);
			}
			else if (name.compareTo("margin-bottom") == 0) {
				propertyMargin[BOTTOM] = new Value(values, TYPES_SIZE);
			}
			else if (name.compareTo("margin-left") == 0) {
				propertyMargin[LEFT] = new Value(values, TYPES_SIZE);
			}
			else if (name.compareTo("margin") == 0) {
				// One to four values are spread over the sides by distribute; five or more throw
				// and end in the warning below.
				distribute(values, propertyMargin, TYPES_SIZE);
			}
			else if (name.compareTo("border-top-width") == 0) {
				propertyBorderWidth[TOP] = 
					new Value(values, TYPES_BORDER_WIDTH);
			}
			else if (name.compareTo("border-right-width") == 0) {
				propertyBorderWidth[RIGHT] = 
					new Value(values, TYPES_BORDER_WIDTH);
			}
			else if (name.compareTo("border-bottom-width") == 0) {
				propertyBorderWidth[BOTTOM] = 
					new Value(values, TYPES_BORDER_WIDTH);
			}
			else if (name.compareTo("border-left-width") == 0) {
				propertyBorderWidth[LEFT] = 
					new Value(values, TYPES_BORDER_WIDTH);
			}
			else if (name.compareTo("border-width") == 0) {
				distribute(values, propertyBorderWidth, TYPES_BORDER_WIDTH);
			}
			else if (name.compareTo("border-top-color") == 0) {
				propertyBorderColor[TOP] = 
					new Value(values, TYPES_COLOR_TRANS);
			}
			else if (name.compareTo("border-right-color") == 0) {
				propertyBorderColor[RIGHT] = 
					new Value(values, TYPES_COLOR_TRANS);
			}
			else if (name.compareTo("border-bottom-color") == 0) {
				propertyBorderColor[BOTTOM] = 
					new Value(values, TYPES_COLOR_TRANS);
			}
			else if (name.compareTo("border-left-color") == 0) {
				propertyBorderColor[LEFT] = 
					new Value(values, TYPES_COLOR_TRANS);
			}
			else if (name.compareTo("border-color") == 0) {
				distribute(values, propertyBorderColor, TYPES_COLOR_TRANS);
			}
			else if (name.compareTo("border-top-style") == 0) {
				propertyBorderStyle[TOP] = 
					new Value(values, TYPES_BORDER_STYLE);
			}
			else if (name.compareTo("border-right-style") == 0) {
				propertyBorderStyle[RIGHT] = 
					new Value(values, TYPES_BORDER_STYLE);
			}
			else if (name.compareTo("border-bottom-style") == 0) {
				propertyBorderStyle[BOTTOM] = 
					new Value(values, TYPES_BORDER_STYLE);
			}
			else if (name.compareTo("border-left-style") == 0) {
				propertyBorderStyle[LEFT] = 
					new Value(values, TYPES_BORDER_STYLE);
			}
			else if (name.compareTo("border-style") == 0) {
				distribute(values, propertyBorderStyle, TYPES_BORDER_STYLE);
			}
			else if (name.compareTo("border-top") == 0) {
				// Each token is classified as width, style or color, and only the sides whose bits
				// are in the target mask are written.
				normalizeBorder(values, TARGET_TOP);
			}
			else if (name.compareTo("border-right") == 0) {
				normalizeBorder(values, TARGET_RIGHT);
			}
			else if (name.compareTo("border-bottom") == 0) {
				normalizeBorder(values, TARGET_BOTTOM);
			}
			else if (name.compareTo("border-left") == 0) {
				normalizeBorder(values, TARGET_LEFT);
			}
			else if (name.compareTo("border") == 0) {
				normalizeBorder(values, TARGET_ALL);
			}
			else if (name.compareTo("padding-top") == 0) {
				propertyPadding[TOP] = new Value(values, TYPES_LEN_PER);
			}
			else if (name.compareTo("padding-right") == 0) {
				propertyPadding[RIGHT] = new Value(values, TYPES_LEN_PER);
			}
			else if (name.compareTo("padding-bottom") == 0) {
				propertyPadding[BOTTOM] = new Value(values, TYPES_LEN_PER);
			}
			else if (name.compareTo("padding-left") == 0) {
				propertyPadding[LEFT] = new Value(values, TYPES_LEN_PER);
			}
			else if (name.compareTo("padding") == 0) {
				distribute(values, propertyPadding, TYPES_LEN_PER);
			}
			else if (name.compareTo("width") == 0) {
				propertyWidth = new Value(values, TYPES_SIZE);
			}
			else if (name.compareTo("height") == 0) {
				propertyHeight = new Value(values, TYPES_SIZE);
			}
			else if (name.compareTo("line-height") == 0) {
				propertyLineHeight = new Value(values, TYPES_LINE_HEIGHT);
			}
			else if (name.compareTo("vertical-align") == 0) {
				propertyVerticalAlign = new Value(values, TYPES_VERTICAL_ALIGN);
			}
			else if (name.compareTo("letter-spacing") == 0) {
				propertyLetterSpacing = new Value(values, TYPES_LETTER_SPACING);
			}
			else if (name.compareTo("list-style-type") == 0) {
				propertyListStyleType = new Value(values, TYPES_LIST_STYLE_TYPE);
			}
			else if (name.compareTo("list-style-position") == 0) {
				propertyListStylePosition = 
					new Value(values, TYPES_LIST_STYLE_POSITION);
			}
			else if (name.compareTo("list-style-image") == 0) {
				propertyListStyleImage = 
					new Value(values, TYPES_LIST_STYLE_IMAGE);
			}
			else if (name.compareTo("list-style") == 0) {
				// Tokens are sorted into type, position and image by normalizeListStyle.
				normalizeListStyle(values);
			}
			else if (name.compareTo("float") == 0) {
				propertyFloat = new Value(values, TYPES_FLOAT);
			}
			else if (name.compareTo("color") == 0) {
				propertyColor = new Value(values, TYPES_COLOR);
			}
			else if (name.compareTo("background-color") == 0) {
				propertyBackgroundColor = new Value(values, TYPES_COLOR_TRANS);
			}
			else if (name.compareTo("background") == 0) {
				// Each token is tried as a color and failures are skipped silently, so the last
				// token that parses wins. If none parse, any earlier background-color stays.
				for (int i = 0; i < values.length; i++) {
					try {
						propertyBackgroundColor = 
							new Value(values[i], TYPES_COLOR_TRANS);
					}
					catch (ParseException ex) {
					}
				}
			}
			else if (name.compareTo("font-family") == 0) {
				// Passing null as the previous array makes this declaration replace any earlier
				// font list.
				propertyFontFamily = 
					createValues(values, TYPES_FONT_FAMILY, null);
			}
			else if (name.compareTo("font-style") == 0) {
				propertyFontStyle = new Value(values, TYPES_FONT_STYLE);
			}
			else if (name.compareTo("font-weight") == 0) {
				propertyFontWeight = new Value(values, TYPES_FONT_WEIGHT);
			}
			else if (name.compareTo("font-size") == 0) {
				propertyFontSize = new Value(values, TYPES_FONT_SIZE);
			}
			else if (name.compareTo("text-decoration") == 0) {
				// Passing the current array appends to an earlier text-decoration, unless the
				// earlier one was a lone type-1 value, which is dropped.
				propertyTextDecoration = 
					createValues(values, TYPES_TEXT_DECORATION, 
						propertyTextDecoration);
			}
			else {
				// Unknown names get warning type 7 with the same message key as a parse failure.
				reportMessage(7, "style.warning.notsupported", 
					new String[] { name });
			}
		}
		catch (ParseException ex) {
			// A ParseException from Value or a helper becomes the same warning; any side or part
			// assigned before the throw stays assigned.
			reportMessage(7, "style.warning.notsupported", 
				new String[] { name });
		}
	}

	/**
	 * Copies every non-null field onto status and leaves the rest as they were. text-indent,
	 * text-align, white-space and clear are applied only when block is true.
	 */
	public void changeStatus(Document js, 
		boolean block, Status status)
	{
		if (block) {
			if (propertyTextIndent != null)
				status.textIndent = propertyTextIndent;
			if (propertyTextAlign != null)
				status.align = propertyTextAlign.getType();
			if (propertyWhiteSpace != null)
				status.whiteSpace = propertyWhiteSpace.getType();
			if (propertyClear != null)
				status.clearType = propertyClear.getType();
		}
		
		// The Status setters number sides differently from the array indices: top 2, right 4,
		// bottom 8, left 1, as passed in each call below.
		if (propertyMargin[TOP] != null)
			status.setMargin(2, propertyMargin[TOP]);
		if (propertyMargin[RIGHT] != null)
			status.setMargin(4, propertyMargin[RIGHT]);
		if (propertyMargin[BOTTOM] != null)
			status.setMargin(8, propertyMargin[BOTTOM]);
		if (propertyMargin[LEFT] != null)
			status.setMargin(1, propertyMargin[LEFT]);

		if (propertyBorderStyle[TOP] != null)
			status.setBorderStyle(2, propertyBorderStyle[TOP]);
		if (propertyBorderStyle[RIGHT] != null)
			status.setBorderStyle(4, propertyBorderStyle[RIGHT]);
		if (propertyBorderStyle[BOTTOM] != null)
			status.setBorderStyle(8, propertyBorderStyle[BOTTOM]);
		if (propertyBorderStyle[LEFT] != null)
			status.setBorderStyle(1, propertyBorderStyle[LEFT]);

		// Border colors go over as the resolved color from getColor, whereas widths, styles,
		// margins and padding pass the Value itself.
		if (propertyBorderColor[TOP] != null) {
			status.setBorderColor(2, 
				propertyBorderColor[TOP].getColor());
		}
		if (propertyBorderColor[RIGHT] != null) {
			status.setBorderColor(4, 
				propertyBorderColor[RIGHT].getColor());
		}
		if (propertyBorderColor[BOTTOM] != null) {
			status.setBorderColor(8, 
				propertyBorderColor[BOTTOM].getColor());
		}
		if (propertyBorderColor[LEFT] != null) {
			status.setBorderColor(1, 
				propertyBorderColor[LEFT].getColor());
		}

		if (propertyBorderWidth[TOP] != null) {
			status.setBorderWidth(2, propertyBorderWidth[TOP]);
		}
		if (propertyBorderWidth[RIGHT] != null) {
			status.setBorderWidth(4, propertyBorderWidth[RIGHT]);
		}
		if (propertyBorderWidth[BOTTOM] != null) {
			status.setBorderWidth(8, propertyBorderWidth[BOTTOM]);
		}
		if (propertyBorderWidth[LEFT] != null) {
			status.setBorderWidth(1, propertyBorderWidth[LEFT]);
		}

		if (propertyPadding[TOP] != null)
			status.setPadding(2, propertyPadding[TOP]);
		if (propertyPadding[RIGHT] != null)
			status.setPadding(4, propertyPadding[RIGHT]);
		if (propertyPadding[BOTTOM] != null)
			status.setPadding(8, propertyPadding[BOTTOM]);
		if (propertyPadding[LEFT] != null)
			status.setPadding(1, propertyPadding[LEFT]);

		if (propertyWidth != null) status.width = propertyWidth;
		if (propertyHeight != null) status.height = propertyHeight;
		if (propertyLineHeight != null) status.lineHeight = propertyLineHeight;
		if (propertyVerticalAlign != null)
			status.valign = propertyVerticalAlign.getType();
		if (propertyLetterSpacing != null)
			status.letterSpacing = propertyLetterSpacing;
		// The list style reaches Status only as its type code through setList.
		if (propertyListStyleType != null)
			status.setList(propertyListStyleType.getType());
		if (propertyFloat != null)
			status.floatType = propertyFloat.getType();
		if (propertyColor != null)
			status.foreColor = propertyColor.getColor();
		if (propertyBackgroundColor != null)
			status.backColor = propertyBackgroundColor.getColor();
		if (propertyFontFamily != null)
			status.setFontFamily(propertyFontFamily);
		if (propertyFontStyle != null)
			status.setFontStyle(propertyFontStyle);
		if (propertyFontWeight != null)
			status.setFontWeight(propertyFontWeight);
		if (propertyFontSize != null)
			status.setFontSize(propertyFontSize, 2);
		// Several decorations reach Status as the single OR of their codes.
		if (propertyTextDecoration != null)
			status.decoration = getOr(propertyTextDecoration);

		return;
	}

	/**
	 * Applies the CSS one-to-four value rule. For example, ["a","b","c"] gives top a, right and
	 * left b, bottom c. The caller guarantees at least one value; more than four throws with the
	 * fifth value as the message.
	 */
	private void distribute(String[] values, Value[] props, int[] types)
		throws ParseException
	{
		switch (values.length) {
		case 1:
			Value value = new Value(values[0], types);
			// One Value object is shared by all four sides.
			props[LEFT] = props[BOTTOM] = props[RIGHT] = props[TOP] = value;
			return;
		case 2:
			// Pairs share one object each: top with bottom, right with left.
			props[TOP] = props[BOTTOM] = new Value(values[0], types);
			props[RIGHT] = props[LEFT] = new Value(values[1], types);
			return;
		case 3:
			props[TOP] = new Value(values[0], types);
			props[RIGHT] = props[LEFT] = new Value(values[1], types);
			props[BOTTOM] = new Value(values[2], types);
			return;
		case 4:
			props[TOP] = new Value(values[0], types);
			props[RIGHT] = new Value(values[1], types);
			props[BOTTOM] = new Value(values[2], types);
			props[LEFT] = new Value(values[3], types);
			return;
		default:
			throw new ParseException(values[4], 0);
		}
	}

	/**
	 * Starts from the earlier array props, unless it is empty or began with a type-1 value, then
	 * parses each token against types and appends it. A type-1 token is allowed only as the sole
	 * token and replaces everything, earlier values included. Example: previous [A] and tokens
	 * ["b","c"] give [A, b, c].
	 */
	private Value[] createValues(String[] values, int[] types, Value[] props)
		throws ParseException
	{
		Vector vector = new Vector();
		if (props != null && props.length > 0 && props[0].getType() != 1) {
			for (int i = 0; i < props.length; i++) {
				vector.addElement(props[i]);
			}
		}

		for (int i = 0; i < values.length; i++) {
			Value v = new Value(values[i], types);
			if (v.getType() == 1) {
				// A type-1 token next to other tokens throws, which turns the whole declaration
				// into a warning.
				if (values.length != 1) throw new ParseException(values[i], 0);
				return new Value[]{ v };
			}
			vector.addElement(v);
		}
		props = new Value[vector.size()];
		vector.copyInto(props);
		return props;
	}

	/**
	 * Scans tokens from last to first, parses each without a type table, and files it by checking
	 * the width, style and color tables in that order; the first table holding its code wins, and
	 * a code in none of them throws. Because earlier tokens are visited later and overwrite, when
	 * two tokens fall in the same group the one written first is kept. A type-1 token is spread to
	 * all three groups only when it is the only token.
	 */
	private void normalizeBorder(String[] values, int target)
		throws ParseException
	{
		next:
		for (int i = values.length - 1; i >= 0; i--) {
			Value v = new Value(values[i], null);
			int type = v.getType();
			if (type != 1) {
				//幅の分類
				for (int j = 0; j < TYPES_BORDER_WIDTH.length; j++) {
					if (TYPES_BORDER_WIDTH[j] == type) {
						distributeBorder(propertyBorderWidth, v, target);
						continue next;
					}
				}
				//スタイルの分類
				for (int j = 0; j < TYPES_BORDER_STYLE.length; j++) {
					if (TYPES_BORDER_STYLE[j] == type) {
						distributeBorder(propertyBorderStyle, v, target);
						continue next;
					}
				}
				//カラーの分類
				for (int j = 0; j < TYPES_COLOR_TRANS.length; j++) {
					if (TYPES_COLOR_TRANS[j] == type) {
						distributeBorder(propertyBorderColor, v, target);
						continue next;
					}
				}
				throw new ParseException(values[i], 0);
			}
			else if (values.length == 1) {
				//全てに分配
				distributeBorder(propertyBorderWidth, v, target);
				distributeBorder(propertyBorderStyle, v, target);
				distributeBorder(propertyBorderColor, v, target);
				return;
			}
			break;
		}
	}

	/**
	 * Writes v into each side whose TARGET bit is set; with TARGET_ALL all four sides share one
	 * Value.
	 */
	private void distributeBorder(Value[] props, Value v, int target)
	{
		if ((target & TARGET_TOP) != 0) props[TOP] = v;
		if ((target & TARGET_RIGHT) != 0) props[RIGHT] = v;
		if ((target & TARGET_BOTTOM) != 0) props[BOTTOM] = v;
		if ((target & TARGET_LEFT) != 0) props[LEFT] = v;
	}

	/**
	 * Same scheme as normalizeBorder for the list style type, position and image, with type
	 * checked first, then position, then image.
	 */
	private void normalizeListStyle(String[] values)
		throws ParseException
	{
		next:
		for (int i = values.length - 1; i >= 0; i--) {
			Value v = new Value(values[i], null);
			int type = v.getType();
			if (type != 1) {
				//スタイルの分類
				for (int j = 0; j < TYPES_LIST_STYLE_TYPE.length; j++) {
					if (TYPES_LIST_STYLE_TYPE[j] == type) {
						propertyListStyleType = v;
						continue next;
					}
				}
				//位置の分類
				for (int j = 0; j < TYPES_LIST_STYLE_POSITION.length; j++) {
					if (TYPES_LIST_STYLE_POSITION[j] == type) {
						propertyListStylePosition = v;
						continue next;
					}
				}
				//画像の分類
				for (int j = 0; j < TYPES_LIST_STYLE_IMAGE.length; j++) {
					if (TYPES_LIST_STYLE_IMAGE[j] == type) {
						propertyListStyleImage = v;
						continue next;
					}
				}
				throw new ParseException(values[i], 0);
			}
			else if (values.length == 1) {
				//全てに分配
				propertyListStyleType = v;
				propertyListStylePosition = v;
				propertyListStyleImage = v;
				return;
			}
			break;
		}
	}

	/**
	 * ORs the type codes of all entries, returning 1 at once if any entry has code 1. Example:
	 * codes 4096 and 16384 give 20480.
	 */
	private int getOr(Value[] props)
	{
		int typeOr = 0;
		int type = 0;
		for (int i = 0; i < props.length; i++) {
			type = props[i].getType();
			if (type == 1)
				return type;
			typeOr |= type;
		}
		return typeOr;
	}

	public Selector getSelector()
	{
		return selector;
	}

	public int getMedia()
	{
		return media;
	}

	/**
	 * Maps medium names to bits, matching case-sensitively; any unrecognised name sets 0x1, and a
	 * null list yields 0. Example: {"print", "screen"} gives 0x20 | 0x80 = 0xA0.
	 */
	public static int convertMedia(String[] list)
	{
		if (list == null)
			return 0;

		int type = 0;
		for (int i = 0; i < list.length; i++) {
			String s = list[i];
			if (s.compareTo("aural") == 0) {
				type |= 0x2;
			}
			else if (s.compareTo("braille") == 0) {
				type |= 0x4;
			}
			else if (s.compareTo("embossed") == 0) {
				type |= 0x8;
			}
			else if (s.compareTo("handheld") == 0) {
				type |= 0x10;
			}
			else if (s.compareTo("print") == 0) {
				type |= 0x20;
			}
			else if (s.compareTo("projection") == 0) {
				type |= 0x40;
			}
			else if (s.compareTo("screen") == 0) {
				type |= 0x80;
			}
			else if (s.compareTo("tty") == 0) {
				type |= 0x100;
			}
			else if (s.compareTo("tv") == 0) {
				type |= 0x200;
			}
			else if (s.compareTo("all") == 0) {
				// Sets every bit of the low 24, covering each named medium and 0x1 as well.
				type |= 0xffffff;
			}
			else {
				type |= 0x1;
			}
		}
		return type;
	}

	public boolean isPage()
	{
		return page;
	}

	public int getLineNumber()
	{
		return lineNumber;
	}

	public int getColumnNumber()
	{
		return columnNumber;
	}

	/**
	 * Rebuilds CSS-like text: an optional media list in angle brackets, the selector, then each
	 * raw declaration in Hashtable order, which need not be the declaration order.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		if (media != 0 && media != 1) {
			sb.append('<');
			if ((media & 0x2) != 0) sb.append("aural, ");
			if ((media & 0x4) != 0) sb.append("braille, ");
			if ((media & 0x8) != 0) {
				sb.append("embossed, ");
			}
			if ((media & 0x10) != 0) {
				sb.append("handheld, ");
			}
			if ((media & 0x20) != 0) {
				sb.append("print, ");
			}
			if ((media & 0x40) != 0) {
				sb.append("projection, ");
			}
			if ((media & 0x80) != 0) {
				sb.append("screen, ");
			}
			if ((media & 0x100) != 0) sb.append("tty, ");
			if ((media & 0x200) != 0) sb.append("tv, ");
			// Drops the comma and space left after the last medium appended.
			sb.setLength(sb.length() - 2);
			sb.append('>');
		}
		if (selector != null) sb.append(selector.toString());
		sb.append('{');
		if (properties != null) {
			String key;
			String[] values;
			for (Enumeration e = properties.keys(); e.hasMoreElements(); ) {
				key = (String)e.nextElement();
				values = (String[])properties.get(key);
				sb.append(key);
				sb.append(':');
				for (int i = 0; i < values.length; i++) {
					sb.append(' ');
					sb.append(values[i]);
				}
				sb.append("; ");
			}
			// Trims the trailing space of the last "; " so the body ends with ";" before the
			// brace.
			sb.setLength(sb.length() - 1);
		}
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Does nothing when no reporter was given; the message text comes from Resource using key and
	 * args.
	 */
	private void reportMessage(int type, String key, String[] args)
	{
		if (reporter == null) return;
		reporter.report(type, 
			Resource.getMessage(key, args), lineNumber, columnNumber);
	}

}
