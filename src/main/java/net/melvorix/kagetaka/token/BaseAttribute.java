/*
 * Records the href and target strings of a base tag; each getter returns null until setAttribute
 * has stored that key.
 */
package net.melvorix.kagetaka.token;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;

public class BaseAttribute extends Attribute{

  private String attributeHref = null;
  private String attributeTarget = null;

  protected BaseAttribute(
    Content in,
    int line,
    int column,
    Reporter rpt
  ){
    super(in, line, column, rpt);
  }

	/**
	 * Only the exact keys href and target are accepted; every other key is refused with false,
	 * without calling setBaseAttribute.
	 */
	public boolean setAttribute(String key, String value)
		throws IllegalArgumentException
	{

    if("href".compareTo(key) == 0) {
      this.attributeHref = value;
      return(true);
    }
    if("target".compareTo(key) == 0) {
      this.attributeTarget = value;
      return(true);
    }
    return(false);
	}

  public String getHref(){
    return(this.attributeHref);
  }

  public String getTarget(){
    return(this.attributeTarget);
  }
}
