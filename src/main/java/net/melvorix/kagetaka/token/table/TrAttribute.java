/*
 * Holds the align, valign and bgcolor of a table row. setAttribute converts each through
 * AttributeConverter and passes any other key to setBaseAttribute; the getters return the stored
 * values.
 */
package net.melvorix.kagetaka.token.table;

import java.awt.Color;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.token.Attribute;
import net.melvorix.kagetaka.token.AttributeConverter;

public class TrAttribute extends Attribute {
	/**
	 * The value 1 means no align or valign was given, so the row group's value is kept.
	 */
	private int attributeAlign = 1;
	private int attributeVAlign = 1;
	private Color attributeBgcolor = null;

	protected TrAttribute(Content content, int line, int column, Reporter reporter){
		super(content, line, column, reporter);
	}

	public boolean setAttribute(String key, String value) throws IllegalArgumentException {
		if("align".compareTo(key) == 0){
			// An align key replaces the default 1 with the converter's code.
			attributeAlign = AttributeConverter.convertToAlign(value);
			return true;
		}else if("valign".compareTo(key) == 0){
			// valign goes through convertToVAlign, not convertToAlign, so the two fields hold
			// codes from different converters.
			attributeVAlign = AttributeConverter.convertToVAlign(value);
			return true;
		}else if("bgcolor".compareTo(key) == 0){
			attributeBgcolor = AttributeConverter.convertToColor(value);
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

	/**
	 * Null when no bgcolor was given.
	 */
	public Color getBgcolor() {
		return attributeBgcolor;
	}
}
