/*
 * Callback that receives a new long total through changeLength.
 */
package net.melvorix.kagetaka.io;

public interface CounterListener {
	public abstract void changeLength(long total);
}
