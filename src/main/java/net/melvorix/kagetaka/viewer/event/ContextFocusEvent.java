/*
 * Describes a viewer context gaining (id 101) or losing (id 102) focus. It carries whether the
 * context is still loading and the request the context holds, which may be null.
 */
package net.melvorix.kagetaka.viewer.event;

import net.melvorix.kagetaka.rendering.Request;
import net.melvorix.kagetaka.viewer.ViewerContext;

public class ContextFocusEvent extends ContextEvent {
    public static final int CONTEXT_FOCUS_FIRST = 101;
    public static final int CONTEXT_FOCUS_LAST = 102;

    public static final int CONTEXT_FOCUS_GAINED = CONTEXT_FOCUS_FIRST;
    public static final int CONTEXT_FOCUS_LOST = CONTEXT_FOCUS_LAST;
    
    private boolean isLoading;
    private Request request;
    
    public ContextFocusEvent(ViewerContext context, int id, boolean isLoading, Request request) {
        super(context, id);
        this.isLoading = isLoading;
        this.request = request;
    }
    
    public boolean isLoading() {
        return isLoading;
    }
    
    public Request getRequest() {
        return request;
    }
    
    /**
     * Yields url=<...>,loading=true when a request is present, or just loading=false when the
     * request is null.
     */
    public String paramString () {
        return (request != null ?
                    "url=<" + request.url + ">," : "") +
               "loading=" + isLoading;
    }
}
