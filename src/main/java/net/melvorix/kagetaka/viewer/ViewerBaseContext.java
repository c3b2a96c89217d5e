/*
 * Runs one browser-style view, a whole window or one frame of a frameset, and links such views
 * into a tree whose root has no parent context. Each context owns its own Connector, HawkEngine
 * and ViewerPanel. Engine progress arrives through ViewerEngineListener, and panel actions arrive
 * through ViewerPanelListener, which sends navigation to the root. Every context in the tree
 * shares the root's lock and reporter. The hook methods near the end forward titles, status,
 * history and loading state upward to the root or the parent. Each load keeps the request being
 * fetched apart from the request on screen, so callbacks from a replaced load are ignored.
 */
package net.melvorix.kagetaka.viewer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.awt.MessageBox;
import net.melvorix.kagetaka.awt.TabPanel;
import net.melvorix.kagetaka.awt.panel.PanelListener;
import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Document;
import net.melvorix.kagetaka.rendering.EngineListener;
import net.melvorix.kagetaka.rendering.FormItem;
import net.melvorix.kagetaka.rendering.FrameItem;
import net.melvorix.kagetaka.rendering.HawkContext;
import net.melvorix.kagetaka.rendering.HawkEngine;
import net.melvorix.kagetaka.rendering.ItemMap;
import net.melvorix.kagetaka.rendering.Option;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.rendering.Request;
import net.melvorix.kagetaka.util.StringUtils;
import net.melvorix.kagetaka.viewer.download.Download;
import net.melvorix.kagetaka.viewer.history.History;
import net.melvorix.kagetaka.viewer.history.HistoryManager;
import net.melvorix.kagetaka.viewer.option.ViewerOption;

public class ViewerBaseContext
    implements HawkContext
{
    /**
     * Bundle name passed to Resource.getMessage by getMessage for this viewer's dialog and
     * profiling texts.
     */
    private static final String RESOURCE = "net.melvorix.kagetaka.viewer.Resources";
    private static final String TARGET_BLANK  = "_blank";
    private static final String TARGET_SELF   = "_self";
    private static final String TARGET_TOP    = "_top";
    private static final String TARGET_PARENT = "_parent";

    /**
     * Static table shared by all contexts in which only the keys matter; each constructor call
     * re-adds the configured protocols, and since put replaces, repeats are harmless; openHawk
     * rejects any URL protocol missing here.
     */
    private static Hashtable supportProtocol = new Hashtable();

    HawkViewer    viewer;
    private String tag;
    private String name;
    private ViewerContext rootContext;
    private ViewerBaseContext parentContext;
    private ViewerReporter    reporter;
    private ViewerOption      option;
    private LocalizedOption   localizedOption;

    private HistoryManager    historyManager;
    private Connector         connector;
    private HawkEngine        hawkEngine;
    private ViewerPanel       viewerPanel;
    private Vector            contexts;
    private EngineListener    engineListener;

    private TabPanel.Tab      tab;

    /**
     * loadRequest is the request most recently handed to the engine, and engine callbacks compare
     * against it; viewRequest is the request currently shown, set only in moveRequest.
     */
    Request   loadRequest;
    Request   viewRequest;
    /**
     * True when the current load should be passed through requestAccepted and recorded in history
     * by moveRequest.
     */
    private boolean   notifyRequest;
    /**
     * Set only when rendering stops without error and cleared when rendering starts; load's
     * same-document shortcut needs it.
     */
    private boolean   loadCompleted;
    /**
     * True once the scroll position for the current view has been applied, which makes further
     * movePosition calls do nothing until moveRequest clears it.
     */
    private boolean   viewMoved;
    private History   viewHistory;

    /**
     * rootFrameItem is set while this context shows a frameset; curFrameItem is the frame this
     * context fills in its parent's frameset, null for a top-level view.
     */
    private FrameItem rootFrameItem;
    private FrameItem curFrameItem;

    private long profConnectStart;
    private long profRenderStart;

    /**
     * One lock object per tree: the root creates it and every sub-context shares it, so all
     * loading state of the tree changes under one monitor.
     */
    Object          lock;
    private boolean isOneselfLoading;
    private boolean areChildrenLoading;

    /**
     * With no parent, this is cast to ViewerContext, so a parentless context must be a
     * ViewerContext; sub-contexts instead share the root's reporter and lock. The engine and panel
     * are given this context and are wired to the inner listeners before the constructor returns.
     */
    ViewerBaseContext (HawkViewer viewer, String tag, String name,
                       int scrollbarMode,
                       ViewerBaseContext parentContext, FrameItem frameItem) {
        // Protocol names in the config message may be separated by commas, semicolons or spaces.
        StringTokenizer st = new StringTokenizer
            (Resource.getMessage("config.support.protocol", null),
             ",; ");
        while (st.hasMoreTokens()) {
            supportProtocol.put(st.nextToken(), "");
        }

        this.viewer = viewer;
        this.tag    = tag;
        this.name   = name;
        ViewerContext vc;
        if (parentContext != null) {
            vc = parentContext.rootContext;
            rootContext         = vc;
            this.parentContext  = parentContext;
            this.reporter       = (ViewerReporter)vc.getReporter();
            this.lock           = vc.lock;
        } else {
            vc = (ViewerContext)this;
            rootContext         = vc;
            this.parentContext  = null;
            this.reporter       = new ViewerReporter(viewer, vc);
            this.lock           = new Object();
        }
        this.curFrameItem   = frameItem;
        option           = viewer.getOption();
        localizedOption  = new LocalizedOption(option);
        historyManager   = option.getHistoryManager();
        connector        = new Connector(viewer, option, reporter);
        hawkEngine       = new HawkEngine((HawkContext)this);
        viewerPanel      = new ViewerPanel(this, option, scrollbarMode,
                                           viewer.getDnDListener());
        engineListener   = new ViewerEngineListener();
        hawkEngine.setEngineListener(engineListener);
        viewerPanel.setPanelListener(new ViewerPanelListener());
    }

    public String getTag () {
        return tag;
    }

    TabPanel.Tab getTab () {
        return tab;
    }

    void setTab (TabPanel.Tab tab) {
        this.tab = tab;
    }

    /**
     * With notify set, the request first goes through requestAccepted, which may return a
     * replacement. The shortcut skips fetching when the last load finished, the request carries no
     * POST data, getUseCache() is at least 2, this is not a frameset or RequestSet, and
     * StringUtils.sameFile accepts the shown content URL and the new URL while the two differ. In
     * that case the shown document's state is copied into the new request and only the address,
     * history and scroll position change. loadCompleted being true implies viewRequest has been
     * set, so it is not null here.
     */
    void load (Request request, boolean notify) {
        synchronized (lock) {
            notifyRequest = notify;
            if (notify) {
                request = requestAccepted(request);
            }

            loadRequest = request;
            if (loadCompleted && request.postData == null &&
                viewRequest != request &&
                request.getUseCache() >= 2 &&
                contexts == null &&
                !(request instanceof RequestSet) &&
                !viewRequest.getContentURL().equals(request.url) &&
                StringUtils.sameFile(viewRequest.getContentURL(), request.url)) {
                request.copyFrom(viewRequest);
                moveRequest(request);
                movePosition(true);
                setStatus(Resource.getMessage("engine.status.load.complete",
                                              null));
                return;
            }

            // Loading is flagged before the engine starts so that the parent and root see the busy
            // state at once.
            loadStatusChangedForOneself(true);
            hawkEngine.load(request);
        }
    }

    Request getRequest () {
        return viewRequest;
    }

    /**
     * Searches the pending request of this context and then each sub-context depth-first, all
     * under the shared lock.
     */
    boolean containsRequest (Content content) {
        synchronized (lock) {
            Request request = loadRequest;
            if (request != null && request.contains(content)) {
                return true;
            }
    
            if (contexts == null) {
                return false;
            }
    
            for (Enumeration e = contexts.elements(); e.hasMoreElements();) {
                if (((ViewerBaseContext)e.nextElement())
                    .containsRequest(content)) {
                    return true;
                }
            }
            
            return false;
        }
    }

    /**
     * Returns an empty string when nothing is shown yet or the document has no title.
     */
    String getTitle () {
        if (viewRequest == null) {
            return "";
        }

        String title = viewRequest.getDocument().getTitle();
        return (title != null ? title : "");
    }

    URL getURL () {
        return (viewRequest != null ? viewRequest.url : null);
    }

    Component getComponent () {
        return viewerPanel;
    }

    FrameItem getFrameItem () {
        return curFrameItem;
    }

    /**
     * Full teardown: this context's engine and shown request as well as every sub-context.
     */
    void dispose () {
        dispose(true);
    }

    /**
     * Stops this engine first, then each sub-context recursively.
     */
    void stop () {
        hawkEngine.stop();
        if (contexts == null) {
            return;
        }
        for (Enumeration e = contexts.elements(); e.hasMoreElements(); ) {
            ((ViewerBaseContext)e.nextElement()).stop();
        }
    }

    /**
     * Depth-first search by frame name with an exact, case-sensitive match; the first match loads
     * with notify on and ends the search.
     */
    boolean searchAndLoad (Request request) {
        if (name != null && name.compareTo(request.target) == 0) {
            load(request, true);
            return true;
        }
        if (contexts != null) {
            for (Enumeration e = contexts.elements(); e.hasMoreElements();) {
                ViewerBaseContext context = (ViewerBaseContext)e.nextElement();
                if (context.searchAndLoad(request)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Snapshots the current frameset as a RequestSet.Frameset, or returns null when this context
     * is not showing a frameset. One enumeration over contexts is consumed across the whole
     * recursion, in the order createSubContext added them.
     */
    RequestSet.Frameset getRequestSetItem () {
        if (rootFrameItem == null) {
            return null;
        }
        return getRequesetSetItemFrameset(rootFrameItem.getItems(),
                                          contexts.elements());
    }

    /**
     * Walks the grid row by row; a cell with children recurses with the same enumeration, and a
     * leaf takes the next sub-context. For example [[A, B]] where B holds [[C],[D]] takes contexts
     * for A, C and D in that order, three in all.
     */
    private RequestSet.Frameset
        getRequesetSetItemFrameset (FrameItem[][] items, Enumeration contextEnum) {
        RequestSet.Frame[][] frames = new RequestSet.Frame[items.length][];
        for (int i = 0; i < items.length; i++) {
            frames[i] = new RequestSet.Frame[items[i].length];
            for (int j = 0; j < items[i].length; j++) {
                FrameItem[][] children;
                frames[i][j] = (((children = items[i][j].getItems()) != null) ?
                                getRequesetSetItemFrameset(children, contextEnum) : 
                                ((ViewerBaseContext)contextEnum.nextElement())
                                .getRequesetSetItemFrame());
            }
        }
        // A pending RequestSet is unwrapped to its frameset's own request so that the snapshot
        // records the page that defined the frameset.
        return new RequestSet.Frameset(rootFrameItem,
                                       loadRequest instanceof RequestSet ? 
                                       ((RequestSet)loadRequest).getFrameset().request : loadRequest,
                                       frames);
    }
    
    /**
     * Loads each leaf frame into the next sub-context, nested framesets walked the way
     * getRequesetSetItemFrameset builds them. Returns the index after the last context used.
     */
    private int loadFrames (RequestSet.Frame[][] frames, int index, boolean reload) {
        for (int i = 0; i < frames.length; i++) {
            for (int j = 0; j < frames[i].length; j++) {
                RequestSet.Frame frame = frames[i][j];
                if (frame instanceof RequestSet.Frameset) {
                    index = loadFrames(((RequestSet.Frameset)frame).frames, index, reload);
                    continue;
                }
                ViewerBaseContext c =
                    (ViewerBaseContext)contexts.elementAt(index++);
                // Unless reloading, a frame whose shown request is already the wanted one is left
                // alone.
                if (reload || c.viewRequest != frame.request) {
                    c.load(frame.request, false);
                }
            }
        }
        return index;
    }

    /**
     * A child that itself shows a frameset is stored as a RequestSet of its pending request plus
     * its own snapshot; a plain frame stores just its pending request; a context that is neither
     * yields null.
     */
    private RequestSet.Frame getRequesetSetItemFrame () {
        if (rootFrameItem != null) {
            return new RequestSet.Frame(curFrameItem,
                                        new RequestSet(loadRequest,
                                                       getRequestSetItem()));
        } else if (curFrameItem != null) {
            return new RequestSet.Frame(curFrameItem, loadRequest);
        }
        return null;
    }

    /**
     * Requires contexts to exist, which setupPanel with a root item arranges. Tags number children
     * by position, so the tag "w" gives "w-0", then "w-1"; the child's panel is nested inside this
     * panel.
     */
    ViewerBaseContext createSubContext (FrameItem item) {
        String newTag = new StringBuffer().append(tag).append("-")
            .append(contexts.size()).toString();
        ViewerBaseContext c =
            new ViewerBaseContext(viewer, newTag, item.getName(),
                                  item.getScrolling(), this, item);
        contexts.addElement(c);
        viewerPanel.add(c.viewerPanel);
        return c;
    }

    /**
     * Drops only the sub-contexts and keeps this context's own engine and request.
     */
    void removeAllSubContexts () {
        dispose(false);
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // Hawk Context
    //

    public Reporter getReporter () {
        return (Reporter)reporter;
    }

    public Toolkit getToolkit () {
        return viewerPanel.getToolkit();
    }

    /**
     * The protocol check runs before any targeting, so a rejected URL is only reported in a dialog
     * and never loaded. Only openMode 0 gets target resolution; any other mode goes straight to
     * viewer.open.
     */
    public void openHawk (Request request) {
        String protocol = request.url.getProtocol();
        if (!supportProtocol.containsKey(protocol)) {
            MessageBox.show
                (viewer, getMessage("message.unknownprotocol.text",
                                    new String[] { protocol }),
                 getMessage("message.unknownprotocol.title", null),
                 65536);
            return;
        }

        if (request.openMode == 0) {
            synchronized (lock) {
                ViewerBaseContext loadContext;
                if (request.target == null) {
                    loadContext = this;
                } else {
                    // Target keywords are matched without regard to case, while searchAndLoad
                    // matches frame names exactly.
                    String targetLC = request.target.toLowerCase();
                    // _blank drops the target and hands the request to viewer.open with mode 2.
                    if (TARGET_BLANK.compareTo(targetLC) == 0) {
                        loadContext = null;
                        request = new Request(request.url, request.postData,
                                              request.referer, null,
                                              2,
                                              request.getUseCache());
                    } else if (TARGET_SELF.compareTo(targetLC) == 0) {
                        loadContext = this;
                        request = new Request(request.url, request.postData,
                                              request.referer, null,
                                              0,
                                              request.getUseCache());
                    } else if (TARGET_TOP.compareTo(targetLC) == 0) {
                        loadContext  = rootContext;
                        request = new Request(request.url, request.postData,
                                              request.referer, null,
                                              0,
                                              request.getUseCache());
                    } else if (TARGET_PARENT.compareTo(targetLC) == 0) {
                        // On the root, parentContext is null, so _parent falls through to
                        // viewer.open with mode 0.
                        loadContext  = parentContext;
                        request = new Request(request.url, request.postData,
                                              request.referer, null,
                                              0,
                                              request.getUseCache());
                    } else {
                        // The search starts at the root, so any frame in the window, this one
                        // included, can take the request.
                        if (rootContext.searchAndLoad(request)) {
                            return;
                        }
                        // create new window
                        loadContext = null;
                        // An unknown name keeps its target so that the new window carries that
                        // name.
                        request = new Request(request.url, request.postData,
                                              request.referer, request.target,
                                              2,
                                              request.getUseCache());
                    }
                }
                if (loadContext != null) {
                    loadContext.load(request, true);
                    return;
                }
            }
        }
        viewer.open(request);
    }

    public Content getContent (Request request)
        throws IOException, InterruptedException {
        return connector.getContent(request);
    }
    
    public void download (Content content) {
        Download.show(viewer, option, content, null);
        setStatus(null);
    }

    public Image createImage (int width, int height) {
        return viewerPanel.createImage(width, height);
    }

    public MediaTracker getMediaTracker () {
        return viewerPanel.getMediaTracker();
    }

    /**
     * An index of -1 also retries the non-forced scroll restore, since a saved position or anchor
     * may only become reachable once the layout has grown.
     */
    public int setImage (int index, int reason, int tag,
                         Image image, int width, int height, ItemMap itemMap) {
        int newIndex = viewerPanel.setImage(index, reason, tag, image, width, height, itemMap);
        if (index == -1) {
            synchronized (lock) {
                movePosition(false);
            }
        }
        return newIndex;
    }

    public void addFormItem (FormItem item) {
        viewerPanel.addFormItem(item);
    }

    public void setupPanel (Document document) {
        setupPanel(document, null);
    }

    /**
     * Existing sub-contexts are dropped first. A Frameset root is stored as its frameItem so that
     * renderingStarted can tell whether a later RequestSet uses the same layout. viewHistory must
     * already be set, which moveRequest does before renderingStarted calls this. The fresh
     * contexts vector is what lets createSubContext add frames during panel setup.
     */
    public void setupPanel (Document document, FrameItem rootItem) {
        synchronized (lock) {
            if (contexts != null) {
                dispose(false);
            }

            rootFrameItem = (rootItem instanceof RequestSet.Frameset ? 
                             ((RequestSet.Frameset)rootItem).frameItem :
                             rootItem);
            String title = document.getTitle();
            viewHistory.setTitle(title);
            titleChanged(title);
    
            if (rootItem == null) {
                viewerPanel.setup(document);
            } else {
                contexts = new Vector();
                viewerPanel.setup(viewRequest, document, rootItem);
            }
        }
    }

    public void commitPanel (Document document, int tag) {
        viewerPanel.commit(document, tag);
    }

    public void repaint (int x, int y, int width, int height) {
        viewerPanel.repaintScreen(x, y, width, height);
    }

    /**
     * A permanent status update, unforced; setTemporaryStatus differs only in passing false for
     * permanence.
     */
    public void setStatus (String status) {
        statusChanged(status, true, false);
    }

    public void setTemporaryStatus (String status) {
        statusChanged(status, false, false);
    }

    public Dimension getViewportSize (boolean def) {
        return viewerPanel.getViewportSize(def);
    }

    public Option getOption () {
        return (Option)localizedOption;
    }

    /**
     * History lookups are keyed on the URL's full string form.
     */
    public boolean haveEverVisited (URL url) {
        return historyManager.contains(url.toString());
    }

    public void setCookie (String value, URL url) {
        connector.setCookie(value, url);
    }

    /**
     * Navigation and stop actions go to the root so that they act on the whole window, while
     * reload availability and redraws stay per context.
     */
    private final class ViewerPanelListener
        implements PanelListener {

        public void openHawk (Request request) {
            ViewerBaseContext.this.openHawk(request);
        }

        public void back () {
            rootContext.back(1);
        }

        public boolean canBack () {
            return rootContext.canBack();
        }

        public void forward () {
            rootContext.forward(1);
        }

        public boolean canForward () {
            return rootContext.canForward();
        }

        public void reload (int mode) {
            rootContext.reload(mode);
        }

        public boolean canReload () {
            return viewRequest != null;
        }

        public void stop () {
            rootContext.stop();
        }

        public boolean canStop () {
            return rootContext.canStop();
        }

        public void screenResized (int tag) {
            hawkEngine.redraw(tag);
        }
    }

    /**
     * Each rendering callback returns early unless its request is still loadRequest, so events
     * from a replaced load change nothing.
     */
    private final class ViewerEngineListener
        implements net.melvorix.kagetaka.rendering.EngineListener {

        public void connecting (Request request) {
            profConnectStart = System.currentTimeMillis();
        }

        public void connected (Request request, boolean noerror) {
        }

        public void renderingSkipped (Request request) {
            synchronized (lock) {
                if (loadRequest != request) {
                    return;
                }
                loadStatusChangedForOneself(false);
            }
        }

        /**
         * moveRequest must run before setupPanel, because setupPanel writes the title into the
         * viewHistory that moveRequest sets. A RequestSet with a new layout rebuilds the panel;
         * with the same layout, loadFrames reloads only the frames that differ. The reload flag is
         * cleared afterward so that a later reuse of the set does not force reloads.
         */
        public void renderingStarted (Request request) {
            synchronized (lock) {
                if (loadRequest != request) {
                    return;
                }
                
                loadCompleted = false;

                moveRequest(request);
                viewerPanel.requestFocus();
    
                if (request instanceof RequestSet) {
                    RequestSet requestSet = (RequestSet)request;
                    RequestSet.Frameset frameset = requestSet.getFrameset();
                    if (frameset.frameItem != rootFrameItem) {
                        setupPanel(frameset.request.getDocument(), frameset);
                    } else {
                        loadFrames(frameset.frames, 0, requestSet.isReload());
                    }
                    requestSet.setReload(false);
                }
            }
            profRenderStart = System.currentTimeMillis();
        }
        
        public void renderingStopped (Request request, boolean noerror) {
            synchronized (lock) {
                if (loadRequest != request) {
                    return;
                }

                if (noerror) {
                    loadCompleted = true;
                }
                // The forced scroll restore here applies a saved position even after the user has
                // scrolled during loading.
                loadStatusChangedForOneself(false);
                movePosition(true);
            }

            long now = System.currentTimeMillis();
            // Reports two durations measured from the same moment. For example, connecting at 1000
            // ms, rendering from 1300 ms and stopping at 2000 ms reports 1000 and 700.
            reporter.report(601,
                            9, 0,
                            request.getDocument().content, 0, 0,
                            "TIME",
                            getMessage("prof.loadtime",
                                       new Object[] {
                                           new Long(now - profConnectStart),
                                           new Long(now - profRenderStart)
                                       }));
        }

        /**
         * Follows the refresh only while its base page is still the one shown.
         */
        public void refresh (Request base, Request request) {
            synchronized (lock) {
                if (viewRequest != base) {
                    return;
                }
                load(request, true);
            }
        }
    }

    /**
     * The outgoing view keeps its scroll position for later back or forward. A RequestSet is shown
     * through its frameset request, and the old request is cleaned up only when it is actually
     * replaced. The history entry is flagged as top-level only for the root. History is recorded
     * only for notified loads.
     */
    private void moveRequest (Request request) {
        if (viewRequest != null) {
            viewRequest.save(viewerPanel.getScrollPosition());
        }

        Request r = (request instanceof RequestSet ?
                     ((RequestSet)request).getFrameset().request : request);

        if (viewRequest != r) {
            if (viewRequest != null) {
                viewRequest.cleanup();
            }
            viewRequest = r;
        }
        viewMoved = false;
        viewHistory = historyManager.visited(request.url.toString(),
                                             (rootContext == this));
        addressChanged(request.getContentURL().toString());
        if (notifyRequest) {
            historyChanged(request, true);
        }
    }

    /**
     * A saved position is applied when forced or when the panel is still at 0,0. Without one, the
     * panel scrolls to the URL's fragment. If the panel cannot scroll yet, viewMoved stays false,
     * so the next call from setImage or renderingStopped tries again.
     */
    private void movePosition (boolean force) {
        if (viewMoved) {
            return;
        }

        Point position;
        if ((position = viewRequest.getPosition()) != null) {
            Point scpos = viewerPanel.getScrollPosition();
            if ((force || (scpos.x == 0 && scpos.y == 0)) &&
                !viewerPanel.setScrollPosition(position.x, position.y, false)) {
                return;
            }
        } else if (!viewerPanel.setScrollPosition(viewRequest.url.getRef(), force)) {
            return;
        }

        viewMoved = true;
    }

    /**
     * isThis false removes only the sub-contexts. Each child panel is detached before its context
     * is torn down, and clearing rootFrameItem makes later snapshots return null.
     */
    private void dispose (boolean isThis) {
        if (isThis) {
            hawkEngine.dispose();
            if (viewRequest != null) {
                viewRequest.cleanup();
            }
        }
        if (contexts == null) {
            return;
        }

        for (Enumeration e = contexts.elements(); e.hasMoreElements();) {
            ViewerBaseContext c = (ViewerBaseContext)e.nextElement();
            viewerPanel.remove(c.getComponent());
            c.dispose(true);
        }
        contexts = null;
        rootFrameItem = null;
    }

    private String getMessage (String key, Object[] args) {
        return Resource.getMessage(RESOURCE, key, args);
    }

    //@override
    Request requestAccepted (Request request) {
        return rootContext.requestAccepted(request);
    }

    //@override
    void historyChanged (Request request, boolean addChain) {
        rootContext.historyChanged(request, addChain);
    }

    //@override
    void titleChanged (String title) {
    }

    //@override
    void addressChanged (String address) {
    }

    //@override
    void statusChanged (String status, boolean isPermanence, boolean force) {
        rootContext.statusChanged(status, isPermanence, force);
    }

    //@override
    void loadStatusChanged (boolean isLoading) {
        // A sub-context reports its combined loading state to its parent; the root has no parent
        // context.
        parentContext.loadStatusChangedForChildren(isLoading);
    }

    /**
     * Listeners see the combined state, own or children, and are told only when it flips. For
     * example, with a child busy, finishing this context's own load keeps the combined state true
     * and sends nothing.
     */
    private void loadStatusChangedForOneself (boolean isLoading) {
        boolean now = isLoading || areChildrenLoading;
        boolean call = (isOneselfLoading || areChildrenLoading) != now;
        isOneselfLoading = isLoading;
        if (call) {
            loadStatusChanged(now);
        }
    }

    /**
     * A child that reports "done" prompts a rescan of all children, stopping at the first one
     * still busy, because another child may still be loading. The same flip test as above decides
     * whether to notify upward.
     */
    private void loadStatusChangedForChildren (boolean isLoading) {
        if (!isLoading && contexts != null) {
            for (Enumeration e = contexts.elements(); e.hasMoreElements() && !isLoading;) {
                ViewerBaseContext c = (ViewerBaseContext)e.nextElement();
                isLoading = c.isOneselfLoading || c.areChildrenLoading;
            }
        }
        boolean now = isOneselfLoading || isLoading;
        boolean call = (isOneselfLoading || areChildrenLoading) != now;
        areChildrenLoading = isLoading;
        if (call) {
            loadStatusChanged(now);
        }
    }
}
