package net.melvorix.kagetaka.token.style;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.token.Attribute;

/**
 * Attributes of the STYLE element. Every sheet is read as CSS for every medium, so type and
 * media are accepted and not kept.
 */
public class StyleAttribute extends Attribute {

	protected StyleAttribute(Content content, int line, int column, Reporter reporter){
		super(content, line, column, reporter);
	}

	public boolean setAttribute(String key, String value) throws IllegalArgumentException {
		if("type".compareTo(key) == 0 || "media".compareTo(key) == 0){
			return true;
		}
		return setBaseAttribute(key, value);
	}
}
