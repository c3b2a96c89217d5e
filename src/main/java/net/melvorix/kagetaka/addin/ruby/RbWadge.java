/*
 * Lays out a ruby pair: base text in this wadge and annotation text in a lazily created RtWadge.
 * setRuby switches where later text, images, form items and floats go: here, to the annotation, or
 * nowhere. commit lays out both parts, pads the shorter part's item heights so that both reach the
 * same maximum height, and records the widths. draw then renders the annotation and the base from
 * the same start position.
 */
package net.melvorix.kagetaka.addin.ruby;

import net.melvorix.kagetaka.rendering.Canvas;
import net.melvorix.kagetaka.rendering.Drawkit;
import net.melvorix.kagetaka.rendering.FormItem;
import net.melvorix.kagetaka.rendering.Status;
import net.melvorix.kagetaka.rendering.block.Block;
import net.melvorix.kagetaka.rendering.block.FloatBlock;
import net.melvorix.kagetaka.rendering.block.Lines;
import net.melvorix.kagetaka.rendering.block.Wadge;
import net.melvorix.kagetaka.token.Value;

class RbWadge extends Wadge {
	
	/**
	 * Routing targets held in appendTo.
	 */
	private static final int THIS = 0;
	
	private static final int RT = 1;
	
	private static final int IGNORE = 2;
	
	/**
	 * Latest status seen while routing to this wadge; the annotation is created with it.
	 */
	private Status status;
	
	/**
	 * Starts at THIS, so content before any setRuby goes to the base.
	 */
	private int appendTo;
	
	/**
	 * Stays null until content is first routed to the annotation.
	 */
	private RtWadge rtWadge;
	
	/**
	 * Widest annotation item after commit; zero when there is no annotation.
	 */
	private int rtWidth;
	
	RbWadge(Drawkit drawkit, Status status, Block parent) {
		super(drawkit, status, parent);
		this.status = status;
	}
	
	protected void append(String text, int begin, int end, boolean save) {
		switch (appendTo) {
		case THIS:
			super.append(text, begin, end, save);
			break;
		case RT:
			checkRtWadge();
			rtWadge.append(text, begin, end, save);
			break;
		case IGNORE:
			break;
		}
	}
	
	protected void append(String src, String alt, Value width, Value height,
			int border) {
		
		switch (appendTo) {
		case THIS:
			super.append(src, alt, width, height, border);
			break;
		case RT:
			checkRtWadge();
			rtWadge.append(src, alt, width, height, border);
			break;
		case IGNORE:
			break;
		}
	}
	
	protected void append(FormItem item) {
		switch (appendTo) {
		case THIS:
			super.append(item);
			break;
		case RT:
			checkRtWadge();
			rtWadge.append(item);
			break;
		case IGNORE:
			break;
		}
	}
	
	protected void append(FloatBlock block) {
		switch (appendTo) {
		case THIS:
			super.append(block);
			break;
		case RT:
			checkRtWadge();
			rtWadge.append(block);
			break;
		case IGNORE:
			break;
		}
	}
	
	/**
	 * Characters are not routed: they always go to this wadge, even in RT or IGNORE mode.
	 */
	protected void append(char c, char t, int r, int w, int h,
			boolean before, boolean after, boolean save) {
		
		// Spacing before and after is always disabled here.
		super.append(c, t, r, w, h, false, false, save);
	}
	
	/**
	 * Mode 2 routes to this wadge, 3 discards and 4 routes to the annotation; any other mode
	 * leaves routing unchanged.
	 */
	protected void setRuby(int mode) {
		switch (mode) {
		case 2:
			appendTo = THIS;
			break;
		case 3:
			appendTo = IGNORE;
			break;
		case 4:
			appendTo = RT;
			break;
		default:
		}
	}
	
	/**
	 * Under IGNORE status changes are dropped, so neither part sees them.
	 */
	protected void statusChanged(Status status) {
		switch (appendTo) {
		case THIS:
			super.statusChanged(status);
			this.status = status;
			break;
		case RT:
			checkRtWadge();
			rtWadge.statusChanged(status);
			break;
		case IGNORE:
		}
	}
	
	protected void commit() {
		super.commit();
		
		if (rtWadge != null) {
			rtWadge.restore();
			rtWadge.commit();
			
			// The sign picks the side to pad: positive pads the base, negative pads the
			// annotation.
			int spaceHeight = rtWadge.getMaxHeight() - maxHeight;
			
			if (spaceHeight != 0) {
				int length, count;
				int[] heights;
				char[] types;
				if (spaceHeight > 0) {
					// Rt wadge is larger.
					length = valuesLength;
					count = this.heights.length();
					heights = this.heights.getInts();
					types = this.types.getChars();
				} else {
					// Rb wadge is larger.
					length = rtWadge.getLength();
					count = rtWadge.getCount();
					heights = rtWadge.getHeights();
					types = rtWadge.getTypes();
				}
				
				int odd = Math.abs(spaceHeight);
				// Example: odd 10 and length 4 give ceil(10 / 4 / 2) = ceil(1.25) = 2.
				int indent = (int) Math.ceil((double) odd / length / 2d);
				int diff;
				
				// Walks backwards over items, skipping those types, and gives each item odd /
				// length before shrinking both. With 10 to spread over 4 items the steps are 10/4
				// = 2, 8/3 = 2, 6/2 = 3 and 3/1 = 3, totalling 10.
				for (int i = count - 1; i >= 0; i--) {
					switch (types[i]) {
					case '\u2466':
					case '\u2467':
					case '\u2468':
					case '\u2469':
					case '\u2470':
						continue;
					}
					
					diff = odd / length;
					heights[i] += diff;
					odd -= diff;
					length--;
				}
				
				// The padded side takes the indent, and both sides end with the same max height.
				if (spaceHeight > 0) {
					this.indent = indent;
					this.maxHeight = rtWadge.getMaxHeight();
				} else {
					rtWadge.setIndent(indent);
					rtWadge.setMaxHeight(maxHeight);
				}
			}
			
			// The widest base item becomes the annotation's offset.
			int[] widths = this.widths.getInts();
			int w = 0;
			int count = this.heights.length();
			for (int i = count - 1; i >= 0; i--) {
				w = Math.max(w, widths[i]);
			}
			rtWadge.setOffset(w);
			
			widths = rtWadge.getWidths();
			w = 0;
			count = rtWadge.getCount();
			for (int i = count - 1; i >= 0; i--) {
				w = Math.max(w, widths[i]);
			}
			rtWidth = w;
		}
	}
	
	/**
	 * Available width is widened by the annotation width measured in commit.
	 */
	protected void validate(Lines lines, int awidth) {
		super.validate(lines, awidth + rtWidth);
	}
	
	protected void draw(Canvas canvas, Lines lines) {
		if (rtWadge != null) {
			// The position is rolled back after the annotation draws, so the base starts where the
			// annotation started.
			lines.saveDrawPosition();
			rtWadge.draw(canvas, lines);
			lines.rollbackDrawPosition();
		}
		
		super.draw(canvas, lines);
	}
	
	/**
	 * Shares this wadge's drawkit and parent.
	 */
	private void checkRtWadge() {
		if (rtWadge == null) {
			rtWadge = new RtWadge(drawkit, status, parent);
		}
	}
	
}
