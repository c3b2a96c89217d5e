/*
 * Holds align and valign for the 3411–3415 tokens, each parsed through AttributeConverter, while
 * every other key goes to the base Attribute handling. A value of 1 in either field means the key
 * was never given, and TableStartToken checks for it before overriding its Status alignment.
 */
package net.melvorix.kagetaka.token.table;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.token.Attribute;
import net.melvorix.kagetaka.token.AttributeConverter;

public class TbodyAttribute extends Attribute {
	private int attributeAlign = 1;
	private int attributeVAlign = 1;

	protected TbodyAttribute(Content content, int line, int column, Reporter reporter){
		super(content, line, column, reporter);
	}

	public boolean setAttribute(String key, String value) throws IllegalArgumentException {
		if("align".compareTo(key) == 0){
			attributeAlign = AttributeConverter.convertToAlign(value);
			return true;
		}else if("valign".compareTo(key) == 0){
			attributeVAlign = AttributeConverter.convertToVAlign(value);
			return true;
		}else{
			return setBaseAttribute(key, value);
		}
	}

	public int getAlign(){
		return attributeAlign;
	}

	public int getVAlign(){
		return attributeVAlign;
	}
}
