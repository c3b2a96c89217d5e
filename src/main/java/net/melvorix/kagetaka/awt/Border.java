/*
 * Holds a style, a width value and a color for each side of a box border, and paints the sides.
 * Each setter creates the Line objects for the sides it targets and stores the value. Style and
 * width setters also recompute the cached pixel Insets, but nothing is computed until setBaseSize
 * supplies font data. draw reads the cached widths to cut each side into a trapezoid whose ends
 * meet its neighbours on the diagonal. fillRectangle then fills that shape according to the side's
 * style number.
 */
package net.melvorix.kagetaka.awt;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Polygon;

import net.melvorix.kagetaka.token.Value;

/**
 * 枠線の上下左右の辺ごとにスタイル、幅、色を保持し、所定の位置に線を引きます。
 */
public class Border
{
	/** 枠線の上辺を指定します。 */
	public static final int TOP = 1;
	/** 枠線の右辺を指定します。 */
	public static final int RIGHT = 2;
	/** 枠線の下辺を指定します。 */	
	public static final int BOTTOM = 4;
	/** 枠線の左辺を指定します。 */
	public static final int LEFT = 8;
	/** 枠線の全辺を指定します。 */
	public static final int ALL = TOP|RIGHT|BOTTOM|LEFT;
	
	/**
	 * Each side stays null until a setter names it. draw only dereferences a side whose cached
	 * width is above zero, and resize sets a width only for a non-null side.
	 */
	public Line top;
	public Line right;
	public Line bottom;
	public Line left;

	/**
	 * Font data passed to Value.getValue when converting widths. While it is null, resize does
	 * nothing.
	 */
	private FontData fd;
	/**
	 * Cached pixel widths per side. A side whose Line or width value is missing keeps its previous
	 * value.
	 */
	private Insets widths = new Insets(0, 0, 0, 0);

	/**
	 * 計算の基本となるフォントデータを設定します。<br>
	 * フォントデータは線幅を求めるために用いられます。
	 * @param fd 基本元になるフォントデータ。
	 */
	public void setBaseSize(FontData fd)
	{
		this.fd = fd;
		// All four sides are recomputed, because width values set before this call were skipped
		// for lack of font data.
		resize(ALL);
	}

	/**
	 * 枠線の領域を示す値を返します。<br>
	 * 値は複製で、返された値の変更によって<code>Border</code>自身の
	 * 値は変更されません。
	 */	
	public Insets getWidths()
	{
		return (Insets) widths.clone();
	}

	/**
	 * 指定した辺の枠線のタイプを変更します。<br>
	 * @param target 変更する辺。<code>OR</code>演算子で表すことができます。
	 * @param value 辺のタイプを表す値。
	 */		
	public void setStyle(int target, Value value)
	{
		// The style is the value's type code. resize runs afterwards because the style changes the
		// cached width.
		initialize(target);
		int type = value.getType();
		if((target & TOP) != 0)
		{
			top.style = type;
		}
		if((target & RIGHT) != 0)
		{
			right.style = type;
		}
		if((target & BOTTOM) != 0)
		{
			bottom.style = type;
		}
		if((target & LEFT) != 0)
		{
			left.style = type;
		}
		resize(target);
	}

	/**
	 * 指定した辺の枠線の幅を変更します。
	 * @param target 変更する辺。<code>OR</code>演算子で表すことができます。
	 */	
	public void setWidth(int target, Value value)
	{
		initialize(target);
		if((target & TOP) != 0)
		{
			top.width = value;
		}
		if((target & RIGHT) != 0)
		{
			right.width = value;
		}
		if((target & BOTTOM) != 0)
		{
			bottom.width = value;
		}
		if((target & LEFT) != 0)
		{
			left.width = value;
		}
		resize(target);
	}

	/**
	 * 指定した辺の枠線の色を変更します。
	 * @param target 変更する辺。<code>OR</code>演算子で表すことができます。
	 */	
	public void setColor(int target, Color value)
	{
		// Color does not affect widths, so no resize follows. A null color makes draw fall back to
		// its color argument.
		initialize(target);
		if((target & TOP) != 0)
		{
			top.color = value;
		}
		if((target & RIGHT) != 0)
		{
			right.color = value;
		}
		if((target & BOTTOM) != 0)
		{
			bottom.color = value;
		}
		if((target & LEFT) != 0)
		{
			left.color = value;
		}
	}

	/**
	 * Missing Line objects are created only for the targeted sides; existing ones keep their other
	 * settings.
	 */
	private void initialize(int target)
	{
		if(((target & TOP) != 0) && (top == null)) top = new Line();
		if(((target & RIGHT) != 0) && (right == null)) right = new Line();
		if(((target & BOTTOM) != 0) && (bottom == null)) bottom = new Line();
		if(((target & LEFT) != 0) && (left == null)) left = new Line();
	}
	
	// スタイル 3 の辺は幅 0 として扱う
	private void resize(int target)
	{
		// Sides changed before setBaseSize keep width 0 here. setBaseSize picks them up later when
		// it recomputes all sides.
		if(fd == null) return;
		if(((target & TOP) != 0) && (top != null) && (top.width != null))
		{
			widths.top = (top.style != 3) ? getBorderWidth(top.width) : 0;
		}
		if(((target & RIGHT) != 0) && (right != null) && (right.width != null))
		{
			widths.right = (right.style != 3) ? getBorderWidth(right.width) : 0;
		}
		if(((target & BOTTOM) != 0) && (bottom != null) && (bottom.width != null))
		{
			widths.bottom = (bottom.style != 3) ? getBorderWidth(bottom.width) : 0;
		}
		if(((target & LEFT) != 0) && (left != null) && (left.width != null))
		{
			widths.left = (left.style != 3) ? getBorderWidth(left.width) : 0;
		}
	}
	
	/**
	 * タイプ名から実際のPixel数に変換します。
	 */
	private int getBorderWidth(Value value)
	{
		// Type codes 21, 22 and 23 map straight to 1, 2 and 3 pixels. Any other type is measured
		// by Value.getValue using the font data.
		int ret = 1;
		switch(value.getType())
		{
			case 21 :
				ret = 1;
				break;
			case 22 :
				ret = 2;
				break;
			case 23 :
				ret = 3;
				break;
			default:
				ret = value.getValue(1, 0, fd, 2);
		}
		return ret;
	}

	/**
	 * 文字列表現にして返します。<br>
	 * この文字列はデバッグ用です。
	 */	
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		str.append(getClass().getName());
		str.append('[');
		if(top != null) str.append(top.toString());
		str.append(", ");
		if(right != null) str.append(right.toString());
		str.append(", ");
		if(bottom != null) str.append(bottom.toString());
		str.append(", ");
		if(left != null) str.append(left.toString());
		str.append(']');
		return str.toString();
	}

	/**
	 * 指定したGraphicsに枠線を描画します。<br>
	 * 描画にはGraphicsの色を変更します。透明色の辺は描画しません。
	 * @param g 描画先のグラフィックオブジェクト。
	 * @param x1 枠線を書く起準となる左上のx座標。
	 * @param y1 枠線を書く起準となる左上のy座標。
	 * @param x2 枠線を書く起準となる右下のx座標。
	 * @param y2 枠線を書く起準となる右下のy座標。
	 * @param color 辺に色が指定されていない場合の枠線の色。
	 */	
	public void draw(Graphics g, int x1, int y1, int x2, int y2, Color color)
	{
		// 上
		if((widths.top > 0) && ((top.color == null) || !(top.color instanceof Transparent)))
		{
			// The top side runs from the outer edge at y1 to an inner edge inset by the left and
			// right widths. For a box from 0 to 100 with widths top 4, left 2 and right 3, its
			// corners are (0,0), (100,0), (97,4) and (2,4). A side whose color is a Transparent
			// instance is skipped.
			fillRectangle(g, x1, y1, x2, y1, x2 - widths.right, y1 + widths.top, x1 + widths.left, y1 + widths.top, top.style, top.color != null ? top.color : color, TOP);
		}
		// 右
		if((widths.right > 0) && ((right.color == null) || !(right.color instanceof Transparent)))
		{
			// Each side lists its points clockwise. fillRectangle relies on this order to read
			// thickness as y4 - y1 for top and bottom, and x2 - x1 for right and left.
			fillRectangle(g, x2 - widths.right, y1 + widths.top, x2, y1, x2, y2, x2 - widths.right, y2 - widths.bottom, right.style, right.color != null ? right.color : color, RIGHT);
		}
		// 下
		if((widths.bottom > 0) && ((bottom.color == null) || !(bottom.color instanceof Transparent)))
		{
			fillRectangle(g, x1 + widths.left, y2 - widths.bottom, x2 - widths.right, y2 - widths.bottom, x2, y2, x1, y2, bottom.style, bottom.color != null ? bottom.color : color, BOTTOM);
		}
		// 左
		if((widths.left > 0) && ((left.color == null) || !(left.color instanceof Transparent)))
		{
			fillRectangle(g, x1, y1, x1 + widths.left, y1 + widths.top, x1 + widths.left, y2 - widths.bottom, x1, y2, left.style, left.color != null ? left.color : color, LEFT);
		}
	}

	private void fillRectangle(Graphics g,
		int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4,
		int style, Color color, int sense)
	{
		// Style numbers not listed here draw nothing.
		switch(style)
		{
		case 12 :
		case 13 :
			// 12 は線と間隔がともに線幅、それ以外は線が3倍、間隔が2倍
			g.setColor(color);
			// n is the side's thickness. Dashes cover the rectangle spanning the full outer length
			// of the side rather than the mitered shape. The last argument to drawDashed is 1 for
			// horizontal sides and 2 for vertical ones.
			int n = 0;
			switch(sense)
			{
			case TOP :
				n = y4 - y1;
				GraphicsUtils.drawDashed(g, x1, y1, x2 - x1, n, (style == 12) ? n : (n * 3), (style == 12) ? n : (n * 2), 1);
				break;
			case RIGHT :
				n = x2 - x1;
				GraphicsUtils.drawDashed(g, x1, y2, n, y3 - y2, (style == 12) ? n : (n * 3), (style == 12) ? n : (n * 2), 2);
				break;
			case BOTTOM :
				n = y4 - y1;
				GraphicsUtils.drawDashed(g, x4, y1, x3 - x4, n, (style == 12) ? n : (n * 3), (style == 12) ? n : (n * 2), 1);
				break;
			case LEFT :
				n = x2 - x1;
				GraphicsUtils.drawDashed(g, x1, y1, n, y4 - y1, (style == 12) ? n : (n * 3), (style == 12) ? n : (n * 2), 2);
				break;
			}
			break;
		case 14 :
			g.setColor(color);
			// The whole trapezoid is filled in one color.
			fillRectanglePart(g, x1, y1, x2, y2, x3, y3, x4, y4);
			break;
		case 15 :
			// 二重線
			g.setColor(color);
			int w = 0;
			if((sense == TOP) || (sense == BOTTOM))
			{
				w = y4 - y1;
			}
			else
			{
				w = x2 - x1;
			}
			// Below 3 pixels there is no room for two lines with a gap between, so the side is
			// filled solid.
			if(w < 3)
			{
				fillRectanglePart(g, x1, y1, x2, y2, x3, y3, x4, y4);
				break;
			}
			// n is the thickness of each of the two lines: w/3, plus 1 when the remainder is 2.
			// For w 5 this gives 2, leaving a 1-pixel gap; w 4 gives 1 with a 2-pixel gap. p is n
			// as a fraction of w and locates points on the slanted ends, so each line keeps the
			// mitered shape.
			n = (w / 3) + (((w % 3) == 2) ? 1 : 0);
			double p = (double) n / (double) w;
			switch(sense)
			{
			// The first part is the outer line, running in from the outer edge by n. The second is
			// the inner line, running out from the inner edge by n.
			case TOP :
				fillRectanglePart(g,
					x1, y1,
					x2, y2,
					(int) (x2 - (x2 - x3) * p), y2 + n,
					(int) (x1 + (x4 - x1) * p), y1 + n);
				fillRectanglePart(g,
					(int) (x4 - (x4 - x1) * p), y4 - n,
					(int) (x3 + (x2 - x3) * p), y3 - n,
					x3, y3,
					x4, y4);
				break;
			case RIGHT :
				fillRectanglePart(g,
					x1, y1,
					x1 + n, (int) (y1 - (y1 - y2) * p),
					x4 + n, (int) (y4 + (y3 - y4) * p),
					x4, y4);
				fillRectanglePart(g,
					x2 - n, (int) (y2 + (y1 - y2) * p),
					x2, y2, x3, y3,
					x3 - n, (int) (y3 - (y3 - y4) * p));
				break;
			case BOTTOM :
				fillRectanglePart(g,
					x1, y1,
					x2, y2,
					(int) (x2 + (x3 - x2) * p), y2 + n,
					(int) (x1 - (x1 - x4) * p), y1 + n);
				fillRectanglePart(g,
					(int) (x4 + (x1 - x4) * p), y4 - n,
					(int) (x3 - (x3 - x2) * p), y3 - n,
					x3, y3,
					x4, y4);
				break;
			case LEFT :
				fillRectanglePart(g,
					x1, y1,
					x1 + n, (int) (y1 + (y2 - y1) * p),
					x4 + n, (int) (y4 - (y4 - y3) * p),
					x4, y4);
				fillRectanglePart(g,
					x2 - n, (int) (y2 - (y2 - y1) * p),
					x2, y2,
					x3, y3,
					x3 - n, (int) (y3 + (y4 - y3) * p));
				break;
			}
			break;
		case 16 :
		case 17 :
			// 外側と内側を明暗の異なる色で塗り分ける
			w = 0;
			if((sense == TOP) || (sense == BOTTOM))
			{
				w = y4 - y1;
			}
			else
			{
				w = x2 - x1;
			}
			// Below 2 pixels the side is filled solid in the given color.
			if(w < 2)
			{
				g.setColor(color);
				fillRectanglePart(g, x1, y1, x2, y2, x3, y3, x4, y4);
				break;
			}
			// The side splits into n = w/2 and w - n pixels. sx1, sy1, sx2 and sy2 are the split
			// points on the two slanted ends.
			n = w / 2;
			p = (double) n / (double) w;
			int sx1 = 0, sy1 = 0, sx2 = 0, sy2 = 0;
			// The first tone fills the outer n pixels of the top and left sides but the inner w -
			// n pixels of the right and bottom sides. So for style 16 with w 5, the top has 2 dark
			// outer pixels and 3 bright inner ones, while the right has 3 dark inner and 2 bright
			// outer. Style 17 swaps the tones.
			if(style == 16)
			{
				g.setColor(ColorConverter.getDarker(color));
			}
			else
			{
				g.setColor(ColorConverter.getBrighter(color));
			}
			switch(sense)
			{
			case TOP :
				sx1 = (int) (x2 - (x2 - x3) * p); sy1 = y2 + n;
				sx2 = (int) (x1 + (x4 - x1) * p); sy2 = y1 + n;
				fillRectanglePart(g,
					x1, y1,
					x2, y2,
					sx1, sy1,
					sx2, sy2);
				break;
			case RIGHT :
				sx1 = x2 - n; sy1 = (int) (y2 + (y1 - y2) * p);
				sx2 = x3 - n; sy2 = (int) (y3 - (y3 - y4) * p);
				fillRectanglePart(g,
					x1, y1,
					sx1, sy1,
					sx2, sy2,
					x4, y4);
				break;
			case BOTTOM :
				sx1 = (int) (x3 - (x3 - x2) * p); sy1 = y3 - n;
				sx2 = (int) (x4 + (x1 - x4) * p); sy2 = y4 - n;
				fillRectanglePart(g,
					x1, y1,
					x2, y2,
					sx1, sy1,
					sx2, sy2);
				break;
			case LEFT :
				sx1 = x1 + n; sy1 = (int) (y1 + (y2 - y1) * p);
				sx2 = x4 + n; sy2 = (int) (y4 - (y4 - y3) * p);
				fillRectanglePart(g,
					x1, y1,
					sx1, sy1,
					sx2, sy2,
					x4, y4);
				break;
			}
			if(style == 16)
			{
				g.setColor(ColorConverter.getBrighter(color));
			}
			else
			{
				g.setColor(ColorConverter.getDarker(color));
			}
			switch(sense)
			{
			case TOP :
				fillRectanglePart(g,
					sx2, sy2,
					sx1, sy1,
					x3, y3,
					x4, y4);
				break;
			case RIGHT :
				fillRectanglePart(g,
					sx1, sy1,
					x2, y2,
					x3, y3,
					sx2, sy2);
				break;
			case BOTTOM :
				fillRectanglePart(g,
					sx2, sy2,
					sx1, sy1,
					x3, y3,
					x4, y4);
				break;
			case LEFT :
				fillRectanglePart(g,
					sx1, sy1,
					x2, y2,
					x3, y3,
					sx2, sy2);
				break;
			}
			break;
		case 18 :
			// Style 18 makes the top and left sides darker and the bottom and right brighter;
			// style 19 does the reverse.
			if((sense == TOP) || (sense == LEFT))
			{
				g.setColor(ColorConverter.getDarker(color));
			}
			else
			{
				g.setColor(ColorConverter.getBrighter(color));
			}
			fillRectanglePart(g, x1, y1, x2, y2, x3, y3, x4, y4);
			break;
		case 19 :
			if((sense == TOP) || (sense == LEFT))
			{
				g.setColor(ColorConverter.getBrighter(color));
			}
			else
			{
				g.setColor(ColorConverter.getDarker(color));
			}
			fillRectanglePart(g, x1, y1, x2, y2, x3, y3, x4, y4);
			break;
		}
	}

	private void fillRectanglePart(Graphics g,
		int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
	{
		// The points form an axis-aligned rectangle, listed clockwise from the top left, only when
		// both neighbouring widths are zero. fillRect is used then; otherwise the quadrilateral is
		// filled as a polygon.
		if((y1 == y2) && (x2 == x3) && (y3 == y4) && (x4 == x1))
		{
			g.fillRect(x1, y1, x3 - x1, y3 - y1);
		}
		else
		{
			Polygon p = new Polygon();
			p.addPoint(x1, y1); 
			p.addPoint(x2, y2);		
			p.addPoint(x3, y3);
			p.addPoint(x4, y4);
			g.fillPolygon(p);
		}
	}

	public final class Line
	{
		/**
		 * The default 14 is the solid fill in fillRectangle. width and color stay null until set.
		 */
		public int style = 14;
		public Value width;
		public Color color;

		/**
		 * The constructor is private, so Lines are created only by Border's initialize.
		 */
		private Line() {}

		public String toString()
		{
			StringBuffer str = new StringBuffer();
			str.append(getClass().getName());
			str.append('[');
			str.append(style);
			if(width != null)
			{
				str.append(' ');
				str.append(width.toString());
			}
			if(color != null)
			{
				str.append(' ');
				str.append(color.toString());
			}
			str.append(']');
			return str.toString();
		}
	}
}
