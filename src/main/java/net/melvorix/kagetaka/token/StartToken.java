package net.melvorix.kagetaka.token;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import net.melvorix.kagetaka.rendering.Constant;
import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Render;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.rendering.Status;
import net.melvorix.kagetaka.util.TextFormat;

/**
 * A token for a start tag: a node of the element tree.
 * <p>
 * Subclasses for the element families change the hooks setAttributeImple,
 * getDefaultParentTokenImple, getEndTokenImpl, isContentsImple, includeTokenImple and renderImple;
 * this class gives the core elements' behaviour.
 */
public class StartToken extends Token {

	/** The type of this StartToken. */
	protected final int type;
	/** The attributes, or null while none is set. */
	protected Attribute attribute = null;
	/** Raw content of a content element (TITLE, STYLE, OPTION, TEXTAREA ...), or null. */
	protected String rawContent = null;

	/** The start token included last, and the one included before this one in the parent. */
	private StartToken lastChild = null;
	private StartToken beforeStartToken = null;
	/** Base font size (1 to 7) handed to render. */
	private int baseFontSize = 3;

	public StartToken(Content content, int line, int column, Reporter reporter, int type,
			boolean complete) {
		super(content, line, column, reporter);
		this.type = type;
		this.completeToken = complete;
	}

	public String getName() {
		return TokenTypes.getName(this.type);
	}

	public int getType() {
		return this.type;
	}

	/**
	 * Debug form "&lt;NAME:line:column&gt;".
	 */
	public String toString() {
		return "<" + getName() + ":" + lineNumber + ":" + columnNumber + ">";
	}

	public Attribute getAttribute() {
		return this.attribute;
	}

	/**
	 * The raw content of a content element, or null.
	 */
	public String getContent() {
		return this.rawContent;
	}

	public void setContent(String content) {
		this.rawContent = content;
	}

	/**
	 * The start token before this one in the same parent, or null.
	 */
	public StartToken getBeforeStartToken() {
		return this.beforeStartToken;
	}

	//----------------------------------------------------------------------
	// attributes

	/**
	 * Sets every attribute of the tag; names are taken in lower case.
	 */
	public void initAttribute(Hashtable attributes) {
		if (attributes == null) {
			return;
		}
		for (Enumeration e = attributes.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			Object value = attributes.get(key);
			setAttribute(key.toLowerCase(), (value != null) ? value.toString() : "");
		}
	}

	/**
	 * Sets one attribute; an unknown attribute or an invalid value is reported and ignored.
	 *
	 * @return false if the attribute was not taken.
	 */
	public boolean setAttribute(String key, String value) {
		try {
			if (setAttributeImple(key, value)) {
				return true;
			}
			reportMessage(7, "token.warning.attribute.unknown", new String[] { getName(), key });
		} catch (IllegalArgumentException e) {
			reportMessage(7, "token.warning.attribute.invalid",
					new String[] { getName(), key, value });
		}
		return false;
	}

	/**
	 * Creates the attribute holder of the type on the first key and hands the key to it.
	 */
	protected boolean setAttributeImple(String key, String value) throws IllegalArgumentException {
		if (attribute == null) {
			switch (type) {
				case 3251:
					attribute = new AAttribute(content, lineNumber, columnNumber, reporter);
					break;
				case 2005:
					attribute = new BaseAttribute(content, lineNumber, columnNumber, reporter);
					break;
				case 3001:
					attribute = new BodyAttribute(content, lineNumber, columnNumber, reporter);
					break;
				case 3247:
				case 3249:
					attribute = new FontAttribute(content, lineNumber, columnNumber, reporter);
					break;
				case 3115:
				case 3117:
				case 3119:
				case 3121:
				case 3123:
					attribute = new LAttribute(content, lineNumber, columnNumber, reporter,
							(type == 3117) ? LAttribute.TYPE_OL : LAttribute.TYPE_UL);
					break;
				case 2007:
					attribute = new LinkAttribute(content, lineNumber, columnNumber, reporter);
					break;
				case 2019:
					attribute = new MetaAttribute(content, lineNumber, columnNumber, reporter);
					break;
				default:
					attribute = new PlainAttribute(content, lineNumber, columnNumber, reporter);
					break;
			}
		}
		return attribute.setAttribute(key, value);
	}

	//----------------------------------------------------------------------
	// tree

	/**
	 * The start token to be supplied when this one has no place, or null to drop it.
	 */
	public StartToken getDefaultParentToken() {
		return getDefaultParentTokenImple();
	}

	/**
	 * HEAD and BODY go in HTML, head elements in HEAD, LI in UL, DT and DD in DL, the other body
	 * elements in BODY.
	 */
	protected StartToken getDefaultParentTokenImple() {
		int parentType;
		if (type == 2001 || type == 3001 || type == 2041) {
			parentType = 1001;
		} else if (type > 2001 && type < 2041) {
			parentType = 2001;
		} else if (type == 3123) {
			parentType = 3115;
		} else if (type == 3127 || type == 3129) {
			parentType = 3125;
		} else if (TokenTypes.isBody(type)) {
			parentType = 3001;
		} else {
			return null;
		}
		return TokenManager.createStartToken(content, lineNumber, columnNumber, reporter,
				parentType, true);
	}

	/**
	 * The type of the end token that closes this one.
	 */
	public int getEndTokenType() {
		return type + 1;
	}

	/**
	 * Makes the end token that closes this one, at the place of current (may be null).
	 */
	public EndToken getEndToken(Token current) {
		return getEndTokenImpl(current);
	}

	protected EndToken getEndTokenImpl(Token current) {
		return TokenManager.createEndToken(content,
				(current != null) ? current.getLineNumber() : 0,
				(current != null) ? current.getColumnNumber() : 0,
				reporter, type + 1, true);
	}

	/**
	 * Whether the token may be a child of this one.
	 */
	public boolean isContents(Token token) {
		return (token != null) && isContentsImple(token.getType());
	}

	protected boolean isContentsImple(int childToken) {
		switch (type) {
			case 1001:
				return childToken == 2001 || childToken == 3001 || childToken == 2041
					|| childToken == 2045;
			case 2001:
				return childToken > 2001 && childToken < 2041;
			case 3115:
			case 3117:
			case 3119:
			case 3121:
				return childToken == 3123;
			case 3125:
				return childToken == 3127 || childToken == 3129;
			case 3001:
				// a stray HEAD or BODY does not end the body
				if (childToken == 2001 || childToken == 3001) {
					return true;
				}
				break;
			case 3251:
				if (childToken == 3251) {
					return false;
				}
				break;
		}
		if (TokenTypes.isEmpty(type) || !TokenTypes.isBody(type)) {
			return false;
		}
		// head elements (scripts, styles, metas ...) are taken where they are found
		if (childToken > 2001 && childToken < 2041) {
			return true;
		}
		if (TokenTypes.canHaveBlock(type)) {
			return TokenTypes.isBlock(childToken) || TokenTypes.isInline(childToken);
		}
		return TokenTypes.canHaveText(type) && TokenTypes.isInline(childToken);
	}

	/**
	 * Makes the token a child of this one.
	 */
	public void includeToken(Token token) {
		token.setParent(this);
		if (token instanceof StartToken) {
			((StartToken) token).beforeStartToken = lastChild;
			lastChild = (StartToken) token;
		}
		includeTokenImple(token);
	}

	protected void includeTokenImple(Token token) {
	}

	//----------------------------------------------------------------------
	// rendering

	/**
	 * Applies the element to the render's current status and draws what it draws.
	 *
	 * @param baseFontSize the base font size (1 to 7) for relative FONT sizes
	 */
	public final void render(Render render, int baseFontSize) {
		this.baseFontSize = baseFontSize;
		renderImple(render);
	}

	/** FONT sizes 1 to 7 as font-size keywords. */
	private static final int[] FONT_SIZES = { 62, 63, 22, 65, 66, 67, 67 };
	/** H1 to H6 sizes in em. */
	private static final double[] HEAD_SIZES = { 2.0, 1.5, 1.17, 1.0, 0.83, 0.67 };

	protected void renderImple(Render render) {
		Status status = render.getStatus();
		PlainAttribute plain = (attribute instanceof PlainAttribute) ? (PlainAttribute) attribute : null;
		if (plain != null) {
			if (plain.get("title") != null) {
				status.tip = plain.get("title");
			}
			String align = plain.get("align");
			if (align != null && TokenTypes.isBlock(type)) {
				try {
					status.align = AttributeConverter.convertToAlign(align);
				} catch (IllegalArgumentException e) {
				}
			}
		}
		String id = (attribute != null) ? attribute.getBaseId() : null;
		if (id != null) {
			render.addId(id);
		}
		switch (type) {
			case 2003: // TITLE
				if (rawContent != null) {
					render.setTitle(TextFormat.convertXhtml(reporter, content, lineNumber,
							columnNumber, rawContent, true, true, true, true));
				}
				break;
			case 2005: // BASE
				if (attribute != null) {
					render.setBase(((BaseAttribute) attribute).getHref(),
							((BaseAttribute) attribute).getTarget());
				}
				break;
			case 2007: // LINK
				if (attribute != null) {
					LinkAttribute la = (LinkAttribute) attribute;
					String rel = (la.getRel() != null) ? la.getRel().toLowerCase() : null;
					if (rel != null && la.getHref() != null && rel.indexOf("stylesheet") >= 0
							&& rel.indexOf("alternate") < 0) {
						render.addStyleSheet(la.getHref());
					}
				}
				break;
			case 2019: // META
				if (attribute != null) {
					renderMeta(render, (MetaAttribute) attribute);
				}
				break;
			case 3001: // BODY
				if (attribute != null) {
					BodyAttribute ba = (BodyAttribute) attribute;
					if (ba.getText() != null) {
						status.foreColor = ba.getText();
					}
					if (ba.getBgcolor() != null) {
						status.setBackground(ba.getBgcolor());
					}
					if (ba.getBackground() != null) {
						status.setBackground(render.createURL(ba.getBackground()), null, null, null);
					}
					render.setLinkColor(ba.getLink(), ba.getVLink());
				}
				break;
			case 3101: // H1 - H6
			case 3103:
			case 3105:
			case 3107:
			case 3109:
			case 3111:
				status.setFontSize(new Value(HEAD_SIZES[(type - 3101) / 2], Value.UNIT_EM), 2);
				status.setFontWeight(new Value(Value.TYPE_KEY_BOLD));
				status.setMargin(5, new Value(0.5, Value.UNIT_EM));
				break;
			case 3113: // ADDRESS
				status.setFontStyle(new Value(Value.TYPE_KEY_ITALIC));
				break;
			case 3115: // UL, OL, DIR, MENU
			case 3117:
			case 3119:
			case 3121:
				LAttribute list = (LAttribute) attribute;
				int listType = (type == 3117) ? 94 : 912;
				int start = 1;
				if (list != null) {
					listType = list.getType();
					if (list.getStart() != null) {
						start = list.getStart().intValue();
					}
				}
				status.startList(listType, start);
				status.setPadding(2, new Value(2L, Value.UNIT_EM));
				if (status.getListLevel() == 1) {
					status.setMargin(5, new Value(0.5, Value.UNIT_EM));
				}
				break;
			case 3123: // LI
				status.display = 143;
				status.countList(null);
				if (attribute != null && ((LAttribute) attribute).getType() != 912) {
					status.setList(((LAttribute) attribute).getType());
				}
				break;
			case 3129: // DD
				status.setMargin(2, new Value(2L, Value.UNIT_EM));
				break;
			case 3131: // PRE, XMP, LISTING, PLAINTEXT
			case 3133:
			case 3135:
			case 3137:
				status.whiteSpace = 51;
				status.setFontFamily(new Value[] { new Value(Value.TYPE_KEY_MONOSPACE) });
				status.setMargin(5, new Value(0.5, Value.UNIT_EM));
				break;
			case 3141: // CENTER
				status.align = 33;
				break;
			case 3143: // BLOCKQUOTE
				status.setMargin(10, new Value(2L, Value.UNIT_EM));
				status.setMargin(5, new Value(0.5, Value.UNIT_EM));
				break;
			case 3145: // HR
				renderHr(status, plain);
				break;
			case 3191: // P
				status.setMargin(5, new Value(0.5, Value.UNIT_EM));
				break;
			case 3201: // TT, CODE, SAMP, KBD
			case 3223:
			case 3225:
			case 3227:
				status.setFontFamily(new Value[] { new Value(Value.TYPE_KEY_MONOSPACE) });
				break;
			case 3203: // I, EM, DFN, VAR, CITE
			case 3217:
			case 3221:
			case 3231:
			case 3233:
				status.setFontStyle(new Value(Value.TYPE_KEY_ITALIC));
				break;
			case 3205: // B, STRONG
			case 3219:
				status.setFontWeight(new Value(Value.TYPE_KEY_BOLD));
				break;
			case 3207: // U, INS
			case 3275:
				status.decoration |= Value.TD_UNDERLINE;
				break;
			case 3209: // S, STRIKE, DEL
			case 3211:
			case 3277:
				status.decoration |= Value.TD_STRIKE;
				break;
			case 3213: // BIG
				status.setFontSize(new Value(Value.TYPE_KEY_LARGER), 2);
				break;
			case 3215: // SMALL, SUB, SUP
			case 3239:
			case 3241:
				status.setFontSize(new Value(Value.TYPE_KEY_SMALLER), 2);
				if (type != 3215) {
					status.valign = (type == 3239) ? 42 : 43;
				}
				break;
			case 3229: // Q
				render.drawText("\"");
				break;
			case 3247: // FONT
				if (attribute != null) {
					FontAttribute fa = (FontAttribute) attribute;
					Integer size = fa.getSize(baseFontSize);
					if (size != null) {
						status.setFontSize(new Value(FONT_SIZES[size.intValue() - 1]), 2);
					}
					if (fa.getColor() != null) {
						status.foreColor = fa.getColor();
					}
					if (fa.getFace() != null) {
						status.setFontFamily(toFamilies(fa.getFace()));
					}
				}
				break;
			case 3249: // BASEFONT
				Integer baseSize = (attribute != null)
					? ((FontAttribute) attribute).getSize(baseFontSize) : null;
				if (baseSize != null) {
					render.setBaseFontSize(baseSize.intValue());
				}
				break;
			case 3251: // A
				if (attribute != null) {
					AAttribute aa = (AAttribute) attribute;
					if (aa.getName() != null) {
						render.addId(aa.getName());
					}
					if (aa.getHref() != null) {
						render.startLink(aa.getHref(), aa.getTarget());
					}
				}
				break;
			case 3253: // IMG
				if (plain != null) {
					renderImg(render, plain);
				}
				break;
			case 3255: // BR
				render.drawBreak((plain != null) ? getClear(plain.get("clear")) : 3);
				break;
			case 3271: // NOBR
				status.whiteSpace = 52;
				break;
		}
	}

	/* HR: a rule drawn as the border of an empty block (a column line in vertical writing). */
	private void renderHr(Status status, PlainAttribute plain) {
		Value size = getLength(plain, "size");
		int width = (size != null) ? Math.max(size.intValue(), 1) : 2;
		status.setBorderWidth(1, new Value((long) width / 2, Value.UNIT_PX));
		status.setBorderWidth(4, new Value((long) width - width / 2, Value.UNIT_PX));
		status.setBorderStyle(5, new Value((plain != null && plain.get("noshade") != null)
				? Value.BORDER_SOLID : Value.BORDER_INSET));
		status.setBorderColor(5, Color.gray);
		status.setMargin(5, new Value(0.5, Value.UNIT_EM));
		status.height = getLength(plain, "width");
	}

	/* IMG: size, border, space and float from the attributes. */
	private void renderImg(Render render, PlainAttribute plain) {
		Status status = render.getStatus();
		Value border = getLength(plain, "border");
		Value hspace = getLength(plain, "hspace");
		Value vspace = getLength(plain, "vspace");
		if (hspace != null) {
			status.setMargin(5, hspace);
		}
		if (vspace != null) {
			status.setMargin(10, vspace);
		}
		int floatType = 3;
		String align = plain.get("align");
		if (align != null) {
			align = align.toLowerCase();
			if (align.equals("left")) {
				floatType = 31;
			} else if (align.equals("right")) {
				floatType = 32;
			} else if (align.equals("top") || align.equals("texttop")) {
				status.valign = 44;
			} else if (align.equals("middle") || align.equals("absmiddle")) {
				status.valign = 46;
			} else if (align.equals("bottom") || align.equals("baseline")) {
				status.valign = 41;
			}
		}
		String src = plain.get("src");
		if (src != null) {
			// an image in a link gets a border unless the page says otherwise
			render.drawImage(src, plain.get("alt"), getLength(plain, "width"),
					getLength(plain, "height"),
					new Integer((border != null) ? border.intValue()
						: (status.anchor != null) ? Constant.IMG_BORDER : 0),
					floatType);
		}
	}

	/* An attribute as pixels or a percentage; null if absent or invalid (reported). */
	private Value getLength(PlainAttribute plain, String key) {
		String value = (plain != null) ? plain.get(key) : null;
		if (value != null) {
			try {
				return AttributeConverter.convertToPercent(value);
			} catch (IllegalArgumentException e) {
				reportMessage(7, "token.warning.attribute.invalid",
						new String[] { getName(), key, value });
			}
		}
		return null;
	}

	/* META http-equiv: refresh reaches the render, set-cookie the context. */
	private void renderMeta(Render render, MetaAttribute meta) {
		String equiv = meta.getHttpEquiv();
		String value = meta.getContent();
		if (equiv == null || value == null) {
			return;
		}
		equiv = equiv.toLowerCase();
		if (equiv.equals("refresh")) {
			// "5; URL=next.html": seconds, then the page (this page if none)
			int i = value.indexOf(';');
			if (i < 0) {
				i = value.indexOf(',');
			}
			String url = null;
			if (i >= 0) {
				url = value.substring(i + 1).trim();
				value = value.substring(0, i);
				if (url.toLowerCase().startsWith("url")) {
					url = url.substring(3).trim();
					if (url.startsWith("=")) {
						url = url.substring(1).trim();
					}
				}
				if (url.length() > 1 && (url.charAt(0) == '\'' || url.charAt(0) == '"')) {
					url = url.substring(1, url.length() - ((url.charAt(url.length() - 1) == url.charAt(0)) ? 1 : 0));
				}
				if (url.length() == 0) {
					url = null;
				}
			}
			try {
				render.setRefresh(Integer.parseInt(value.trim()), url);
			} catch (NumberFormatException e) {
				reportMessage(7, "token.warning.attribute.invalid",
						new String[] { getName(), "content", meta.getContent() });
			}
		} else if (equiv.equals("set-cookie")) {
			render.setCookie(value);
		}
	}

	/* BR clear: left 31, right 32, all and both 35, other 3. */
	private static int getClear(String clear) {
		if (clear == null) {
			return 3;
		}
		clear = clear.toLowerCase();
		return clear.equals("left") ? 31 : clear.equals("right") ? 32
			: (clear.equals("all") || clear.equals("both")) ? 35 : 3;
	}

	/* FONT face "a, b" as font families. */
	private static Value[] toFamilies(String face) {
		StringTokenizer st = new StringTokenizer(face, ",");
		Value[] v = new Value[st.countTokens()];
		for (int i = 0; i < v.length; i++) {
			String s = st.nextToken().trim();
			String lc = s.toLowerCase();
			v[i] = lc.equals("serif") ? new Value(71) : lc.equals("sans-serif") ? new Value(72)
				: lc.equals("monospace") ? new Value(75) : new Value(s);
		}
		return v;
	}

	/**
	 * Attributes of the elements without an attribute class of their own: every key is kept
	 * (IMG src, alt, width ..., BR clear, HR size, the align of blocks, title).
	 */
	static class PlainAttribute extends Attribute {
		private Hashtable values = new Hashtable();

		PlainAttribute(Content content, int line, int column, Reporter reporter) {
			super(content, line, column, reporter);
		}

		public boolean setAttribute(String key, String value) throws IllegalArgumentException {
			values.put(key, value);
			setBaseAttribute(key, value);
			return true;
		}

		String get(String key) {
			return (String) values.get(key);
		}
	}
}
