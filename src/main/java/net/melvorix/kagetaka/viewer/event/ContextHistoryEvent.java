/*
 * Signals that a viewer context's history changed, optionally carrying the request involved; FIRST
 * and LAST are equal, so the id range holds the single value 201.
 */
package net.melvorix.kagetaka.viewer.event;

import net.melvorix.kagetaka.rendering.Request;
import net.melvorix.kagetaka.viewer.ViewerContext;

public class ContextHistoryEvent extends ContextEvent {
    public static final int CONTEXT_HISTORY_FIRST = 201;
    public static final int CONTEXT_HISTORY_LAST = 201;
    
    public static final int CONTEXT_HISTORY_CHANGED = CONTEXT_HISTORY_FIRST;
    
    private Request request;

    public ContextHistoryEvent(ViewerContext context, int id, Request request) {
        super(context, id);
        this.request = request;
    }
    
    public Request getRequest() {
        return request;
    }
    
    /**
     * A null request gives an empty string rather than a url entry.
     */
    public String paramString () {
        return (request != null ? "url=<" + request.url + ">" : "");
    }
}
