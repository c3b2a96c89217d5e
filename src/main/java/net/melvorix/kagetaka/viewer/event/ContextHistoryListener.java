/*
 * Single callback handed a ContextHistoryEvent whenever a context's history changes.
 */
package net.melvorix.kagetaka.viewer.event;

public interface ContextHistoryListener extends ContextListener {
    public void historyChanged(ContextHistoryEvent e);
}
