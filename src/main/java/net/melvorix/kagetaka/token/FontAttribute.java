/*
 * Stores a font tag's size, colour and face. The size is kept together with a flag saying whether
 * it was written with a sign, so getSize can resolve it against a base size the caller supplies
 * later.
 */
package net.melvorix.kagetaka.token;

import java.awt.Color;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;

public class FontAttribute extends Attribute{

  private Integer attributeSize = null;
  private boolean attributeSizeRelative = false;
  private Color attributeColor = null;
  private String attributeFace = null;

  protected FontAttribute(
    Content in,
    int line,
    int column,
    Reporter rpt
  ){
    super(in, line, column, rpt);
  }

	public boolean setAttribute(String key, String value)
		throws IllegalArgumentException
	{

    if("size".compareTo(key) == 0){
      // The length test keeps charAt from failing on an empty value; "+2" and "-1" set the
      // relative flag, while "3" does not.
      this.attributeSizeRelative = (value.length() > 0) && ((value.charAt(0) == '-') || (value.charAt(0) == '+'));
      if(value.startsWith("+")){
        // Only a plus sign is removed; a leading minus stays for the converter to read as part of
        // the number.
        value = value.substring(1);
      }
      this.attributeSize = AttributeConverter.convertToInteger(value);
      return(true);
    }
    if("color".compareTo(key) == 0){
      this.attributeColor = AttributeConverter.convertToColor(value);
      return(true);
    }
    if("face".compareTo(key) == 0){
      this.attributeFace = value;
      return(true);
    }
    return(this.setBaseAttribute(key, value));
	}

  /**
   * Returns null when no size was set, adds base only for relative sizes, then clamps to 1..7:
   * "+2" with base 3 gives 5, "+9" gives 7, and an absolute "0" gives 1.
   */
  public Integer getSize(int base){
    if(this.attributeSize == null){
      return(null);
    }
    int size = 0;
    if(this.attributeSizeRelative){
      size = base + this.attributeSize.intValue();
    }else{
      size = this.attributeSize.intValue();
    }
    if(size < 1){
      size = 1;
    }
    if(size > 7){
      size = 7;
    }
    return(new Integer(size));
  }
  public Color getColor(){
    return(this.attributeColor);
  }
  public String getFace(){
    return(this.attributeFace);
  }
}
