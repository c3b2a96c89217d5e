/*
 * The scrollbar operations a panel needs, so any component offering value, maximum, visible
 * amount, increments and adjustment listeners can serve as its scrollbar.
 */
package net.melvorix.kagetaka.awt.panel;

import java.awt.Component;
import java.awt.event.AdjustmentListener;

public interface PanelScrollbar {
	Component getComponent();
	int getValue();
	void setValue(int value);
	int getMaximum();
	void setMaximum(int maximum);
	int getVisibleAmount();
	void setVisibleAmount(int visibleAmount);
	void setUnitIncrement(int increment);
	void setBlockIncrement(int increment);
	void addAdjustmentListener(AdjustmentListener l);
	void removeAdjustmentListener(AdjustmentListener l);
}
