package net.melvorix.kagetaka.awt.tate;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.awt.ImageCreator;
import net.melvorix.kagetaka.rendering.Option;

/**
 * 1 行のテキストを表示、編集するコンポーネント。
 * <p>
 * The text is edited in a small dialog, as in TextArea. Enter, on the field or in the dialog,
 * sends an action event (a form submits on it). An echo character hides the text, and a maximum
 * length limits what the dialog accepts.
 */
public class TextField extends TextComponent {
	private static final String RESOURCE = "net.melvorix.kagetaka.awt.tate.Resources";
	private static final String BASE = "textfield";
	private static final int INPUTFIX = 3;
	private static int nameCounter = 0;

	private Integer maxLength;

	/**
	 * @param option オプション
	 * @param ic イメージクリエータ
	 * @param text テキスト
	 * @param columns 桁数
	 */
	public TextField(Option option, ImageCreator ic, String text, int columns) {
		super(option, ic, text, 1, columns, false);

		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (isEnabled() && e.getKeyCode() == KeyEvent.VK_ENTER) {
					e.consume();
					postActionEvent(getText());
				}
			}
		});
	}

	String getComponentName() {
		return BASE + (nameCounter++);
	}

	/**
	 * 代わりに表示する文字を設定する。
	 * 
	 * @param c 代わりに表示する文字 ('\0' の場合はそのまま表示する)
	 */
	public synchronized void setEchoChar(char c) {
		echoChar = c;
		if (text != null) {
			text = text.getText(c);
		}
		invalidate();
		repaintForce();
	}

	/**
	 * 入力できる最大の文字数を設定する。
	 * 
	 * @param maxLength 最大の文字数 (null の場合は制限しない)
	 */
	public void setMaxLength(Integer maxLength) {
		this.maxLength = maxLength;
	}

	Window showInputBox(Frame owner, int x, int y) {
		final Input input = new Input(this, owner);

		Dimension dialogSize = input.getSize();
		Dimension screenSize = getToolkit().getScreenSize();
		Point point = getLocationOnScreen();
		x += point.x;
		y += point.y;
		// As in TextArea, the dialog shifts left and up in proportion to the click position, so
		// it stays on the screen near the far edges.
		x -= (x * dialogSize.width) / screenSize.width;
		y -= (y * dialogSize.height) / screenSize.height;
		input.setLocation(x, y);
		input.show();
		input.text.requestFocus();
		input.toFront();
		return input;
	}

	static final class Input extends Dialog implements ActionListener {
		private static final String COMMAND_OK = "ok";
		private static final String COMMAND_CANCEL = "cancel";

		private java.awt.TextField text;
		private boolean isClosed;

		private final TextField textField;

		private Input(final TextField textField, Frame frame) {
			super(frame, Resource.getMessage(RESOURCE, "input.title", null), false);
			this.textField = textField;

			text = new java.awt.TextField(textField.getText(), textField.getColumns());
			text.setEchoChar(textField.echoChar);
			text.setForeground(textField.getForeground());
			text.setBackground(textField.getBackground());
			text.setFont(textField.getFont());

			if (textField.isLocked()) {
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

			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					close(false, false);
				}
				// Losing activation commits the edit, just like OK.
				public void windowDeactivated(WindowEvent e) {
					close(true, false);
				}
			});

			text.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					switch (e.getKeyCode()) {
						case KeyEvent.VK_ENTER:
							e.consume();
							close(true, true);
							break;
						case KeyEvent.VK_ESCAPE:
							e.consume();
							close(false, false);
							break;
					}
				}

				/*
				 * Typing stops at the maximum length; a selection may still be replaced.
				 */
				public void keyTyped(KeyEvent e) {
					Integer max = textField.maxLength;
					char c = e.getKeyChar();
					if (max != null && c >= ' ' && c != 0x7F && text.getText().length() >= max.intValue()
							&& text.getSelectionStart() == text.getSelectionEnd()) {
						e.consume();
					}
				}
			});
		}

		/**
		 * Several events can close the dialog; the flag makes commit, dispose and submit happen
		 * once only. A pasted text longer than the maximum is cut.
		 */
		final void close(boolean commit, boolean submit) {
			synchronized (this) {
				if (isClosed) { return; }
				isClosed = true;
			}
			if (commit) {
				String s = text.getText();
				Integer max = textField.maxLength;
				if (max != null && s.length() > max.intValue()) {
					s = s.substring(0, max.intValue());
				}
				textField.setText(s);
			}
			dispose();
			if (submit) {
				textField.postActionEvent(textField.getText());
			}
		}

		public void update(Graphics g) {
			paint(g);
		}

		public void actionPerformed(ActionEvent e) {
			close(COMMAND_OK.compareTo(e.getActionCommand()) == 0, false);
		}
	}
}
