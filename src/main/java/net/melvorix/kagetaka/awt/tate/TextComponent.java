/*
 * Base for vertically written text components that draw text right-to-left from the frame's right
 * edge, offset by a scroll position. Editing is not done in place: a space key or left click opens
 * a dialog from the subclass's showInputBox, and open and close are guarded by openWindow and
 * lastClose. A Blink thread started on focus toggles an XOR cursor bar. When drag-and-drop support
 * is available, dropped strings and files also feed setText.
 */
package net.melvorix.kagetaka.awt.tate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import net.melvorix.kagetaka.addin.java2.DnDListener;
import net.melvorix.kagetaka.addin.java2.DnDWrapper;
import net.melvorix.kagetaka.awt.Border;
import net.melvorix.kagetaka.awt.ImageCreator;
import net.melvorix.kagetaka.awt.LayoutUtils;
import net.melvorix.kagetaka.awt.Text;
import net.melvorix.kagetaka.awt.image.GrayFilter;
import net.melvorix.kagetaka.rendering.Option;
import net.melvorix.kagetaka.util.Environment;

/**
 * テキストの入力、表示用のコンポーネント。
 */
public abstract class TextComponent extends Component {
	public TextComponent(Option option, ImageCreator ic, String text, int rows, int columns, boolean multiline) {
		super(option, ic);
		// multiline must be set before setText, which cuts single-line text at the first line
		// break.
		this.multiline = multiline;

		setText(text);
		setRows(rows);
		setColumns(columns);
		setFrameSize(INSET_H, INSET_V, INSET_H, INSET_V);

		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (!TextComponent.this.isEnabled()) { return; }
				switch (e.getKeyCode()) {
					case KeyEvent.VK_SPACE:
						e.consume();
						// Space opens the box with mouse false, so the click-area check is
						// skipped.
						showInputBox(0, 0, false);
						break;
				}
			}
		});

		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (!TextComponent.this.isEnabled()) { return; }
				e.consume();
				if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
					showInputBox(e.getX(), e.getY(), true);
				}
			}
		});

		addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				// At most one Blink thread runs; it is started on focus gain and interrupted on
				// focus loss.
				synchronized (TextComponent.this) {
					if (blink == null) {
						blink = new Blink(TextComponent.this, BLINK_INTERVAL);
					}
				}
			}
			public void focusLost(FocusEvent e) {
				synchronized (TextComponent.this) {
					if (blink != null) {
						blink.interrupt();
						blink = null;
					}
				}
			}
		});

		// Drag-and-drop is registered only when DnDWrapper supplies an instance; it accepts String
		// and File, and their Class objects are cached in static fields.
		DnDWrapper dndWrapper = DnDWrapper.getInstance();
		if (dndWrapper != null) {
			dndWrapper.addDnDListener(this, new DnDListener() {
				public boolean isActive() {
					return TextComponent.this.isEnabled() && !locked;
				}

				// Strings are appended in order, while a File replaces the text with its
				// toString(), because getText() returns "" rather than null. The loop stops after
				// the first non-String, e.g. "x" plus ["a","b"] gives "xab".
				public void drop(Object[] objects) {
					for (int i = 0; i < objects.length; i++) {
						Object object = objects[i];
						String text;
						if (object instanceof String) {
							text = (String)object;
						} else {
							text = object.toString();
						}
						if (getText() != null && !(object instanceof File)) {
							setText(getText() + text);
						} else {
							setText(text);
						}
						if (!(object instanceof String)) { break; } // ほかの要素は無視
					}
				}
			}, new Class[] {
				stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass,
				fileClass  == null ? (fileClass  = classForName("java.io.File"  )) : fileClass});
		}
		setForeground(SystemColor.textText);
		if (Environment.javaVersion < 102) {
			setBackground(SystemColor.window);
		} else {
			setBackground(SystemColor.text);
		}
	}

	/**
	 * Disabling stops the blinking cursor thread before the state changes.
	 */
	public void setEnabled(boolean b) {
		if (!b) {
			synchronized (this) {
				if (blink != null) {
					blink.interrupt();
					blink = null;
				}
			}
		}
		super.setEnabled(b);
	}

	/**
	 * Milliseconds the Blink thread sleeps between cursor toggles.
	 */
	private static final int BLINK_INTERVAL = 700;

	static final int INSET_H = 4;
	static final int INSET_V = 4;

	/**
	 * Current text; null when empty. refresh replaces it with a copy for the current font.
	 */
	Text text;
	char echoChar;

	private boolean locked;
	private boolean multiline;
	private int columns;
	private int rows;
	private boolean wordwrap;
	/**
	 * Scroll offset: x moves the right-anchored text horizontally and y shifts it up.
	 */
	private Point viewPosition = new Point(0, 0);
	private Insets frameSize;
	/**
	 * Width of one measured column of text, set by createPreferredSize and used as line height for
	 * scrolling and the cursor.
	 */
	private int lineHeight;
	private Blink blink;
	/**
	 * Whether the XOR cursor bar is currently drawn; Blink flips it after each draw.
	 */
	private boolean viewCursor;

	/**
	 * Measures a column of `columns` asterisks. Its width becomes lineHeight and is multiplied by
	 * rows, since rows sit side by side: a 16-pixel column and 3 rows give 48 plus the left and
	 * right insets.
	 */
	protected Dimension createPreferredSize() {
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < columns; i++) {
			sb.append('*');
		}
		final Text text = getText(sb.toString(), echoChar);
		final Dimension size = text.getSize(0);

		lineHeight = size.width;
		if (rows > 0) {
			size.width *= rows;
		}
		Insets frameSize = this.frameSize;
		return new Dimension(size.width + frameSize.left + frameSize.right, size.height + frameSize.top + frameSize.bottom);
	}

	protected void refresh(Image offscreen, Graphics g, Dimension size, int state, boolean focus) {
		final Color fg = getForeground();
		final Color bg = getBackground();
		Text text = this.text;
		Insets frameSize = this.frameSize;

		g.setColor(bg);
		g.fillRect(0, 0, size.width, size.height);

		if (text != null) {
			// Re-derives the text for the current font and stores it back for later measuring.
			text = this.text = text.getText(getFont());
			final Point p = viewPosition;
			Color color = fg;
			// When disabled the foreground is mixed toward the background through GrayFilter.
			if (state == DISABLE) {
				// When disabled, the foreground is mixed toward the background through GrayFilter.
				color = new Color(new GrayFilter(bg).filterRGB(0, 0, color.getRGB()));
			}

			g.setColor(color);
			g.setFont(text.getFont());
			// Drawing starts at the inner right edge, moved by the scroll offset; with word wrap,
			// the inner height limits each column.
			text.draw(g, size.width - frameSize.right + p.x, frameSize.top - p.y, wordwrap ? size.height - frameSize.top - frameSize.bottom : 0);
		}

		final Border border = getBorder();
		if (border != null) {
			border.draw(g, 0, 0, size.width - 1, size.height - 1, fg);
		} else {
			// Without a Border, a two-pixel bevel is drawn: shadows on the top and left,
			// highlights on the bottom and right.
			g.setColor(SystemColor.controlShadow);
			g.drawLine(0, 0, size.width - 1, 0);
			g.drawLine(0, 0, 0, size.height - 1);
			g.setColor(SystemColor.controlDkShadow);
			g.drawLine(1, 1, size.width - 2, 1);
			g.drawLine(1, 1, 1, size.height - 2);
			g.setColor(SystemColor.controlHighlight);
			g.drawLine(size.width - 2, 2, size.width - 2, size.height - 2);
			g.drawLine(2, size.height - 2, size.width - 2, size.height - 2);
			g.setColor(SystemColor.controlLtHighlight);
			g.drawLine(size.width - 1, 1, size.width - 1, size.height - 1);
			g.drawLine(1, size.height - 1, size.width - 1, size.height - 1);
		}

		if (focus && viewCursor) {
			paintCursor(g);
		}
	}

	/**
	 * Draws in XOR mode, so a second call at the same spot erases the bar; this lets Blink show
	 * and hide it by repeating the call.
	 */
	private void paintCursor(Graphics g) {
		final Point p = viewPosition;
		// The bar is drawn only while the first column is at least partly in view and the text is
		// not scrolled down.
		if (lineHeight <= p.x || 1 <= p.y) { return; }

		g.setColor(Color.white);
		g.setXORMode(getBackground());

		int x = 0;
		int y = 0;
		Dimension size = getSize();
		Insets frameSize = this.frameSize;
		synchronized (this) {
			x = size.width + p.x - frameSize.right - 1;
			y = p.y + frameSize.top;
		}
		// Horizontal bar lineHeight long over the top of the first column; with width 100, right
		// inset 4 and x offset 0, it runs from 95 to 95 - lineHeight.
		g.drawLine(Math.min(size.width - frameSize.right + 1, x), y, x - lineHeight, y);
		g.setPaintMode();
	}

	public String getText() {
		final Text text = this.text;
		return text != null ? text.getValue() : "";
	}

	/**
	 * Skips the update when the text equals the current one, or when null is set over null;
	 * otherwise it relayouts and repaints.
	 */
	public synchronized void setText(String text) {
		final Text oldText = this.text;
		if (text != null) {
			if (!multiline) {
				final int p1 = text.indexOf('\r');
				final int p2 = text.indexOf('\n');
				if (p1 != -1 || p2 != -1) {
					// Cuts at the earliest of CR and LF, or at whichever is present: "ab\r\ncd"
					// and "ab\ncd" both become "ab".
					text = text.substring(0, p1 != -1 && p2 != -1 ? Math.min(p1, p2) : Math.max(p1, p2));
				}
			}
			if (oldText != null && oldText.getValue().compareTo(text) == 0) { return; }
			this.text = getText(text, echoChar);
		} else {
			if (oldText == null) { return; }
			this.text = null;
		}
		invalidate();
		repaintForce();
	}

	public boolean isLocked() {
		return locked;
	}

	/**
	 * Checked by the drop listener and by the Input dialog, which opens read-only when this is
	 * set.
	 */
	public void setLocked(boolean b) {
		locked = b;
	}

	int getColumns() {
		return columns;
	}

	void setColumns(int columns) {
		final int oldColumns = this.columns;
		// Zero is rejected as well as negatives; a change triggers invalidate.
		if (columns <= 0) {
			throw new IllegalArgumentException("columns less than zero.");
		}
		if (oldColumns != columns) {
			this.columns = columns;
			invalidate();
		}
	}

	int getRows() {
		return rows;
	}

	void setRows(int rows) {
		final int oldRows = this.rows;
		if (rows <= 0) {
			throw new IllegalArgumentException("rows less than zero.");
		}
		if (oldRows != rows) {
			this.rows = rows;
			invalidate();
		}
	}

	boolean getWordwrap() {
		return wordwrap;
	}

	void setWordwrap(boolean b) {
		if (wordwrap != b) {
			wordwrap = b;
			invalidate();
		}
	}

	/**
	 * Returns a copy; setViewPosition replaces the Point rather than changing it, so code holding
	 * the old one sees a stable pair.
	 */
	Point getViewPosition() {
		return new Point(viewPosition);
	}

	void setViewPosition(int x, int y) {
		viewPosition = new Point(x, y);
	}

	/**
	 * Returns a copy, so callers cannot change the insets without setFrameSize.
	 */
	Insets getFrameSize() {
		return (Insets)frameSize.clone();
	}

	void setFrameSize(int top, int left, int bottom, int right) {
		frameSize = new Insets(top, left, bottom, right);
		invalidate();
	}

	int getLineHeight() {
		return lineHeight;
	}

	private void showInputBox(int x, int y, boolean mouse) {
		if (!isEnabled()) { return; }

		Dimension size = getSize();
		Insets frameSize = this.frameSize;

		// Mouse clicks are accepted only inside the inner area grown by 2 pixels; with a left
		// inset of 4, a click at x < 2 is ignored.
		if (mouse && (x < frameSize.left - 2 || y < frameSize.top - 2 || size.width - frameSize.right + 2 <= x || size.height - frameSize.bottom + 2 <= y)) { return; }

		Frame owner = LayoutUtils.getFrame(this);
		if (owner == null) { return; }

		synchronized (this) {
			// A new box is refused while one is open or within 200 ms of the last close, so a
			// click that closes the box by deactivating it does not at once reopen it.
			if (openWindow || lastClose + 200 > System.currentTimeMillis()) { return; }
			openWindow = true;
			lastClose = 0;
		}

		Window window = showInputBox(owner, x, y);
		if (window == null) {
			openWindow = false;
			return;
		}

		// windowClosed fires after dispose; the listener removes itself, then records the close
		// time and clears the open flag.
		window.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				((Window)e.getComponent()).removeWindowListener(this);
				lastClose = System.currentTimeMillis();
				openWindow = false;
			}
		});
	}

	/**
	 * Subclasses build and show the dialog; returning null cancels, and the open flag is reset.
	 */
	abstract Window showInputBox(Frame owner, int x, int y);

	boolean openWindow;
	long lastClose;


	static Class stringClass;
	static Class fileClass;

	/**
	 * A missing class is rethrown as NoClassDefFoundError.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Cursor blinker: every interval it draws the XOR bar on a fresh Graphics, which shows or
	 * hides it, and flips viewCursor so repaints keep the same state.
	 */
	private static final class Blink extends Thread {
		private int interval;
		private final TextComponent textComponent;

		private Blink(TextComponent textComponent, int interval) {
			this.textComponent = textComponent;
			this.interval = interval;

			// viewCursor starts true and the thread starts at once, so the first tick erases a bar
			// that refresh drew.
			textComponent.viewCursor = true;
			start();
		}

		public void run() {
			try {
				// An interrupt during sleep ends the loop through the exception; an interrupt
				// between sleeps ends it at this check.
				while (!isInterrupted()) {
					sleep(interval);
					// getGraphics may return null, for example when the component is not
					// displayable, and then no drawing happens on this tick.
					Graphics g = textComponent.getGraphics();
					if (g != null) {
						try {
							textComponent.paintCursor(g);
						} finally {
							g.dispose();
						}
					}
					textComponent.viewCursor = !textComponent.viewCursor;
				}
			} catch (InterruptedException e) {
				// 無視。
			}
		}
	}
}
