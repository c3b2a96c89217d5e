/*
 * Builds an SSLManager for a viewer option set; SSLManager creates implementations reflectively,
 * so they need a public no-argument constructor.
 */
package net.melvorix.kagetaka.viewer;

import net.melvorix.kagetaka.viewer.option.ViewerOption;

public interface SSLManagerFactory {
	public SSLManager create(final ViewerOption option);
}
