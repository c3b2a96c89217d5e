/*
 * AWTWrapper implementation: font family names for a locale come from the local
 * GraphicsEnvironment, and per-character coverage from Font.canDisplay.
 */
package net.melvorix.kagetaka.java2.bridge;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Locale;

import net.melvorix.kagetaka.java2.AWTWrapper;

public class AWTCaller extends AWTWrapper {
	public String[] getAvailableFontFamilyNames(Locale l) {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		return ge.getAvailableFontFamilyNames(l);
	}

	public boolean canFontDisplay(Font font, char c) {
		return font.canDisplay(c);
	}
}
