/*
 * Reports a change of a context's address, title or status (ids 301, 302, 303), with the new value
 * held as an untyped Object.
 */
package net.melvorix.kagetaka.viewer.event;

import net.melvorix.kagetaka.viewer.ViewerContext;

public class ContextInformationEvent extends ContextEvent {
    public static final int CONTEXT_INFORMATION_FIRST = 301;
    public static final int CONTEXT_INFORMATION_LAST = 303;
    
    public static final int CONTEXT_INFORMATION_ADDRESS = CONTEXT_INFORMATION_FIRST;
    public static final int CONTEXT_INFORMATION_TITLE = 302;
    public static final int CONTEXT_INFORMATION_STATUS = 303;

    private Object data;
    
    public ContextInformationEvent(ViewerContext context, int id, Object data) {
        super(context, id);
        this.data = data;
    }
    
    public Object getData() {
        return data;
    }
    
    /**
     * The id picks the label, so id 302 with data "Home" gives title=<Home>; null data prints as
     * null, and any id outside 301 to 303 gives an empty string.
     */
    public String paramString () {
        switch (getID()) {
        case CONTEXT_INFORMATION_ADDRESS:
            return "address=<" + data + ">";
        case CONTEXT_INFORMATION_TITLE:
            return "title=<" + data + ">";
        case CONTEXT_INFORMATION_STATUS:
            return "status=<" + data + ">";
        }
        return "";
    }
}
