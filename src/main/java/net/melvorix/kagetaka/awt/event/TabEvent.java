/*
 * Component event for tab changes. It carries the TabPanel.Tab involved and one of the ids 3000 to
 * 3003: active change, addition, removal or other change.
 */
package net.melvorix.kagetaka.awt.event;

import java.awt.Component;
import java.awt.event.ComponentEvent;

import net.melvorix.kagetaka.awt.TabPanel;

/**
 * タブ状態の変化を通知するイベント。
 */
public class TabEvent extends ComponentEvent {

	private static final long serialVersionUID = -4920569181427301866L;

	public static final int ACTIVE_CHANGED = 3000;

	public static final int TAB_ADDED = 3001;

	public static final int TAB_REMOVED = 3002;

	public static final int TAB_CHANGED = 3003;

	private TabPanel.Tab tab;

	public TabEvent(Component source, TabPanel.Tab tab, int id) {
		super(source, id);
		this.tab = tab;
	}

	public TabPanel.Tab getTab() {
		return tab;
	}

	/**
	 * Prints the tab before the id name; any id outside the four prints as unknown type.
	 */
	public String paramString() {

		String typeStr;
		switch (id) {
		case ACTIVE_CHANGED:
			typeStr = "ACTIVE_CHANGED";
			break;
		case TAB_ADDED:
			typeStr = "TAB_ADDED";
			break;
		case TAB_REMOVED:
			typeStr = "TAB_REMOVED";
			break;
		case TAB_CHANGED:
			typeStr = "TAB_CHANGED";
			break;
		default:
			typeStr = "unknown type";
		}
		return ("tab=" + tab + "," + typeStr);
	}

}
