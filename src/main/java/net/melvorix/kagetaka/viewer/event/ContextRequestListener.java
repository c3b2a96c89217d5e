/*
 * Receives ContextRequestEvent callbacks when a context accepts or finishes a request.
 */
package net.melvorix.kagetaka.viewer.event;

public interface ContextRequestListener extends ContextListener {
    public void requestAccepted(ContextRequestEvent e);
    public void requestDone(ContextRequestEvent e);
}
