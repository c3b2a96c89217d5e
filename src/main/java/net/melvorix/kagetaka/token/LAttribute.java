/*
 * Holds the start number and marker type of a list tag. The constructor picks a default marker
 * from the list kind, and a later type value can replace it.
 */
package net.melvorix.kagetaka.token;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;

/**
 * Attributes of the list tags UL, OL, DIR and MENU.
 */
public class LAttribute extends Attribute{

  /**
   * These are the values the constructor's ltype expects; only TYPE_OL is tested there, and the
   * other three share one default.
   */
  public static final int TYPE_UL = 0;
  public static final int TYPE_OL = 1;
  public static final int TYPE_DIR = 2;
  public static final int TYPE_MENU = 3;

  private Integer attributeStart = null;
  private int attributeType = 0;

  protected LAttribute(
    Content in,
    int line,
    int column,
    Reporter rpt,
    int ltype
  ){
    super(in, line, column, rpt);

    // default marker type depends on the kind of list
    if(ltype == LAttribute.TYPE_OL){
      // An ordered list starts with the same code that a type of "1" sets, and every other list
      // kind gets 912.
      this.attributeType = 94;
    }else{
      this.attributeType = 912;
    }
  }

	public boolean setAttribute(String key, String value)
		throws IllegalArgumentException
	{

    // The five ordered markers are compared before lowercasing, so "a" and "A", and "i" and "I",
    // stay distinct; disc, circle and square then match in any case.
    if("type".compareTo(key) == 0) {
      // ordered list markers are case sensitive
      if(value.compareTo("1") == 0) {
        this.attributeType = 94;
        return(true);
      }
      if(value.compareTo("a") == 0) {
        this.attributeType = 106;
        return(true);
      }
      if(value.compareTo("A") == 0) {
        this.attributeType = 107;
        return(true);
      }
      if(value.compareTo("i") == 0) {
        this.attributeType = 96;
        return(true);
      }
      if(value.compareTo("I") == 0) {
        this.attributeType = 97;
        return(true);
      }
      // unordered list markers are not
      value = value.toLowerCase();
      if(value.compareTo("disc") == 0) {
        this.attributeType = 91;
        return(true);
      }
      if(value.compareTo("circle") == 0) {
        this.attributeType = 92;
        return(true);
      }
      if(value.compareTo("square") == 0) {
        this.attributeType = 93;
        return(true);
      }
      // An unrecognised type value still counts as handled and leaves the current marker
      // unchanged; a null value throws at the first compareTo.
      return(true);
    }
    if("start".compareTo(key) == 0) {
      // A repeated start replaces the earlier number.
      this.attributeStart = AttributeConverter.convertToInteger(value);
      return(true);
    }
    return(this.setBaseAttribute(key, value));
	}

  public int getType(){
    return(this.attributeType);
  }

  public Integer getStart(){
    return(this.attributeStart);
  }
}
