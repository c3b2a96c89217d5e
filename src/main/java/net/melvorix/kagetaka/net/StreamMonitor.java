/*
 * Receives byte ranges from a stream, plus an end or stop code taken from the four constants.
 */
package net.melvorix.kagetaka.net;

public interface StreamMonitor
{
	final int END_OF_STREAM = 0;
	final int CLOSE = 1;
	final int ABORT = -1;
	final int ERROR = -2;

	public void pass(byte[] bytes, int offset, int length);
	
	public void pass(int endCode);
	
	public void stop(int stopCode);
}
