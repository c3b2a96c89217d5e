/*
 * Adjustment event subclass adding the id ADJUSTMENT_VALUE_USER_CHANGED (3040). Its paramString
 * names that id and the standard adjustment types.
 */
package net.melvorix.kagetaka.awt.event;

import java.awt.Adjustable;

/**
 * 環境に依存しないアジャスタイベント。
 */
public class AdjustmentEvent extends java.awt.event.AdjustmentEvent {

	public static final int ADJUSTMENT_VALUE_USER_CHANGED = 3040;

	public AdjustmentEvent(Adjustable source, int id, int type, int value) {
		super(source, id, type, value);
	}

	public String paramString() {

		String typeStr;
		switch (id) {
		case ADJUSTMENT_VALUE_USER_CHANGED:
			typeStr = "ADJUSTMENT_VALUE_USER_CHANGED";
			break;
		default:
			typeStr = "unknown type";
		}
		// Maps the adjustment type to its name, with any other value shown as unknown type. The
		// value follows it, so UNIT_INCREMENT with value 5 ends in
		// ",adjType=UNIT_INCREMENT,value=5".
		String adjTypeStr;
		switch (getAdjustmentType()) {
		case UNIT_INCREMENT:
			adjTypeStr = "UNIT_INCREMENT";
			break;
		case UNIT_DECREMENT:
			adjTypeStr = "UNIT_DECREMENT";
			break;
		case BLOCK_DECREMENT:
			adjTypeStr = "BLOCK_DECREMENT";
			break;
		case BLOCK_INCREMENT:
			adjTypeStr = "BLOCK_INCREMENT";
			break;
		case TRACK:
			adjTypeStr = "TRACK";
			break;
		default:
			adjTypeStr = "unknown type";
		}
		return (typeStr + ",adjType=" + adjTypeStr + ",value=" + getValue());
	}

}
