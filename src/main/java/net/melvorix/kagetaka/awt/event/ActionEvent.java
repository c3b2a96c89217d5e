/*
 * Action event subclass adding the id ACTION_USER_PERFORMED (3020). paramString names only that
 * id, so every other id, the standard AWT ones included, prints as unknown type.
 */
package net.melvorix.kagetaka.awt.event;

/**
 * 環境に依存しないアクションイベント。
 */
public class ActionEvent extends java.awt.event.ActionEvent {

	public static final int ACTION_USER_PERFORMED = 3020;

	public ActionEvent(Object source, int id, String command) {
		super(source, id, command);
	}

	public ActionEvent(Object source, int id, String command, int modifiers) {
		super(source, id, command, modifiers);
	}

	public String paramString() {

		String typeStr;
		switch (id) {
		case ACTION_USER_PERFORMED:
			typeStr = "ACTION_USER_PERFORMED";
			break;
		default:
			typeStr = "unknown type";
		}
		return (typeStr + ",cmd=" + getActionCommand());
	}

}
