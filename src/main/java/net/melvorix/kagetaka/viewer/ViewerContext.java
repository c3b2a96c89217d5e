/*
 * Browser context that keeps its navigation history as a chain of Request objects, tracks title,
 * address, status text and status-bar icons, and reports each change as a context event. back,
 * forward and reload pick a request from the chain and pass it to load, which records the root
 * request and address before the base class loads it. Package methods such as historyChanged,
 * titleChanged, statusChanged and loadStatusChanged update this state and dispatch events through
 * the viewer's shared ContextEventManager. processContextEvent routes each event by class and id
 * to the multicast listener for that kind. Much of the state is changed under the inherited lock,
 * and setActived replays the current state to listeners when focus is gained.
 */
package net.melvorix.kagetaka.viewer;

import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import net.melvorix.kagetaka.awt.StatusBarIcon;
import net.melvorix.kagetaka.rendering.Document;
import net.melvorix.kagetaka.rendering.FrameItem;
import net.melvorix.kagetaka.rendering.Request;
import net.melvorix.kagetaka.rendering.RequestList;
import net.melvorix.kagetaka.viewer.event.ContextEvent;
import net.melvorix.kagetaka.viewer.event.ContextFocusEvent;
import net.melvorix.kagetaka.viewer.event.ContextFocusListener;
import net.melvorix.kagetaka.viewer.event.ContextHistoryEvent;
import net.melvorix.kagetaka.viewer.event.ContextHistoryListener;
import net.melvorix.kagetaka.viewer.event.ContextInformationEvent;
import net.melvorix.kagetaka.viewer.event.ContextInformationListener;
import net.melvorix.kagetaka.viewer.event.ContextRequestEvent;
import net.melvorix.kagetaka.viewer.event.ContextRequestListener;

public class ViewerContext extends ViewerBaseContext {

  /**
   * Incremented on each construction to give every context its own tag string, starting at "0".
   */
  private static int tagIndex = 0;

  /**
   * Sent when no icons exist, so listeners receive an empty array instead of null.
   */
  private static StatusBarIcon[] dummyIcons = new StatusBarIcon[0];

  /**
   * Current position in the history chain; history moves and reloads start from here.
   */
  private Request curRequest;
  /**
   * Request carried by request events; for a RequestSet it is the frameset's request.
   */
  private Request rootRequest;
  private boolean isLoading;
  private boolean active;

  private String title;
  private String address;
  private String statusText;
  /**
   * Last text set as permanent, restored when a transient status is cleared with null.
   */
  private String statusTextPermanence;

  private Vector statusIcons;

  /**
   * Bit flags combined with OR and cleared with AND NOT.
   */
  private long tabMode;

  private ContextEventManager contextEventManager;

  private ContextFocusListener contextFocusListener;
  private ContextHistoryListener contextHistoryListener;
  private ContextInformationListener contextInformationListener;
  private ContextRequestListener contextRequestListener;

  ViewerContext(HawkViewer v, int scrollbarMode) {
    super(v, String.valueOf(tagIndex++), null, scrollbarMode, null, null);

    contextEventManager = v.getContextEventManager();
  }

  /*------------------------
    Tab Modes for Sub-Class
    ------------------------*/
  public long getTabMode() { return this.tabMode; }
  public void addTabMode( long mode ){ this.tabMode |= mode; }
  public void removeTabMode( long mode ){ this.tabMode &= ~mode; }

  /*--------------------
    Viewer Interface
    --------------------*/
  // history
  public void back(int n) {
    // Walks up to n steps back and stops at the first request with no predecessor, so back(5) with
    // two earlier entries lands on the oldest; curRequest must be non-null when n is positive,
    // which canBack checks.
    Request r = curRequest;
    for (; n > 0; n--) {
      Request p = r.getPrevious();
      if (p == null) {
        break;
      }
      r = p;
    }
    // Loads only when the walk actually moved, with cache mode 3.
    if (r != null && r != curRequest) {
      r.setUseCache(3);
      load(r, true);
    }
  }
  public boolean canBack() {
    return curRequest != null && curRequest.getPrevious() != null;
  }
  public void forward(int n) {
    // Mirrors back using getNext; needs a non-null curRequest when n is positive, as canForward
    // checks.
    Request r = curRequest;
    for (; n > 0; n--) {
      Request p = r.getNext();
      if (p == null) {
        break;
      }
      r = p;
    }
    if (r != null && r != curRequest) {
      r.setUseCache(3);
      load(r, true);
    }
  }
  public boolean canForward() {
    return curRequest != null && curRequest.getNext() != null;
  }
  // reload
  public void reload(int cache) {
    // Reloads the current request with the given cache mode; a RequestSet is also flagged for
    // reload before loading.
    synchronized (lock) {
      Request r = curRequest;
      if (r != null) {
        r.setUseCache(cache);
        if (r instanceof RequestSet) {
          ((RequestSet)r).setReload(true); 
        }
        load(r, true);
      }
    }
  }
  public void reload(boolean a) {
    // true maps to cache mode 0, false to mode 1.
    reload(a ? 0 : 1);
  }
  public boolean canReload() {
    return curRequest != null;
  }
  // stop
  public void stop() {
    synchronized (lock) {
      super.stop();
    }
  }
  public boolean canStop() {
    return isLoading;
  }
  // end
  public void dispose() {
    synchronized (lock) {
      super.dispose();
    }
  }

  /*--------------------
    Package Interface
    --------------------*/
  public void setupPanel(Document document, FrameItem rootItem) {
    // Clears the previous page's icons first, so an SSL icon appears only when the new content has
    // a certificate.
    addStatusBarIcon(null);

    super.setupPanel(document, rootItem);
    
    if( document.content instanceof ViewerContent ){
      SSLCertification sslCertification =
          ((ViewerContent)document.content).getSSLCertification();
      if( sslCertification != null ){
        addStatusBarIcon( new SSLIcon(sslCertification) );
      }
    }
  }
  // direct
  void setActived(boolean a) {
    // Sends the focus event first; on gaining focus it replays history, title, address, status
    // with forcing on, and icons so listeners show this context's state.
    synchronized (lock) {
      active = a;
      dispatchContextEvent(new ContextFocusEvent(this,
          a ? ContextFocusEvent.CONTEXT_FOCUS_GAINED : ContextFocusEvent.CONTEXT_FOCUS_LOST,
          isLoading, curRequest));
      if (active) {
        historyChanged(curRequest, false);
        titleChanged(title);
        addressChanged(address);
        statusChanged(statusText, true, true);
        statusIconChanged();
      }
    }
  }
  void setAddress(String addr) {
    synchronized (lock) {
      address = addr;
    }
  }
  void load(Request r, boolean b) {
    synchronized (lock) {
      // Root request and address change only for a different request; reloading the current one
      // keeps them.
      if (r != curRequest) {
        rootRequest = (r instanceof RequestSet
            ? ((RequestSet)r).getFrameset().request
            : r );
        setAddress(r.url.toString());
      }
      super.load(r, b);
    }
  }
  /**
   * Brings curRequest in line with the frameset now shown: with no frameset a RequestSet is
   * unwrapped to its plain request; otherwise it is updated or wrapped in a new RequestSet.
   * RequestList.replace swaps the node within the history chain. When the caller passed curRequest
   * itself, the replacement is returned so it keeps the live node.
   */
  Request requestAccepted(Request r) {
    if( curRequest != null ){
      RequestSet.Frameset frameset = getRequestSetItem();
      boolean rs = curRequest == r;
      if (frameset == null) {
        if (curRequest instanceof RequestSet) {
          curRequest = RequestList.replace(curRequest,
              ((RequestSet)curRequest).getFrameset().request);
        }
      } else {
        if (curRequest instanceof RequestSet) {
          ((RequestSet)curRequest).setFrameset(frameset);
        } else {
          curRequest = RequestList.replace(
            curRequest, new RequestSet(curRequest, frameset));
        }
      }
      if (rs) {
        r = curRequest;
      }
    }
    return r;
  }
  void historyChanged(Request r, boolean b) {
    // When b is true a request not already in a chain is appended after curRequest, as a
    // RequestSet of viewRequest unless it is loadRequest, and becomes current; the event is sent
    // in every case.
    if (b) {
      if (!r.isChain()) {
        if (r != this.loadRequest) {
          r = new RequestSet(this.viewRequest, null);
        }
        RequestList.append(curRequest, r);
      }
      curRequest = r;
    }
    dispatchContextEvent(new ContextHistoryEvent(this,
        ContextHistoryEvent.CONTEXT_HISTORY_CHANGED, r));
  }
  void titleChanged(String t) {
    title = t;
    dispatchContextEvent(new ContextInformationEvent(this,
        ContextInformationEvent.CONTEXT_INFORMATION_TITLE, t));
  }
  void addressChanged(String a) {
    address = a;
    dispatchContextEvent(new ContextInformationEvent(this,
        ContextInformationEvent.CONTEXT_INFORMATION_ADDRESS, a));
  }
  /**
   * b marks the text permanent; a null with b false restores the permanent text; f forces dispatch
   * even when unchanged. For example, permanent Done, then transient Loading, then
   * statusChanged(null, false, false) shows Done again. The event goes out before statusText is
   * updated.
   */
  void statusChanged(String t, boolean b, boolean f) {
    synchronized (lock) {
      if (!b && t == null) {
        t = statusTextPermanence;
      }
      if (!f && (t == statusText || t != null && statusText != null &&
          t.compareTo(statusText) == 0)) {
        return;
      }
      dispatchContextEvent(new ContextInformationEvent(this,
          ContextInformationEvent.CONTEXT_INFORMATION_STATUS, t));
      statusText = t;
      if (b) {
        statusTextPermanence = t;
      }
    }
  }
  void loadStatusChanged(boolean b) {
    // Sends accepted when loading starts and done when it ends, with the root request, then
    // records the flag read by canStop.
    dispatchContextEvent(new ContextRequestEvent(this,
        b ? ContextRequestEvent.CONTEXT_REQUEST_ACCEPTED : ContextRequestEvent.CONTEXT_REQUEST_DONE, rootRequest));
    isLoading = b;
  }

  /*-------------------
    private functions
    ------------------*/
  private void addStatusBarIcon(StatusBarIcon icon){
    // A null icon clears all icons; the Vector is created on the first add, and each change
    // resends the full list.
    synchronized (lock) {
      if( icon != null ){
        if( this.statusIcons == null ){ this.statusIcons = new Vector(); }
        this.statusIcons.addElement(icon);
      }else{
        if( this.statusIcons != null ){ this.statusIcons.removeAllElements(); }
      }
      this.statusIconChanged();
    }
  }

  private void statusIconChanged(){
    StatusBarIcon[] icons;
    if( this.statusIcons == null || this.statusIcons.size() == 0 ){
      icons = this.dummyIcons;
    }else{
      // Copies into a new array so listeners get a snapshot that later Vector changes don't alter.
      icons = new StatusBarIcon[ this.statusIcons.size() ];
      this.statusIcons.copyInto(icons);
    }
    this.dispatchContextEvent(
      new ContextInformationEvent(this,ContextInformationEvent.CONTEXT_INFORMATION_STATUS,icons)
    );
  }

  /*--------------
    EventListener
    -------------*/
  public void addContextFocusListener(ContextFocusListener l) {
    // Merges the listener into the existing chain held in one field; the other add and remove
    // methods follow the same pattern.
    contextFocusListener =
        ContextEventMulticaster.add(contextFocusListener, l);
  }
  public void removeContextFocusListener(ContextFocusListener l) {
    contextFocusListener =
        ContextEventMulticaster.remove(contextFocusListener, l);
  }
  public void addContextHistoryListener(ContextHistoryListener l) {
    contextHistoryListener =
        ContextEventMulticaster.add(contextHistoryListener, l);
  }
  public void removeContextHistoryListener(ContextHistoryListener l) {
    contextHistoryListener =
        ContextEventMulticaster.remove(contextHistoryListener, l);
  }
  public void addContextInformationListener(ContextInformationListener l) {
    contextInformationListener =
        ContextEventMulticaster.add(contextInformationListener, l);
  }
  public void removeContextInformationListener(ContextInformationListener l) {
    contextInformationListener =
        ContextEventMulticaster.remove(contextInformationListener, l);
  }
  public void addContextRequestListener(ContextRequestListener l) {
    contextRequestListener =
        ContextEventMulticaster.add(contextRequestListener, l);
  }
  public void removeContextRequestListener(ContextRequestListener l) {
    contextRequestListener =
        ContextEventMulticaster.remove(contextRequestListener, l);
  }
  public final void dispatchContextEvent(ContextEvent e){
    this.contextEventManager.dispatch(e);
  }

  /**
   * Routes by event class; events of other classes are ignored.
   */
  protected void processContextEvent(ContextEvent e) {
    if (e instanceof ContextFocusEvent) {
      processContextFocusEvent((ContextFocusEvent)e);
    } else if (e instanceof ContextHistoryEvent) {
      processContextHistoryEvent((ContextHistoryEvent)e);
    } else if (e instanceof ContextInformationEvent) {
      processContextInformationEvent((ContextInformationEvent)e);
    } else if (e instanceof ContextRequestEvent) {
      processContextRequestEvent((ContextRequestEvent)e);
    }
  }

  protected void processContextFocusEvent(ContextFocusEvent e) {
    // Read once into a local so the listener checked for null is the one called.
    ContextFocusListener l = contextFocusListener;
    if (l != null) {
      switch (e.getID()) {
        case ContextFocusEvent.CONTEXT_FOCUS_GAINED:
          l.focusGained(e);
          break;
        case ContextFocusEvent.CONTEXT_FOCUS_LOST:
          l.focusLost(e);
          break;
      }
    }
  }

  protected void processContextHistoryEvent(ContextHistoryEvent e) {
    ContextHistoryListener l = contextHistoryListener;
    if (l != null) {
      switch (e.getID()) {
        case ContextHistoryEvent.CONTEXT_HISTORY_CHANGED:
          l.historyChanged(e);
          break;
      }
    }
  }

  protected void processContextInformationEvent(ContextInformationEvent e) {
    ContextInformationListener l = contextInformationListener;
    if (l != null) {
      switch (e.getID()) {
        case ContextInformationEvent.CONTEXT_INFORMATION_ADDRESS:
          l.addressChanged(e);
          break;
        case ContextInformationEvent.CONTEXT_INFORMATION_TITLE:
          l.titleChanged(e);
          break;
        // Status text and icon list both arrive under this id.
        case ContextInformationEvent.CONTEXT_INFORMATION_STATUS:
          l.statusChanged(e);
          break;
      }
    }
  }

  protected void processContextRequestEvent(ContextRequestEvent e) {
    ContextRequestListener l = contextRequestListener;
    if (l != null) {
      switch (e.getID()) {
        case ContextRequestEvent.CONTEXT_REQUEST_ACCEPTED:
          l.requestAccepted(e);
          break;
        case ContextRequestEvent.CONTEXT_REQUEST_DONE:
          l.requestDone(e);
          break;
      }
    }
  }



  /*-----
    SSL
    ----*/
  final class SSLIcon implements StatusBarIcon {

    SSLCertification certification;

    /**
     * The listener opens the certificate over the viewer on a double click with the first mouse
     * button.
     */
    private SSLIcon(SSLCertification certification){
      this.certification = certification;
      this.listener =
         new MouseAdapter() {
           public void mouseClicked( MouseEvent evt ){
             if( ( evt.getModifiers() & MouseEvent.BUTTON1_MASK ) != 0 &&
                 evt.getClickCount() >= 2 ){
               SSLIcon.this.certification.show(ViewerContext.this.viewer);
             }
           }
        };
    }

    /**
     * Looked up from the viewer theme on each call under the key browser.statusbar.key.
     */
    public Image getIcon() {
      return ViewerContext.this.viewer.getTheme().
                                       getImage("browser.statusbar.key",
                                                ViewerContext.this.getToolkit());
    }

    private MouseListener listener;
    public MouseListener getMouseListener(){return this.listener;}

  }

}
