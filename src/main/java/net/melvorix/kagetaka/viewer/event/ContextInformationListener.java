/*
 * Three callbacks, one for each ContextInformationEvent id: address, title and status changes.
 */
package net.melvorix.kagetaka.viewer.event;

public interface ContextInformationListener extends ContextListener {
    public void addressChanged(ContextInformationEvent e);
    public void titleChanged(ContextInformationEvent e);
    public void statusChanged(ContextInformationEvent e);
}
