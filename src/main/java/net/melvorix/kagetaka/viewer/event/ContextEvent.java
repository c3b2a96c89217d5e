package net.melvorix.kagetaka.viewer.event;

import net.melvorix.kagetaka.viewer.ViewerContext;
import net.melvorix.kagetaka.viewer.ViewerEvent;

/**
 * Base of the events a context sends to its listeners: the context it comes from and an id from
 * one of the subclasses' ranges.
 */
public abstract class ContextEvent extends ViewerEvent {
    private transient ViewerContext context;
    private int id;

    public ContextEvent(ViewerContext context, int id) {
        this.context = context;
        this.id = id;
    }

    public ViewerContext getContext() {
        return context;
    }

    public int getID() {
        return id;
    }

    public String paramString () {
        return "";
    }

    public String toString () {
        return getClass().getName() + "[id=" + id + "," + paramString() + "]";
    }
}
