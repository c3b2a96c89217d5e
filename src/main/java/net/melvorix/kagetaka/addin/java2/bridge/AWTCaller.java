/*
 * Implements the AWTWrapper operations as direct calls into AWT and Java2D. It covers font-family
 * listing for a locale, glyph checks, dynamic layout and anti-aliasing. It also translates a
 * frame's maximized state between AWT extended-state bits and AWTWrapper's own constants, in both
 * directions. No state is kept, so the methods can be called in any order.
 */
package net.melvorix.kagetaka.addin.java2.bridge;

import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.util.Locale;

import net.melvorix.kagetaka.addin.java2.AWTWrapper;

public class AWTCaller extends AWTWrapper {
	
	public String[] getAvailableFontFamilyNames(Locale l) {
		GraphicsEnvironment ge
			= GraphicsEnvironment.getLocalGraphicsEnvironment();
		
		return ge.getAvailableFontFamilyNames(l);
	}
	
	public boolean canFontDisplay(Font font, char c) {
		return font.canDisplay(c);
	}
	
	public void setDynamicLayout(Toolkit toolkit, boolean dynamic) {
		toolkit.setDynamicLayout(dynamic);
	}
	
	/**
	 * MAXIMIZED_BOTH is tested first because it is the union of the VERT and HORIZ bits, so a
	 * fully maximized frame would otherwise match the VERT test. Masking ignores other bits such
	 * as ICONIFIED.
	 */
	public int getFrameMaximized(Frame frame) {
		int state = frame.getExtendedState();
		if ((state & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH) {
			return AWTWrapper.MAXIMIZED_BOTH;
			
		} else if ((state & Frame.MAXIMIZED_VERT) == Frame.MAXIMIZED_VERT) {
			return AWTWrapper.MAXIMIZED_VERT;
			
		} else if ((state & Frame.MAXIMIZED_HORIZ) == Frame.MAXIMIZED_HORIZ) {
			return AWTWrapper.MAXIMIZED_HORIZ;
			
		} else {
			return AWTWrapper.MAXIMIZED_NONE;
		}
	}
	
	/**
	 * Any value other than the three maximized constants, including MAXIMIZED_NONE, becomes
	 * Frame.NORMAL, which replaces the whole extended state.
	 */
	public void setFrameMaximized(Frame frame, int state) {
		if (state == AWTWrapper.MAXIMIZED_BOTH) {
			state = Frame.MAXIMIZED_BOTH;
		} else if (state == AWTWrapper.MAXIMIZED_VERT) {
			state = Frame.MAXIMIZED_VERT;
		} else if (state == AWTWrapper.MAXIMIZED_HORIZ) {
			state = Frame.MAXIMIZED_HORIZ;
		} else {
			state = Frame.NORMAL;
		}
		frame.setExtendedState(state);
	}
	
	/**
	 * A Graphics that is not a Graphics2D is left untouched.
	 */
	public void setAntiAliasing(Graphics g, boolean b) {
		if (g instanceof Graphics2D) {
			((Graphics2D) g).setRenderingHint(
				RenderingHints.KEY_ANTIALIASING,
				b ?RenderingHints.VALUE_ANTIALIAS_ON
					:RenderingHints.VALUE_ANTIALIAS_OFF);
		}
	}
	
}
