/*
 * Callback that reports whether it is active and receives drop messages as Strings.
 */
package net.melvorix.kagetaka.java2;

public interface DnDListener {
	boolean isActive();
	void drop(String message);
}
