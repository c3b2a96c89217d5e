/*
 * Declares what a viewer window offers: its title, showing and closing, keeping its window menu in
 * step by index, and bookmark updates.
 */
package net.melvorix.kagetaka.viewer;

import net.melvorix.kagetaka.viewer.bookmark.Bookmark;

/// ウィンドウインターフェイス.
public interface HawkWindow {
	public String getTitle();
	public void show();
	public void closeWindow();

	public void addWindowMenu(HawkWindow window);
	public void removeWindowMenu(int index);
	public void changeWindowMenu(int index, HawkWindow window);
	public void addToBookmark(Bookmark folder, Bookmark bookmark);
	public void bookmarkChanged();
}
