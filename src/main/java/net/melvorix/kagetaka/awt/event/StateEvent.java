/*
 * Component event carrying an int state under the id STATE_CHANGED (3010). paramString prints the
 * state first, as in state=2,STATE_CHANGED, and any other id as unknown type.
 */
package net.melvorix.kagetaka.awt.event;

import java.awt.Component;
import java.awt.event.ComponentEvent;

/**
 * コンポーネントの状態変化を通知するイベント。
 */
public class StateEvent extends ComponentEvent {

	private static final long serialVersionUID = -2025545748456852899L;

	public static final int STATE_CHANGED = 3010;

	private int state;

	public StateEvent(Component source, int id, int state) {
		super(source, id);
		this.state = state;
	}

	public int getState() {
		return state;
	}

	public String paramString() {

		String typeStr;
		switch (id) {
		case STATE_CHANGED:
			typeStr = "STATE_CHANGED";
			break;
		default:
			typeStr = "unknown type";
		}
		return ("state=" + state + "," + typeStr);
	}

}
