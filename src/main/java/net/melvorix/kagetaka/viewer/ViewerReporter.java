package net.melvorix.kagetaka.viewer;

import net.melvorix.kagetaka.Debug;
import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.rendering.Request;

/**
 * Reporter of one tab, shared by its frames. Status messages (function 3) of the tab's own
 * contents go to its status line; every report at or above the "report.level" option is logged.
 */
class ViewerReporter implements Reporter {

    private static final int FUNCTION_STATUS = 3;

    private HawkViewer viewer;
    private ViewerContext context;

    ViewerReporter (HawkViewer viewer, ViewerContext context) {
        this.viewer = viewer;
        this.context = context;
    }

    public void report (int category, int level, int function, Content content,
                        int line, int column, String source, String message) {
        // Content of another tab, such as a download started here, does not take the status.
        if (function == FUNCTION_STATUS &&
            (content == null || context.containsRequest(content))) {
            context.setStatus(message);
        }
        if (isReported(category, level)) {
            Debug.out.println("[" + source + ":" + category + ":" + level + "] " +
                              (content != null ? content.url + "(" + line + "," + column + ") " : "") +
                              message);
        }
    }

    public void report (Throwable throwable, Request request) {
        Debug.out.println(request != null ? "[" + request.url + "]" : "[?]");
        throwable.printStackTrace(Debug.out);
    }

    public boolean isReported (int category, int level) {
        return level >= viewer.getOption().getPropertyInteger("report.level", WARNING);
    }
}
