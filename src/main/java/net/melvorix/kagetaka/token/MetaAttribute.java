/*
 * Stores the http-equiv, name, content and scheme strings of a meta tag as setAttribute receives
 * them; a getter returns null when its key never arrived.
 */
package net.melvorix.kagetaka.token;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;

public class MetaAttribute extends Attribute{

  private String attributeHttpEquiv = null;
  private String attributeName = null;
  private String attributeContent = null;
  private String attributeScheme = null;

  protected MetaAttribute(
    Content in,
    int line,
    int column,
    Reporter rpt
  ){
    super(in, line, column, rpt);
  }

	/**
	 * Keys match exactly and case-sensitively, and a null key throws from compareTo; unknown keys
	 * give false and never reach setBaseAttribute.
	 */
	public boolean setAttribute(String key, String value)
		throws IllegalArgumentException
	{

    if("http-equiv".compareTo(key) == 0) {
      this.attributeHttpEquiv = value;
      return(true);
    }
    if("name".compareTo(key) == 0) {
      this.attributeName = value;
      return(true);
    }
    if("content".compareTo(key) == 0) {
      this.attributeContent = value;
      return(true);
    }
    if("scheme".compareTo(key) == 0) {
      this.attributeScheme = value;
      return(true);
    }
    return(false);
	}

  public String getHttpEquiv(){
    return(this.attributeHttpEquiv);
  }
  public String getContent(){
    return(this.attributeContent);
  }
}
