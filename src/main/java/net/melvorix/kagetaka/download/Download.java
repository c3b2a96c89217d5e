/*
 * A download window copies the body of a URLConnection into a local file on a background thread
 * while showing progress. The static show method picks a file name from the Content-Disposition
 * header or the URL and asks for a target with a save dialog. It then builds the window, registers
 * the caller's StateListener, shows the window and starts the thread. DownloadThread posts
 * StateEvents onto the system event queue, and processEvent hands them to the listener. Chatty
 * turns byte counts from CounterInputStream into the labels, progress bar and title. The save
 * directory, window position and keep-open flag persist through the ViewerOption Setter.
 */
package net.melvorix.kagetaka.download;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.TextField;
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
import java.net.URLConnection;
import java.text.MessageFormat;
import java.text.ParseException;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.awt.AWTEventMulticaster;
import net.melvorix.kagetaka.awt.LayoutUtils;
import net.melvorix.kagetaka.awt.ProgressBar;
import net.melvorix.kagetaka.awt.QuietPanel;
import net.melvorix.kagetaka.awt.SizedButton;
import net.melvorix.kagetaka.awt.event.StateEvent;
import net.melvorix.kagetaka.awt.event.StateListener;
import net.melvorix.kagetaka.bookmarks.Bookmark;
import net.melvorix.kagetaka.io.CounterInputStream;
import net.melvorix.kagetaka.io.CounterListener;
import net.melvorix.kagetaka.option.InvalidValueException;
import net.melvorix.kagetaka.option.Setter;
import net.melvorix.kagetaka.option.ViewerOption;
import net.melvorix.kagetaka.util.ContentHeaderParser;
import net.melvorix.kagetaka.util.StringUtils;
import net.melvorix.kagetaka.viewer.HawkWindow;
import net.melvorix.kagetaka.viewer.WindowManager;

/**
 * ファイルをダウンロードするダイアログ.
 */
public class Download extends Frame implements HawkWindow {
	// constants
	private static final String RESOURCE = "net.melvorix.kagetaka.download.Resource";
	/**
	 * MARGIN is the pixel spacing around the two panels, and a fifth of it (2 pixels) separates
	 * rows. BUTTON_LENGTH is padding added to both the text width and the text height of the
	 * button.
	 */
	private static final int MARGIN = 10, BUTTON_LENGTH = 8;
	/** storage to indicate that download is started. */
	public static final int START = 1;
	/** storage to indicate that download is aborted. */
	public static final int STOP = 2;
	/** storage to indicate that download is completed. */
	public static final int COMPLETE = 3;
	/** storage to indicate that download is ended by some errors. */
	public static final int ERRORED = 4;
	/** storage to indicate that download is suspended. ( <b>This feature is not available.</b> ) */
	public static final int SUSPEND = 5;
	/** storage to indicate that suspended download is resumed. ( <b>This feature is not available.</b> ) */
	public static final int RESUME = 6;

	// components to appear on dialog:
	private TextField textUrl, textPath;
	/**
	 * These labels are rewritten by Chatty; labelProgress holds the formatted percentage shown
	 * beside the bar.
	 */
	private Label labelState, labelRemain, labelProcess, labelProgress;
	private ProgressBar progressBar;
	private Checkbox checkKeepOpen;
	private Button buttonClose;
	// for convenience:
	private MessageFormat mfTitle, mfState, mfRemain, mfProcess, mfProgress;

	/** property. */
	ViewerOption option;
	// dialog-unique properties:
	private URLConnection connection;		// source from which data will be transferred
	/** path where data will be saved. */
	private File filePath;
	// system components:
	WindowManager wm;
	/**
	 * Created unstarted in the constructor; start and the window listeners both act on this one
	 * instance.
	 */
	DownloadThread thread;
	/** indicates transfer completed. */
	private boolean complete;
	/** if resumed length of download operation, set. otherwise keep zero. */
	private int resumeLength;

	// state listener:
	private transient StateListener stateListener;

	/**
	 * ダウンロードダイアログを出現させます。これは簡易メソッドで、内部的にFileDialogとDownloadを利用しています。
	 * @param owner フレームの親
	 * @param option プロパティ
	 * @param l ダウンロードの状態を通知するリスナ ( ブラウザのステータスバーを動かすなどに利用 )
	 */
	public static File show(Frame owner, ViewerOption option, URLConnection connection, StateListener l) {
		File path = null;
		// get file name
		String fileName = null;
		// A filename parameter in Content-Disposition wins; if the header is absent or fails to
		// parse, the name falls back to the file part of the URL.
		String cd = connection.getHeaderField("Content-Disposition");
		if (cd != null) {
			try {
				ContentHeaderParser.Data data = ContentHeaderParser.parse(cd);
				fileName = (String) data.parameters.get("filename");
			} catch (ParseException e) {
				
			}
		}
		if (fileName == null) {
			fileName = StringUtils.getFile(connection.getURL());
		}
		// pre-view dialog
		FileDialog fd
			= new FileDialog(owner, Resource.getMessage(RESOURCE, "download.savedialog.title", null),
			FileDialog.SAVE);
		// Opens the dialog in the directory remembered from the previous download, if any.
		File dir = option.getPropertyFile("download.save.path");
		if (dir != null) {
			fd.setDirectory(dir.toString());
		}
		fd.setFile(fileName);
		// FileDialog is modal, so this waits until the user confirms or cancels.
		fd.show();
		String pathName = fd.getFile();
		// A null file means the user cancelled; nothing is downloaded and the caller gets null.
		if (pathName == null) {
			// canceled
			fd.dispose();
			return null;
		}
		// save path
		String newDir;
		// The chosen directory is committed as the next default. An InvalidValueException only
		// means it is not remembered; the download still proceeds.
		if ((newDir = fd.getDirectory()) != null) {
			dir = new File(newDir);
			Setter setter = option.getSetter();
			try {
				setter.putPropertyFile("download.save.path", dir);
				setter.commit();
			} catch (InvalidValueException e) {}
		}
		// Without a directory the name is resolved against the working directory.
		path = (dir != null) ? new File(dir, pathName) : new File(pathName);
		fd.dispose();
		// dialog
		Download dialog = new Download(option, connection, path);
		// The listener is added before start so the START event posted by the thread already has a
		// receiver.
		dialog.addStateListener(l);
		dialog.show();
		dialog.start();
		return path;
	}

	/**
	 * constructor.
	 * @param option source of properties
	 * @param connection connection which will supply data
	 * @param path path where to save data
	 */
	public Download(ViewerOption option, URLConnection connection, File path) {
		// init vars
		this.option = option;
		this.connection = connection;
		filePath = path;
		// The window registers with this manager only once it opens; see windowOpened.
		wm = WindowManager.getInstance();
		// Each pattern is parsed once here and reused for every progress update.
		mfTitle = new MessageFormat(getMessage("title.format"));
		mfState = new MessageFormat(getMessage("state.format"));
		mfRemain = new MessageFormat(getMessage("remain.format"));
		mfProcess = new MessageFormat(getMessage("process.format"));
		mfProgress = new MessageFormat(getMessage("progressbar.format"));
		thread = new DownloadThread(this);

		// basic components
		setFont(new Font("Dialog", Font.PLAIN, 12));
		setForeground(SystemColor.textText);
		setBackground(SystemColor.control);
		setResizable(false);
		Image image = Resource.getImageResource(RESOURCE, "download.icon",
				getToolkit());
		if (image != null) {
			setIconImage(image);
		}

		// build up
		String pathString = path.getAbsolutePath();
		// The canonical path is shown when it can be resolved; on IOException the absolute path
		// stays.
		try {
			pathString = path.getCanonicalPath();
		} catch (IOException ie) {}
		// outermost
		GridBagLayout gbl = new GridBagLayout();
		Insets insets = new Insets(MARGIN, MARGIN, MARGIN, MARGIN);
		setLayout(gbl);
		QuietPanel mainPanel = new QuietPanel(), buttonPanel = new QuietPanel();
		LayoutUtils.addGridBag(this, mainPanel, gbl, 0, 0, 1, 1, 0, 0,
			GridBagConstraints.BOTH, GridBagConstraints.WEST, insets);
		insets.top = 0;
		LayoutUtils.addGridBag(this, buttonPanel, gbl, 0, 1, 1, 0, 0, 0,
			GridBagConstraints.NONE, GridBagConstraints.EAST, insets);
		// main panel
		gbl = new GridBagLayout();
		// Each label row is laid out in column 0, right-aligned, and its value spans columns 1 and
		// 2 and stretches horizontally.
		insets = new Insets(0, 0, MARGIN / 5, 0);
		mainPanel.setLayout(gbl);
		LayoutUtils.addGridBag(mainPanel, new Label(getMessage("from.label")),
			gbl, 0, 0, 1, 1, 0, 0, GridBagConstraints.NONE,
			GridBagConstraints.EAST, insets);
		LayoutUtils.addGridBag(mainPanel,
			textUrl = new TextField(connection.getURL().toString(), 30), gbl,
			1, 0, 2, 1, 1, 0, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST, insets);
		LayoutUtils.addGridBag(mainPanel, new Label(getMessage("to.label")),
			gbl, 0, 1, 1, 1, 0, 0, GridBagConstraints.NONE,
			GridBagConstraints.EAST, insets);
		LayoutUtils.addGridBag(mainPanel,
			textPath = new TextField(pathString, 30), gbl, 1, 1, 2, 1, 1, 0,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
		LayoutUtils.addGridBag(mainPanel,
			new Label(getMessage("state.label")), gbl, 0, 2, 1, 1, 0, 0,
			GridBagConstraints.NONE, GridBagConstraints.EAST, insets);
		LayoutUtils.addGridBag(mainPanel, labelState = new Label(), gbl, 1, 2,
			2, 1, 1, 0, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST, insets);
		LayoutUtils.addGridBag(mainPanel,
			new Label(getMessage("remain.label")), gbl, 0, 3, 1, 1, 0, 0,
			GridBagConstraints.NONE, GridBagConstraints.EAST, insets);
		LayoutUtils.addGridBag(mainPanel, labelRemain = new Label(), gbl, 1, 3,
			2, 1, 1, 0, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST, insets);
		LayoutUtils.addGridBag(mainPanel,
			new Label(getMessage("process.label")), gbl, 0, 4, 1, 1, 0, 0,
			GridBagConstraints.NONE, GridBagConstraints.EAST, insets);
		LayoutUtils.addGridBag(mainPanel, labelProcess = new Label(), gbl, 1,
			4, 2, 1, 1, 0, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST, insets);
		LayoutUtils.addGridBag(mainPanel,
			new Label(getMessage("progressbar.label")), gbl, 0, 5, 1, 1, 0, 0,
			GridBagConstraints.NONE, GridBagConstraints.EAST, insets);
		// Row 5 splits the value area: the bar takes column 1 and its percentage label column 2.
		LayoutUtils.addGridBag(mainPanel, progressBar = new ProgressBar(),
			gbl, 1, 5, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST, insets);
		// Percent -1 is the placeholder used until Chatty reports progress, the same value the
		// initial title uses.
		LayoutUtils.addGridBag(mainPanel,
			labelProgress = new Label(mfProgress.format(new Object[] { new Integer(-1) })),
			gbl, 2, 5, 1, 1, 0, 0, GridBagConstraints.NONE,
			GridBagConstraints.WEST, insets);
		LayoutUtils.addGridBag(mainPanel,
			checkKeepOpen = new Checkbox(getMessage("keepopen")), gbl, 0, 6, 3, 1, 1, 0, GridBagConstraints.NONE, GridBagConstraints.WEST, insets);
		// button
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, MARGIN, 0));
		FontMetrics fm = getFontMetrics(getFont());
		// The button is sized for the wider of the close and cancel captions plus padding, so it
		// keeps its size when run swaps the label.
		Dimension bs = new Dimension(Math.max(
			fm.stringWidth(getMessage("button.close")),
			fm.stringWidth(getMessage("button.cancel"))) + BUTTON_LENGTH,
			fm.getHeight() + BUTTON_LENGTH);
		buttonPanel.add(buttonClose
			= new SizedButton(getMessage("button.close"), bs));

		// listeners
		addWindowListener(
			new WindowAdapter() {
				// The window is listed in the window manager only while it is open.
				public void windowOpened(WindowEvent e) {
					wm.addWindow(Download.this);
				}
				// Closing the frame disposes it, which leads to windowClosed below.
				public void windowClosing(WindowEvent e) {
					dispose();
				}
				public void windowClosed(WindowEvent e) {
					wm.removeWindow(Download.this);
					// Interrupting stops the transfer at the loop's next check, so closing the
					// window doubles as cancel.
					thread.interrupt();
					// save position
					Point position = getLocation();
					// The position is saved when at least one coordinate is non-negative: (-5, 20)
					// is stored, (-5, -3) is not.
					if (position.x >= 0 || position.y >= 0) {
						Setter setter = Download.this.option.getSetter();
						try {
							setter.putPropertyPoint("download.window.position", position);
							setter.commit();
						} catch (InvalidValueException ie) {}
					}
				}
			}
		);
		buttonClose.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			}
		);
		checkKeepOpen.addItemListener(
			new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					Setter setter = Download.this.option.getSetter();
					try {
						// The checkbox state is stored under download.window.close and read back
						// below with a default of false.
						setter.putPropertyBoolean("download.window.close", Download.this.checkKeepOpen.getState());
						setter.commit();
					} catch (InvalidValueException ie) {}
				}
			}
		);

		// post-initialize
		pack();
		// restore saved position, otherwise center the dialog
		Point position = option.getPropertyPoint("download.window.position");
		// Without a saved position the window is centred, e.g. a 400x300 window on a 1024x768
		// screen goes to (312, 234).
		if (position != null) {
			setLocation(position);
		} else {
			Dimension size = getSize();
			Dimension desktopSize = getToolkit().getScreenSize();
			setLocation(
				(desktopSize.width - size.width) / 2,
				(desktopSize.height - size.height) / 2
			);
		}
		// The title starts with percent -1 and the target file name; Chatty replaces it as the
		// percentage moves.
		setTitle(mfTitle.format(new Object[] { new Integer(-1), filePath.getName() }));
		// Both fields are read-only displays, painted in the frame's background.
		textUrl.setEditable(false);
		textPath.setEditable(false);
		textUrl.setBackground(getBackground());
		textPath.setBackground(getBackground());
		checkKeepOpen.setState(option.getPropertyBoolean("download.window.close", false));
	}

	// MDI interface
	/**
	 * set a title to this window.
	 */
	synchronized public void setTitle(String title) {
		super.setTitle(title);
		// Every title change is reported to the window manager, including each per-percent title
		// from Chatty.
		wm.changeWindow(this);
	}

	// state listener
	synchronized public void addStateListener(StateListener l) {
		enableEvents(0);
		stateListener = AWTEventMulticaster.add(stateListener, l);
	}
	synchronized public void removeStateListener(StateListener l) {
		stateListener = AWTEventMulticaster.remove(stateListener, l);
	}

	// eventPerceiver
	protected void processEvent(AWTEvent e) {
		// StateEvents posted by DownloadThread arrive here from the event queue; all other events
		// go through Frame's normal handling.
		if (e instanceof StateEvent) {
			processStateEvent((StateEvent) e);
		} else {
			super.processEvent(e);
		}
	}
	protected void processStateEvent(StateEvent e) {
		// With no listener registered, state events are silently dropped.
		if (stateListener == null) {
			return;
		}
		switch (e.getID()) {
		// Only STATE_CHANGED reaches the listeners; any other id is dropped.
		case StateEvent.STATE_CHANGED:
			stateListener.stateChanged(e);
			break;
		}
	}

	/**
	 * Keys are prefixed, so "title.format" is looked up as "download.title.format"; a null key
	 * yields an empty string.
	 */
	private String getMessage(String key) {
		if (key == null) {
			return "";
		}
		return Resource.getMessage(RESOURCE, "download." + key, null);
	}

	/**
	 * ダウンロードを行うスレッドを開始します。
	 */
	synchronized public void start() {
		// A Thread can be started only once, so a second call throws IllegalThreadStateException.
		thread.start();
	}
	/**
	 * 配信を停止します。配信がすでに完了している場合は何もしません。
	 */
	synchronized public void stop() {
		// Interrupt only sets the flag; a read already blocked runs to its end before the loop
		// sees it.
		thread.interrupt();
	}
	/**
	 * このフレームの全体の動作を中断します。<br>
	 * <b>(#! not cooperate for now !#)</b>
	 */
	synchronized public void suspend() {
	}
	/**
	 * このフレームの全体の動作を再開します。<br>
	 * <b>(#! not cooperate for now !#)</b>
	 */
	synchronized public void resume() {
	}
	/**
	 * このフレームが生きて動いているか見ます.<br>
	 */
	synchronized public boolean isAlive() {
		// True until run returns, which includes the relabelling and dispose steps after the
		// transfer.
		return thread.isAlive();
	}
	/**
	 * このフレームの動作が中断されているか見ます.<br>
	 * <b>(#! not cooperate for now !#)</b>
	 * @return 中断されている場合は <code>true</code>
	 */
	synchronized public boolean isSuspended() {
		return false;
	}
	/**
	 * 配信が完了したか見ます.<br>
	 */
	synchronized public boolean isCompleted() {
		// Set only when the input stream reports end of data.
		return complete;
	}

	// HawkWindow
	/**
	 * Closes this window. ( <code>dispose</code> is called. )
	 */
	public void closeWindow() {
		// dispose triggers windowClosed, which unregisters the window, interrupts the thread and
		// saves the position.
		this.dispose();
	}
	/**
	 * Adds the specified window to this window.
	 * @param window the <code>HawkWindow</code> to add to this window
	 */
	public void addWindowMenu(HawkWindow window) {
	}
	/**
	 * Removes the specified window from this frame.
	 * @param index index of window to remove
	 */
	public void removeWindowMenu(int index) {
	}
	/**
	 * Changes the specified window of this frame.
	 * @param index index of window to change
	 */
	public void changeWindowMenu(int index, HawkWindow window) {
	}
	public void addToBookmark(Bookmark parent, Bookmark bookmark) {
	}
	public void bookmarkChanged() {
	}

	/**
	 * Static, so it reaches the window only through the dialog reference and uses its private
	 * fields directly.
	 */
	static class DownloadThread extends Thread {
		// constants
		private static final int BUFFER_SIZE = 512;

		// properties
		private final Download dialog;

		private DownloadThread(Download dialog) {
			this.dialog = dialog;
		}

		public void run() {
			// The same button reads cancel during the transfer; it still calls dispose, which
			// interrupts this thread.
			dialog.buttonClose.setLabel(dialog.getMessage("button.cancel"));
			// START goes out first and the final state (STOP, COMPLETE or ERRORED) after download
			// returns.
			dialog.getToolkit().getSystemEventQueue().postEvent(new StateEvent(dialog, StateEvent.STATE_CHANGED, START));
			int stopState = download();
			dialog.buttonClose.setLabel(dialog.getMessage("button.close"));
			dialog.getToolkit().getSystemEventQueue().postEvent(new StateEvent(dialog, StateEvent.STATE_CHANGED, stopState));
			// Forcing 100 covers an unknown content length, where Chatty never moves the bar.
			if (stopState == COMPLETE) {
				// adjust progressBar
				dialog.progressBar.setValue(100);
				dialog.labelProgress.setText(dialog.mfProgress.format(new Object[] { new Integer(100) }));
			}
			// Unless keep-open is checked, the window closes after any outcome, errors included.
			if (!dialog.checkKeepOpen.getState()) {
				dialog.dispose();
			}
		}

		private int download() {
			// STOP is what remains when the loop is left through an interrupt.
			int stopState = STOP;
			// connect
			InputStream is = null;
			OutputStream os = null;
			try {
				is = new CounterInputStream(dialog.connection.getInputStream(), dialog.new Chatty(dialog.connection.getContentLength()));
				os = new BufferedOutputStream(new FileOutputStream(dialog.filePath), BUFFER_SIZE);
			} catch (IOException e) {
				// If the output file cannot be opened, the already opened input is closed before
				// returning ERRORED.
				if (is != null) {
					try {
						is.close();
					} catch (IOException ie) {}
				}
				return ERRORED;
			}
			// transfer
			try {
				byte[] buffer = new byte[BUFFER_SIZE];
				// End of data is tested before interruption, so an interrupt after the last read
				// still ends COMPLETE. An interrupt seen mid-transfer discards the chunk just
				// read.
				for (int len; true; ) {
					if ((len = is.read(buffer, 0, BUFFER_SIZE)) == -1) {
						dialog.complete = true;
						stopState = COMPLETE;
						break;
					}
					if (isInterrupted()) {
						// interrupted by user (<code>STOP</code>).
						break;
					}
					os.write(buffer, 0, len);
				}
			} catch (IOException e) {
				// Any read or write failure yields ERRORED; the streams are still closed below.
				stopState = ERRORED;
			}
			// close streams
			try {
				is.close();
			} catch (IOException e) {}
			if (os != null) {
				try {
					// A failed flush turns the result into ERRORED even after COMPLETE, since up
					// to 512 buffered bytes may be lost.
					os.flush();
				} catch (IOException e) {
					stopState = ERRORED;
				}
				try {
					os.close();
				} catch (IOException e) {}
			}
			return stopState;
		}
	}

	/**
	 * Receives running byte counts and rewrites the dialog's labels, bar and title from them.
	 */
	private class Chatty implements CounterListener {
		private long start;
		private long fileLength;
		/**
		 * Starting at -1 makes the first computed percentage, even 0, count as a change.
		 */
		private int percent = -1;
		private long ltime;
		/**
		 * Starting at -1000 lets the speed show on the first update after any elapsed millisecond.
		 */
		private long lpersec = -1000;
		private long totalLength;
		private long lenPerSec;
		private long oddLength;
		private long oddTime;
		private Object[] oTitle, oState, oRemain, oProcess, oProgress;
		private int n, p;

		private Chatty(long length) {
			start = System.currentTimeMillis();
			fileLength = length;
			// With a known length, arrays for title, remaining time and percentage are built.
			// Otherwise the state shows size -1 and only the state and elapsed labels update.
			if (fileLength >= 0) {
				oTitle = new Object[] { null, filePath.getName() };
				oState = new Object[] { null, new Double(fileLength / 1024d), new Double(0) };
				oRemain = new Object[3];
				oProgress = new Object[1];
			} else {
				oState = new Object[] { null, new Integer(-1), new Double(0) };
			}
			oProcess = new Object[3];
		}

		public void changeLength(long length) {
			ltime = System.currentTimeMillis() - start;
			totalLength = length + resumeLength;
			// Speed uses bytes read in this run over whole seconds, at least 1: 300000 bytes after
			// 2500 ms gives 150000 B/s, shown as about 146.5 KB.
			lenPerSec = length / Math.max(ltime / 1000, 1);
			oState[0] = new Double(totalLength / 1024d);
			// The speed figure is refreshed at most once per second; size and elapsed time change
			// on every call.
			if (lpersec + 1000 < ltime) {
				oState[2] = new Double(lenPerSec / 1024d);
				lpersec = ltime;
			}
			// time
			n = (int) (ltime / 1000);
			oProcess[2] = new Integer(n % 60);
			n /= 60;
			oProcess[1] = new Integer(n % 60);
			n /= 60;
			oProcess[0] = new Integer(n);
			// update all
			labelState.setText(mfState.format(oState));
			labelProcess.setText(mfProcess.format(oProcess));
			if (fileLength >= 0) {
				// percentage as progress
				p = (int) (totalLength * 100 / fileLength);
				if (p != percent) {
					percent = p;
					progressBar.setValue(percent);
					oProgress[0] = oTitle[0] = new Integer(percent);
					setTitle(mfTitle.format(oTitle));
					labelProgress.setText(mfProgress.format(oProgress));
				}
				// remaining time
				n = (int) ((fileLength - totalLength) / Math.max(lenPerSec, 1));
				oRemain[2] = new Integer(n % 60);
				n /= 60;
				oRemain[1] = new Integer(n % 60);
				n /= 60;
				oRemain[0] = new Integer(n);
				labelRemain.setText(mfRemain.format(oRemain));
			}
			ltime = ltime;
		}
	}
}
