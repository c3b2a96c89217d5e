/*
 * Holds the annotation half of a ruby pair for RbWadge. Its overrides only call super, but because
 * they are redeclared in this package they become callable from RbWadge. The package accessors
 * expose layout values that RbWadge reads during its commit, and the setters let it write back max
 * height, indent and offset.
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

class RtWadge extends Wadge {
	
	RtWadge(Drawkit drawkit, Status status, Block parent) {
		super(drawkit, status, parent);
	}
	
	protected void append(String text, int begin, int end, boolean save) {
		super.append(text, begin, end, save);
	}
	
	protected void append(String src, String alt, Value width, Value height,
			int border) {
		
		super.append(src, alt, width, height, border);
	}
	
	protected void append(FormItem item) {
		super.append(item);
	}
	
	protected void append(FloatBlock block) {
		super.append(block);
	}
	
	protected void statusChanged(Status status) {
		super.statusChanged(status);
	}
	
	protected void restore() {
		super.restore();
	}
	
	protected void commit() {
		super.commit();
	}
	
	/**
	 * An annotation is never validated on its own; RbWadge adds its width into its own validate.
	 */
	protected void validate(Lines lines, int awidth) {
		throw new IllegalStateException("internal error");
	}
	
	protected void draw(Canvas canvas, Lines lines) {
		super.draw(canvas, lines);
	}
	
	/**
	 * RbWadge uses this as the divisor when spreading height padding.
	 */
	int getLength() {
		return valuesLength;
	}
	
	/**
	 * Loop bound for per-item height padding and width scanning.
	 */
	int getCount() {
		return heights.length();
	}
	
	int[] getWidths() {
		return widths.getInts();
	}
	
	int[] getHeights() {
		return heights.getInts();
	}
	
	char[] getTypes() {
		return types.getChars();
	}
	
	int getMaxHeight() {
		return maxHeight;
	}
	
	void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}
	
	void setIndent(int indent) {
		this.indent = indent;
	}
	
	/**
	 * Set by RbWadge to the widest base item.
	 */
	void setOffset(int offset) {
		this.offset = offset;
	}
	
}
