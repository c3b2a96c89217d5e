/*
 * Callback that ThemeManager calls with the new current theme after the theme.key option changes.
 */
package net.melvorix.kagetaka.viewer.theme;

public interface ThemeListener
{

	public void themeChanged(Theme theme);
}
