/*
 * Empty abstract base that marks viewer events as serializable.
 */
package net.melvorix.kagetaka.viewer;

import java.io.Serializable;

public abstract class ViewerEvent implements Serializable {
}
