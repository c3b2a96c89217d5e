/*
 * Keeps a link tag's rel, rev, href, type and target as raw strings. setAttribute stores one of
 * them per call, and the getters return null for any that was not supplied.
 */
package net.melvorix.kagetaka.token;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;

public class LinkAttribute extends Attribute{

  private String attributeRel = null;
  private String attributeRev = null;
  private String attributeHref = null;
  private String attributeType = null;
  private String attributeTarget = null;

  protected LinkAttribute(
    Content in,
    int line,
    int column,
    Reporter rpt
  ){
    super(in, line, column, rpt);
  }

	/**
	 * Keys must match exactly, and a later call for the same key overwrites the earlier one; any
	 * key outside these five returns false without reaching setBaseAttribute.
	 */
	public boolean setAttribute(String key, String value)
		throws IllegalArgumentException
	{

    if("rel".compareTo(key) == 0) {
      this.attributeRel = value;
      return(true);
    }
    if("rev".compareTo(key) == 0) {
      this.attributeRev = value;
      return(true);
    }
    if("href".compareTo(key) == 0) {
      this.attributeHref = value;
      return(true);
    }
    if("type".compareTo(key) == 0) {
      this.attributeType = value;
      return(true);
    }
    if("target".compareTo(key) == 0) {
      this.attributeTarget = value;
      return(true);
    }
    return(false);
	}

  public String getRel(){
    return(this.attributeRel);
  }
  public String getHref(){
    return(this.attributeHref);
  }
  public String getType(){
    return(this.attributeType);
  }
  public String getTarget(){
    return(this.attributeTarget);
  }
}
