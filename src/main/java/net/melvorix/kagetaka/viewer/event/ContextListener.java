package net.melvorix.kagetaka.viewer.event;

/**
 * @see net.melvorix.kagetaka.viewer.event.ContextEvent
 * @see net.melvorix.kagetaka.viewer.event.ContextFocusEvent
 * @see net.melvorix.kagetaka.viewer.event.ContextFocusListener
 * @see net.melvorix.kagetaka.viewer.event.ContextHistoryEvent
 * @see net.melvorix.kagetaka.viewer.event.ContextHistoryListener
 * @see net.melvorix.kagetaka.viewer.event.ContextInformationEvent
 * @see net.melvorix.kagetaka.viewer.event.ContextInformationListener
 * @see net.melvorix.kagetaka.viewer.event.ContextRequestEvent
 * @see net.melvorix.kagetaka.viewer.event.ContextRequestListener
 */
public interface ContextListener {
}
