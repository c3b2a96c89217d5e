/*
 * Shows a save-file dialog and then a small frame that copies a content stream to the chosen file
 * on a background thread, reporting progress as it goes. The static show method picks the path,
 * builds the frame, adds a state listener, shows it and only then calls start. DownloadThread does
 * the copy through Chatty, a metered stream whose changed callback rewrites the labels, progress
 * bar and title from the running byte count. Start and finish are posted as StateEvents on the AWT
 * event queue, and processEvent hands them to the listeners. The save directory, window position
 * and checkbox state are written back through the option setter.
 */
package net.melvorix.kagetaka.viewer.download;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.awt.AWTEventMulticaster;
import net.melvorix.kagetaka.awt.LayoutUtils;
import net.melvorix.kagetaka.awt.ProgressBar;
import net.melvorix.kagetaka.awt.SizedButton;
import net.melvorix.kagetaka.awt.event.StateEvent;
import net.melvorix.kagetaka.awt.event.StateListener;
import net.melvorix.kagetaka.io.MeteredInputStream;
import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.viewer.HawkWindow;
import net.melvorix.kagetaka.viewer.ViewerContent;
import net.melvorix.kagetaka.viewer.WindowManager;
import net.melvorix.kagetaka.viewer.bookmark.Bookmark;
import net.melvorix.kagetaka.viewer.option.InvalidValueException;
import net.melvorix.kagetaka.viewer.option.Setter;
import net.melvorix.kagetaka.viewer.option.ViewerOption;

public class Download extends Frame implements HawkWindow {

  private static final String RESOURCE = "net.melvorix.kagetaka.viewer.download.Resources";

  private static final int MARGIN = 10;
  private static final int BUTTON_LENGTH = 90;

  /**
   * START is posted when the thread begins; STOP, COMPLETE or ERRORED is posted when it ends, as
   * returned by DownloadThread.download.
   */
  public static final int START = 1;
  public static final int STOP = 2;
  public static final int COMPLETE = 3;
  public static final int ERRORED = 4;
  public static final int SUSPEND = 5;
  public static final int RESUME = 6;

  private TextField textUrl;
  private TextField textPath;
  private Label labelState;
  private Label labelRemain;
  private Label labelProcess;
  private Label labelProgress;
  private ProgressBar progressBar;
  private Checkbox checkKeepOpen;
  private Button buttonClose;

  private MessageFormat mfTitle;
  private MessageFormat mfState;
  private MessageFormat mfRemain;
  private MessageFormat mfProcess;
  private MessageFormat mfProgress;
  ViewerOption option;
  private Content content;
  private File filePath;
  WindowManager wm;
  DownloadThread thread;
  private boolean complete;

  /**
   * Added to each metered byte count in Chatty.changed to form the total used for size, percent
   * and remaining time.
   */
  private int resumeLength;

  /** state listeners. */
  private transient StateListener stateListener;

  /**
   * Returns null when the user cancels the dialog; otherwise it returns the target file at once,
   * while the copy runs in the background.
   */
  public static File show(Frame owner, ViewerOption option, Content content, StateListener l) {
    File path = null;
    FileDialog fd;
    String pathName;
    String dir;
    String fileName = null;

    if (content instanceof ViewerContent) {
      fileName = ((ViewerContent)content).getFileName();
    }

    fd = new FileDialog(owner,
        Resource.getMessage(RESOURCE, "download.savedialog.title", null),
                        FileDialog.SAVE);
    // The last saved directory, if any, is where the dialog opens.
    File dir1 = option.getPropertyFile("download.save.path");
    if (dir1 != null) {
      fd.setDirectory(dir1.toString());
    }
    fd.setFile(fileName);
    fd.show();
    pathName = fd.getFile();
    // A null file name means the dialog was cancelled, so no window is created.
    if (pathName == null) {
      fd.dispose();
      return null;
    }
    dir = fd.getDirectory();
    // The chosen directory is committed so the next dialog opens there; a rejected value leaves
    // the previous setting in place.
    if (dir != null) {
      dir1 = new File(dir);
      Setter setter = option.getSetter();
      try {
        setter.putPropertyFile("download.save.path", dir1);
        setter.commit();
      } catch (InvalidValueException e) {
        // do nothing.
      }
    }
    // If neither the option nor the dialog supplied a directory, the bare name resolves against
    // the working directory.
    if (dir1 != null) {
      path = new File(dir1, pathName);
    } else {
      path = new File(pathName);
    }
    fd.dispose();

    // The listener is attached before start, so it is in place when the posted START event is
    // dispatched.
    Download dialog = new Download(option, content, path);
    dialog.addStateListener(l);
    dialog.show();
    dialog.start();
    return path;
  }

  public Download(ViewerOption option, Content content, File path) {
    super();
    this.option = option;
    this.content = content;
    this.filePath = path;
    wm = WindowManager.getInstance();

    mfTitle = new MessageFormat(getMessage("title.format"));
    mfState = new MessageFormat(getMessage("state.format"));
    mfRemain = new MessageFormat(getMessage("remain.format"));
    mfProcess = new MessageFormat(getMessage("process.format"));
    mfProgress = new MessageFormat(getMessage("progressbar.format"));

    // The thread is only created here; start() runs it, and a Thread can be started just once.
    thread = new DownloadThread(this);

    setForeground(SystemColor.textText);
    setBackground(SystemColor.control);
    setResizable(false);
    Image image;
    image = Resource.getImageResource(RESOURCE, "download.icon", getToolkit());
    if (image != null)  setIconImage(image);

    String pathString;
    pathString = path.getAbsolutePath();
    // The canonical path is shown when it can be resolved; otherwise the absolute path computed
    // above stays.
    try {
      pathString = path.getCanonicalPath();
    } catch (IOException ioe) {
      // keep the absolute path.
    }

    /* init Components... */
    GridBagLayout gbl;
    Insets insets;

    gbl = new GridBagLayout();
    insets = new Insets(MARGIN, MARGIN, MARGIN, MARGIN);
    setLayout(gbl);
    Panel  panel;
    Panel  pButton;
    panel = new Panel();
    pButton = new Panel();
    LayoutUtils.addGridBag(this, panel, gbl, 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.BOTH, GridBagConstraints.WEST, insets);
    insets.top = 0;
    LayoutUtils.addGridBag(this, pButton, gbl, 0, 1, 1, 0, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.EAST, insets);

    gbl = new GridBagLayout();
    insets = new Insets(0, 0, 2, 0);
    panel.setLayout(gbl);
    LayoutUtils.addGridBag(panel, new Label(getMessage("from.label")), gbl, 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.EAST, insets);
    LayoutUtils.addGridBag(panel, textUrl = new TextField(content.url.toString(), 30), gbl, 1, 0, 2, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
    LayoutUtils.addGridBag(panel, new Label(getMessage("to.label")), gbl, 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.EAST, insets);
    LayoutUtils.addGridBag(panel, textPath = new TextField(pathString, 30), gbl, 1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
    LayoutUtils.addGridBag(panel, new Label(getMessage("state.label")), gbl, 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.EAST, insets);
    LayoutUtils.addGridBag(panel, labelState = new Label(), gbl, 1, 2, 2, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
    LayoutUtils.addGridBag(panel, new Label(getMessage("remain.label")), gbl, 0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.EAST, insets);
    LayoutUtils.addGridBag(panel, labelRemain = new Label(), gbl, 1, 3, 2, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
    LayoutUtils.addGridBag(panel, new Label(getMessage("process.label")), gbl, 0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.EAST, insets);
    LayoutUtils.addGridBag(panel, labelProcess = new Label(), gbl, 1, 4, 2, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
    LayoutUtils.addGridBag(panel, new Label(getMessage("progressbar.label")), gbl, 0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.EAST, insets);
    LayoutUtils.addGridBag(panel, progressBar = new ProgressBar(), gbl, 1, 5, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
    // Formatting -1 gives the placeholder text shown before any byte arrives.
    LayoutUtils.addGridBag(panel, labelProgress = new Label(mfProgress.format(new Object[] { new Integer(-1) })), gbl, 2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.WEST, insets);
    LayoutUtils.addGridBag(panel, checkKeepOpen = new Checkbox(getMessage("keepopen")), gbl, 0, 6, 3, 1, 1.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.WEST, insets);

    pButton.setLayout(new FlowLayout(FlowLayout.RIGHT, MARGIN, 0));
    pButton.add(buttonClose = new SizedButton(getMessage("button.close"), BUTTON_LENGTH));

    /* add Listeners... */
    addWindowListener(new WindowAdapter() {
      // The window is registered with the window manager on open and removed on close, which keeps
      // the manager's list matching the visible windows.
      public void windowOpened(WindowEvent event) {
        wm.addWindow(Download.this);
      }
      public void windowClosing(WindowEvent event) {
        dispose();
      }
      public void windowClosed(WindowEvent event) {
        wm.removeWindow(Download.this);
        // Closing the window interrupts the copy, so cancelling is just a dispose.
        thread.interrupt();
        // Save position.
        Point p = getLocation();
        // A location with both coordinates negative is taken as unavailable and is not saved.
        if (p.x < 0 && p.y < 0) {
          // 取得できなかった
          return;
        }
        Setter setter = option.getSetter();
        try {
          setter.putPropertyPoint("download.window.position", p);
          setter.commit();
        } catch (InvalidValueException e) {
          // do nothing.
        }
      }
    });
    buttonClose.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        dispose();
      }
    });
    checkKeepOpen.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        Setter setter = option.getSetter();
        try {
          // The checkbox state is saved under this key, and DownloadThread.run reads the checkbox
          // to decide whether to close when done.
          setter.putPropertyBoolean("download.window.close", checkKeepOpen.getState());
          setter.commit();
        } catch (InvalidValueException ive) {
          ; // do nothing.
        }
      }
    });

    pack();
    // Without a saved position the frame is centred; for example a 1280x1024 screen and a 400x300
    // frame give (440, 362).
    Point p = option.getPropertyPoint("download.window.position");
    if (p != null) {
      setLocation(p);
    } else {
      Dimension frameSize = getSize();
      Dimension desktopSize = getToolkit().getScreenSize();
      setLocation((desktopSize.width - frameSize.width) / 2, (desktopSize.height - frameSize.height) / 2);
    }
    // The -1 progress value is the title's initial state, before Chatty replaces it with real
    // percentages.
    setTitle(mfTitle.format(new Object[]{ new Integer(-1), filePath.getName() }));

    textUrl.setEditable(false);
    textPath.setEditable(false);
    textUrl.setBackground(getBackground());
    textPath.setBackground(getBackground());

    checkKeepOpen.setState(option.getPropertyBoolean("download.window.close", false));
  }

  /**
   * Every title change is reported to the window manager, including those Chatty makes from the
   * download thread.
   */
  public synchronized void setTitle(String title) {
    super.setTitle(title);
    wm.changeWindow(this);
  }

  /**
   * Listeners are chained through the multicaster, so this single field can hold several of them.
   */
  public synchronized void addStateListener(StateListener l) {
    enableEvents(0L);
    stateListener = AWTEventMulticaster.add(stateListener, l);
  }

  public synchronized void removeStateListener(StateListener l) {
    stateListener = AWTEventMulticaster.remove(stateListener, l);
  }

  /**
   * StateEvents posted by the download thread arrive here on the event dispatch thread, so
   * listeners never run on the download thread.
   */
  protected void processEvent(AWTEvent e) {
    if (e instanceof StateEvent) {
      processStateEvent((StateEvent)e);
      return;
    }
    super.processEvent(e);
  }

  /**
   * Only STATE_CHANGED is forwarded; with no listener the event is dropped.
   */
  protected void processStateEvent(StateEvent e) {
    if (stateListener == null) {
      return;
    }

    switch (e.getID()) {
    case StateEvent.STATE_CHANGED:
      stateListener.stateChanged(e);
      break;
    }
  }

  /**
   * All keys are looked up with a "download." prefix; a null key yields an empty string.
   */
  private String getMessage(String key) {
    if (key == null)  return "";
    return Resource.getMessage(RESOURCE, "download."+key, null);
  }

  public synchronized void start() {
    thread.start();
  }

  /**
   * Interrupting does not abort a blocking read; the loop sees the flag after the current read
   * returns.
   */
  public synchronized void stop() {
    thread.interrupt();
  }

  // まだ作ってないしなー。
  public synchronized void suspend() {
  }

  public synchronized void resume() {
  }

  public synchronized boolean isAlive() {
    return thread.isAlive();
  }

  public synchronized boolean isSuspended() {
    return false;
  }

  /**
   * Set by the download thread when end of stream is reached, and cleared again if the final flush
   * fails.
   */
  public synchronized boolean isCompleted() {
    return complete;
  }

  /**
   * Static nested class that reaches the window's private components and fields directly.
   */
  static final class DownloadThread extends Thread {
    private static final int BUFFER_SIZE = 512;
    private final Download window;

    private DownloadThread(Download window) {
      super();
      this.window = window;
    }

    public void run() {
      // The close button reads as cancel while copying; pressing it disposes the window, whose
      // close handler interrupts this thread.
      window.buttonClose.setLabel(window.getMessage("button.cancel"));

      // push start event.
      /* Event の dispatch は AWT の EventQueue にまかせた。
         こうしておけば event の同期をする必要もなく、
         リスナのセットが必要になることもなし。 */
      Toolkit toolkit = window.getToolkit();
      // The event queue delivers the event through processEvent, so no extra synchronisation of
      // the listener field is needed here.
      toolkit.getSystemEventQueue().postEvent(new StateEvent(window, StateEvent.STATE_CHANGED, Download.START));

      int state = download();  // blocking it.

      window.buttonClose.setLabel(window.getMessage("button.close"));

      /* push finished event. */
      toolkit.getSystemEventQueue().postEvent(new StateEvent(window, StateEvent.STATE_CHANGED, state));
      // Forces 100 on success because percent from Chatty may lag, and with an unknown length the
      // bar never moves.
      if (state == COMPLETE) {
        window.progressBar.setValue(100);
        window.labelProgress.setText(window.mfProgress.format(new Object[] {new Integer(100)}));
      }

      // Unless the keep-open box is ticked, the window closes itself after any outcome, including
      // an error or a stop.
      if (!window.checkKeepOpen.getState())
        window.dispose();
    }

    /**
     * Returns COMPLETE at end of stream, STOP when interrupted, and ERRORED on any open, read,
     * write or flush failure.
     */
    private int download() {
      int stopState = STOP;
      InputStream is = null;
      OutputStream os = null;

      // If the output file cannot be opened, the already-wrapped input is closed before returning
      // ERRORED.
      try {
        is = new Chatty(window, window.content.getInputStream(null), window.content.contentLength);
        os = new BufferedOutputStream(new FileOutputStream(window.filePath), BUFFER_SIZE);
      } catch (IOException ioe) {
        if (is != null) {
          try {
            is.close();
          } catch (IOException e) {
            ; // do nothing.
          }
        }
        return ERRORED;
      }

      try {
        byte buffer[] = new byte[BUFFER_SIZE];
        int  len;

        for (; ; ) {
          // End of stream is the only path that marks the download complete.
          if ((len = is.read(buffer, 0, BUFFER_SIZE)) == -1) {
            window.complete = true;
            stopState = COMPLETE;
            break;
          }
          // The flag is checked after a read, so the chunk just read when stopping is discarded
          // and the result stays STOP.
          if (isInterrupted())  break;  // stop
          os.write(buffer, 0, len);
        }

      } catch (IOException ioe) {
        stopState = ERRORED;
      }

      /* close streams. */
      try {
        is.close();
      } catch (IOException ioe) {
      }
      // A flush failure turns an apparent success back into ERRORED, since buffered bytes may not
      // have reached the file.
      if (os != null) {
        try {
          os.flush();
        } catch (IOException ioe) {
          window.complete = false;
          stopState = ERRORED;
        }
        try {
          os.close();
        } catch (IOException ioe) {
        }
      }

      return stopState;
    }
  }

  /**
   * Wraps the content stream and treats the length passed to changed as the running count of bytes
   * read.
   */
  private static final class Chatty extends MeteredInputStream {

    private long start;
    private long fileLength;
    private int percent;
    private long ltime;
    private long lpersec;
    private long totalLength;
    private long lenPerSec;
    private Object[] oTitle;
    private Object[] oState;
    private Object[] oRemain;
    private Object[] oProcess;
    private Object[] oProgress;
    private int n;
    private int p;
    private final Download window;

    private Chatty(Download window, InputStream in, long length) {
      super(in);
      this.window = window;
      // Starting below any real percent makes the first change update the bar, title and label.
      percent = -1;
      // Starting at -1000 lets the speed field be set on the first change made after time zero.
      lpersec = -1000;
      start = System.currentTimeMillis();
      fileLength = length;
      // Title, remaining-time and percent arrays exist only for a known length; otherwise the size
      // label gets -1 as its total and only speed and elapsed time update.
      if (fileLength >= 0) {
        oTitle = new Object[] { null, window.filePath.getName() };
        oState = new Object[] { null, new Double(fileLength/1024.0), new Double(0) };
        oRemain = new Object[3];
        oProgress = new Object[1];
      } else {
        oState = new Object[] { null, new Integer(-1), new Double(0) };
      }
      oProcess = new Object[3];
    }

    protected void changed(long length) {
      // Example: 2,048,000 bytes after 4,500 ms gives 4 whole seconds, 512,000 bytes per second,
      // 2000.0 KB read and a speed of 500.0 KB/s.
      ltime = System.currentTimeMillis() - start;
      totalLength = length+window.resumeLength;
      lenPerSec = length/Math.max(ltime/1000, 1);
      oState[0] = new Double(totalLength/1024.0);
      // The speed figure is refreshed at most about once per second so it does not flicker.
      if (lpersec+1000 < ltime) {
        oState[2] = new Double(lenPerSec/1024.0);
        lpersec = ltime;
      }
      // Elapsed seconds are split into hours, minutes and seconds; 3,725 s becomes 1:2:5.
      n = (int)(ltime/1000);
      oProcess[2] = new Integer(n%60);  n/=60;
      oProcess[1] = new Integer(n%60);
      oProcess[0] = new Integer(n/60);
      window.labelState.setText(window.mfState.format(oState));
      window.labelProcess.setText(window.mfProcess.format(oProcess));
      if (fileLength >= 0) {
        // With a 4,096,000 byte total, the example above gives 50 percent.
        p = (int)(totalLength*100/fileLength);
        // Bar, title and label are touched only when the whole percent changes, which limits title
        // updates and window manager notifications.
        if (p != percent) {
          percent = p;
          window.progressBar.setValue(percent);
          oTitle[0] = oProgress[0] = new Integer(percent);
          window.setTitle(window.mfTitle.format(oTitle));
          window.labelProgress.setText(window.mfProgress.format(oProgress));
        }
        // Remaining seconds are the bytes left divided by the speed, which is floored at 1 so that
        // zero bytes per second cannot divide by zero; the example gives 2,048,000 / 512,000 = 4
        // s.
        n = (int)((fileLength-totalLength)/Math.max(lenPerSec, 1));
        oRemain[2] = new Integer(n%60);  n/=60;
        oRemain[1] = new Integer(n%60);
        oRemain[0] = new Integer(n/60);
        window.labelRemain.setText(window.mfRemain.format(oRemain));
      }
    }
  }

  /**
   * Disposing fires windowClosed, which interrupts the thread and saves the position.
   */
  public void closeWindow() {
    dispose();
  }

  /**
   * Window-menu and bookmark callbacks from HawkWindow have no effect on this frame.
   */
  public void addWindowMenu(HawkWindow window) {  /* do nothing */ }
  public void removeWindowMenu(int index) {  /* do nothing */ }
  public void changeWindowMenu(int index, HawkWindow window) {  /* do nothing */ }
  public void addToBookmark(Bookmark parent, Bookmark bookmark) {}
  public void bookmarkChanged() {}
}
