/*
 * Factory that returns this package's StyleManager and Style behind the token interfaces, building
 * a Style by parsing the given string with CSSParser.valueOf and the caller's reporter.
 */
package net.melvorix.kagetaka.style;

import net.melvorix.kagetaka.Reporter;

/**
 * StyleCreater
 * @class StyleCreater
 * 
 * StyleManager と Style の生成を行います。
 */
public class StyleCreater
	implements net.melvorix.kagetaka.token.StyleCreater
{
	public net.melvorix.kagetaka.token.StyleManager 
		createStyleManager(Reporter reporter)
	{
		return new StyleManager(reporter);
	}

	public net.melvorix.kagetaka.token.Style
		createStyle(Reporter reporter, String value)
	{
		return CSSParser.valueOf(reporter, value);
	}
}
