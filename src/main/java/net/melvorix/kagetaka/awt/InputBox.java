/*
 * Asks for one line of text in a modal dialog: a label with the message sits above a text field,
 * and show builds the box, blocks until it closes, then reads the field. The text is returned only
 * when the dialog's result is 0; any other result gives null.
 */
package net.melvorix.kagetaka.awt;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * 1 行の文字列を入力するダイアログボックス。
 */
public class InputBox extends DialogBox {

	private static final int MARGIN = 6;
	private static final int COLUMNS = 30;

	private TextField text;

	/**
	 * 文字列を入力させ、閉じられるまで待つ。
	 * 
	 * @param owner 親のフレーム
	 * @param message 説明
	 * @param title タイトル
	 * @param value 初期値
	 * @param password 入力を伏せる場合は true
	 * @return 入力された文字列。取り消された場合は null
	 */
	public static String show(Frame owner, String message, String title, String value, boolean password) {
		InputBox box = new InputBox(owner, message, title, value, password);
		// The constructor makes the dialog modal, so this call returns only after the dialog is
		// closed, and the result read next is final.
		box.show();
		return box.getResult() == 0 ? box.text.getText() : null;
	}

	private InputBox(Frame owner, String message, String title, String value, boolean password) {
		super(owner, 1);
		setTitle(title);
		setResizable(false);
		setModal(true);

		GridBagLayout gbl = new GridBagLayout();
		Insets insets = new Insets(MARGIN, MARGIN, MARGIN, MARGIN);
		mainPanel.setLayout(gbl);
		addToPanel(new Label(message), gbl, 0, 0, 1, 1, 1, 0,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
		addToPanel(text = new TextField(value, COLUMNS), gbl, 0, 1, 1, 1, 1, 0,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, insets);
		if (password) {
			text.setEchoChar('*');
		}
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				// Focus is requested once the window has opened, because the field cannot take
				// focus before it is shown.
				text.requestFocus();
			}
		});
		// Sizes the dialog to its contents; setResizable(false) keeps that size afterwards.
		pack();
	}
}
