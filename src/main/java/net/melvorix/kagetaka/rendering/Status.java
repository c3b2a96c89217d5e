package net.melvorix.kagetaka.rendering;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.io.IOException;
import java.net.URL;

import net.melvorix.kagetaka.addin.StyleManager;
import net.melvorix.kagetaka.awt.Border;
import net.melvorix.kagetaka.awt.FontData;
import net.melvorix.kagetaka.token.Value;

/**
 * Computed style of one element.
 * <p>
 * A child made by createChild starts with the inherited properties of its parent (font, colour,
 * text properties, link, list state) and fresh box properties. Sides are given as bits: 1 left,
 * 2 top, 4 right, 8 bottom; margin and padding are indexed 0 left, 1 top, 2 right, 3 bottom.
 */
public class Status {

	/** Font size ratios of the keywords 61 to 67 (xx-small to xx-large) to medium, in 1/12. */
	private static final int[] SIZE_RATIO = { 7, 9, 11, 12, 14, 18, 24 };

	private Drawkit drawkit;
	private Status parent;

	/** font of the element and its metrics. */
	public Font font;
	public FontData fontData;
	/** baselines: full-width glyph, rotated half-width run, small kana (relative to the full one). */
	public int fontFullBase;
	public int fontHalfBase;
	public int fontMiniUp;
	public int fontMiniLeft;

	private Value[] fontFamily;
	private int fontSize;
	private int mediumSize;
	private boolean fontBold;
	private boolean fontItalic;

	public Color foreColor = Color.black;
	/** background of this element only (null: transparent). */
	public Background background;
	public int align = 31;
	public int valign = 41;
	public int whiteSpace = 2;
	public Value width;
	public Value height;
	/** null for the normal line height. */
	public Value lineHeight;
	public Value textIndent;
	public Value letterSpacing;
	/** text-decoration bits (4096 underline, 8192 overline, 16384 line-through, 32768 blink). */
	public int decoration;
	public int floatType = 3;
	public int clearType = 3;
	public int display = 141;
	public int captionSide = 44;
	/** token type of the element. */
	public int type;
	public int colSpan = 1;
	public int rowSpan = 1;
	public Value borderVerticalSpacing;
	public Value borderHorizontalSpacing;
	/** link the element belongs to, or null. */
	public Link anchor;
	/** tool tip (title attribute), or null. */
	public String tip;
	/** true when character references in the text are to be resolved. */
	public boolean reference = true;

	public final Value[] margin = new Value[4];
	public final Value[] padding = new Value[4];
	public final Border border = new Border();

	private int listType = 912;
	private int listLevel;
	private int listNumber;
	private boolean isList;

	/**
	 * Creates the root status of a page, with the options' default font.
	 */
	Status(Drawkit drawkit) {
		this.drawkit = drawkit;
		Option option = drawkit.context.getOption();
		fontFamily = new Value[] { new Value(getDefaultFamily(option)) };
		Font f = getFamilyFont(option, fontFamily[0].getType());
		mediumSize = (int) Math.round(f.getSize() * option.getFontScale());
		if (mediumSize < 1) {
			mediumSize = 1;
		}
		fontSize = mediumSize;
		display = 142;
		updateFont();
	}

	private Status(Status parent) {
		this.parent = parent;
		drawkit = parent.drawkit;
		font = parent.font;
		fontData = parent.fontData;
		fontFullBase = parent.fontFullBase;
		fontHalfBase = parent.fontHalfBase;
		fontMiniUp = parent.fontMiniUp;
		fontMiniLeft = parent.fontMiniLeft;
		fontFamily = parent.fontFamily;
		fontSize = parent.fontSize;
		mediumSize = parent.mediumSize;
		fontBold = parent.fontBold;
		fontItalic = parent.fontItalic;
		foreColor = parent.foreColor;
		align = parent.align;
		whiteSpace = parent.whiteSpace;
		lineHeight = parent.lineHeight;
		textIndent = parent.textIndent;
		letterSpacing = parent.letterSpacing;
		decoration = parent.decoration;
		captionSide = parent.captionSide;
		borderVerticalSpacing = parent.borderVerticalSpacing;
		borderHorizontalSpacing = parent.borderHorizontalSpacing;
		anchor = parent.anchor;
		tip = parent.tip;
		reference = parent.reference;
		listType = parent.listType;
		listLevel = parent.listLevel;
		listNumber = parent.listNumber;
		border.setBaseSize(fontData);
	}

	/**
	 * Makes the status of a child element.
	 */
	public Status createChild() {
		return new Status(this);
	}

	/**
	 * The status this one was created from, or null for the root.
	 */
	public Status getParent() {
		return parent;
	}

	/** Status side bits (1 left, 2 top, 4 right, 8 bottom) to Border side bits. */
	private static int toBorderSides(int sides) {
		return ((sides & 1) != 0 ? Border.LEFT : 0) | ((sides & 2) != 0 ? Border.TOP : 0)
			| ((sides & 4) != 0 ? Border.RIGHT : 0) | ((sides & 8) != 0 ? Border.BOTTOM : 0);
	}

	private static void set(Value[] values, int sides, Value value) {
		for (int i = 0; i < 4; i++) {
			if ((sides & (1 << i)) != 0) {
				values[i] = value;
			}
		}
	}

	public void setMargin(int sides, Value value) {
		set(margin, sides, value);
	}

	public void setPadding(int sides, Value value) {
		set(padding, sides, value);
	}

	public void setBorderWidth(int sides, Value value) {
		border.setWidth(toBorderSides(sides), value);
	}

	public void setBorderStyle(int sides, Value value) {
		border.setStyle(toBorderSides(sides), value);
	}

	public void setBorderColor(int sides, Color color) {
		border.setColor(toBorderSides(sides), color);
	}

	/**
	 * Sets the font size: keywords 61 to 67 and 22 (medium) from the page's medium size, 68 and
	 * 69 one step from the parent, lengths, numbers and percentages on the parent's size.
	 *
	 * @param value size
	 * @param sense direction handed to Value.getValue for em lengths
	 */
	public void setFontSize(Value value, int sense) {
		int base = parent != null ? parent.fontSize : fontSize;
		FontData baseFd = parent != null ? parent.fontData : fontData;
		int t = value.getType();
		int size;
		if (t == 1) {
			size = base;
		} else if (t == 22) {
			size = mediumSize;
		} else if (61 <= t && t <= 67) {
			size = mediumSize * SIZE_RATIO[t - 61] / 12;
		} else if (t == 68) {
			size = base * 5 / 6;
		} else if (t == 69) {
			size = base * 6 / 5;
		} else if (t < 0) {
			size = value.getValue(base, base, baseFd, sense);
		} else {
			return;
		}
		fontSize = Math.max(size, 1);
		updateFont();
	}

	/**
	 * 85 bold, 86 bolder, 100 to 900 from 600 on are bold; 1 inherits; the rest is normal.
	 */
	public void setFontWeight(Value value) {
		int t = value.getType();
		if (t == 1) {
			fontBold = parent != null && parent.fontBold;
		} else if (t == -1) {
			fontBold = value.intValue() >= 600;
		} else {
			fontBold = (t == 85 || t == 86);
		}
		updateFont();
	}

	/**
	 * 81 oblique and 82 italic slant the font; 1 inherits; the rest is normal.
	 */
	public void setFontStyle(Value value) {
		int t = value.getType();
		if (t == 1) {
			fontItalic = parent != null && parent.fontItalic;
		} else {
			fontItalic = (t == 81 || t == 82);
		}
		updateFont();
	}

	/**
	 * Generic families (71 to 75) take the options' fonts, names are used when installed.
	 */
	public void setFontFamily(Value[] values) {
		if (values == null || values.length == 0) {
			return;
		}
		if (values[0].getType() == 1) {
			if (parent == null) {
				return;
			}
			fontFamily = parent.fontFamily;
		} else {
			fontFamily = values;
		}
		updateFont();
	}

	private static int getDefaultFamily(Option option) {
		String s = option.getFontStyle();
		s = (s != null) ? s.toLowerCase() : "";
		if (s.indexOf("sans") >= 0 || s.indexOf("gothic") >= 0) {
			return 72;
		} else if (s.indexOf("cursive") >= 0) {
			return 73;
		} else if (s.indexOf("fantasy") >= 0) {
			return 74;
		} else if (s.indexOf("mono") >= 0) {
			return 75;
		}
		return 71;
	}

	private static Font getFamilyFont(Option option, int family) {
		Font f;
		switch (family) {
			case 72:
				f = option.getFontSansSerif();
				break;
			case 73:
				f = option.getFontCursive();
				break;
			case 74:
				f = option.getFontFantasy();
				break;
			case 75:
				f = option.getFontMonospace();
				break;
			default:
				f = option.getFontSerif();
				break;
		}
		return (f != null) ? f : new Font("Serif", Font.PLAIN, 16);
	}

	/* Builds the font from family, size, weight and style and takes its metrics. */
	private void updateFont() {
		Option option = drawkit.context.getOption();
		String name = null;
		for (int i = 0; i < fontFamily.length && name == null; i++) {
			int t = fontFamily[i].getType();
			if (71 <= t && t <= 75) {
				name = getFamilyFont(option, t).getName();
			} else if (t == -4 && fontFamily[i].getString() != null) {
				String s = fontFamily[i].getString();
				// AWT falls back to Dialog for names it does not know
				if (s.equalsIgnoreCase("dialog")
						|| !new Font(s, Font.PLAIN, 1).getFamily().equals("Dialog")) {
					name = s;
				}
			}
		}
		if (name == null) {
			name = getFamilyFont(option, getDefaultFamily(option)).getName();
		}
		font = new Font(name, (fontBold ? Font.BOLD : 0) | (fontItalic ? Font.ITALIC : 0),
				fontSize);
		fontData = FontData.getInstance(drawkit.context, font);
		fontFullBase = fontData.getFullBase();
		fontHalfBase = fontData.getHalfBase();
		fontMiniUp = fontData.getMiniBase() - fontFullBase;
		fontMiniLeft = fontData.getMiniLeft();
		border.setBaseSize(fontData);
		if (background != null) {
			background.set(fontData);
		}
	}

	private Background getBackground() {
		if (background == null) {
			background = new Background();
			background.set(fontData);
		}
		return background;
	}

	/**
	 * Sets the background colour (null leaves only the image).
	 */
	public void setBackground(Color color) {
		getBackground().set(color);
	}

	/**
	 * Loads the background image and sets it with its repeat and position; an image that cannot
	 * be loaded is left out. Positions are those of the columns: the style sheet's vertical
	 * position goes across them (positionH), its horizontal one along them, as repeat-x does.
	 */
	public void setBackground(URL url, Value repeat, Value positionH, Value positionV) {
		if (url == null) {
			return;
		}
		Content c = drawkit.getImageContent(url, url.toString(),
				drawkit.context.getOption().getLoadImage());
		Image image = null;
		try {
			image = (c != null) ? (Image) c.getObject(2) : null;
		} catch (IOException e) {
		}
		if (image == null) {
			return;
		}
		drawkit.loadImage(image, "wait to load a background image");
		Dimension size = new Dimension(image.getWidth(null), image.getHeight(null));
		if (size.width > 0 && size.height > 0) {
			getBackground().set(image, size, repeat, positionH, positionV);
		}
	}

	/**
	 * Sets the list marker type (3 none, 91 disc ... 110 lower-greek, 912 by level).
	 */
	public void setList(int type) {
		listType = type;
	}

	/**
	 * Number of lists this element is in (0 outside any list).
	 */
	public int getListLevel() {
		return listLevel;
	}

	/**
	 * Makes this element a list: one level deeper, items numbered from start.
	 */
	public void startList(int type, int start) {
		isList = true;
		listLevel++;
		listType = type;
		listNumber = start - 1;
	}

	/**
	 * Gives this list item the next number of the nearest list (or the given value).
	 */
	public void countList(Integer value) {
		for (Status s = parent; s != null; s = s.parent) {
			if (s.isList) {
				if (value != null) {
					s.listNumber = value.intValue() - 1;
				}
				listNumber = ++s.listNumber;
				return;
			}
		}
		listNumber = (value != null) ? value.intValue() : 1;
	}

	/**
	 * Marker text of a list item with this status ("" for none): a mark for disc, circle and
	 * square (912 by level), else the counter of the style add-in.
	 */
	public String getListMarker() {
		int t = listType;
		if (t == 912) {
			t = (listLevel <= 1) ? 91 : (listLevel == 2) ? 92 : 93;
		}
		switch (t) {
			case 3:
				return "";
			case 91:
				return "\u25cf";
			case 92:
				return "\u25cb";
			case 93:
				return "\u25a0";
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
				return StyleManager.getListCounter(t, listNumber) + "\u3001";
			default:
				return StyleManager.getListCounter(t, listNumber) + ".";
		}
	}
}

