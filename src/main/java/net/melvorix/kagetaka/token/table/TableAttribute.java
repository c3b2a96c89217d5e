/*
 * Holds the attributes of a table tag. setAttribute converts each recognised key through
 * AttributeConverter into a typed field and leaves any other key to setBaseAttribute; the getters
 * return the stored results. Keys match exactly and case-sensitively, and a repeated key
 * overwrites the earlier value.
 */
package net.melvorix.kagetaka.token.table;

import java.awt.Color;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.token.Attribute;
import net.melvorix.kagetaka.token.AttributeConverter;
import net.melvorix.kagetaka.token.Value;

public class TableAttribute extends Attribute {
	/**
	 * A null field means the attribute was absent. The value 1 means no align was given, which
	 * leaves the table unfloated.
	 */
	private Integer attributeBorder = null;
	private Value attributeCellspacing = null;
	private Value attributeCellpadding = null;
	private Value attributeWidth = null;
	private Integer attributeHspace = null;
	private Integer attributeVspace = null;
	private int attributeAlign = 1;
	private Color attributeBgcolor = null;

	protected TableAttribute(Content content, int line, int column, Reporter reporter){
		super(content, line, column, reporter);
	}

	public boolean setAttribute(String key, String value) throws IllegalArgumentException {
		if("border".compareTo(key) == 0){
			// A bare "border" (or border="") means a border of 1.
			if(value.length() == 0 || value.toLowerCase().compareTo(key) == 0){
				attributeBorder = new Integer(1);
			}else{
				attributeBorder = AttributeConverter.convertToInteger(value);
			}
			return true;
		}else if("cellspacing".compareTo(key) == 0){
			// Cellspacing, cellpadding and width are kept as the Value that convertToPercent
			// returns, not as plain integers.
			attributeCellspacing = AttributeConverter.convertToPercent(value);
			return true;
		}else if("cellpadding".compareTo(key) == 0){
			attributeCellpadding = AttributeConverter.convertToPercent(value);
			return true;
		}else if("width".compareTo(key) == 0){
			attributeWidth = AttributeConverter.convertToPercent(value);
			return true;
		}else if("hspace".compareTo(key) == 0){
			attributeHspace = AttributeConverter.convertToInteger(value);
			return true;
		}else if("vspace".compareTo(key) == 0){
			attributeVspace = AttributeConverter.convertToInteger(value);
			return true;
		}else if("align".compareTo(key) == 0){
			// Any given align replaces the default 1 with the converter's code.
			attributeAlign = AttributeConverter.convertToAlign(value);
			return true;
		}else if("bgcolor".compareTo(key) == 0){
			attributeBgcolor = AttributeConverter.convertToColor(value);
			return true;
		}else{
			// Unrecognised keys return whatever setBaseAttribute answers.
			return setBaseAttribute(key, value);
		}
	}

	public Integer getBorder() {
		return attributeBorder;
	}

	public Value getCellspacing() {
		return attributeCellspacing;
	}

	public Value getCellpadding() {
		return attributeCellpadding;
	}

	public Value getWidth() {
		return attributeWidth;
	}

	public Integer getHspace() {
		return attributeHspace;
	}

	public Integer getVspace() {
		return attributeVspace;
	}

	public int getAlign(){
		return attributeAlign;
	}

	public Color getBgcolor() {
		return attributeBgcolor;
	}
}
