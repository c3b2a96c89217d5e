/*
 * Checked exception with a message and an optional replacement value; the two-argument form marks
 * a replacement present even when it is null.
 */
package net.melvorix.kagetaka.viewer.option;

public class InvalidValueException extends Exception {
    private boolean reset;
    private Object newValue;

	public InvalidValueException(String s) {
		this(s, false, null);
	}
	public InvalidValueException(String s, Object newValue) {
		this(s, true, newValue);
	}
	public InvalidValueException(String s, boolean reset, Object newValue) {
		super(s);
		this.reset = reset;
		this.newValue = newValue;
	}

	boolean hasNewValue() {
		return this.reset;
	}

	Object getNewValue() {
		return this.newValue;
	}
}
