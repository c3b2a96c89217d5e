/*
 * Start token for style content: for type 2017 it accepts any child, supplies a plain type-2001
 * token as its default parent, and at render time hands its trimmed raw text, minus a surrounding
 * HTML comment marker, to the renderer's StyleManager. Any other type has no default parent,
 * accepts no children and renders nothing.
 */
package net.melvorix.kagetaka.token.style;

import net.melvorix.kagetaka.addin.StyleManager;
import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Render;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.token.StartToken;

public class StyleStartToken extends StartToken {
	/**
	 * Set on the first type-2017 render so the same style text is registered with the StyleManager
	 * at most once per token, even if the token is rendered again.
	 */
	private boolean isIncludedStyle;

	public StyleStartToken(Content content, int line, int column, Reporter reporter, int type, boolean complete) {
		super(content, line, column, reporter, type, complete);
	}

	/**
	 * The StyleAttribute is created on the first key and reused for every later key.
	 */
	protected boolean setAttributeImple(String key, String value) throws IllegalArgumentException {
		if(attribute == null){
			attribute = new StyleAttribute(content, lineNumber, columnNumber, reporter);
		}

		return attribute.setAttribute(key, value);
	}

	protected StartToken getDefaultParentTokenImple(){
		int tokenType = -1;
		switch(type){
			case 2017:
				tokenType = 2001;
				break;

			default:
				return null;
		}

		return new StartToken(content, lineNumber, columnNumber, reporter, tokenType, true);
	}

	protected boolean isContentsImple(int childToken){
		switch(type){
			case 2017:
				return true;

			default:
				return false;
		}
	}

	protected void renderImple(Render render) {
		switch(type){
			case 2017:
				if(content != null && !isIncludedStyle){
					isIncludedStyle = true;

					// Example: "  <!-- p{} -->  " trims to "<!-- p{} -->", then loses both
					// markers, leaving " p{} "; the inner spaces stay.
					String data = rawContent.trim();
					if(data.startsWith("<!--")){
						data = data.substring(4);
					}
					if(data.endsWith("-->")){
						data = data.substring(0, data.length() - 3);
					}

					StyleManager sm = render.getStyleManager(true);
					if(sm != null){
						sm.addStyle(content, data);
					}
				}
				break;
		}
	}
}
