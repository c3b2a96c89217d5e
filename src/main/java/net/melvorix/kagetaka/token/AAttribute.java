/*
 * Holds the href, name and target strings of a link tag, filled one key at a time by setAttribute
 * and read back by getters that return null for any key never set.
 */
package net.melvorix.kagetaka.token;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;

public class AAttribute extends Attribute{

  private String attributeHref = null;
  private String attributeName = null;
  private String attributeTarget = null;

  protected AAttribute(
    Content in,
    int line,
    int column,
    Reporter rpt
  ){
    super(in, line, column, rpt);
  }

	/**
	 * Keys match exactly, case included, and a null key throws from compareTo; any other key is
	 * passed to setBaseAttribute, whose answer is returned.
	 */
	public boolean setAttribute(String key, String value)
		throws IllegalArgumentException
	{

    if("href".compareTo(key) == 0) {
      this.attributeHref = value;
      return(true);
    }
    if("name".compareTo(key) == 0) {
      this.attributeName = value;
      return(true);
    }
    if("target".compareTo(key) == 0) {
      this.attributeTarget = value;
      return(true);
    }
    return(this.setBaseAttribute(key, value));
	}

  public String getHref(){
    return(this.attributeHref);
  }

  public String getName(){
    return(this.attributeName);
  }

  public String getTarget(){
    return(this.attributeTarget);
  }
}
