/*
 * Holds a caption's attributes: the align key is parsed into a code that TableStartToken reads
 * when it sets the caption side, and any other key is passed to the base Attribute handling.
 */
package net.melvorix.kagetaka.token.table;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.token.Attribute;

public class CaptionAttribute extends Attribute {
	/**
	 * 1 means align was never given; the renderer checks for it before replacing its default
	 * caption side.
	 */
	private int attributeAlign = 1;

	protected CaptionAttribute(Content content, int line, int column, Reporter reporter){
		super(content, line, column, reporter);
	}

	public boolean setAttribute(String key, String value) throws IllegalArgumentException {
		if("align".compareTo(key) == 0){
			attributeAlign = convertToAlign(value);
			return true;
		}else{
			return setBaseAttribute(key, value);
		}
	}

	public int getAlign(){
		return attributeAlign;
	}

	/**
	 * Case-insensitive: top, bottom, left and right map to 44, 47, 31 and 32; any other word
	 * throws IllegalArgumentException, and a null value fails with NullPointerException from
	 * toLowerCase.
	 */
	private static int convertToAlign(String value) throws IllegalArgumentException {
		value = value.toLowerCase();
		if(value.compareTo("top") == 0){
			return 44;
		}else if(value.compareTo("bottom") == 0){
			return 47;
		}else if(value.compareTo("left") == 0){
			return 31;
		}else if(value.compareTo("right") == 0){
			return 32;
		}else{
			throw new IllegalArgumentException();
		}
	}
}
