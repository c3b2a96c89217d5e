/*
 * Holds the character lists read from the rendering Option and the image creator; every Text it
 * makes reads them in its constructor or on first layout.
 */
package net.melvorix.kagetaka.awt;

import java.awt.Font;

import net.melvorix.kagetaka.rendering.Option;
import net.melvorix.kagetaka.util.CharList;

public class TextManager {
	
	CharList charsSpinRight;
	CharList charsSpinLtrb;
	CharList charsKinsokuHead;
	CharList charsKinsokuTail;
	
	ImageCreator imageCreator;
	
	
	// ---------------------------------------------------------------
	// vvvvvvvvvvvvvvvvvvvvv Public methods vvvvvvvvvvvvvvvvvvvvvvvvvvv
	// ---------------------------------------------------------------
	
	public TextManager(Option option, ImageCreator imageCreator) {
		this.charsSpinRight   = option.getCharsSpinRight();
		this.charsSpinLtrb    = option.getCharsSpinLtrb();
		this.charsKinsokuHead = option.getCharsKinsokuHead();
		this.charsKinsokuTail = option.getCharsKinsokuTail();
		this.imageCreator = imageCreator;
	}
	
	/**
	 * Makes a new Text on every call with nothing cached, so Text.getText returns itself when no
	 * attribute changes.
	 */
	public Text getText(String text, char echoChar, Font font) {
		return new Text(this, text, echoChar, font);
	}
	
}
