/*
 * Keeps any number of context listeners in one field: two listeners become a node holding both, so
 * a chain is a binary tree whose leaves are the real listeners. The four typed add and remove
 * methods cast to ContextListener, call the private untyped pair and cast back. The cast back
 * holds because a node implements all four listener interfaces. Each event method passes the event
 * to a and then to b, so listeners get events in the order they were added; add(add(l1, l2), l3)
 * gives ((l1, l2), l3), and events reach l1, l2, l3.
 */
package net.melvorix.kagetaka.viewer;

import net.melvorix.kagetaka.viewer.event.ContextFocusEvent;
import net.melvorix.kagetaka.viewer.event.ContextFocusListener;
import net.melvorix.kagetaka.viewer.event.ContextHistoryEvent;
import net.melvorix.kagetaka.viewer.event.ContextHistoryListener;
import net.melvorix.kagetaka.viewer.event.ContextInformationEvent;
import net.melvorix.kagetaka.viewer.event.ContextInformationListener;
import net.melvorix.kagetaka.viewer.event.ContextListener;
import net.melvorix.kagetaka.viewer.event.ContextRequestEvent;
import net.melvorix.kagetaka.viewer.event.ContextRequestListener;

/**
 * Chains context listeners the way java.awt.AWTEventMulticaster does: a null listener is no
 * listener, one listener is kept as is, and more become a tree of multicasters.
 */
final class ContextEventMulticaster
    implements ContextFocusListener, ContextHistoryListener,
               ContextInformationListener, ContextRequestListener {

    /**
     * Never null: add returns the other argument instead of building a node when either side is
     * null.
     */
    private final ContextListener a, b;

    private ContextEventMulticaster (ContextListener a, ContextListener b) {
        this.a = a;
        this.b = b;
    }

    /**
     * The casts hold because a node is only built from two listeners of the same typed add, and a
     * node itself implements every listener interface.
     */
    public void focusGained (ContextFocusEvent e) {
        ((ContextFocusListener)a).focusGained(e);
        ((ContextFocusListener)b).focusGained(e);
    }

    public void focusLost (ContextFocusEvent e) {
        ((ContextFocusListener)a).focusLost(e);
        ((ContextFocusListener)b).focusLost(e);
    }

    public void historyChanged (ContextHistoryEvent e) {
        ((ContextHistoryListener)a).historyChanged(e);
        ((ContextHistoryListener)b).historyChanged(e);
    }

    public void addressChanged (ContextInformationEvent e) {
        ((ContextInformationListener)a).addressChanged(e);
        ((ContextInformationListener)b).addressChanged(e);
    }

    public void titleChanged (ContextInformationEvent e) {
        ((ContextInformationListener)a).titleChanged(e);
        ((ContextInformationListener)b).titleChanged(e);
    }

    public void statusChanged (ContextInformationEvent e) {
        ((ContextInformationListener)a).statusChanged(e);
        ((ContextInformationListener)b).statusChanged(e);
    }

    public void requestAccepted (ContextRequestEvent e) {
        ((ContextRequestListener)a).requestAccepted(e);
        ((ContextRequestListener)b).requestAccepted(e);
    }

    public void requestDone (ContextRequestEvent e) {
        ((ContextRequestListener)a).requestDone(e);
        ((ContextRequestListener)b).requestDone(e);
    }

    static ContextFocusListener add (ContextFocusListener a, ContextFocusListener b) {
        return (ContextFocusListener)add((ContextListener)a, (ContextListener)b);
    }

    static ContextHistoryListener add (ContextHistoryListener a, ContextHistoryListener b) {
        return (ContextHistoryListener)add((ContextListener)a, (ContextListener)b);
    }

    static ContextInformationListener add (ContextInformationListener a, ContextInformationListener b) {
        return (ContextInformationListener)add((ContextListener)a, (ContextListener)b);
    }

    static ContextRequestListener add (ContextRequestListener a, ContextRequestListener b) {
        return (ContextRequestListener)add((ContextListener)a, (ContextListener)b);
    }

    static ContextFocusListener remove (ContextFocusListener l, ContextFocusListener old) {
        return (ContextFocusListener)remove((ContextListener)l, (ContextListener)old);
    }

    static ContextHistoryListener remove (ContextHistoryListener l, ContextHistoryListener old) {
        return (ContextHistoryListener)remove((ContextListener)l, (ContextListener)old);
    }

    static ContextInformationListener remove (ContextInformationListener l, ContextInformationListener old) {
        return (ContextInformationListener)remove((ContextListener)l, (ContextListener)old);
    }

    static ContextRequestListener remove (ContextRequestListener l, ContextRequestListener old) {
        return (ContextRequestListener)remove((ContextListener)l, (ContextListener)old);
    }

    /**
     * With a null side, the other side is returned as is, so add(null, l) is l itself with no node
     * around it.
     */
    private static ContextListener add (ContextListener a, ContextListener b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return new ContextEventMulticaster(a, b);
    }

    /**
     * Removes one occurrence of old from the chain l and returns what is left.
     */
    private static ContextListener remove (ContextListener l, ContextListener old) {
        // Identity, not equals, decides a match, so only the very object that was added can be
        // removed.
        if (l == old || l == null) {
            return null;
        }
        // A single listener that is not old is kept.
        if (!(l instanceof ContextEventMulticaster)) {
            return l;
        }
        ContextEventMulticaster m = (ContextEventMulticaster)l;
        // When old is a direct child, the node collapses to its other child instead of keeping a
        // node with a null side.
        if (old == m.a) {
            return m.b;
        }
        if (old == m.b) {
            return m.a;
        }
        // Otherwise both subtrees are searched. Removing y from ((x, y), z) gives a2 = x and b2 =
        // z, and add(x, z) builds a new node (x, z).
        ContextListener a2 = remove(m.a, old);
        ContextListener b2 = remove(m.b, old);
        // When neither subtree changed, the same node is returned, so a chain without old is kept
        // as the identical object.
        if (a2 == m.a && b2 == m.b) {
            return m;
        }
        return add(a2, b2);
    }
}
