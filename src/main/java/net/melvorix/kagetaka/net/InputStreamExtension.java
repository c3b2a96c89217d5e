/*
 * Lets a stream be handed a StreamMonitor through one setter.
 */
package net.melvorix.kagetaka.net;

public interface InputStreamExtension
{

	public void setStreamMonitor(StreamMonitor monitor);

}
