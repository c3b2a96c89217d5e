/*
 * Sizes an inline image while it is built and paints it onto a canvas, or paints a framed
 * placeholder icon when the image is missing, fails, or has no usable size. The constructor
 * fetches the content and fills `size` from the explicit width and height or from the image
 * itself, blocking on `size` until an `Observer` reports both dimensions or an error. It then
 * applies percentages and may rotate the image. `draw` paints the border and registers link, URL
 * and info regions in the canvas item map, then paints the placeholder or the image. An unfinished
 * image keeps its `Observer` in the `observer` field so AWT callbacks go on painting and
 * repainting the context. The `size` Dimension is the monitor shared by the constructor and the
 * observer callbacks.
 */
package net.melvorix.kagetaka.rendering.block;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.net.URL;
import java.text.ParseException;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.awt.image.RotateFilter;
import net.melvorix.kagetaka.rendering.Canvas;
import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Drawkit;
import net.melvorix.kagetaka.rendering.HawkContext;
import net.melvorix.kagetaka.rendering.ImageItem;
import net.melvorix.kagetaka.rendering.Option;
import net.melvorix.kagetaka.rendering.Status;
import net.melvorix.kagetaka.rendering.StopException;
import net.melvorix.kagetaka.token.Value;
import net.melvorix.kagetaka.util.ContentType;

class ImageHolder implements ImageItem {

    // constants
    /**
     * Timeout to wait for the image size.
     */
    private static final int IMAGE_WAIT = 60 * 1000;

    /**
     * Placeholder size used when no positive width or height could be found; for example, a failed
     * image with no size attributes becomes 26 by 26.
     */
    private static final int IMG_WIDTH = 26;
    private static final int IMG_HEIGHT = 26;
    /**
     * Inset of the placeholder icon from the top-left corner of its box.
     */
    private static final int D_IMG_PITCH = 4;
    /**
     * Placeholder selectors for `drawDummy` and `loadDummy`; `DUMMY_NOTFOUND` is chosen whenever
     * `hasError` is set.
     */
    private static final int DUMMY_NOTLOADED = 1;
    private static final int DUMMY_NOTFOUND = 2;


    // class property
    private static Image dummyNotLoaded;
    /**
     * Placeholder icons are loaded lazily and shared by every instance; each stays null until its
     * resource loads.
     */
    private static Image dummyNotFound;

    /**
     * These Dimensions are mutated in place and double as the locks in `loadDummy`, so the icon
     * they guard loads once.
     */
    private static Dimension dummyNotLoadedSize = new Dimension(0, 0);
    private static Dimension dummyNotFoundSize = new Dimension(0, 0);


    // instance property
    private HawkContext context;
    private Drawkit drawkit;
    private Status status;

    /**
     * Display size; zero or negative means not yet known. The observer writes it and notifies
     * waiters, so reads and writes that race with callbacks lock on it.
     */
    Dimension size;
    /**
     * Border thickness in pixels, drawn outside `size`.
     */
    int border;

    private URL url;
    private String src;
    private String alt;

    private Image image;
    /**
     * Set by the constructor or by an observer on ERROR or ABORT; it selects the not-found
     * placeholder.
     */
    private boolean hasError = false;
    /**
     * Observer of the latest unfinished `draw`; it is replaced on the next draw and cleared by
     * `dispose`.
     */
    private Observer observer;


    //////////////////////////////////////////////////////////////////////////////
    // constructer

    ImageHolder (Drawkit drawkit,
                 Status status,
                 String src, String alt,
                 Value width, Value height, int border) {
        this.context = drawkit.context;
        this.status = status;
        this.drawkit = drawkit;
        this.url = drawkit.createURL(src);
        this.src = src;
        this.alt = alt;
        // unit 9 is a percentage, applied after the real size is known
        this.size = new Dimension
            ((width == null
              || width.getUnit() == 9) ?
             0 : width.getNumber().intValue(),
             (height == null
              || height.getUnit() == 9) ?
             0 : height.getNumber().intValue());
        this.border = border;

        Option option = context.getOption();
        boolean loadImage = option.getLoadImage();
        // An `IOException` while reading the object leaves `image` null, which marks an error
        // below when image loading is enabled.
        Content content = drawkit.getImageContent(url, src, loadImage);
        ContentType ct = null;
        if (content != null) {
            try {
                image = (Image) content.getObject(2);
            } catch (IOException e) { } 
            ct = content.getContentType();
        } else {
            try {
                // Without content, the type comes from the URL alone; a parse failure leaves `ct`
                // null and `ctStr` empty.
                ct = ContentType.valueOf(null, url);
            } catch (ParseException e) { }
        }
        // `ctStr` is the image subtype used to look up the per-type spin options; it stays empty
        // for types other than images.
        String ctStr = "";
        if (ct != null)
            if ("image".equals(ct.getType()))
                ctStr = ct.getSubType();

        // real size
        if (image == null) {
            // A missing image is an error only when loading was enabled. With explicit sizes and
            // loading disabled, `draw` later shows the not-loaded placeholder.
            if (loadImage)
                hasError = true;
        } else if ((size.width <= 0) || (size.height <= 0)) {
            // The probe observer has no canvas, so its callbacks only fill `size` and set
            // `hasError`; `getWidth` and `getHeight` return -1 while a dimension is still unknown.
            Observer o = new Observer();
            try {
                synchronized (size) {
                    if (size.width <= 0)
                        size.width = image.getWidth(o);
                }
                synchronized (size) {
                    if (size.height <= 0)
                        size.height = image.getHeight(o);
                }
                synchronized (size) {
                    // Waits only while a dimension is still negative and no error has arrived. The
                    // wait is bounded by `IMAGE_WAIT`; if it times out, the negative size falls
                    // into the placeholder branch below.
                    if (! hasError
                        && ((size.width < 0) || (size.height < 0))) {
                        // stop until all value would be determined
                        try {
                            size.wait(IMAGE_WAIT);
                        } catch (InterruptedException e) {
                            throw new StopException
                                ("wait to get a position");
                        }
                    }
                }
            } finally {
                // Disabling the probe makes any late callback return false, so AWT stops sending
                // it updates.
                o.dispose();
            }
        }

        // apply percentage
        if ((size.width > 0) && (size.height > 0)) {
            // Percentages scale the intrinsic size: an image 200 wide at 50 gives 200*50/100 =
            // 100. Integer division can reach 0 for tiny images, so the next check drops the
            // image.
            if (width != null && width.getUnit() == 9)
                size.width = size.width * width.getNumber().intValue() / 100;
            if (height != null && height.getUnit() == 9)
                size.height = (size.height
                               * height.getNumber().intValue() / 100);
            if (size.width == 0 || size.height == 0)
                image = null;
            // spin image
            if (option.getSpinImage() && option.getSpinImage(ctStr)
                && url != null) {
                int minWidth = option.getSpinMinWidth(ctStr);
                double aspectRatio = option.getSpinAspectRatio(ctStr);
                if ((size.width > minWidth)
                    && ((double) size.width / size.height < aspectRatio)
                    && ((double) size.height / size.width < aspectRatio))
                    ;
                else {
                    // A turned image swaps its display width and height, and its pixels go through
                    // `RotateFilter`.
                    int n = size.width; size.width = size.height; size.height = n;
                    // image
                    if (image != null)
                        image = drawkit.toolkit.createImage
                            (new FilteredImageSource
                             (image.getSource(), new RotateFilter()));
                    else
                        image = null;
                }
            }
        } else {
            // default dummy size
            if (size.width <= 0) size.width = IMG_WIDTH;
            if (size.height <= 0) size.height = IMG_HEIGHT;
            image = null;
            hasError = true;
        }
    } // constructer


    //////////////////////////////////////////////////////////////////////////////
    // public methods

    void draw (Canvas canvas, int x, int y) {
        // The border lies outside the picture, so the picture starts `border` pixels in.
        x += border;
        y += border;
        // `offset` measures from the canvas's right edge: canvas width 500, x 20 and width 100
        // give 380. Item-map regions and context repaints use `offset`, while pixels are painted
        // at `x`.
        int offset = canvas.width - x - size.width;
        Image canvasImage = canvas.image;

        // A drawing observer counts itself in `drawkit.imageCounter` until `loaded` or `dispose`
        // runs.
        Observer obs = new Observer(canvas, canvasImage,
                                    x, y, offset);
        Graphics g = canvasImage.getGraphics();
        try {
            obs.drawBorder(g);
            // The link region includes the border; the URL and info regions cover only the
            // picture, and `alt` takes precedence over `tip`.
            if (status.anchor != null)
                canvas.itemMap.addLink
                    (status.anchor, offset - border, y - border,
                     offset + size.width + border,
                     y + size.height + border);
            if (url != null)
                canvas.itemMap.addURL(url, offset, y,
                                      offset + size.width,
                                      y + size.height);
            if ((alt != null) || (status.tip != null))
                canvas.itemMap.addInfo
                    (alt != null ? alt : status.tip,
                     offset, y,
                     offset + size.width, y + size.height);
            // dummy picture
            if (image == null) {
                // No picture will arrive, so the observer is disposed at once, which releases its
                // counter.
                if (size.width > 0 && size.height > 0)
                    obs.drawDummy(g, hasError ?
                                  DUMMY_NOTFOUND : DUMMY_NOTLOADED);
                obs.dispose();
                return;
            }
            // real picture
            if (obs.drawImage(g)) {
                obs.dispose();
            } else {
                synchronized (this) {
                    if (observer != null)
                        observer.dispose();
                    observer = obs;
                }
            }
        } finally {
            // Only this Graphics is disposed; callbacks open their own from `canvasImage`.
            g.dispose();
        }
    } // draw ()

    /**
     * True while the latest pending observer still holds its count, that is, until its first full
     * frame, its disposal, or when none is pending.
     */
    public synchronized boolean isLoading () {
        if (observer != null)
            return observer.increment;
        else
            return false;
    }

    /**
     * Stops progressive painting and releases the counter and background snapshot of the pending
     * observer.
     */
    public synchronized void dispose () {
        if (observer != null) {
            observer.dispose();
            observer = null;
        }
    }


    public String toString () {
        if (url != null)
            return url.toString();
        else
            return src;
    }


    //////////////////////////////////////////////////////////////////////////////
    // inner class: Observer

    private final
    class Observer
        implements ImageObserver {

        //////////////////////////////////////////////////////////////////////////////
        // property

        private Canvas canvas;
        private Image canvasImage;
        private int x;
        private int y;
        private int offset;
        /**
         * Snapshot of the canvas pixels under the picture, painted back first so partial or
         * transparent pixels don't pile up.
         */
        private Image original;
        /**
         * Intrinsic size reported by callbacks. `sameSize` is true only when it matches `size`,
         * since incremental rectangles can then be copied one to one.
         */
        private Dimension imageSize = new Dimension();
        private boolean sameSize;
        /**
         * Cleared by `dispose`; afterwards every callback returns false.
         */
        private boolean enabled = true;
        private boolean increment = false;


        //////////////////////////////////////////////////////////////////////////////
        // constructor

        private Observer (Canvas canvas, Image canvasImage,
                          int x, int y, int offset) {
            this.canvas = canvas;
            this.canvasImage = canvasImage;
            this.x = x;
            this.y = y;
            this.offset = offset;
            // Paired with `loaded`, which decrements the counter only once.
            drawkit.imageCounter.increment();
            increment = true;
        } // constructor

        /**
         * Probe for the constructor: `canvasImage` stays null, so callbacks paint nothing, and it
         * holds no count.
         */
        private Observer () { } // for measuring the image size


        //////////////////////////////////////////////////////////////////////////////
        // private methods

        private void drawBorder (Graphics g) {
            if (border <= 0)
                return;

            g.setColor(status.foreColor);
            // Each ring steps one pixel further out, and `drawRect` covers w+1 pixels. A 100x50
            // picture at (10,10) gets its first ring at (9,9) sized 101x51, spanning x 9..110.
            for (int i = 1; i <= border; i++)
                g.drawRect(x - i, y - i,
                           size.width + i * 2 - 1,
                           size.height + i * 2 - 1);
        }

        // return true when the picture has been appeared.

        private boolean drawImage (Graphics g) {
            // Copies the canvas area under the picture into an offscreen image before painting
            // starts.
            original = drawkit.createImage(size.width, size.height);
            Graphics og = original.getGraphics();
            try {
                canvas.drawImageSync
                    (og, canvas.image,
                     0, 0, size.width, size.height,
                     x, y, x + size.width, y + size.height);
            } finally {
                og.dispose();
            }
            // now start to draw ...
            try {
                // The image is scaled to `size`. A thrown exception drops the image and returns
                // true, so `draw` disposes this observer.
                return g.drawImage
                    (image, x, y, size.width, size.height, this);
            } catch (Exception e) {
                drawkit.reportMessage(7,
                                        "render.warning.image.draw",
                                        new String[] { src,
                                                       e.toString() });
                image = null;
                return true;
            }
        } // drawImage ()

        /**
         * Repaints in context coordinates, so the horizontal position is `offset` plus `canvas.x`,
         * not `x`.
         */
        private synchronized void overwriteDummy (Graphics g, int type) {
            if (original != null)
                canvas.drawImageSync(g, original, x, y,
                                     size.width, size.height);
            drawDummy(g, type);
            context.repaint
                (offset + canvas.x, y, size.width, size.height);
        }

        private void drawDummy (Graphics g, int type) {

            loadDummy(type);

            // border
            g.setColor(Color.black);
            // A one-pixel frame inside the box: black top and left edges, light gray right and
            // bottom edges.
            g.drawLine(x, y, x + size.width - 1, y);
            g.drawLine(x, y, x, y + size.height - 1);
            g.setColor(Color.lightGray);
            g.drawLine(x + size.width - 1,
                       y + 1,
                       x + size.width - 1,
                       y + size.height - 1);
            g.drawLine(x + 1,
                       y + size.height - 1,
                       x + size.width - 1,
                       y + size.height - 1);

            // draw image
            Image image;
            Dimension dsize;
            if (type == DUMMY_NOTLOADED) {
                image = dummyNotLoaded;
                dsize = dummyNotLoadedSize;
            } else {
                image = dummyNotFound;
                dsize = dummyNotFoundSize;
            }
            // The icon is clipped to the box minus the inset; for a 26-pixel box it is drawn at
            // most 22 pixels wide, starting 4 pixels in.
            int w = Math.min(dsize.width, size.width - D_IMG_PITCH);
            int h = Math.min(dsize.height, size.height - D_IMG_PITCH);
            canvas.drawImageSync(g, image,
                                 x + D_IMG_PITCH, y + D_IMG_PITCH,
                                 x + D_IMG_PITCH + w, y + D_IMG_PITCH + h,
                                 0, 0, w, h);
        } // drawDummy ()

        private void loadDummy (int type) {
            Dimension dsize = (type == DUMMY_NOTLOADED) ?
                dummyNotLoadedSize : dummyNotFoundSize;
            // The static is checked again inside the lock, so concurrent draws load each icon only
            // once.
            synchronized (dsize) {
                Image image = (type == DUMMY_NOTLOADED) ?
                    dummyNotLoaded : dummyNotFound;
                if (image != null)
                    return;

                image = Resource.getImageResource
                    ((type == DUMMY_NOTLOADED) ? "render.image.notloaded" : "render.image.notfound",
                     context.getToolkit());
                // A missing resource leaves the static null, so later calls try again.
                if (image == null)
                    return;
                drawkit.loadImage(image, "wait to load a dummy image");
                dsize.width = image.getWidth(null);
                dsize.height = image.getHeight(null);
                // The shared icon is assigned only after its size has been stored.
                if (type == DUMMY_NOTLOADED)
                    dummyNotLoaded = image;
                else
                    dummyNotFound = image;
            }
        } // loadDummy ()


        //////////////////////////////////////////////////////////////////////////////
        // implements ImageObserver

        public synchronized boolean imageUpdate
            (Image img, int infoflags, int x, int y,
             int width, int height) {
            // Returning false tells AWT to stop sending updates to this observer.
            if (! enabled)
                return false;

            if ((infoflags & (ImageObserver.ERROR
                              | ImageObserver.ABORT)) != 0) {
                // Notifies only while a dimension is still missing, which is when the constructor
                // may be waiting.
                synchronized (size) {
                    hasError = true;
                    if ((size.width <= 0) || (size.height <= 0))
                        size.notify();
                }
                if ((infoflags & ImageObserver.ERROR) != 0) {
                    // Only a drawing observer paints the not-found placeholder; the probe just
                    // records the error. An abort is only reported.
                    if (canvasImage != null) {
                        Graphics g = canvasImage.getGraphics();
                        try {
                            overwriteDummy(g, DUMMY_NOTFOUND);
                        } finally {
                            g.dispose();
                        }
                    }
                    drawkit.reportMessage
                        (7,
                         "render.warning.image.load.error",
                         new String[] { src });
                } else {    // ABORT
                    drawkit.reportMessage
                        (7,
                         "render.warning.image.load.abort",
                         new String[] { src });
                }
                dispose();
                return false;
            }

            // Reported sizes fill only dimensions that are still unknown, so explicit sizes win;
            // the constructor is woken once both are positive.
            if ((infoflags & (ImageObserver.WIDTH
                              | ImageObserver.HEIGHT)) != 0) {
                synchronized (size) {
                    if (((infoflags & ImageObserver.WIDTH) != 0)
                        && (size.width <= 0)) {
                        size.width = width;
                    }
                    if (((infoflags & ImageObserver.HEIGHT) != 0)
                        && (size.height <= 0)) {
                        size.height = height;
                    }
                    if ((size.width > 0) && (size.height > 0))
                        size.notify();
                }
                if ((infoflags & ImageObserver.WIDTH) != 0)
                    imageSize.width = width;
                if ((infoflags & ImageObserver.HEIGHT) != 0)
                    imageSize.height = height;
                sameSize = ((imageSize.width == size.width)
                            && (imageSize.height == size.height));
            }

            if (canvasImage != null) {
                Graphics g = canvasImage.getGraphics();
                try {
                    // An incremental rectangle is in image coordinates, so it is copied unscaled
                    // only when the display size equals the intrinsic size, with the background
                    // snapshot painted first.
                    if (((infoflags & ImageObserver.SOMEBITS) != 0)
                        && sameSize) {
                        if (original != null)
                            g.drawImage
                                (original,
                                 this.x + x, this.y + y,
                                 this.x + x + width, this.y + y + height,
                                 x, y, x + width, y + height,
                                 this);
                        g.drawImage
                            (img,
                             this.x + x, this.y + y,
                             this.x + x + width, this.y + y + height,
                             x, y, x + width, y + height,
                             this);
                        // The repaint is mirrored horizontally: with width 100, a rectangle at x 0
                        // that is 30 wide repaints from `offset` + `canvas.x` + 70.
                        context.repaint
                            (offset + canvas.x + (size.width - (x + width)),
                             this.y + y,
                             width, height);
                    }
                    if ((infoflags & (ImageObserver.FRAMEBITS
                                      | ImageObserver.ALLBITS)) != 0) {
                        g.drawImage(img, this.x, this.y,
                                    size.width, size.height, this);
                        context.repaint
                            (offset + canvas.x,
                             this.y,
                             size.width, size.height);
                    }
                    // A finished frame releases the count but keeps the observer enabled, so later
                    // frames still paint; ALLBITS ends it.
                    if ((infoflags & ImageObserver.FRAMEBITS) != 0)
                        loaded();

                    if ((infoflags & ImageObserver.ALLBITS) != 0)
                        dispose();
                } catch (Exception e) {
                    drawkit.reportMessage
                        (7,
                         "render.warning.image.draw",
                         new String[] { src, e.toString() });
                    overwriteDummy(g, DUMMY_NOTFOUND);
                    dispose();
                    return false;
                } finally {
                    g.dispose();
                }
            }
            // Keeps receiving updates until ABORT, ALLBITS or ERROR arrives.
            return ((infoflags & (ImageObserver.ABORT
                                  | ImageObserver.ALLBITS
                                  | ImageObserver.ERROR))
                    == 0);
        } // imageUpdate ()

        /**
         * Safe to call repeatedly; the counter is decremented once at most.
         */
        private synchronized void loaded () {
            if (increment) {
                drawkit.imageCounter.decrement();
                increment = false;
            }
        }
        
        /**
         * Idempotent; it also flushes the background snapshot.
         */
        private synchronized void dispose () {
            if (! enabled)
                return;

            enabled = false;
            loaded();
            if (original != null) {
                original.flush();
                original = null;
            }
        } // dispose ()

    } // inner class: Observer


} // class: ImageHolder
