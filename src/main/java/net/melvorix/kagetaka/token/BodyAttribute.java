/*
 * Collects a body tag's background value and five colours. setAttribute turns each colour key into
 * a Color through AttributeConverter.convertToColor at the moment it arrives, so the getters hand
 * back ready Color objects, or null for keys never given.
 */
package net.melvorix.kagetaka.token;

import java.awt.Color;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;

public class BodyAttribute extends Attribute{

  private String attributeBackground = null;
  private Color attributeBgcolor = null;
  private Color attributeText = null;
  private Color attributeLink = null;
  private Color attributeVLink = null;
  private Color attributeALink = null;

  protected BodyAttribute(
    Content in,
    int line,
    int column,
    Reporter rpt
  ){
    super(in, line, column, rpt);
  }

	/**
	 * A repeated key overwrites the earlier value, and background is kept as the raw string with
	 * no conversion; keys not listed here go to setBaseAttribute, which decides the result.
	 */
	public boolean setAttribute(String key, String value)
		throws IllegalArgumentException
	{

    if("background".compareTo(key) == 0) {
      this.attributeBackground = value;
      return(true);
    }
    if("bgcolor".compareTo(key) == 0) {
      // If the converter throws, the assignment never happens and the field keeps its earlier
      // value.
      this.attributeBgcolor = AttributeConverter.convertToColor(value);
      return(true);
    }
    if("text".compareTo(key) == 0) {
      this.attributeText = AttributeConverter.convertToColor(value);
      return(true);
    }
    if("link".compareTo(key) == 0) {
      this.attributeLink = AttributeConverter.convertToColor(value);
      return(true);
    }
    if("vlink".compareTo(key) == 0) {
      this.attributeVLink = AttributeConverter.convertToColor(value);
      return(true);
    }
    if("alink".compareTo(key) == 0) {
      this.attributeALink = AttributeConverter.convertToColor(value);
      return(true);
    }
    return(this.setBaseAttribute(key, value));
	}

  public String getBackground(){
    return(this.attributeBackground);
  }
  public Color getBgcolor(){
    return(this.attributeBgcolor);
  }
  public Color getText(){
    return(this.attributeText);
  }
  public Color getLink(){
    return(this.attributeLink);
  }
  public Color getVLink(){
    return(this.attributeVLink);
  }
  public Color getALink(){
    return(this.attributeALink);
  }
}
