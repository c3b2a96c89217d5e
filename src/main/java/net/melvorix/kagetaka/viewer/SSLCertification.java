/*
 * Something that displays itself for a given AWT frame; SSLManager returns one per connection.
 */
package net.melvorix.kagetaka.viewer;

import java.awt.Frame;

public interface SSLCertification {
	public void show(final Frame frame);
}
