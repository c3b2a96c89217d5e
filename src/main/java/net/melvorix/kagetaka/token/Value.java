/*
 * Holds one style property value as a type code plus the one payload that code selects: a Number
 * with a unit, a string, a Color or a URL string. Negative type codes mark basic data types,
 * positive ones mark keywords, and isKeyword rests on that sign split. Each constructor picks the
 * type code from its arguments; the numeric ones derive it from the unit. getValue turns
 * number-and-unit values into pixels using Environment.screenResolution and a FontData. toString
 * renders CSS-like text, and for keywords with no string it stores the numeric text in the string
 * field, so the first call can change what getString returns.
 */
package net.melvorix.kagetaka.token;

import java.awt.Color;
import java.text.DecimalFormat;

import net.melvorix.kagetaka.awt.FontData;
import net.melvorix.kagetaka.util.Environment;

/**
 * holding property values.
 * <p>
 * a one tag include multiple style property. these properties define the
 * format, color, position, and more... the value classes to hold literal and
 * keyword value, length and percentage of values, and the unit of length.
 * <p>
 * instance of the Value methods may be altered its value. therefore, you have
 * copy it if you need for protected the original value.
 */
public class Value {

	//	constant value for length
	private static final double CM_P_IN = 2.54;
	/**
	 * Points and picas per inch; getValue divides the screen's pixels per inch by these, and by
	 * CM_P_IN, to get pixels per unit.
	 */
	private static final double PT_P_IN = 72.0;
	private static final double PC_P_IN = 6.0;

	//	value type
	public static final int DATA_HORIZONTAL = 1;
	/**
	 * Passed as the sense argument of getValue; only DATA_HORIZONTAL is tested there, so every
	 * other value, including DATA_NONE, selects the font height for em units.
	 */
	public static final int DATA_VERTICAL   = 2;
	public static final int DATA_NONE       = 0;

	//	length unit
	public static final int UNIT_NONE       = 0;
	/**
	 * Unit codes are compared directly in getValue and toString; UNIT_ASTERISK has a text form in
	 * toString but no case in getValue, so its pixel value is 0.
	 */
	public static final int UNIT_EM         = 1;
	public static final int UNIT_EX         = 2;
	public static final int UNIT_PX         = 3;
	public static final int UNIT_IN         = 4;
	public static final int UNIT_CM         = 5;
	public static final int UNIT_MM         = 6;
	public static final int UNIT_PT         = 7;
	public static final int UNIT_PC         = 8;
	public static final int UNIT_PERCENT    = 9;
	public static final int UNIT_ASTERISK   = 99;

	//	type of value
	public static final int TYPE_INTEGER    = -1;
	/**
	 * Basic type codes are negative so that isKeyword can separate them from keyword codes with a
	 * single sign test.
	 */
	public static final int TYPE_LENGTH     = -2;
	public static final int TYPE_PERCENTAGE = -3;
	public static final int TYPE_STRING     = -4;
	public static final int TYPE_COLOR      = -5;
	public static final int TYPE_URL        = -6;

	/**
	 * Keyword codes are positive and grouped by property family in blocks of about ten, so codes
	 * from different families do not overlap.
	 */
	public static final int TYPE_KEY_INHERIT    = 1;
	public static final int TYPE_KEY_NORMAL     = 2;
	public static final int TYPE_KEY_NONE       = 3;

	public static final int TYPE_KEY_HIDDEN     = 11;
	public static final int TYPE_KEY_DOTTED     = 12;
	public static final int TYPE_KEY_DASHED     = 13;
	public static final int TYPE_KEY_SOLID      = 14;
	public static final int TYPE_KEY_DOUBLE     = 15;
	public static final int TYPE_KEY_GROOVE     = 16;
	public static final int TYPE_KEY_RIDGE      = 17;
	public static final int TYPE_KEY_INSET      = 18;
	public static final int TYPE_KEY_OUTSET     = 19;

	public static final int TYPE_KEY_THIN       = 21;
	public static final int TYPE_KEY_MEDIUM     = 22;
	public static final int TYPE_KEY_THICK      = 23;

	public static final int TYPE_KEY_LEFT       = 31;
	public static final int TYPE_KEY_RIGHT      = 32;
	public static final int TYPE_KEY_CENTER     = 33;
	public static final int TYPE_KEY_JUSTIFY    = 34;
	public static final int TYPE_KEY_BOTH       = 35;

	public static final int TYPE_KEY_BASELINE   = 41;
	public static final int TYPE_KEY_SUB        = 42;
	public static final int TYPE_KEY_SUPER      = 43;
	public static final int TYPE_KEY_TOP        = 44;
	public static final int TYPE_KEY_TEXT_TOP   = 45;
	public static final int TYPE_KEY_MIDDLE     = 46;
	public static final int TYPE_KEY_BOTTOM     = 47;
	public static final int TYPE_KEY_TEXT_BOTTOM = 48;

	public static final int TYPE_KEY_PRE        = 51;
	public static final int TYPE_KEY_NOWRAP     = 52;

	public static final int TYPE_KEY_XX_SMALL   = 61;
	public static final int TYPE_KEY_X_SMALL    = 62;
	public static final int TYPE_KEY_SMALL      = 63;
	public static final int TYPE_KEY_LARGE      = 65;
	public static final int TYPE_KEY_X_LARGE    = 66;
	public static final int TYPE_KEY_XX_LARGE   = 67;
	public static final int TYPE_KEY_SMALLER    = 68;
	public static final int TYPE_KEY_LARGER     = 69;

	public static final int TYPE_KEY_SERIF      = 71;
	public static final int TYPE_KEY_SANS_SERIF = 72;
	public static final int TYPE_KEY_CURSIVE    = 73;
	public static final int TYPE_KEY_FANTASY    = 74;
	public static final int TYPE_KEY_MONOSPACE  = 75;

	public static final int TYPE_KEY_OBLIQUE    = 81;
	public static final int TYPE_KEY_ITALIC     = 82;

	public static final int TYPE_KEY_BOLD       = 85;
	public static final int TYPE_KEY_BOLDER     = 86;
	public static final int TYPE_KEY_LIGHTER    = 87;

	public static final int TYPE_KEY_DISC       = 91;
	public static final int TYPE_KEY_CIRCLE     = 92;
	public static final int TYPE_KEY_SQUARE     = 93;
	public static final int TYPE_KEY_DECIMAL    = 94;
	public static final int TYPE_KEY_DECIMAL_LEADING_ZERO
												= 95;
	public static final int TYPE_KEY_LOWER_ROMAN= 96;
	public static final int TYPE_KEY_UPPER_ROMAN= 97;
	public static final int TYPE_KEY_HEBREW     = 98;
	public static final int TYPE_KEY_GEORGIAN   = 99;
	public static final int TYPE_KEY_ARMENIAN   = 100;
	public static final int TYPE_KEY_CJK_IDEOGRAPHIC
												= 101;
	public static final int TYPE_KEY_HIRAGANA   = 102;
	public static final int TYPE_KEY_KATAKANA   = 103;
	public static final int TYPE_KEY_HIRAGANA_IROHA
												= 104;
	public static final int TYPE_KEY_KATAKANA_IROHA
												= 105;
	public static final int TYPE_KEY_LOWER_LATIN= 106;
	public static final int TYPE_KEY_UPPER_LATIN= 107;
	public static final int TYPE_KEY_LOWER_ALPHA= 108;
	public static final int TYPE_KEY_UPPER_ALPHA= 109;
	public static final int TYPE_KEY_LOWER_GREEK= 110;

	public static final int TYPE_KEY_INSIDE     = 121;
	public static final int TYPE_KEY_OUTSIDE    = 122;

	public static final int TYPE_KEY_YES        = 131;
	public static final int TYPE_KEY_AUTO       = 132;
	public static final int TYPE_KEY_NO         = 133;

	public static final int TYPE_KEY_INLINE           = 141;
	public static final int TYPE_KEY_BLOCK            = 142;
	public static final int TYPE_KEY_LIST_ITEM        = 143;
	public static final int TYPE_KEY_RUN_IN           = 144;
	public static final int TYPE_KEY_COMPACT          = 145;
	public static final int TYPE_KEY_MARKER           = 146;
	public static final int TYPE_KEY_TABLE            = 147;
	public static final int TYPE_KEY_INLINE_TABLE     = 148;
	public static final int TYPE_KEY_TABLE_ROW_GROUP  = 149;
	public static final int TYPE_KEY_TABLE_HEADER_GROUP     = 150;
	public static final int TYPE_KEY_TABLE_FOOTER_GROUP     = 151;
	public static final int TYPE_KEY_TABLE_ROW        = 152;
	public static final int TYPE_KEY_TABLE_COLUMN_GROUP     = 153;
	public static final int TYPE_KEY_TABLE_COLUMN     = 154;
	public static final int TYPE_KEY_TABLE_CELL       = 155;
	public static final int TYPE_KEY_TABLE_CAPTION    = 156;

	public static final int TYPE_KEY_REPEAT     = 161;
	public static final int TYPE_KEY_REPEAT_X   = 162;
	public static final int TYPE_KEY_REPEAT_Y   = 163;
	public static final int TYPE_KEY_NO_REPEAT  = 164;
	public static final int TYPE_KEY_SCROLL     = 166;
	public static final int TYPE_KEY_FIXED      = 167;

	/**
	 * Each decoration code is a single bit, from 1 << 12 to 1 << 15, so several decorations can be
	 * OR'd into one int and each tested with a mask; all keyword codes above stay below 4096.
	 */
	public static final int TYPE_KEY_UNDERLINE    = 4096;
	public static final int TYPE_KEY_OVERLINE     = 8192;
	public static final int TYPE_KEY_LINE_THROUGH = 16384;
	public static final int TYPE_KEY_BLINK        = 32768;

	public static final int TYPE_KEY_TRANSPARENT  = 901;

	//	short index
	public static final int INHERIT     = TYPE_KEY_INHERIT;
	public static final int NONE        = TYPE_KEY_NONE;

	//	border
	public static final int BORDER_NONE     = TYPE_KEY_NONE;
	/**
	 * Border aliases share their numbers with the TYPE_KEY constants, so a getType result can be
	 * compared against either name; the same holds for the alias groups below, and ALIGN_TOP
	 * equals VALIGN_TOP.
	 */
	public static final int BORDER_HIDDEN   = TYPE_KEY_HIDDEN;
	public static final int BORDER_DOTTED   = TYPE_KEY_DOTTED;
	public static final int BORDER_DASHED   = TYPE_KEY_DASHED;
	public static final int BORDER_SOLID    = TYPE_KEY_SOLID;
	public static final int BORDER_DOUBLE   = TYPE_KEY_DOUBLE;
	public static final int BORDER_GROOVE   = TYPE_KEY_GROOVE;
	public static final int BORDER_RIDGE    = TYPE_KEY_RIDGE;
	public static final int BORDER_INSET    = TYPE_KEY_INSET;
	public static final int BORDER_OUTSET   = TYPE_KEY_OUTSET;

	//	font data
	public static final int FONT_SERIF          = TYPE_KEY_SERIF;
	public static final int FONT_SANS_SERIF     = TYPE_KEY_SANS_SERIF;
	public static final int FONT_CURSIVE        = TYPE_KEY_CURSIVE;
	public static final int FONT_FANTASY        = TYPE_KEY_FANTASY;
	public static final int FONT_MONOSPACE      = TYPE_KEY_MONOSPACE;

	//	text-decoration
	public static final int TD_UNDERLINE        = TYPE_KEY_UNDERLINE;
	public static final int TD_OVERLINE         = TYPE_KEY_OVERLINE;
	public static final int TD_STRIKE           = TYPE_KEY_LINE_THROUGH;
	public static final int TD_BLINK            = TYPE_KEY_BLINK;

	//	align
	public static final int ALIGN_LEFT          = TYPE_KEY_LEFT;
	public static final int ALIGN_CENTER        = TYPE_KEY_CENTER;
	public static final int ALIGN_RIGHT         = TYPE_KEY_RIGHT;
	public static final int ALIGN_JUSTIFY       = TYPE_KEY_JUSTIFY;
	public static final int ALIGN_TOP           = TYPE_KEY_TOP;
	public static final int ALIGN_BOTTOM        = TYPE_KEY_BOTTOM;

	//	V-align
	public static final int VALIGN_BASELINE     = TYPE_KEY_BASELINE;
	public static final int VALIGN_SUB          = TYPE_KEY_SUB;
	public static final int VALIGN_SUPER        = TYPE_KEY_SUPER;
	public static final int VALIGN_TOP          = TYPE_KEY_TOP;
	public static final int VALIGN_TEXT_TOP     = TYPE_KEY_TEXT_TOP;
	public static final int VALIGN_MIDDLE       = TYPE_KEY_MIDDLE;
	public static final int VALIGN_BOTTOM       = TYPE_KEY_BOTTOM;
	public static final int VALIGN_TEXT_BOTTOM  = TYPE_KEY_TEXT_BOTTOM;

	//	white space
	public static final int WHITESPACE_NORMAL   = TYPE_KEY_NORMAL;
	public static final int WHITESPACE_PRE      = TYPE_KEY_PRE;
	public static final int WHITESPACE_NOWRAP   = TYPE_KEY_NOWRAP;

	//	float
	public static final int FLOAT_NONE      = TYPE_KEY_NONE;
	public static final int FLOAT_LEFT      = TYPE_KEY_LEFT;
	public static final int FLOAT_RIGHT     = TYPE_KEY_RIGHT;

	//	clear
	public static final int CLEAR_NONE      = TYPE_KEY_NONE;
	public static final int CLEAR_LEFT      = TYPE_KEY_LEFT;
	public static final int CLEAR_RIGHT     = TYPE_KEY_RIGHT;
	public static final int CLEAR_BOTH      = TYPE_KEY_BOTH;

	//	list
	public static final int LIST_NONE       = TYPE_KEY_NONE;
	/**
	 * LIST_CUSTOM and LIST_MIX have their own codes with no matching TYPE_KEY constant.
	 */
	public static final int LIST_CUSTOM     = 911;
	public static final int LIST_MIX        = 912;
	public static final int LIST_DISC       = TYPE_KEY_DISC;
	public static final int LIST_CIRCLE     = TYPE_KEY_CIRCLE;
	public static final int LIST_SQUARE     = TYPE_KEY_SQUARE;
	public static final int LIST_DECIMAL    = TYPE_KEY_DECIMAL;
	public static final int LIST_DECIMAL_LEADING_ZERO
											= TYPE_KEY_DECIMAL_LEADING_ZERO;
	public static final int LIST_LOWER_ROMAN= TYPE_KEY_LOWER_ROMAN;
	public static final int LIST_UPPER_ROMAN= TYPE_KEY_UPPER_ROMAN;
	public static final int LIST_HEBREW     = TYPE_KEY_HEBREW;
	public static final int LIST_GEORGIAN   = TYPE_KEY_GEORGIAN;
	public static final int LIST_ARMENIAN   = TYPE_KEY_ARMENIAN;
	public static final int LIST_CJK_IDEOGRAPHIC
											= TYPE_KEY_CJK_IDEOGRAPHIC;
	public static final int LIST_HIRAGANA   = TYPE_KEY_HIRAGANA;
	public static final int LIST_KATAKANA   = TYPE_KEY_KATAKANA;
	public static final int LIST_HIRAGANA_IROHA
											= TYPE_KEY_HIRAGANA_IROHA;
	public static final int LIST_KATAKANA_IROHA
											= TYPE_KEY_KATAKANA_IROHA;
	public static final int LIST_LOWER_LATIN= TYPE_KEY_LOWER_LATIN;
	public static final int LIST_UPPER_LATIN= TYPE_KEY_UPPER_LATIN;
	public static final int LIST_LOWER_ALPHA= TYPE_KEY_LOWER_ALPHA;
	public static final int LIST_UPPER_ALPHA= TYPE_KEY_UPPER_ALPHA;
	public static final int LIST_LOWER_GREEK= TYPE_KEY_LOWER_GREEK;


	public static final int SCROLLING_YES   = TYPE_KEY_YES;
	public static final int SCROLLING_AUTO  = TYPE_KEY_AUTO;
	public static final int SCROLLING_NO    = TYPE_KEY_NO;

	public static final int DISPLAY_INLINE          = TYPE_KEY_INLINE;
	public static final int DISPLAY_BLOCK           = TYPE_KEY_BLOCK;
	public static final int DISPLAY_LIST_ITEM       = TYPE_KEY_LIST_ITEM;
	public static final int DISPLAY_RUN_IN          = TYPE_KEY_RUN_IN;
	public static final int DISPLAY_COMPACT         = TYPE_KEY_COMPACT;
	public static final int DISPLAY_MARKER          = TYPE_KEY_MARKER;
	public static final int DISPLAY_TABLE           = TYPE_KEY_TABLE;
	public static final int DISPLAY_INLINE_TABLE    = TYPE_KEY_INLINE_TABLE;
	public static final int DISPLAY_TABLE_ROW_GROUP = TYPE_KEY_TABLE_ROW_GROUP;
	public static final int DISPLAY_TABLE_HEADER_GROUP
													= TYPE_KEY_TABLE_HEADER_GROUP;
	public static final int DISPLAY_TABLE_FOOTER_GROUP
													= TYPE_KEY_TABLE_FOOTER_GROUP;
	public static final int DISPLAY_TABLE_ROW       = TYPE_KEY_TABLE_ROW;
	public static final int DISPLAY_TABLE_COLUMN_GROUP
													= TYPE_KEY_TABLE_COLUMN_GROUP;
	public static final int DISPLAY_TABLE_COLUMN    = TYPE_KEY_TABLE_COLUMN;
	public static final int DISPLAY_TABLE_CELL      = TYPE_KEY_TABLE_CELL;
	public static final int DISPLAY_TABLE_CAPTION   = TYPE_KEY_TABLE_CAPTION;

	/**
	 * Media flags are separate bits 0 through 9 meant for a bit mask; MEDIA_ALL sets the low 24
	 * bits and so includes every one of them.
	 */
	public static final int MEDIA_0         = 1 << 0;
	public static final int MEDIA_AURAL     = 1 << 1;
	public static final int MEDIA_BRAILLE   = 1 << 2;
	public static final int MEDIA_EMBOSSED  = 1 << 3;
	public static final int MEDIA_HANDHELD  = 1 << 4;
	public static final int MEDIA_PRINT     = 1 << 5;
	public static final int MEDIA_PROJECTION= 1 << 6;
	public static final int MEDIA_SCREEN    = 1 << 7;
	public static final int MEDIA_TTY       = 1 << 8;
	public static final int MEDIA_TV        = 1 << 9;
	public static final int MEDIA_ALL       = 0xFFFFFF;

	/**
	 * Which payload field is meaningful depends on type; the others stay at their defaults.
	 * important is protected and no constructor here sets it, but when it is true toString appends
	 * " !important".
	 */
	protected int       type    = 0;
	protected boolean   important = false;
	protected Number    number  = null;
	protected String    string  = null;
	protected Color     color   = null;
	protected String    url     = null;
	protected int       unit    = UNIT_NONE;

	/**
	 * base constructor not to be use.
	 */
	protected Value() {
	}

	/**
	 * create the value using preset keyword values.
	 * 
	 * @param inType
	 *            preset keyword value.
	 */
	public Value(int inType) {
		// The code is stored unchecked; passing a negative code yields a basic type whose payload
		// fields are all null.
		this.type = inType;
	}

	/**
	 * create keyword value.
	 * 
	 * @param inType
	 *            keyword type
	 * @param inStr
	 *            keyword string
	 */
	public Value(int inType, String inStr) {
		// The string is what toString prints for a keyword value.
		this.type = inType;
		this.string = inStr;
	}

	/**
	 * create length or percentage value.
	 * 
	 * @param value
	 *            integer value or double value
	 * @param inUnit
	 *            unit type
	 */
	public Value(Number value, int inUnit) {
		// Only Long and Double are accepted, so Integer, Float and null all throw here; intValue
		// and toString depend on number being one of these two.
		if (!(value instanceof Long || value instanceof Double)) {
			throw new IllegalArgumentException("invalid value type");
		}
		// UNIT_NONE yields TYPE_INTEGER even for a Double, UNIT_PERCENT yields TYPE_PERCENTAGE,
		// and every other unit, including UNIT_ASTERISK or an unknown code, yields TYPE_LENGTH.
		switch (inUnit) {
			case UNIT_NONE :
				this.type = TYPE_INTEGER;
				break;
			case UNIT_PERCENT :
				this.type = TYPE_PERCENTAGE;
				break;
			default :
				this.type = TYPE_LENGTH;
				break;
		}
		this.number = value;
		this.unit = inUnit;
	}

	/**
	 * create length or percentage value.
	 * 
	 * @param inVal
	 *            integer value
	 * @param inUnit
	 *            unit type
	 */
	public Value(long inVal, int inUnit) {
		// Same unit-to-type mapping as the Number constructor.
		switch (inUnit) {
			case UNIT_NONE :
				this.type = TYPE_INTEGER;
				break;
			case UNIT_PERCENT :
				this.type = TYPE_PERCENTAGE;
				break;
			default :
				this.type = TYPE_LENGTH;
				break;
		}
		// Boxed as Long, so toString formats it through the long branch.
		this.number = new Long(inVal);
		this.unit = inUnit;
	}

	/**
	 * create length or percentage value.
	 * 
	 * @param inVal
	 *            double-value
	 * @param inUnit
	 *            unit type
	 */
	public Value(double inVal, int inUnit) {
		// Same unit-to-type mapping; a double with UNIT_NONE is still typed TYPE_INTEGER.
		switch (inUnit) {
			case UNIT_NONE :
				this.type = TYPE_INTEGER;
				break;
			case UNIT_PERCENT :
				this.type = TYPE_PERCENTAGE;
				break;
			default :
				this.type = TYPE_LENGTH;
				break;
		}
		// Boxed as Double, so toString formats it through the double branch.
		this.number = new Double(inVal);
		this.unit = inUnit;
	}

	/**
	 * create string value
	 * 
	 * @param inStr
	 *            string data.
	 */
	public Value(String inStr) {
		// Stored under TYPE_STRING, which toString prints as is.
		this.type = TYPE_STRING;
		this.string = inStr;
	}

	/**
	 * create color value.
	 * 
	 * @param inClr
	 *            color data.
	 */
	public Value(Color inClr) {
		// toString calls toString on this color, so it must be non-null for toString to succeed.
		this.type = TYPE_COLOR;
		this.color = inClr;
	}

	/**
	 * create URL sturcture data.
	 * 
	 * @param inStr
	 *            URL data string.
	 * @param table
	 *            not used; only distinguishes this constructor.
	 */
	public Value(String inStr, int table) {
		// Only url is set, so getString returns null for a URL value.
		this.type = TYPE_URL;
		this.url = inStr;
	}

	/**
	 * the value represent keyword.
	 * <p>
	 * use integer constant value as keyword data.
	 * 
	 * @return judgement result.
	 */
	public boolean isKeyword() {
		// Zero, the type left by the no-argument constructor, counts as neither a keyword nor a
		// basic type.
		return (this.type > 0);
	}

	/**
	 * type of value.
	 * <p>
	 * value data type represented minus or plus value. the negative value
	 * represent basic data types, and plus value represent keyword.
	 * 
	 * @return the data type value of styling property.
	 */
	public int getType() {
		return this.type;
	}

	/**
	 * get the integer or double value.
	 * 
	 * @return Number data
	 */
	public Number getNumber() {
		return this.number;
	}

	/**
	 * convert int value.
	 * 
	 * @return converted value.
	 */
	public int intValue() {
		// Keywords, strings, colors and URLs have no number, so they read as 0; a Double is
		// truncated toward zero, e.g. 2.9 gives 2.
		if (this.number == null) {
			return 0;
		}
		return this.number.intValue();
	}

	/**
	 * get string data.
	 * 
	 * @return string.
	 */
	public String getString() {
		return this.string;
	}

	/**
	 * get color data.
	 * 
	 * @return color
	 */
	public Color getColor() {
		return this.color;
	}

	/**
	 * get URL address data.
	 * 
	 * @return url address string.
	 */
	public String getURL() {
		return this.url;
	}

	/**
	 * get length unit type.
	 * 
	 * @return unit type value.
	 */
	public int getUnit() {
		return this.unit;
	}

	/**
	 * the value has important property at the normal and important values setted
	 * together.
	 * 
	 * @return judgement result. if the value is important, this method always
	 *         return true.
	 */
	public boolean getImportant() {
		return this.important;
	}

	/**
	 * convert to pixel size
	 * 
	 * @param basePx
	 *            base value for numbers without unit
	 * @param perPx
	 *            base value of 100%
	 * @param baseFd
	 *            font data for em and ex units
	 * @param sense
	 *            direction of the length, DATA_HORIZONTAL uses font width
	 * @return pixel value
	 */
	public int getValue(int basePx, int perPx, FontData baseFd, int sense) {
		// Values without a number, such as keywords, convert to 0 pixels.
		if (this.number == null) {
			return 0;
		}
		// Pixels per inch of the screen, the base for the in, cm, mm, pt and pc conversions below.
		int pxPin = Environment.screenResolution;
		switch (this.unit) {
			// A unitless number is a multiple of basePx, e.g. 1.5 with basePx 16 gives 24.
			case UNIT_NONE :
				return (int) Math.round(this.number.doubleValue() * basePx);
			// em scales by the font's full width when the sense is horizontal, otherwise by its
			// height, e.g. 2em with a height of 14 gives 28; baseFd must be non-null for em and
			// ex.
			case UNIT_EM :
				return (int) Math.round(this.number.doubleValue()
						* ((sense == Value.DATA_HORIZONTAL)
								? baseFd.getFullSize().width : baseFd
								.getFullSize().height));
			// ex scales by the font's x-height, e.g. 0.5ex with an x-height of 8 gives 4.
			case UNIT_EX :
				return (int) Math.round(this.number.doubleValue()
						* baseFd.getXHeight());
			// px is truncated by intValue, not rounded like the other units, so 2.7px gives 2.
			case UNIT_PX :
				return this.number.intValue();
			// Inches multiply by pixels per inch, e.g. 1.5in at a resolution of 96 gives 144.
			case UNIT_IN :
				return (int) Math.round(this.number.doubleValue() * pxPin);
			// Centimetres divide by 2.54 cm per inch, e.g. 2.54cm at 96 gives 96.
			case UNIT_CM :
				return (int) Math.round(this.number.doubleValue() * pxPin
						/ CM_P_IN);
			// Millimetres divide by a further 10, e.g. 25.4mm at 96 gives 96.
			case UNIT_MM :
				return (int) Math.round(this.number.doubleValue() * pxPin
						/ CM_P_IN / 10.0);
			// Points are 1/72 inch, e.g. 12pt at 96 gives 16.
			case UNIT_PT :
				return (int) Math.round(this.number.doubleValue() * pxPin
						/ PT_P_IN);
			// Picas are 1/6 inch, e.g. 1pc at 96 gives 16.
			case UNIT_PC :
				return (int) Math.round(this.number.doubleValue() * pxPin
						/ PC_P_IN);
			// Percentages scale perPx, e.g. 50% of 300 gives 150.
			case UNIT_PERCENT :
				return (int) Math.round(this.number.doubleValue() * perPx
						/ 100.0d);
			// UNIT_ASTERISK and any unknown unit code give 0.
			default :
				return 0;
		}
	}

	/**
	 * convert string-expression.
	 * 
	 * @return value of property as string.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		DecimalFormat df;
		switch (this.type) {
			case Value.TYPE_INTEGER :
			case Value.TYPE_LENGTH :
			case Value.TYPE_PERCENTAGE :
				// The pattern shows at most one fractional digit and drops a trailing zero, e.g.
				// 3.0 prints "3" and 1.75 prints "1.8".
				df = new DecimalFormat("0.#");
				// A Long is formatted as a long so large whole values are not passed through
				// double.
				if (this.number instanceof Long) {
					sb.append((df.format(this.number.longValue())));
				} else {
					sb.append((df.format(this.number.doubleValue())));
				}
				// The unit suffix follows the number with no space, e.g. a Value(3L,
				// UNIT_ASTERISK) is typed TYPE_LENGTH and prints "3*"; UNIT_NONE adds nothing.
				switch (this.unit) {
					case Value.UNIT_EM :
						sb.append("em");
						break;
					case Value.UNIT_EX :
						sb.append("ex");
						break;
					case Value.UNIT_PX :
						sb.append("px");
						break;
					case Value.UNIT_IN :
						sb.append("in");
						break;
					case Value.UNIT_CM :
						sb.append("cm");
						break;
					case Value.UNIT_MM :
						sb.append("mm");
						break;
					case Value.UNIT_PT :
						sb.append("pt");
						break;
					case Value.UNIT_PC :
						sb.append("pc");
						break;
					case Value.UNIT_PERCENT :
						sb.append("%");
						break;
					case Value.UNIT_ASTERISK :
						sb.append("*");
						break;
					case Value.UNIT_NONE :
					default :
						break;
				}
				break;
			case Value.TYPE_STRING :
				sb.append(this.string);
				break;
			case Value.TYPE_COLOR :
				// This uses java.awt.Color's own toString, which prints its red, green and blue
				// components rather than a CSS color.
				sb.append(this.color.toString());
				break;
			case Value.TYPE_URL :
				sb.append(this.url);
				break;
			default :
				// keywords without a string are shown by their numeric value
				if (this.string == null) {
					// The numeric text is cached in the string field, so after this getString
					// returns it, e.g. Value(14) then prints and returns "14"; type 0 from the
					// no-argument constructor also reaches this branch and prints "0".
					this.string = String.valueOf(this.type);
				}
				sb.append(this.string);
				break;
		}
		// The flag suffix is appended after any type, so an important keyword prints like "14
		// !important".
		if (this.important) {
			sb.append(" !important");
		}
		return sb.toString();
	}

}
