package net.melvorix.kagetaka.viewer;

import java.util.Vector;

import net.melvorix.kagetaka.Debug;
import net.melvorix.kagetaka.viewer.event.ContextEvent;

/**
 * The event queue of one viewer window. Contexts post their events here from any thread, holding
 * their own locks, and one daemon thread hands them, in order, to the context's listeners.
 */
class ContextEventManager implements Runnable {

    private Vector queue = new Vector();

    ContextEventManager (int windowNumber) {
        Thread thread = new Thread(this, "ContextEventManager-" + windowNumber);
        thread.setDaemon(true);
        thread.start();
    }

    void dispatch (ContextEvent e) {
        synchronized (queue) {
            queue.addElement(e);
            queue.notify();
        }
    }

    public void run () {
        while (true) {
            ContextEvent e;
            synchronized (queue) {
                while (queue.size() == 0) {
                    try {
                        queue.wait();
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
                e = (ContextEvent)queue.elementAt(0);
                queue.removeElementAt(0);
            }
            // A failing listener is logged, so later events still reach the others.
            try {
                e.getContext().processContextEvent(e);
            } catch (RuntimeException ex) {
                ex.printStackTrace(Debug.err);
            }
        }
    }
}
