/*
 * Lays out a string in vertical columns that run from right to left, and draws it with AWT. On
 * first use, ensureInitialize turns the value, or its echo-character mask, into parallel
 * per-character buffers of character, type flags, width and height. It also records the columns
 * split only at line breaks in cacheZero. getDatail splits those characters into columns no taller
 * than a given height, keeps flagged groups together, and caches each result by height. draw walks
 * the buffers column by column: it draws upright characters directly and sends runs of the other
 * types through an off-screen bitmap in drawTextWithSpin to turn them.
 */
package net.melvorix.kagetaka.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.util.Hashtable;
import java.util.Vector;

import net.melvorix.kagetaka.Debug;
import net.melvorix.kagetaka.awt.image.SyncObserver;
import net.melvorix.kagetaka.util.CharList;
import net.melvorix.kagetaka.util.IntBuffer;

public class Text {
	
	// for kinsoku string
	private static final char TYPE_MASK = 0x00ff;
	private static final char TYPE_NONE = '1';		// contains mask
	private static final char TYPE_RIGHT= '2';		// contains mask
	private static final char TYPE_LTRB = '3';		// contains mask
	private static final char TYPE_BR   = '4';
	private static final char TYPE_TAB  = '5';
	
	/**
	 * Flags ORed above the type byte: KK_NG marks a character that must stay in the same column as
	 * the next one, and KK_SY marks characters in CharList.SOKUYOU, which draw offsets by fl and
	 * fn; mask with TYPE_MASK before comparing types.
	 */
	private static final char KK_NG     = 0x0100;
	private static final char KK_SY     = 0x0200;
	/*
		kinsoku 
		
		0x0000-0x00ff : type
		0x0100-xxxx : kinsoku ng (no word wrap after this letter)
		0x0200-xxxx : sokuon
	*/
	
	
	private static final int MT_WAIT = 10000;		// wait for picture inforamtion in msec.
	
	
	private TextManager manager;
	private String value;
	private char echoChar;
	private Font font;
	
	/**
	 * Taken from the TextManager; this class only queries them with contains.
	 */
	private CharList charsSpinRight;
	private CharList charsSpinLtrb;
	private CharList charsKinsokuHead;
	private CharList charsKinsokuTail;
	
	
	private ImageCreator imageCreator;
	private Toolkit toolkit;
	private FontData fd;
	private Dimension fs;
	private FontMetrics fm;	// fm may not be create yet
	private int  ff;	// full character : base y
	private int  fh;	// half character : base y
	private int  fx;	// half character : width
	private int  fz;	// max height : minimum line width
	private int  fn;	// full character : mini-fornt base y
	private int  fl;	// full character : mini-fornt left x
	
	/**
	 * Parallel buffers indexed by character position: the character shown, its type plus flags,
	 * its horizontal extent in a column and its vertical advance; lastIndex is the last filled
	 * index.
	 */
	private StringBuffer values;
	private StringBuffer types;
	private IntBuffer widths;
	private IntBuffer heights;
	/**
	 * State of the column that append is building since the last newLine: character count, widest
	 * character and summed advance.
	 */
	private int nowLength;
	private int nowWidth;
	private int nowHeight;
	private boolean hasTab;
	/**
	 * lastPending is true while a group that must not be split is open; lastHankakuEisu is true
	 * after an ASCII letter or digit, so consecutive ones share one group.
	 */
	private boolean lastPending;
	private boolean lastHankakuEisu;
	private int lastIndex = -1;
	
	/**
	 * Selects the wrapping rule in getDatail; when true, a column is closed before the character
	 * that would overflow it.
	 */
	private boolean mastHeight = true;
	
	// for drawing
	private SyncObserver syncObserver;
	
	// for caching rendering rectangle
	private Hashtable cacheSize;
	/**
	 * Columns split only at line breaks; getDatail returns it for any maxHeight of zero or less.
	 */
	private Detail cacheZero;
	
	
	
	// ###############################################
	// ################### Method ####################
	// ###############################################
	
	
	Text(TextManager manager, String value, char echoChar, Font font) {
		this.manager   = manager;
		this.value     = value;
		this.echoChar  = echoChar;
		this.font      = font;
		
		charsSpinRight  = manager.charsSpinRight;
		charsSpinLtrb   = manager.charsSpinLtrb;
		charsKinsokuHead= manager.charsKinsokuHead;
		charsKinsokuTail= manager.charsKinsokuTail;
	}
	
	public String getValue() {
		return value;
	}
	
	public char getEchoChar() {
		return echoChar;
	}
	
	public Font getFont() {
		return font;
	}
	
	public Text getText(String value) {
		// Returns this when the attribute is unchanged; otherwise asks the manager for a new
		// instance with the other two attributes kept.
		return (this.value != null && this.value.compareTo(value) == 0) ? this : manager.getText(value, echoChar, font);
	}
	
	public Text getText(char echoChar) {
		return (this.echoChar == echoChar) ? this : manager.getText(value, echoChar, font);
	}
	
	public Text getText(Font font) {
		return (this.font != null && this.font.equals(font)) ? this : manager.getText(value, echoChar, font);
	}
	
	
	/**
	 * Builds the buffers once, using values as the done flag; the method is synchronized so that
	 * concurrent first calls from getSize and draw do not build twice. A null value leaves every
	 * buffer empty, lastIndex stays -1 and nothing is drawn.
	 */
	private synchronized void ensureInitialize() {
		// already ready
		if (values != null) {
			return;
		}
		
		values = new StringBuffer();
		types = new StringBuffer();
		widths  = new IntBuffer();
		heights  = new IntBuffer();
		
		syncObserver = new SyncObserver();
		cacheSize = new Hashtable();
		cacheZero = new Detail();
		
		// font infomation
		imageCreator = manager.imageCreator;
		toolkit = imageCreator.getToolkit();
		fd = FontData.getInstance(imageCreator, font);
		fs = fd.getFullSize();
		fm = fd.getFontMetrics();
		ff = fd.getFullBase();
		fh = fd.getHalfBase();
		fx = fd.getHalfHeight();
		fz = fd.getMaxHeight();
		fn = fd.getMiniBase();
		fl = fd.getMiniLeft();
		
		// text
		if (value == null) {
			return;
		}
		
		//   exchange echo character
		if (echoChar == 0) {
			append(value, 0, value.length());
		} else {
			// Each character is replaced by the echo character, so layout depends only on the
			// length: "abc" with '*' lays out "***".
			char c = echoChar;
			StringBuffer sb = new StringBuffer();
			for (int i=value.length()-1; i>=0; --i) {
				sb.append(c);
			}
			append(sb.toString(), 0, value.length());
		}
		
		// Closes the final column unless the text ended right after a line break, which already
		// called newLine.
		if (nowLength > 0) {
			newLine();
		}
	}
	
	/**
	 * Classifies each character and groups characters: a line break or a tab ends the open group,
	 * and a run of ASCII letters and digits forms one group. A character in the head list joins
	 * the open group without committing; a character in the tail list commits and is appended
	 * outside any group.
	 */
	private void append(String text, int begin, int end) {
		char c;
		char s;
		for (int i=begin; i<end; ++i) {
			c = text.charAt(i);
			if (c == '\n') {
				commit();
				append(c, TYPE_BR, false);
				newLine();
			} else if (c == '\t') {
				commit();
				append(' ', TYPE_TAB, false);
				hasTab = true;
			} else if (('0' <= c && c <= '9') || ('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z')) {
				if (!lastHankakuEisu) {
					commit();
				}
				append(c, TYPE_RIGHT, true);
				lastHankakuEisu = true;
			} else {
				lastHankakuEisu = false;
				s = TYPE_NONE;
				// Characters above 0xff, outside 0xff61-0xff9f and not in the spin-right list stay
				// upright (TYPE_NONE) unless listed for LTRB; all others, Latin-1 included, are
				// drawn turned as TYPE_RIGHT.
				if (0x00ff < c && !(0xff61 <= c && c <= 0xff9f) && !charsSpinRight.contains(c)) {
					if (charsSpinLtrb.contains(c)) {
						s = TYPE_LTRB;
					}
				} else {
					s = TYPE_RIGHT;
				}
				if (charsKinsokuHead.contains(c)) {
					// wordwrap : head of line
					append(c, s, true);
				} else if (charsKinsokuTail.contains(c)) {
					// wordwrap : tail of line
					commit();
					append(c, s, false);
				} else {
					// wordwrap : all over
					commit();
					append(c, s, true);
				}
			}
		}
	}
	
	/**
	 * When pending and a group is already open, the previous character gets KK_NG so that
	 * getDatail keeps it with this one: in "abc", 'a' and 'b' are flagged, and 'c', the last of
	 * the run, is not.
	 */
	private void append(char c, char s, boolean pending) {
		if (CharList.SOKUYOU.contains(c)) {
			s |= KK_SY;
		}
		if (pending) {
			if (lastPending) {
				// 既に始まっているなら、最後を注目に設定
				types.setCharAt(lastIndex, (char)(types.charAt(lastIndex) | KK_NG));
			} else {
				// これから始める
				lastPending = true;
			}
		}
		int w = calculateWidth(c, s);
		int h = calculateHeight(c, s);
		values.append(c);
		types.append(s);
		widths.append(w);
		heights.append(h);
		++lastIndex;
		++nowLength;
		nowWidth  = Math.max(nowWidth, w);
		nowHeight = nowHeight + h;
	}
	
	private void commit() {
		if (lastPending) {
			lastPending = false;
		}
	}
	
	/**
	 * Horizontal extent in the column: turned types take the full-size width for wide characters
	 * and fx otherwise, while upright and break characters use the font's advance.
	 */
	private int calculateWidth(char c, char s) {
		switch (s) {
			case TYPE_RIGHT :
			case TYPE_LTRB  :
			case TYPE_TAB   :
				return (c > 0x00ff && !(0xff61 <= c && c <= 0xff9f)) ? fs.width : fx;
			default :
				return fm.charWidth(c);
		}
	}
	
	/**
	 * Vertical advance: a turned character advances by its horizontal advance width because it
	 * lies on its side, and an upright one by the full-size height.
	 */
	private int calculateHeight(char c, char s) {
		switch (s) {
			case TYPE_RIGHT :
			case TYPE_LTRB  :
			case TYPE_TAB   :
				return fm.charWidth(c);
			default :
				return fs.height;
		}
	}
	
	/**
	 * Records the finished line in cacheZero and resets the counters. A tab makes the plain sum
	 * wrong, so the height is recomputed from the line's first index, lastIndex + 1 - nowLength.
	 * Each tab snaps to the next multiple of eight times its own advance: with advance 5, a total
	 * of 13 becomes 40, and a total of exactly 40 becomes 80.
	 */
	private void newLine() {
		if (hasTab) {
			// re-calc nowHeight
			int total  = 0;
			int target = 0;
			int h;
			
			StringBuffer types = this.types;
			IntBuffer heights  = this.heights;
			int l = lastIndex + 1;
			
			for (int i=l-nowLength; i<l; ++i) {
				h = heights.get(i);
				if ((types.charAt(i) & TYPE_MASK) != TYPE_TAB) {
					// normal character
					total = total + h;
				} else {
					// tab
					target = 0;
					do {
						target = target + h * 8;
					} while (total >= target);	// over or just tab position
					
					
					total = target;
				}
			}
			
			nowHeight = total;
			hasTab = false;
		}
		
		cacheZero.addLine(nowLength, nowWidth, nowHeight);
		
		nowLength = 0;
		nowWidth = 0;
		nowHeight = 0;
	}
	
	
	public Dimension getSize(int maxHeight) {
		ensureInitialize();
		return new Dimension(getDatail(maxHeight).size);
	}
	
	/**
	 * Returns the column split for a maximum height. The lock on cacheSize covers both the lookup
	 * and the build, so another thread never takes a half-filled Detail from the cache.
	 */
	private Detail getDatail(int maxHeight) {
		if (maxHeight <= 0) {
			return cacheZero;
		}
		
		synchronized (cacheSize) {
			// cached?
			Integer key = new Integer(maxHeight);
			Detail detail;
			if ((detail = (Detail)cacheSize.get(key)) != null) {
				return detail;
			}
			cacheSize.put(key, detail = new Detail());
			
			// make line infomation
			int w = 0;		// this  width
			int h = 0;		// this height
			int pl = 0;		// pendding line
			int pw = 0;		// pendding width
			int ph = 0;		// pendding height
			int cl = 0;		// current line
			int cw = 0;		// current width
			int ch = 0;		// current height
			
			char s;
			
			// A character carrying KK_NG joins the pending group (pl, pw, ph); the next character
			// without it ends the group, and the group and that character are then added to the
			// current column (cl, cw, ch) together.
			for (int i=0; i<=lastIndex; ++i) {
				s = types.charAt(i);
				w = widths.get(i);
				h = heights.get(i);
				
				// cut off
				if (mastHeight && ch + ph + h > maxHeight) {
					if (cl > 0) {
						detail.addLine(cl, cw, ch);
						ch = cw = cl = 0;
					}
					if (pl > 0 && ph + h > maxHeight) {
						detail.addLine(pl, pw, ph);
						pl = pw = ph = 0;
					}
				}
				
				// over wordwrap ?
				if (((s & KK_NG) != 0)) {
					pl = pl + 1;
					pw = Math.max(pw, w);
					ph = ph + h;
					
					continue;
				}
				
				// A tab's advance becomes the gap to the next multiple of eight tab advances,
				// measured from the column top and including the pending group.
				if (s == TYPE_TAB) {
					int total = ch + ph;
					int target = 0;
					do {
						target = target + h * 8;
					} while (total >= target);	// over or just tab position
					
					if (!mastHeight && target > maxHeight) { target = maxHeight; }
					
					h = target - total;
				}
				
				if (pl > 0) {
					pl = pl + 1;
					pw = Math.max(pw, w);
					ph = ph + h;
					
					if (!mastHeight && ch + ph > maxHeight) {
						// next line
						if (cl > 0) {
							detail.addLine(cl, cw, ch);
						}
						cl = pl;
						cw = pw;
						ch = ph;
					} else {
						// additional
						cl = cl + pl;
						cw = Math.max(cw, pw);
						ch = ch + ph;
					}
					
					pl = pw = ph = 0;
				} else {
					if (!mastHeight && ch + h > maxHeight) {
						// next line
						if (cl > 0) {
							detail.addLine(cl, cw, ch);
						}
						cl = 1;
						cw = w;
						ch = h;
					} else {
						// additional
						cl = cl + 1;
						cw = Math.max(cw, w);
						ch = ch + h;
					}
					
					// A line break is counted in its column and then always ends it.
					if (s == TYPE_BR) {
						detail.addLine(cl, cw, ch);
						ch = cw = cl = 0;
					}
				}
			}
			
			// pl is zero here, since KK_NG is only set when a later character arrives, so the last
			// character never carries it.
			if (cl > 0) {
				detail.addLine(cl, cw, ch);
			}
			
			return detail;
		}
	}
	
	
	
	/**
	 * x is the right edge: each new column moves x left by its width and resets y to the top.
	 * Drawing stops when x is zero or less before a column starts. height goes to getDatail, so 0
	 * breaks columns only at line breaks.
	 */
	public void draw(Graphics g, int x, int y, int height) {
		ensureInitialize();
		
		int  by = y;		// backup startY
		
		// character infomation
		char s;
		int w;
		int h;
		
		int  begin = 0;		// for draw tate characters
		char start = 0;
		
		
		Detail detail = getDatail(height);
		
		int i = 0;
		Line line = null;
		int ln = -1;
		int lc = 0;	// line character count
		
		g.setFont(font);
		while (i <= lastIndex) {
			// next line
			if (lc == 0) {
				if (x <= 0) {
					break;
				}
				line = (Line)detail.lines.elementAt(++ln);
				lc = line.length;
				x -= line.width;
				y = by;
			}
			
			s = (char)(types.charAt(i) & TYPE_MASK);
			w = widths.get(i);
			h = heights.get(i);
			
			switch (s) {
				case TYPE_NONE :
					char[] tateCs = new char[1];
					tateCs[0] = values.charAt(i);
					if ((types.charAt(i) & KK_SY) != 0) {
						// Narrower glyphs are centered in the full-size cell: fs.width 16 and w 10
						// give an offset of 3. KK_SY characters are moved right by fl and drawn on
						// the fn baseline instead of ff.
						g.drawChars(tateCs, 0, 1, ((fs.width > w) ? x + (fs.width - w)/2 : x) + fl, y + fn);
					} else {
						g.drawChars(tateCs, 0, 1, (fs.width > w) ? x + (fs.width - w)/2 : x, y + ff);
					}
					y += h;
					
					--lc;
					++i;
				break;
				
				case TYPE_RIGHT :
				case TYPE_LTRB  :
					// draw with rotate
					begin = i;
					start = s;
					while (true) {
						--lc;
						++i;
						if (lc == 0 || (types.charAt(i) & TYPE_MASK) != start) {
							break;
						}
						w = Math.max(w, widths.get(i));
						h = h + heights.get(i);
					}
					
					drawTextWithSpin(g, begin, i, x, y, w, h, start);
					y += h;
				break;
				
				case TYPE_BR  :
					--lc;
					++i;
				break;
				
				case TYPE_TAB :
					// Tab stops are measured from the column top by; y moves to the next multiple
					// of eight tab advances beyond its current value.
					int target = by;
					do {
						target = target + h * 8;
					} while (y >= target);	// over or just tab position
					
					y = target;
					
					--lc;
					++i;
				break;
			}
		}
	}
	
	
	/**
	 * Draws characters begin to end-1 across, in black on white, into an image height wide and
	 * width tall. It then turns the pixels into a width-by-height bitmap, makes white transparent
	 * and recolors every other pixel with the graphics' current color, and draws the result at x,
	 * y.
	 */
	private void drawTextWithSpin(Graphics g, int begin, int end, int x, int y, int width, int height, char type) {
		
		// A zero-height run has nothing to draw; if the image cannot be created, the failure is
		// logged and the run is skipped.
		if (height == 0) {
			return;
		}
		
		Color backColor = Color.white;
		Color foreColor = Color.black;
		
		// make bitmap
		Image scrap;
		try {
			scrap   = imageCreator.createImage(height, width);
		} catch (IllegalArgumentException e) {
			Debug.out.println("e=["+values+"],["+begin+"],["+end+"],["+height+"],["+width+"]");
			return;
		} catch (NegativeArraySizeException e) {
			Debug.out.println("e=["+values+"],["+begin+"],["+end+"],["+height+"],["+width+"]");
			return;
		}
		Graphics sg = scrap.getGraphics();
		try {
			sg.setColor(backColor);
			sg.fillRect(0, 0, height, width);
			sg.setColor(foreColor);
			sg.setFont(fd.getFont());
			char  c;
			int base   = 0;
			int scrapX = 0;
			char[] tateCs = new char[1];
			
			if (type == TYPE_LTRB) {
				// LTRB characters share one baseline, centered between ff and fs.height; RIGHT
				// characters choose ff or fh per character, using the same wide-character test as
				// calculateWidth.
				base = ff + (fs.height - ff)/2;
			}
			
			for (int i = begin; i<end; ++i) {
				tateCs[0] = c = values.charAt(i);
				if (type == TYPE_RIGHT) {
					base = (c > 0x00ff && !(0xff61 <= c && c <= 0xff9f)) ? ff : fh;
				}
				sg.drawChars(tateCs, 0, 1, scrapX, base);
				// Advances by the stored vertical advance, so the strip matches the heights used
				// in layout.
				scrapX += heights.get(i);
			}
		} finally {
			sg.dispose();
		}
		
		
		//transrate image
		int[] bitmap1 = new int[width * height];
		int[] bitmap2 = new int[width * height];
		// get bitmap
		PixelGrabber pg = new PixelGrabber(scrap, 0, 0, height, width, bitmap1, 0, height);
		try {
			pg.grabPixels(MT_WAIT);
		} catch (InterruptedException e) {/*nop*/}
		
		int scrapX;
		int scrapY;
		
		switch (type) {
			// Clockwise quarter turn: source column px becomes destination row px, and source row
			// py becomes destination column width - 1 - py, so the top of the glyphs faces right.
			case TYPE_RIGHT :
				for (scrapX=0; scrapX<height; ++scrapX) {
					for (scrapY=0; scrapY<width; ++scrapY) {
						bitmap2[scrapX * width + scrapY] = bitmap1[scrapX + (width - scrapY - 1) * height];
					}
				}
			break;
			// Transpose without reversal: source (px, py) goes to destination row px, column py.
			case TYPE_LTRB :
				for (scrapX=0; scrapX<height; ++scrapX) {
					for (scrapY=0; scrapY<width; ++scrapY) {
						bitmap2[scrapX * width + scrapY] = bitmap1[scrapX + (scrapY) * height];
					}
				}
			break;
		}
		
		
		// back color = 0xffffff, fore color = curr -> alignment on alpha
		int bcc = backColor.getRGB();
		// Any pixel that is not exactly white, anti-aliased edges included, becomes the opaque
		// foreground color.
		int fcc = g.getColor().getRGB() | 0xff000000;
		
		for (int i=0; i<bitmap2.length; ++i) {
			if (bitmap2[i] == bcc) {
				bitmap2[i] = bitmap2[i] & 0x00ffffff;
			} else {
				bitmap2[i] = fcc;
			}
		}
		
		
		// convert to image	(and draw image)
		MemoryImageSource mis = new MemoryImageSource(width, height, bitmap2, 0, width);
		mis.setAnimated(false);
		
		Image image = toolkit.createImage(mis);
		// Both images are flushed only after drawImageSync returns.
		drawImageSync(g, image, x, y, width, height);
		
		scrap.flush();
		image.flush();
	}
	
	/**
	 * Holds the syncObserver lock while drawing and waits on it for at most MT_WAIT ms when
	 * drawImage reports the image incomplete.
	 */
	private void drawImageSync(Graphics g, Image image, int x, int y, int width, int height) {
		synchronized (syncObserver) {
			syncObserver.init(g, x, y, width, height);
			if (!g.drawImage(image, x, y, width, height, syncObserver)) {
				try {
					syncObserver.wait(MT_WAIT);
				} catch (InterruptedException e) {
					Debug.out.println("wait to draw a text");
				}
			}
		}
	}
	
	
	void dispose() {
	}
	
	
	/**
		detail line list
	**/
	private final class Detail {
		
		private Dimension size;
		private Vector lines;
		
		
		private Detail() {
			size  = new Dimension();
			lines = new Vector();
		}
		
		/**
		 * Each column is at least fz wide; size sums the widths and keeps the tallest height, so
		 * widths 10 and 20 with fz 16 give 36.
		 */
		private void addLine(int length, int width, int height) {
			width = Math.max(width, fz); // minimum width is "fz"
			lines.addElement(new Line(length, width, height));
			size.width += width;
			size.height = Math.max(size.height, height);
		}
	}
	
	/**
		detail line
	**/
	private final class Line {
		
		private int length;
		private int width;
		private int height;
		
		
		private Line(int length, int width, int height) {
			this.length = length;
			this.width  = width;
			this.height = height;
		}
		
	}
	
	
}
