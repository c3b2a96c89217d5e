/*
 * Option editor contract: an AWT Component plus initialize, reload, reset and dispose hooks.
 */
package net.melvorix.kagetaka.viewer.option;

import java.awt.Component;

public interface OptionComponent {
	void initialize(ViewerOption viewerOption, Setter setter, String name);
	Component getComponent();
	void reload();
	void reset();
	void dispose();
}
