/*
 * Marks a request as accepted (id 401) or finished (id 402) by a viewer context; the request is
 * kept as given, and the text form always reads its url field, yielding url=<...>.
 */
package net.melvorix.kagetaka.viewer.event;

import net.melvorix.kagetaka.rendering.Request;
import net.melvorix.kagetaka.viewer.ViewerContext;

public class ContextRequestEvent extends ContextEvent {
    public static final int CONTEXT_REQUEST_FIRST = 401;
    public static final int CONTEXT_REQUEST_LAST = 402;
    
    public static final int CONTEXT_REQUEST_ACCEPTED = CONTEXT_REQUEST_FIRST;
    public static final int CONTEXT_REQUEST_DONE = CONTEXT_REQUEST_LAST;
    
    private Request request;
    
    public ContextRequestEvent(ViewerContext context, int id, Request request) {
        super(context, id);
        this.request = request;
    }
    
    public Request getRequest() {
        return request;
    }
    
    public String paramString () {
        return "url=<" + request.url + ">";
    }
}
