/*
 * Navigation callbacks for a page panel: open a request, go back, go forward, reload and stop,
 * each but opening paired with a can query, plus a resize notice; the RELOAD constants select the
 * reload mode.
 */
package net.melvorix.kagetaka.awt.panel;

import net.melvorix.kagetaka.rendering.Request;

public interface PanelListener {
	/**
	 * Opens the given request.
	 */
	void openHawk(Request r);
	void back();
	boolean canBack();
	void forward();
	boolean canForward();
	/**
	 * mode RELOAD_FORCE | RELOAD_CHECK | RELOAD_NORMAL | RELOAD_CACHE
	 */
	void reload(int mode);
	boolean canReload();
	void stop();
	boolean canStop();
	void screenResized(int also);

	int RELOAD_FORCE = 0;
	int RELOAD_CHECK = 1;
	int RELOAD_NORMAL = 2;
	int RELOAD_CACHE = 3;
}
