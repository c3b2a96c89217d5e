/*
 * Collects a cell's attributes for types 3431 and 3433 into typed fields, parsing most values
 * through AttributeConverter and sending unknown keys to the base Attribute handling.
 * TableStartToken reads these getters while rendering a cell and copies only the values that were
 * set onto its Status.
 */
package net.melvorix.kagetaka.token.table;

import java.awt.Color;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.token.Attribute;
import net.melvorix.kagetaka.token.AttributeConverter;
import net.melvorix.kagetaka.token.Value;

public class TdAttribute extends Attribute {
	/**
	 * Null in the object fields, false for nowrap and 1 for the two align codes mean the attribute
	 * was not given, so the renderer keeps its own values.
	 */
	private Integer attributeColspan = null;
	private Integer attributeRowspan = null;
	private Value attributeWidth = null;
	private Value attributeHeight = null;
	private boolean attributeNowrap = false;
	private int attributeAlign = 1;
	private int attributeVAlign = 1;
	private Color attributeBgcolor = null;

	protected TdAttribute(Content content, int line, int column, Reporter reporter){
		super(content, line, column, reporter);
	}

	/**
	 * Keys match case-sensitively through compareTo, so "ALIGN" is not handled here and goes to
	 * setBaseAttribute.
	 */
	public boolean setAttribute(String key, String value) throws IllegalArgumentException {
		if("colspan".compareTo(key) == 0){
			attributeColspan = AttributeConverter.convertToInteger(value);
			return true;
		}else if("rowspan".compareTo(key) == 0){
			attributeRowspan = AttributeConverter.convertToInteger(value);
			return true;
		}else if("width".compareTo(key) == 0){
			attributeWidth = AttributeConverter.convertToPercent(value);
			return true;
		}else if("height".compareTo(key) == 0){
			attributeHeight = AttributeConverter.convertToPercent(value);
			return true;
		}else if("nowrap".compareTo(key) == 0){
			// Only the value nowrap, in any case, sets the flag; any other value sets it back to
			// false, and a null value throws NullPointerException from toLowerCase.
			attributeNowrap = (value.toLowerCase().compareTo("nowrap") == 0);
			return true;
		}else if("align".compareTo(key) == 0){
			attributeAlign = AttributeConverter.convertToAlign(value);
			return true;
		}else if("valign".compareTo(key) == 0){
			attributeVAlign = AttributeConverter.convertToVAlign(value);
			return true;
		}else if("bgcolor".compareTo(key) == 0){
			attributeBgcolor = AttributeConverter.convertToColor(value);
			return true;
		}else{
			return setBaseAttribute(key, value);
		}
	}

	public Integer getColspan() {
		return attributeColspan;
	}

	public Integer getRowspan() {
		return attributeRowspan;
	}

	public Value getWidth() {
		return attributeWidth;
	}

	public Value getHeight() {
		return attributeHeight;
	}

	public boolean getNowrap() {
		return attributeNowrap;
	}

	public int getAlign(){
		return attributeAlign;
	}

	public int getVAlign(){
		return attributeVAlign;
	}

	public Color getBgcolor() {
		return attributeBgcolor;
	}

}
