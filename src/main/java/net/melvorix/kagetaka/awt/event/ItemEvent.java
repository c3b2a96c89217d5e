/*
 * Item event subclass adding the id ITEM_STATE_USER_CHANGED (3030). paramString prints that id,
 * the item, and SELECTED or DESELECTED; any other id or state shows as unknown type.
 */
package net.melvorix.kagetaka.awt.event;

import java.awt.ItemSelectable;

/**
 * 環境に依存しないアイテムイベント。
 */
public class ItemEvent extends java.awt.event.ItemEvent {

	public static final int ITEM_STATE_USER_CHANGED = 3030;

	public ItemEvent(ItemSelectable source, int id, Object item,
			int stateChange) {
		super(source, id, item, stateChange);
	}

	public String paramString() {

		String typeStr;
		switch (id) {
		case ITEM_STATE_USER_CHANGED:
			typeStr = "ITEM_STATE_USER_CHANGED";
			break;
		default:
			typeStr = "unknown type";
		}
		String stateStr;
		switch (getStateChange()) {
		case SELECTED:
			stateStr = "SELECTED";
			break;
		case DESELECTED:
			stateStr = "DESELECTED";
			break;
		default:
			stateStr = "unknown type";
		}
		return (typeStr + ",item=" + getItem() + ",stateChange=" + stateStr);
	}

}
