/*
 * A vertically written text area that draws its own horizontal and vertical scrollbars inside its
 * frame and opens a dialog holding a java.awt.TextArea for the actual editing. The scrollbars are
 * created in addNotify and disposed in removeNotify. refresh sizes and paints them from the
 * current view position and measured text size. The scrollbars write their values back through
 * setViewPosition. showInputBox places the Input dialog on screen, and the dialog writes its text
 * back with setText when it commits.
 */
package net.melvorix.kagetaka.awt.tate;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.awt.ImageCreator;
import net.melvorix.kagetaka.awt.InnerScrollbar;
import net.melvorix.kagetaka.awt.Text;
import net.melvorix.kagetaka.rendering.Option;

/**
 * 行数を持つ、テキストを表示、編集用のコンポーネント。
 */
public class TextArea extends TextComponent {
	/**
	 * Defaults to one row of 20 columns; the trailing 0 equals SCROLLBARS_BOTH, so both scrollbars
	 * are shown here and in the one-text overload.
	 */
	public TextArea(Option option, ImageCreator ic) {
		this(option, ic, (String)null, 1, 20, 0);
	}

	public TextArea(Option option, ImageCreator ic, String text) {
		this(option, ic, text, 1, 20, 0);
	}

	public TextArea(Option option, ImageCreator ic, int rows, int columns) {
		this(option, ic, (String)null, rows, columns, SCROLLBARS_BOTH);
	}

	public TextArea(Option option, ImageCreator ic, String text, int rows, int columns) {
		this(option, ic, text, rows, columns, SCROLLBARS_BOTH);
	}

	public TextArea(Option option, ImageCreator ic, String text, int rows, int columns, int scrollbars) {
		super(option, ic, text, rows, columns, true);
		scrollbarVisibility = scrollbars;
		// Insets are passed as (top, left, bottom, right): a horizontal bar adds 16 to the bottom
		// and a vertical bar adds 16 to the right, so SCROLLBARS_BOTH yields (4, 4, 20, 20) and
		// SCROLLBARS_NONE yields (4, 4, 4, 4).
		setFrameSize(4, 4, 4 + ((scrollbars == SCROLLBARS_BOTH || scrollbars == SCROLLBARS_HORIZONTAL_ONLY) ? SCROLLBAR_SIZE : 0), 4 + ((scrollbars == SCROLLBARS_BOTH || scrollbars == SCROLLBARS_VERTICAL_ONLY) ? SCROLLBAR_SIZE : 0));
	}

	private static final String RESOURCE = "net.melvorix.kagetaka.awt.tate.Resources";
	private static final String BASE = "textarea";
	/**
	 * Extra pixels added to the Input dialog's height after pack().
	 */
	private static final int INPUTFIX = 3;
	private static int nameCounter = 0;

	/**
	 * Each call returns a fresh name from the shared counter, e.g. textarea0, then textarea1.
	 */
	String getComponentName() {
		return BASE + (nameCounter++);
	}


	/**
	 * スクロールバーを表示しません。
	 */
	public static final int SCROLLBARS_NONE            = 3;

	/**
	 * 水平方向のスクロールバーを表示します。
	 */
	public static final int SCROLLBARS_HORIZONTAL_ONLY = 1;

	/**
	 * 垂直方向のスクロールバーを表示します。
	 */
	public static final int SCROLLBARS_VERTICAL_ONLY   = 2;

	/**
	 * 水平、垂直方向のスクロールバーを表示します。
	 */
	public static final int SCROLLBARS_BOTH            = 0;

	/**
	 * Thickness of each scrollbar, reserved in the frame insets and used for its bounds.
	 */
	private static final int SCROLLBAR_SIZE = 16;

	/**
	 * One of the SCROLLBARS_* values, fixed at construction; it also sets the scrollbars of the
	 * Input dialog's editor.
	 */
	private int scrollbarVisibility;
	/**
	 * Null before addNotify and after removeNotify, so refresh paints no scrollbar then.
	 */
	private Scrollbar scrollbarHorizontal;
	private Scrollbar scrollbarVertical;

	/**
	 * Scrollbars are built under the tree lock after the peer exists, matching the chosen
	 * visibility.
	 */
	public void addNotify() {
		synchronized (getTreeLock()) {
			super.addNotify();
			if (scrollbarVisibility == SCROLLBARS_BOTH || scrollbarVisibility == SCROLLBARS_HORIZONTAL_ONLY) {
				scrollbarHorizontal = new Scrollbar(this, java.awt.Scrollbar.HORIZONTAL);
			}
			if (scrollbarVisibility == SCROLLBARS_BOTH || scrollbarVisibility == SCROLLBARS_VERTICAL_ONLY) {
				scrollbarVertical = new Scrollbar(this, java.awt.Scrollbar.VERTICAL);
			}
		}
	}
	/**
	 * Disposes and clears each scrollbar so a later addNotify builds new ones.
	 */
	public void removeNotify() {
		synchronized (getTreeLock()) {
			super.removeNotify();
			if (scrollbarHorizontal != null) {
				scrollbarHorizontal.dispose();
				scrollbarHorizontal = null;
			}
			if (scrollbarVertical != null) {
				scrollbarVertical.dispose();
				scrollbarVertical = null;
			}
		}
	}

	/**
	 * Any value outside the four constants is reported as "invalid display policy".
	 */
	protected String paramString() {
		String str = super.paramString();
		String sbVisStr;
		switch (scrollbarVisibility) {
			case SCROLLBARS_BOTH:
				sbVisStr = "both";
				break;
			case SCROLLBARS_HORIZONTAL_ONLY:
				sbVisStr = "horizontal-only";
				break;
			case SCROLLBARS_VERTICAL_ONLY:
				sbVisStr = "vertical-only";
				break;
			case SCROLLBARS_NONE:
				sbVisStr = "none";
				break;
			default:
				sbVisStr = "invalid display policy";
				break;
		}
		return str + ",rows=" + getRows() + ",columns=" + getColumns() + ", scrollbarVisibility=" + sbVisStr;
	}


	/**
	 * Paints the base text and frame first, then lays out and paints the scrollbars over the
	 * reserved frame area.
	 */
	protected void refresh(Image offscreen, Graphics g, Dimension size, int state, boolean focus) {
		super.refresh(offscreen, g, size, state, focus);

		final Text text = this.text;
		final Point viewPosition = getViewPosition();
		final Insets frameSize = getFrameSize();

		final Dimension textSize;
		if (text != null) {
			// With word wrap, the text is measured against the inner height; without it, the
			// height limit passed is 0.
			textSize = text.getSize(getWordwrap() ? size.height - frameSize.top - frameSize.bottom : 0);
		} else {
			textSize = new Dimension(0, 0);
		}

		if (scrollbarHorizontal != null) {
			// The visible extent is the inner width. With width 200 and insets left 4, right 20,
			// page is 176, so block increment is 166, and a minimum of 10 applies for tiny areas.
			final int page = size.width - frameSize.left - frameSize.right;
			final int offset = scrollbarVertical != null ? SCROLLBAR_SIZE : 0;
			// The bar is shortened by SCROLLBAR_SIZE when a vertical bar also exists, so the two
			// do not overlap.
			scrollbarHorizontal.setBounds(2, size.height - SCROLLBAR_SIZE - 2, size.width - offset - 4, SCROLLBAR_SIZE);
			// Reverse values are used because text is drawn from the right edge, so scrolling
			// horizontally moves the right-anchored columns.
			scrollbarHorizontal.setReverseValues(viewPosition.x, page, 0, textSize.width);
			scrollbarHorizontal.setBlockIncrement(Math.max(10, page - 10));
			scrollbarHorizontal.setUnitIncrement(10);
			scrollbarHorizontal.setEnabled(scrollbarHorizontal.canScroll());
			scrollbarHorizontal.paint(g, true);
		}

		if (scrollbarVertical != null) {
			final int page = size.height - frameSize.top - frameSize.bottom;
			final int offset = scrollbarHorizontal != null ? SCROLLBAR_SIZE : 0;
			scrollbarVertical.setBounds(size.width - SCROLLBAR_SIZE - 2, 2, SCROLLBAR_SIZE, size.height - offset - 4);
			scrollbarVertical.setValues(viewPosition.y, page, 0, textSize.height);
			// Paging keeps one line of overlap, but it never goes below one line height.
			scrollbarVertical.setBlockIncrement(Math.max(getLineHeight(), page - getLineHeight()));
			scrollbarVertical.setUnitIncrement(getLineHeight());
			scrollbarVertical.setEnabled(scrollbarVertical.canScroll());
			scrollbarVertical.paint(g, true);
		}

		// Fills the bottom-right square left uncovered where the two bars meet.
		if (scrollbarHorizontal != null && scrollbarVertical != null) {
			g.setColor(SystemColor.control);
			g.fillRect(size.width - SCROLLBAR_SIZE - 2, size.height - SCROLLBAR_SIZE - 2, SCROLLBAR_SIZE, SCROLLBAR_SIZE);
		}
	}

	/**
	 * Public wrappers over TextComponent's package-private size and wrap accessors.
	 */
	public int getColumns() {
		return super.getColumns();
	}

	public void setColumns(int columns) {
		super.setColumns(columns);
	}

	public int getRows() {
		return super.getRows();
	}

	public void setRows(int rows) {
		super.setRows(rows);
	}

	public boolean getWordwrap() {
		return super.getWordwrap();
	}

	public void setWordwrap(boolean b) {
		super.setWordwrap(b);
	}

	/**
	 * x and y are relative to this component and are converted to screen coordinates before
	 * placement; returns the shown dialog so the caller can watch for its close.
	 */
	Window showInputBox(Frame owner, int x, int y) {
		final Input input = new Input(this, owner);

		Dimension dialogSize = input.getSize();
		Dimension screenSize = getToolkit().getScreenSize();
		Point point = getLocationOnScreen();
		x += point.x;
		y += point.y;
		// The dialog is shifted back by a share of its size proportional to the point's screen
		// position. Example: screen width 1000, dialog width 300, point at 800 gives 800 - 240 =
		// 560, so the dialog ends at 860 and stays on screen.
		x -= (x * dialogSize.width) / screenSize.width;
		y -= (y * dialogSize.height) / screenSize.height;
		input.setLocation(x, y);
		input.show();
		input.text.requestFocus();
		input.toFront();
		return input;
	}

	/**
	 * Non-modal editing dialog that copies the component's text, font and colours, then commits or
	 * discards on close.
	 */
	static final class Input extends Dialog implements ActionListener {
		private static final String COMMAND_OK = "ok";
		private static final String COMMAND_CANCEL = "cancel";

		private java.awt.TextArea text;
		private boolean isClosed;

		private final TextArea textArea;

		private Input(final TextArea textArea, Frame frame) {
			super(frame, Resource.getMessage(RESOURCE, "input.title", null), false);
			this.textArea = textArea;

			text = new java.awt.TextArea(textArea.getText(), textArea.getRows(), textArea.getColumns(), textArea.scrollbarVisibility);
			text.setForeground(textArea.getForeground());
			text.setBackground(textArea.getBackground());
			text.setFont(textArea.getFont());

			// A locked component opens the dialog read-only with the view title.
			if (textArea.isLocked()) {
				text.setEditable(false);
				setTitle(Resource.getMessage(RESOURCE, "view.title", null));
			}
			add(text);

			final Panel panel;
			add(panel = new Panel(), BorderLayout.SOUTH);
			panel.setLayout(new GridLayout(1, 2, 10, 5));
			java.awt.Button button;
			panel.add(button = new java.awt.Button(Resource.getMessage(RESOURCE, BASE + ".button.ok", null)));
			button.setActionCommand(COMMAND_OK);
			button.addActionListener(this);
			panel.add(button = new java.awt.Button(Resource.getMessage(RESOURCE, BASE + ".button.cancel", null)));
			button.setActionCommand(COMMAND_CANCEL);
			button.addActionListener(this);

			pack();
			Dimension size = getSize();
			setSize(size.width, size.height + INPUTFIX);

			// Closing the window discards the edit, while deactivating it, for example by clicking
			// elsewhere, commits it.
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					close(false);
				}
				public void windowDeactivated(WindowEvent e) {
					close(true);
				}
			});

			text.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					switch (e.getKeyCode()) {
						case KeyEvent.VK_ENTER:
							// Only Ctrl+Enter commits; plain Enter is left to the text area so it
							// can insert a line break, and Escape discards.
							if ((e.getModifiers() & KeyEvent.CTRL_MASK) != 0) {
								e.consume();
								close(true);
							}
							break;
						case KeyEvent.VK_ESCAPE:
							e.consume();
							close(false);
							break;
					}
				}
			});
		}

		/**
		 * The synchronized flag makes only the first call act, because the buttons, keys and
		 * window events can each trigger a close.
		 */
		final void close(boolean commit) {
			synchronized(this) {
				if (isClosed) { return; }
				isClosed = true;
			}
			if (commit) {
				textArea.setText(text.getText());
			}
			dispose();
		}

		/**
		 * Calls paint directly instead of the default update.
		 */
		public void update(Graphics g) {
			paint(g);
		}

		/**
		 * Only the OK command commits; any other command discards.
		 */
		public void actionPerformed(ActionEvent e) {
			close(COMMAND_OK.compareTo(e.getActionCommand()) == 0);
		}

	}

	/**
	 * Scrollbar painted inside the TextArea rather than as its own peer, so repaints are routed
	 * through the owner.
	 */
	private static final class Scrollbar extends InnerScrollbar {
		private int orientation;
		private final TextArea textArea;

		private Scrollbar(TextArea textArea, int orientation) {
			super(orientation, textArea);
			this.textArea = textArea;
			this.orientation = orientation;
		}

		public void repaint() {
			textArea.repaintForce();
		}

		/**
		 * The horizontal bar reads its reverse value to match setReverseValues; an unchanged
		 * position returns early and skips the repaint.
		 */
		public void changedValue() {
			final Point viewPosition = textArea.getViewPosition();
			if (orientation == java.awt.Scrollbar.HORIZONTAL) {
				int x = getReverseValue();
				if (x == viewPosition.x) { return; }
				textArea.setViewPosition(x, viewPosition.y);
			} else {
				int y = getValue();
				if (y == viewPosition.y) { return; }
				textArea.setViewPosition(viewPosition.x, y);
			}
			textArea.repaintForce();
		}
	}
}
