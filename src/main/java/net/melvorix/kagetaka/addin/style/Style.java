/*
 * Holds one parsed style rule and turns its declarations into typed property values that a Status
 * can absorb. initProperties is called once per declaration. It records the raw tokens for
 * toString, parses known longhands straight into the property fields, and sends shorthands through
 * distribute, normalizeBorder, normalizeListStyle, normalizePosition and normalizeBackground.
 * changeStatus is called later and copies every non-null field into a Status, translating side
 * indices into the Status side codes. Declarations that match no branch, or whose parsing throws a
 * ParseException, produce a warning through reportMessage. The selector and media mask given at
 * construction are exposed through getters.
 */
package net.melvorix.kagetaka.addin.style;

import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.rendering.Status;

/**
 * シンボルを展開したルール情報を表す
 */
class Style {
	/**
	 * Bundle name passed to Resource.getMessage when reportMessage builds warning text.
	 */
	private static final String RESOURCE = "net.melvorix.kagetaka.addin.style.Resources";
	/**
	 * Slot indices into the four-element side arrays, in the order top, right, bottom, left;
	 * distribute relies on this order when it reads up to four shorthand tokens.
	 */
	private static final int TOP    = 0;
	private static final int RIGHT  = 1;
	private static final int BOTTOM = 2;
	private static final int LEFT   = 3;

	/**
	 * Bit flags that tell distributeBorder which side slots to fill; TARGET_ALL is the union of
	 * the four single-side bits, so a plain border sets every side.
	 */
	private static final int TARGET_TOP    = 0x01;
	private static final int TARGET_RIGHT  = 0x02;
	private static final int TARGET_BOTTOM = 0x04;
	private static final int TARGET_LEFT   = 0x08;
	private static final int TARGET_ALL    = 0x0f;

	/** レポートサービス */
	protected Reporter reporter = null;
	/** パース対象アイテム */
	protected Content content = null;
	/** パース対象アイテム内位置行番号 */
	protected int lineNumber = 0;
	/** パース対象アイテム内位置列番号 */
	protected int columnNumber = 0;
	/** 次スタイル */
	Style next = null;

	/** スタイル適用メディア */
	private int media = 0;
	/** セレクタ定義 */
	private Selector selector = null;
	/** スタイル対象がpageであるか */
	private boolean page = false;
	/** プロパティ項目 */
	private Hashtable properties = null;

	/** プロパティ項目 text-indent */
	private Value propertyTextIndent = null;
	/** プロパティ項目 text-align */
	private Value propertyTextAlign = null;
	/** プロパティ項目 white-space */
	private Value propertyWhiteSpace = null;
	/** プロパティ項目 margin */
	private Value[] propertyMargin = new Value[4];
	/** プロパティ項目 border-style */
	private Value[] propertyBorderStyle = new Value[4];
	/** プロパティ項目 border-color */
	private Value[] propertyBorderColor = new Value[4];
	/** プロパティ項目 border-width */
	private Value[] propertyBorderWidth = new Value[4];
	/** プロパティ項目 padding */
	private Value[] propertyPadding = new Value[4];
	/** プロパティ項目 width */
	private Value propertyWidth = null;
	/** プロパティ項目 height */
	private Value propertyHeight = null;
	/** プロパティ項目 line-height */
	private Value propertyLineHeight = null;
	/** プロパティ項目 vertical-align */
	private Value propertyVerticalAlign = null;
	/** プロパティ項目 letter-spacing */
	private Value propertyLetterSpacing = null;
	/** プロパティ項目 list-style-type */
	private Value propertyListStyleType = null;
	/** プロパティ項目 list-style-position */
	private Value propertyListStylePosition = null;
	/** プロパティ項目 list-style-image */
	private Value propertyListStyleImage = null;
	/** プロパティ項目 float */
	private Value propertyFloat = null;
	/** プロパティ項目 clear */
	private Value propertyClear = null;
	/** プロパティ項目 color */
	private Value propertyColor = null;
	/** プロパティ項目 background-color */
	private Value propertyBackgroundColor = null;
	/** プロパティ項目 background-image */
	private Value propertyBackgroundImage = null;
	/** プロパティ項目 background-repeat */
	private Value propertyBackgroundRepeat = null;
	/** プロパティ項目 background-attachment */
	private Value propertyBackgroundAttachment = null;
	/** プロパティ項目 background-position-h */
	private Value propertyBackgroundPositionH = null;
	/** プロパティ項目 background-position-v */
	private Value propertyBackgroundPositionV = null;
	/** プロパティ項目 font-family */
	private Value[] propertyFontFamily = null;
	/** プロパティ項目 font-style */
	private Value propertyFontStyle = null;
	/** プロパティ項目 font-weight */
	private Value propertyFontWeight = null;
	/** プロパティ項目 font-size */
	private Value propertyFontSize = null;
	/** プロパティ項目 text-decoration */
	private Value[] propertyTextDecoration = null;
	/** プロパティ項目 display */
	private Value propertyDisplay = null;

	/* 各プロパティで受け付ける値の種類 */
	private static final int[] TYPES_LEN_PER = new int[] {1, -2, -3};
	/**
	 * Lists of Value type codes handed to the Value constructor for each property. The shorthand
	 * normalizers also use them as membership tables to decide which property a token belongs to.
	 * Every list includes type 1.
	 */
	private static final int[] TYPES_SIZE = new int[] {1, -2, -3};
	private static final int[] TYPES_COLOR = new int[] {1, -5};
	private static final int[] TYPES_COLOR_TRANS = new int[] {1, -5, 901};
	private static final int[] TYPES_URL = new int[] {1, 3, -6};
	private static final int[] TYPES_ALIGN = new int[] {1, 31, 32, 33};
	private static final int[] TYPES_WHITE_SPACE = new int[] {1, 2, 51, 52};
	private static final int[] TYPES_BORDER_WIDTH = new int[] {1, 21, 22, 23, -2};
	private static final int[] TYPES_BORDER_STYLE = new int[] {1, 3, 11, 12, 13, 14, 15, 16, 17, 18, 19};
	private static final int[] TYPES_LINE_HEIGHT = new int[] {1, 2, -1, -2, -3};
	private static final int[] TYPES_VERTICAL_ALIGN = new int[] {1, 41, 42, 43, 44, 45, 46, 47, 48, -1, -2, -3};
	private static final int[] TYPES_LETTER_SPACING = new int[] {1, 2, -2};
	private static final int[] TYPES_LIST_STYLE_TYPE = new int[] {
		1, 3, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103,
		104, 105, 106, 107, 108, 109, 110
	};
	private static final int[] TYPES_LIST_STYLE_POSITION = new int[] {1, 121, 122};
	private static final int[] TYPES_BG_REPEAT = new int[] {1, 161, 162, 163, 164};
	private static final int[] TYPES_BG_ATTACHMENT = new int[] {1, 166, 167};
	private static final int[] TYPES_BG_POSITION = new int[] {1, -3, -2, 44, 33, 47, 31, 32};
	private static final int[] TYPES_FLOAT = new int[] {1, 31, 32, 3};
	private static final int[] TYPES_CLEAR = new int[] {1, 3, 31, 32, 35};
	private static final int[] TYPES_FONT_FAMILY = new int[] {1, 71, 72, 73, 74, 75, -4};
	private static final int[] TYPES_FONT_STYLE = new int[] {1, 2, 81, 82};
	private static final int[] TYPES_FONT_WEIGHT = new int[] {1, 2, 85, 86, 87, -1};
	private static final int[] TYPES_FONT_SIZE = new int[] {1, 61, 62, 63, 22, 65, 66, 67, 69, 68, -2, -3};
	/**
	 * Apart from 1 and 3, the entries are distinct single bits, so getOr can merge several
	 * text-decoration tokens into one mask without them colliding.
	 */
	private static final int[] TYPES_TEXT_DECORATION = new int[] {1, 3, 4096, 8192, 16384, 32768};
	private static final int[] TYPES_DISPLAY = new int[] {1, 3, 141, 142, 143};

	/**
	 * コンストラクタ
	 * @param reporter レポートサービス
	 * @param content パース対象アイテム
	 * @param line パース対象アイテム内位置行番号
	 * @param column パース対象アイテム内位置列番号
	 * @param media スタイル適用対象メディア
	 * @param selector セレクタ
	 * @param page スタイル対象がpageであるか
	 */
	Style(Reporter reporter,
		  Content content, int line, int column,
		  int media, Selector selector, boolean page) {
		// The content position is kept so that later warnings from reportMessage point at the
		// place where this rule was read.
		this.reporter = reporter;
		this.content = content;
		lineNumber = line;
		columnNumber = column;
		this.media = media;
		this.selector = selector;
		this.page = page;
		// The selector gets a back-reference to this rule; a null selector is allowed and skips
		// the link.
		if (selector != null) {
			selector.style = this;
		}
	}

	/**
	 * プロパティを読み込む
	 * @param name プロパティ名
	 * @param values 値
	 */
	void initProperties(String name, String[] values) {
		// The name must be non-empty because its first character is read at once. A name that
		// begins with a backslash is dropped here: it is not stored, not parsed and not reported.
		if (name.charAt(0) == '\\') {
			return;
		}
		// Unescaping and lowercasing make property matching case-insensitive, and the lowercased
		// form is also the key stored for toString.
		name = CSSParser.unescape(name, 0, name.length(), false).toLowerCase();

		// The table is created on first use, and a repeated property name replaces the earlier raw
		// tokens under the same key.
		if (properties == null) {
			properties = new Hashtable();
		}
		// Raw tokens are stored before any parsing, so unsupported or failing declarations still
		// appear in toString.
		properties.put(name, values);

		// An empty token list is recorded but yields no parsed value and no warning.
		if (values.length == 0) {
			return;
		}
		// Names are checked with exact comparisons, and each matching branch returns. Only a name
		// that matches nothing, or a ParseException thrown inside the chain, falls through to the
		// warning below.
		try {
			if (name.compareTo("text-indent") == 0) {
				propertyTextIndent = new Value(values, TYPES_LEN_PER);
				return;
			} else if (name.compareTo("text-align") == 0) {
				propertyTextAlign = new Value(values, TYPES_ALIGN);
				return;
			} else if (name.compareTo("white-space") == 0) {
				propertyWhiteSpace = new Value(values, TYPES_WHITE_SPACE);
				return;
			} else if (name.compareTo("clear") == 0) {
				propertyClear = new Value(values, TYPES_CLEAR);
				return;
			} else if (name.compareTo("margin-top") == 0) {
				// A longhand replaces one side slot only. Because a later shorthand overwrites all
				// four slots, declaration order decides which value survives.
				propertyMargin[TOP] = new Value(values, TYPES_SIZE);
				return;
			} else if (name.compareTo("margin-right") == 0) {
				propertyMargin[RIGHT] = new Value(values, TYPES_SIZE);
				return;
			} else if (name.compareTo("margin-bottom") == 0) {
				propertyMargin[BOTTOM] = new Value(values, TYPES_SIZE);
				return;
			} else if (name.compareTo("margin-left") == 0) {
				propertyMargin[LEFT] = new Value(values, TYPES_SIZE);
				return;
			} else if (name.compareTo("margin") == 0) {
				// The margin shorthand is spread over the four slots by token count; see
				// distribute.
				distribute(values, propertyMargin, TYPES_SIZE);
				return;
			} else if (name.compareTo("border-top-width") == 0) {
				propertyBorderWidth[TOP] = new Value(values, TYPES_BORDER_WIDTH);
				return;
			} else if (name.compareTo("border-right-width") == 0) {
				propertyBorderWidth[RIGHT] = new Value(values, TYPES_BORDER_WIDTH);
				return;
			} else if (name.compareTo("border-bottom-width") == 0) {
				propertyBorderWidth[BOTTOM] = new Value(values, TYPES_BORDER_WIDTH);
				return;
			} else if (name.compareTo("border-left-width") == 0) {
				propertyBorderWidth[LEFT] = new Value(values, TYPES_BORDER_WIDTH);
				return;
			} else if (name.compareTo("border-width") == 0) {
				distribute(values, propertyBorderWidth, TYPES_BORDER_WIDTH);
				return;
			} else if (name.compareTo("border-top-color") == 0) {
				propertyBorderColor[TOP] = new Value(values, TYPES_COLOR_TRANS);
				return;
			} else if (name.compareTo("border-right-color") == 0) {
				propertyBorderColor[RIGHT] = new Value(values, TYPES_COLOR_TRANS);
				return;
			} else if (name.compareTo("border-bottom-color") == 0) {
				propertyBorderColor[BOTTOM] = new Value(values, TYPES_COLOR_TRANS);
				return;
			} else if (name.compareTo("border-left-color") == 0) {
				propertyBorderColor[LEFT] = new Value(values, TYPES_COLOR_TRANS);
				return;
			} else if (name.compareTo("border-color") == 0) {
				distribute(values, propertyBorderColor, TYPES_COLOR_TRANS);
				return;
			} else if (name.compareTo("border-top-style") == 0) {
				propertyBorderStyle[TOP] = new Value(values, TYPES_BORDER_STYLE);
				return;
			} else if (name.compareTo("border-right-style") == 0) {
				propertyBorderStyle[RIGHT] = new Value(values, TYPES_BORDER_STYLE);
				return;
			} else if (name.compareTo("border-bottom-style") == 0) {
				propertyBorderStyle[BOTTOM] = new Value(values, TYPES_BORDER_STYLE);
				return;
			} else if (name.compareTo("border-left-style") == 0) {
				propertyBorderStyle[LEFT] = new Value(values, TYPES_BORDER_STYLE);
				return;
			} else if (name.compareTo("border-style") == 0) {
				distribute(values, propertyBorderStyle, TYPES_BORDER_STYLE);
				return;
			} else if (name.compareTo("border-top") == 0) {
				// A single-side border shorthand passes one target bit, so its width, style and
				// color tokens touch only that side's slot in each of the three arrays.
				normalizeBorder(values, TARGET_TOP);
				return;
			} else if (name.compareTo("border-right") == 0) {
				normalizeBorder(values, TARGET_RIGHT);
				return;
			} else if (name.compareTo("border-bottom") == 0) {
				normalizeBorder(values, TARGET_BOTTOM);
				return;
			} else if (name.compareTo("border-left") == 0) {
				normalizeBorder(values, TARGET_LEFT);
				return;
			} else if (name.compareTo("border") == 0) {
				normalizeBorder(values, TARGET_ALL);
				return;
			} else if (name.compareTo("padding-top") == 0) {
				propertyPadding[TOP] = new Value(values, TYPES_LEN_PER);
				return;
			} else if (name.compareTo("padding-right") == 0) {
				propertyPadding[RIGHT] = new Value(values, TYPES_LEN_PER);
				return;
			} else if (name.compareTo("padding-bottom") == 0) {
				propertyPadding[BOTTOM] = new Value(values, TYPES_LEN_PER);
				return;
			} else if (name.compareTo("padding-left") == 0) {
				propertyPadding[LEFT] = new Value(values, TYPES_LEN_PER);
				return;
			} else if (name.compareTo("padding") == 0) {
				distribute(values, propertyPadding, TYPES_LEN_PER);
				return;
			} else if (name.compareTo("width") == 0) {
				propertyWidth = new Value(values, TYPES_SIZE);
				return;
			} else if (name.compareTo("height") == 0) {
				propertyHeight = new Value(values, TYPES_SIZE);
				return;
			} else if (name.compareTo("line-height") == 0) {
				propertyLineHeight = new Value(values, TYPES_LINE_HEIGHT);
				return;
			} else if (name.compareTo("vertical-align") == 0) {
				propertyVerticalAlign = new Value(values, TYPES_VERTICAL_ALIGN);
				return;
			} else if (name.compareTo("letter-spacing") == 0) {
				propertyLetterSpacing = new Value(values, TYPES_LETTER_SPACING);
				return;
			} else if (name.compareTo("list-style-type") == 0) {
				propertyListStyleType = new Value(values, TYPES_LIST_STYLE_TYPE);
				return;
			} else if (name.compareTo("list-style-position") == 0) {
				propertyListStylePosition = new Value(values, TYPES_LIST_STYLE_POSITION);
				return;
			} else if (name.compareTo("list-style-image") == 0) {
				propertyListStyleImage = new Value(values, TYPES_URL);
				return;
			} else if (name.compareTo("list-style") == 0) {
				normalizeListStyle(values);
				return;
			} else if (name.compareTo("float") == 0) {
				propertyFloat = new Value(values, TYPES_FLOAT);
				return;
			} else if (name.compareTo("color") == 0) {
				propertyColor = new Value(values, TYPES_COLOR);
				return;
			} else if (name.compareTo("background-color") == 0) {
				propertyBackgroundColor = new Value(values, TYPES_COLOR_TRANS);
				return;
			} else if (name.compareTo("background-image") == 0) {
				propertyBackgroundImage = new Value(values, TYPES_URL);
				return;
			} else if (name.compareTo("background-repeat") == 0) {
				propertyBackgroundRepeat = new Value(values, TYPES_BG_REPEAT);
				return;
			} else if (name.compareTo("background-attachment") == 0) {
				propertyBackgroundAttachment = new Value(values, TYPES_BG_ATTACHMENT);
				return;
			} else if (name.compareTo("background-position") == 0) {
				normalizePosition(values);
				return;
			} else if (name.compareTo("background") == 0) {
				normalizeBackground(values);
				return;
			} else if (name.compareTo("font-family") == 0) {
				// font-family goes through createValues with the current array, so later
				// declarations can add to the earlier list instead of replacing it.
				propertyFontFamily = createValues(values, TYPES_FONT_FAMILY, propertyFontFamily);
				return;
			} else if (name.compareTo("font-style") == 0) {
				propertyFontStyle = new Value(values, TYPES_FONT_STYLE);
				return;
			} else if (name.compareTo("font-weight") == 0) {
				propertyFontWeight = new Value(values, TYPES_FONT_WEIGHT);
				return;
			} else if (name.compareTo("font-size") == 0) {
				propertyFontSize = new Value(values, TYPES_FONT_SIZE);
				return;
			} else if (name.compareTo("text-decoration") == 0) {
				propertyTextDecoration = createValues(values, TYPES_TEXT_DECORATION, propertyTextDecoration);
				return;
			} else if (name.compareTo("display") == 0) {
				propertyDisplay = new Value(values, TYPES_DISPLAY);
				return;
			}
		} catch (ParseException e) {
		}
		// Reached for unknown names and for any ParseException caught above, whose detail is
		// discarded. Level 7 and the lowercased name go into the warning.
		reportMessage(7, "style.warning.notsupported", new String[] {name});
	}

	/**
	 * 設定された値をstatusに適用する
	 * @param block ブロック要素であるか
	 * @param status 適用先のstatus
	 */
	void changeStatus(boolean block, Status status) {
		// Indent, alignment, white-space and clear are applied only when the caller says the
		// element is a block; every later property is applied in both cases.
		if (block) {
			if (propertyTextIndent != null) {
				status.textIndent = propertyTextIndent;
			}
			if (propertyTextAlign != null) {
				status.align = propertyTextAlign.getType();
			}
			if (propertyWhiteSpace != null) {
				status.whiteSpace = propertyWhiteSpace.getType();
			}
			if (propertyClear != null) {
				status.clearType = propertyClear.getType();
			}
		}

		// Status側の対象指定は 上=2、右=4、下=8、左=1
		if (propertyMargin[TOP] != null) {
			status.setMargin(2, propertyMargin[TOP]);
		}
		if (propertyMargin[RIGHT] != null) {
			status.setMargin(4, propertyMargin[RIGHT]);
		}
		if (propertyMargin[BOTTOM] != null) {
			status.setMargin(8, propertyMargin[BOTTOM]);
		}
		if (propertyMargin[LEFT] != null) {
			status.setMargin(1, propertyMargin[LEFT]);
		}

		if (propertyBorderStyle[TOP] != null) {
			status.setBorderStyle(2, propertyBorderStyle[TOP]);
		}
		if (propertyBorderStyle[RIGHT] != null) {
			status.setBorderStyle(4, propertyBorderStyle[RIGHT]);
		}
		if (propertyBorderStyle[BOTTOM] != null) {
			status.setBorderStyle(8, propertyBorderStyle[BOTTOM]);
		}
		if (propertyBorderStyle[LEFT] != null) {
			status.setBorderStyle(1, propertyBorderStyle[LEFT]);
		}

		if (propertyBorderColor[TOP] != null) {
			// Border colors are handed over as the color from getColor, while the other side
			// properties pass the Value itself.
			status.setBorderColor(2, propertyBorderColor[TOP].getColor());
		}
		if (propertyBorderColor[RIGHT] != null) {
			status.setBorderColor(4, propertyBorderColor[RIGHT].getColor());
		}
		if (propertyBorderColor[BOTTOM] != null) {
			status.setBorderColor(8, propertyBorderColor[BOTTOM].getColor());
		}
		if (propertyBorderColor[LEFT] != null) {
			status.setBorderColor(1, propertyBorderColor[LEFT].getColor());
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

		if (propertyPadding[TOP] != null) {
			status.setPadding(2, propertyPadding[TOP]);
		}
		if (propertyPadding[RIGHT] != null) {
			status.setPadding(4, propertyPadding[RIGHT]);
		}
		if (propertyPadding[BOTTOM] != null) {
			status.setPadding(8, propertyPadding[BOTTOM]);
		}
		if (propertyPadding[LEFT] != null) {
			status.setPadding(1, propertyPadding[LEFT]);
		}

		if (propertyWidth != null) {
			status.width = propertyWidth;
		}
		if (propertyHeight != null) {
			status.height = propertyHeight;
		}
		if (propertyLineHeight != null) {
			status.lineHeight = propertyLineHeight;
		}
		if (propertyVerticalAlign != null) {
			status.valign = propertyVerticalAlign.getType();
		}
		if (propertyLetterSpacing != null) {
			status.letterSpacing = propertyLetterSpacing;
		}
		if (propertyListStyleType != null) {
			status.setList(propertyListStyleType.getType());
		}
		if (propertyFloat != null) {
			status.floatType = propertyFloat.getType();
		}
		if (propertyColor != null) {
			status.foreColor = propertyColor.getColor();
		}
		if (propertyBackgroundColor != null) {
			status.setBackground(propertyBackgroundColor.getColor());
		}
		if (propertyBackgroundImage != null) {
			// The image is resolved against the URL of the content being parsed. Repeat and the
			// two positions are passed as they stand, even when null, with vertical before
			// horizontal in the argument order.
			status.setBackground(propertyBackgroundImage.getURL(content.url),
				propertyBackgroundRepeat, propertyBackgroundPositionV, propertyBackgroundPositionH);
		}
		if (propertyFontFamily != null) {
			status.setFontFamily(propertyFontFamily);
		}
		if (propertyFontStyle != null) {
			status.setFontStyle(propertyFontStyle);
		}
		if (propertyFontWeight != null) {
			status.setFontWeight(propertyFontWeight);
		}
		if (propertyFontSize != null) {
			status.setFontSize(propertyFontSize, 2);
		}
		if (propertyTextDecoration != null) {
			// Several decoration tokens collapse into one int through getOr, for example 4096 and
			// 16384 give 20480.
			status.decoration = getOr(propertyTextDecoration);
		}
		// A display value of type 1 leaves the status display untouched.
		if (propertyDisplay != null && propertyDisplay.getType() != 1) {
			status.display = propertyDisplay.getType();
		}
	}

	/**
	 * 文字列配列の内容を分配する。{上下左右}、{上下}、{左右}、{上}と指定された場合、個々のプロパティへ分配する。
	 * @param values 設定する文字列配列
	 * @param props 値セットを設定する格納先配列
	 * @param types 型が不正な場合、無視する型
	 */
	private void distribute(String[] values, Value[] props, int[] types) throws ParseException {
		// The token count selects the shorthand pattern. For example, three tokens a b c give
		// top=a, right=left=b and bottom=c. With one token, the same Value object goes into all
		// four slots; with two, each opposite pair shares one object. More than four tokens throw,
		// carrying the fifth token as the message. Zero never arrives, because initProperties
		// returns on an empty list first.
		switch (values.length) {
			case 1:
				Value value = new Value(values[0], types);
				props[LEFT] = value;
				props[BOTTOM] = value;
				props[RIGHT] = value;
				props[TOP] = value;
				return;
			case 2:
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
	 * 文字列配列からプロパティ値配列を作成する
	 * @param values 設定する文字列配列
	 * @param types 型が不正な場合、無視する型
	 * @param props 追加するプロパティ値配列
	 * @return プロパティ値配列
	 */
	private Value[] createValues(String[] values, int[] types, Value[] props) throws ParseException {
		// The previous array is kept only when its first entry is not type 1. Declaring
		// font-family a and then b, c therefore yields [a, b, c], while a previous type-1 entry is
		// discarded.
		Vector vector = new Vector();
		if (props != null && props.length > 0 && props[0].getType() != 1) {
			for (int i = 0; i < props.length; i++) {
				vector.addElement(props[i]);
			}
		}

		Value v;
		for (int i = 0; i < values.length; i++) {
			v = new Value(values[i], types);
			// A type-1 token must stand alone. Alone, it replaces the whole list, including
			// entries carried over from earlier declarations; mixed with other tokens, it throws.
			if (v.getType() == 1) {
				if (values.length != 1) {
					throw new ParseException(values[i], 0);
				}
				return new Value[] {v};
			}
			vector.addElement(v);
		}
		// The Vector holds the carried-over values first and the new ones after them, so the array
		// keeps declaration order.
		props = new Value[vector.size()];
		vector.copyInto(props);
		return props;
	}

	/**
	 * 枠線関連のプロパティを展開する
	 * @param values 設定する文字列配列
	 * @param target 適用対象(TARGET_*の組み合わせ)
	 */
	private void normalizeBorder(String[] values, int target) throws ParseException {
		Value v;
		int type;
		// Tokens are scanned from last to first and parsed with no type restriction. Each one is
		// then classified by membership in the width, style and color lists, in that order. A
		// token that fits none of them throws with its own text.
		for (int i = values.length - 1; i >= 0; i--) {
			v = new Value(values[i], null);
			type = v.getType();
			// A single type-1 token is applied to width, style and color together for the targeted
			// sides.
			if (type == 1) {
				if (values.length == 1) {
					distributeBorder(propertyBorderWidth, v, target);
					distributeBorder(propertyBorderStyle, v, target);
					distributeBorder(propertyBorderColor, v, target);
					return;
				}
				break;
			}
			int j;
			for (j = 0; j < TYPES_BORDER_WIDTH.length; j++) {
				if (TYPES_BORDER_WIDTH[j] == type) {
					distributeBorder(propertyBorderWidth, v, target);
					break;
				}
			}
			// The inner loop stops early only on a match, so an index below the length means the
			// token was used and the scan moves on.
			if (j < TYPES_BORDER_WIDTH.length) {
				continue;
			}
			for (j = 0; j < TYPES_BORDER_STYLE.length; j++) {
				if (TYPES_BORDER_STYLE[j] == type) {
					distributeBorder(propertyBorderStyle, v, target);
					break;
				}
			}
			if (j < TYPES_BORDER_STYLE.length) {
				continue;
			}
			for (j = 0; j < TYPES_COLOR_TRANS.length; j++) {
				if (TYPES_COLOR_TRANS[j] == type) {
					distributeBorder(propertyBorderColor, v, target);
					break;
				}
			}
			if (j < TYPES_COLOR_TRANS.length) {
				continue;
			}
			throw new ParseException(values[i], 0);
		}
	}

	/**
	 * 枠線関連のプロパティをまとめて設定する
	 * @param props 設定先
	 * @param v 設定する情報
	 * @param target 適用対象(TARGET_*の組み合わせ)
	 */
	private void distributeBorder(Value[] props, Value v, int target) {
		// Each selected side gets the same Value instance; with TARGET_ALL (0x0f) all four slots
		// end up sharing one object.
		if ((target & TARGET_TOP) != 0) {
			props[TOP] = v;
		}
		if ((target & TARGET_RIGHT) != 0) {
			props[RIGHT] = v;
		}
		if ((target & TARGET_BOTTOM) != 0) {
			props[BOTTOM] = v;
		}
		if ((target & TARGET_LEFT) != 0) {
			props[LEFT] = v;
		}
	}

	/**
	 * リストスタイルのプロパティを設定する
	 * @param values 設定する文字列配列
	 */
	private void normalizeListStyle(String[] values) throws ParseException {
		Value v;
		int type;
		// The scan works like normalizeBorder but sorts tokens into type, position and image in
		// that order. Type 3 appears in both the list-style-type and URL lists, so a type-3 token
		// always lands in list-style-type.
		for (int i = values.length - 1; i >= 0; i--) {
			v = new Value(values[i], null);
			type = v.getType();
			if (type == 1) {
				if (values.length == 1) {
					propertyListStyleType = v;
					propertyListStylePosition = v;
					propertyListStyleImage = v;
					return;
				}
				break;
			}
			int j;
			for (j = 0; j < TYPES_LIST_STYLE_TYPE.length; j++) {
				if (TYPES_LIST_STYLE_TYPE[j] == type) {
					propertyListStyleType = v;
					break;
				}
			}
			if (j < TYPES_LIST_STYLE_TYPE.length) {
				continue;
			}
			for (j = 0; j < TYPES_LIST_STYLE_POSITION.length; j++) {
				if (TYPES_LIST_STYLE_POSITION[j] == type) {
					propertyListStylePosition = v;
					break;
				}
			}
			if (j < TYPES_LIST_STYLE_POSITION.length) {
				continue;
			}
			for (j = 0; j < TYPES_URL.length; j++) {
				if (TYPES_URL[j] == type) {
					propertyListStyleImage = v;
					break;
				}
			}
			if (j < TYPES_URL.length) {
				continue;
			}
			throw new ParseException(values[i], 0);
		}
	}

	/**
	 * 背景画面内位置情報を正規化し、プロパティに反映させる
	 * @param values 設定する文字列配列
	 */
	private void normalizePosition(String[] values) throws ParseException {
		// Only the first two tokens are read, and any further tokens are ignored. The pair goes in
		// as [first, second] and comes back from distributePosition as [horizontal, vertical].
		Value[] positions = new Value[] {
			new Value(values[0], TYPES_BG_POSITION),
			values.length >= 2 ? new Value(values[1], TYPES_BG_POSITION) : null,
		};
		distributePosition(positions);

		propertyBackgroundPositionH = positions[0];
		propertyBackgroundPositionV = positions[1];
	}

	/**
	 * 背景関連のプロパティを設定する
	 * @param values 設定する文字列配列
	 */
	private void normalizeBackground(String[] values) throws ParseException {
		// Tokens are scanned right to left and tried against color, image, repeat, attachment and
		// position lists, in that order. The first list that contains the token's type claims it.
		Value v;
		int type;
		for (int i = values.length - 1; i >= 0; i--) {
			v = new Value(values[i], null);
			type = v.getType();
			if (type == 1) {
				if (values.length == 1) {
					propertyBackgroundColor = v;
					propertyBackgroundImage = v;
					propertyBackgroundRepeat = v;
					propertyBackgroundAttachment  = v;
					propertyBackgroundPositionH = v;
					propertyBackgroundPositionV = v;
					return;
				}
				break;
			}
			int j;
			for (j = 0; j < TYPES_COLOR_TRANS.length; j++) {
				if (TYPES_COLOR_TRANS[j] == type) {
					propertyBackgroundColor = v;
					break;
				}
			}
			if (j < TYPES_COLOR_TRANS.length) {
				continue;
			}
			for (j = 0; j < TYPES_URL.length; j++) {
				if (TYPES_URL[j] == type) {
					propertyBackgroundImage = v;
					break;
				}
			}
			if (j < TYPES_URL.length) {
				continue;
			}
			for (j = 0; j < TYPES_BG_REPEAT.length; j++) {
				if (TYPES_BG_REPEAT[j] == type) {
					propertyBackgroundRepeat = v;
					break;
				}
			}
			if (j < TYPES_BG_REPEAT.length) {
				continue;
			}
			for (j = 0; j < TYPES_BG_ATTACHMENT.length; j++) {
				if (TYPES_BG_ATTACHMENT[j] == type) {
					propertyBackgroundAttachment = v;
					break;
				}
			}
			if (j < TYPES_BG_ATTACHMENT.length) {
				continue;
			}
			for (j = 0; j < TYPES_BG_POSITION.length; j++) {
				if (TYPES_BG_POSITION[j] == type) {
					// Because the scan runs backwards, an earlier-found position moves to the
					// vertical field when another position appears. For example, left top gives:
					// top goes to H; then left arrives, top moves to V, and left becomes H. The
					// pair then matches the written order.
					if (propertyBackgroundPositionH != null) {
						propertyBackgroundPositionV = propertyBackgroundPositionH;
					}
					propertyBackgroundPositionH = v;
					break;
				}
			}
			if (j < TYPES_BG_POSITION.length) {
				continue;
			}
			throw new ParseException(values[i], 0);
		}
		// Normalization runs only when a position token was set, turning the raw pair into
		// explicit horizontal and vertical values.
		if (propertyBackgroundPositionH != null) {
			Value[] positions = new Value[] {
				propertyBackgroundPositionH,
				propertyBackgroundPositionV,
			};
			distributePosition(positions);
			propertyBackgroundPositionH = positions[0];
			propertyBackgroundPositionV = positions[1];
		}
	}

	/**
	 * 設定された背景画面内位置を統一フォーマットにする
	 * @param positions 画面内位置
	 */
	private void distributePosition(Value[] positions) {
		// The first entry seeds both axes. A length of type -2 or -3 fills both with the same
		// Value, while a keyword type fills each axis with a fixed Value of type 9 (0, 50 or 100).
		// If there is a second entry, it overrides only the axis its type addresses: lengths, 33,
		// 44 and 47 set vertical, and 31 and 32 set horizontal. For example, [44, 31] first gives
		// V=0 and H=50, then H=0.
		Value vh = null;
		Value vv = null;
		boolean isSingle = positions[1] == null;
		switch (positions[0].getType()) {
			case -3:
			case -2:
				vh = vv = positions[0];
				break;
			case 31:
				vh = new Value(0L, 9);
				vv = new Value(50L, 9);
				break;
			case 32:
				vh = new Value(100L, 9);
				vv = new Value(50L, 9);
				break;
			case 33:
				vh = vv = new Value(50L, 9);
				break;
			case 44:
				vv = new Value(0L, 9);
				vh = new Value(50L, 9);
				break;
			case 47:
				vv = new Value(100L, 9);
				vh = new Value(50L, 9);
				break;
		}
		// A first-entry type not listed above leaves both results null unless the second entry
		// supplies them.
		if (!isSingle) {
			switch (positions[1].getType()) {
				case -3:
				case -2:
					vv = positions[1];
					break;
				case 31:
					vh = new Value(0L, 9);
					break;
				case 32:
					vh = new Value(100L, 9);
					break;
				case 33:
					vv = new Value(50L, 9);
					break;
				case 44:
					vv = new Value(0L, 9);
					break;
				case 47:
					vv = new Value(100L, 9);
					break;
			}
		}
		positions[0] = vh;
		positions[1] = vv;
	}

	/**
	 * 値セットの種類のうちでtypeが1であるものがあればそれを返し、
	 * 無ければそれぞれの種類の逐次論理和を返す。
	 * @param props 値セット
	 * @return 逐次論理和
	 */
	private int getOr(Value[] props) {
		// Any type-1 entry wins outright; otherwise the types are ORed. For example, 4096 and
		// 32768 give 36864.
		int result = 0;
		int t = 0;
		for (int i = 0; i < props.length; i++) {
			t = props[i].getType();
			if (t == 1) {
				return t;
			}
			result = result | t;
		}
		return result;
	}

	/**
	 * セレクタを返す
	 * @return セレクタ
	 */
	Selector getSelector() {
		return selector;
	}

	/**
	 * 適用メディアを返す
	 * @return 適用メディア
	 */
	int getMedia() {
		return media;
	}

	/**
	 * 適用メディアを数値情報に変換する
	 * @param list 変換元となる適用メディア文字列リスト
	 */
	static int convertMedia(String[] list) {
		// A null list gives 0. Each name ORs in its bit, for example print and screen give 0xa0,
		// and any unrecognized name ORs in 0x01. Matching is case-sensitive, and all sets
		// 0xffffff, which covers every named bit.
		if (list == null) {
			return 0;
		}
		String s = null;
		int result = 0;
		for (int i = 0; i < list.length; i++) {
			s = list[i];
			if (s.compareTo("aural") == 0) {
				result |= 0x02;
			}else if (s.compareTo("braille") == 0) {
				result |= 0x04;
			}else if (s.compareTo("embossed") == 0) {
				result |= 0x08;
			}else if (s.compareTo("handheld") == 0) {
				result |= 0x10;
			}else if (s.compareTo("print") == 0) {
				result |= 0x20;
			}else if (s.compareTo("projection") == 0) {
				result |= 0x40;
			}else if (s.compareTo("screen") == 0) {
				result |= 0x80;
			}else if (s.compareTo("tty") == 0) {
				result |= 0x100;
			}else if (s.compareTo("tv") == 0) {
				result |= 0x200;
			}else if (s.compareTo("all") == 0) {
				result |= 0xffffff;
			}else {
				result |= 0x01;
			}
		}
		return result;
	}

	/**
	 * {@link #page this.page}を返す
	 */
	boolean isPage() {
		return page;
	}

	/**
	 * {@link #lineNumber lineNumber}を返す
	 * @return パース対象アイテム内位置行番号
	 */
	int getLineNumber() {
		return lineNumber;
	}

	/**
	 * {@link #columnNumber columnNumber}を返す
	 * @return パース対象アイテム内位置列番号
	 */
	int getColumnNumber() {
		return columnNumber;
	}

	/**
	 * スタイル情報を文字列化する
	 * @return 文字列
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Masks 0 and 0x01 print no media prefix. Otherwise each named bit appends its name
		// followed by a comma and a space, and the final two characters are then cut, so 0xa0
		// prints as <print, screen>.
		if (media != 0 && media != 0x01) {
			sb.append('<');
			if ((media & 0x02) != 0) {
				sb.append("aural, ");
			}
			if ((media & 0x04) != 0) {
				sb.append("braille, ");
			}
			if ((media & 0x08) != 0) {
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
			if ((media & 0x100) != 0) {
				sb.append("tty, ");
			}
			if ((media & 0x200) != 0) {
				sb.append("tv, ");
			}
			sb.setLength(sb.length() - 2);
			sb.append('>');
		}

		if (selector != null) {
			sb.append(selector.toString());
		}
		sb.append('{');
		if (properties != null) {
			// Properties are listed in Hashtable key order, not declaration order. Each
			// declaration is written as name, a colon, space-separated tokens and a semicolon with
			// a space.
			Enumeration e = properties.keys();
			String key = null;
			String[] values = null;
			while (e.hasMoreElements()) {
				key = (String) e.nextElement();
				values = (String[]) properties.get(key);
				sb.append(key);
				sb.append(':');
				for (int i = 0; i < values.length; i++) {
					sb.append(' ');
					sb.append(values[i]);
				}
				sb.append("; ");
			}
			// Cutting one character removes the space after the last semicolon, so a rule ends
			// like color: red;} with nothing between the semicolon and the brace.
			sb.setLength(sb.length() - 1);
		}
		sb.append('}');
		return sb.toString();
	}

	/**
	 * レポートメッセージを送信する。
	 * {@link Resource Resource}を使用して解析する
	 * @param level レポートレベル {@link Reporter Reporter}
	 * @param key メッセージキー
	 * @param args 引数
	 */
	private void reportMessage(int level, String key, String[] args) {
		// Without a reporter, messages are dropped quietly, so a Style can be built without any
		// reporting.
		if (reporter == null) {
			return;
		}
		// The rule's stored position and content go with every message, and the text is looked up
		// in the bundle under the given key with the given arguments.
		reporter.report(
			501,
			level,
			0,
			content,
			lineNumber,
			columnNumber,
			"Style",
			Resource.getMessage(RESOURCE, key, args)
		);
	}
}
