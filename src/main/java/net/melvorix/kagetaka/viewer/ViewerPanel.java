package net.melvorix.kagetaka.viewer;

import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.Scrollbar;
import java.awt.event.InputEvent;
import java.net.MalformedURLException;

import net.melvorix.kagetaka.addin.java2.DnDListener;
import net.melvorix.kagetaka.addin.java2.DnDWrapper;
import net.melvorix.kagetaka.addin.java2.WheelListener;
import net.melvorix.kagetaka.addin.java2.WheelWrapper;
import net.melvorix.kagetaka.awt.panel.HawkPanel;
import net.melvorix.kagetaka.awt.panel.PanelScrollbar;
import net.melvorix.kagetaka.rendering.Document;
import net.melvorix.kagetaka.rendering.FrameItem;
import net.melvorix.kagetaka.rendering.Request;
import net.melvorix.kagetaka.viewer.option.ViewerOption;

/**
 * The panel of one context. A page is drawn by HawkPanel; a frameset hides the screen and its
 * scroll bars and lays the panels of the frames' sub-contexts out through FramesetLayout.
 */
class ViewerPanel extends HawkPanel {

    private ViewerBaseContext context;
    private LayoutManager pageLayout;
    private FramesetLayout framesetLayout;
    private Bar horizontal;
    private Bar vertical;
    // Scroll bar visibility of the page, kept while a frameset hides them.
    private boolean horizontalVisible;
    private boolean verticalVisible;

    ViewerPanel (ViewerBaseContext context, ViewerOption option, int scrollbarMode,
                 DnDListener dndListener) {
        this(context, new Bar(Scrollbar.HORIZONTAL), new Bar(Scrollbar.VERTICAL), scrollbarMode, dndListener);
    }

    private ViewerPanel (ViewerBaseContext context, Bar horizontal, Bar vertical,
                         int scrollbarMode, DnDListener dndListener) {
        super(context, horizontal, vertical, scrollbarMode);
        this.context = context;
        this.horizontal = horizontal;
        this.vertical = vertical;
        pageLayout = getLayout();
        DnDWrapper dndWrapper = DnDWrapper.getInstance();
        if (dndWrapper != null && dndListener != null) {
            dndWrapper.addDnDListener(this, dndListener,
                                      new Class[] {HawkViewer.classForName("java.io.File"),
                                                   HawkViewer.classForName("java.lang.String")});
        }
        WheelWrapper wheelWrapper = WheelWrapper.getInstance();
        if (wheelWrapper != null) {
            wheelWrapper.addWheelListener(this, new WheelListener() {
                // The wheel moves along the lines, right to left; with Shift down the column.
                public void spin (int type, int value, int modifiers) {
                    scroll((modifiers & InputEvent.SHIFT_MASK) != 0 ?
                           SCROLL_VERTICAL : SCROLL_HORIZONTAL,
                           type == WheelListener.UNIT_SCROLL ? SCROLL_UNIT : SCROLL_BLOCK, value);
                }
            });
        }
    }

    void setup (Document document) {
        if (framesetLayout != null) {
            framesetLayout.dispose();
            framesetLayout = null;
            setLayout(pageLayout);
            getScreen().setVisible(true);
            horizontal.setVisible(horizontalVisible);
            vertical.setVisible(verticalVisible);
        }
        setup(document, true);
    }

    /**
     * Shows a frameset: one sub-context for each frame, in the depth-first order FramesetLayout
     * and the context's RequestSet use. Frames of a RequestSet load their own requests, others
     * their src.
     */
    void setup (Request request, Document document, FrameItem rootItem) {
        if (framesetLayout != null) {
            framesetLayout.dispose();
        } else {
            horizontalVisible = horizontal.isVisible();
            verticalVisible = vertical.isVisible();
            getScreen().setVisible(false);
            horizontal.setVisible(false);
            vertical.setVisible(false);
        }
        setLayout(framesetLayout = new FramesetLayout(this, rootItem));
        addFrames(request, document, rootItem.getItems());
        validate();
    }

    private void addFrames (Request request, Document document, FrameItem[][] items) {
        for (int i = 0; i < items.length; i++) {
            for (int j = 0; j < items[i].length; j++) {
                FrameItem item = items[i][j];
                if (item.getItems() != null) {
                    addFrames(request, document, item.getItems());
                    continue;
                }
                ViewerBaseContext c = context.createSubContext(item);
                Request r = (item instanceof RequestSet.Frame ? ((RequestSet.Frame)item).request : null);
                if (r == null && item.getSrc() != null) {
                    try {
                        r = new Request(document.createURL(item.getSrc()), null, document.content.url,
                                        null, 0, request.getUseCache());
                    } catch (MalformedURLException e) {
                        // An unusable src leaves the frame empty.
                    } catch (SecurityException e) {
                    }
                }
                if (r != null) {
                    c.load(r, false);
                }
            }
        }
    }

    /**
     * A plain AWT scroll bar as the panel's scroll bar.
     */
    private static final class Bar extends Scrollbar implements PanelScrollbar {
        private Bar (int orientation) {
            super(orientation);
        }
        public Component getComponent () {
            return this;
        }
    }
}
