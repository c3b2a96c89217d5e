/*
 * Callback pair receiving a ContextFocusEvent when a viewer context gains or loses focus.
 */
package net.melvorix.kagetaka.viewer.event;

public interface ContextFocusListener extends ContextListener {
    public void focusGained(ContextFocusEvent e);
    public void focusLost(ContextFocusEvent e);
}
