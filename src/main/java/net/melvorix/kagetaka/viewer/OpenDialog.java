/*
 * Shows a modal, fixed-size dialog in which the user types a location or picks a file. The file
 * button opens a file chooser and writes the chosen path into the text field as a file URL.
 * getPath returns the field's text, typed or filled in, and setPath pre-fills it.
 */
package net.melvorix.kagetaka.viewer;

import java.awt.Button;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.awt.DialogBox;

/// ファイルオープンダイアログ.
public class OpenDialog extends DialogBox {

	private static final String RESOURCE = "net.melvorix.kagetaka.viewer.Resources";
	private static final int MARGIN = 3;

	private static final String URL_FILE_SCHEME = "file:/";

	/// 開くボタンの結果.
	public static final int RESULT_OPEN = 0;

	private TextField path;

	public OpenDialog(Frame owner) {
		super(owner, 1);
		setTitle(getMessage("title"));
		setResizable(false);
		setModal(true);

		GridBagLayout gbl = new GridBagLayout();
		Insets insets = new Insets(MARGIN, MARGIN, MARGIN, MARGIN);

		mainPanel.setLayout(gbl);
		addToPanel(
			new Label(getMessage("message")),
			gbl, 0, 0, 2, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
			insets);
		// Only the text field has horizontal weight, so it takes any extra width beside the
		// button.
		addToPanel(
			path = new TextField(30),
			gbl, 0, 1, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
			insets);
		Button file;
		addToPanel(
			file = new Button(getMessage("label.file")),
			gbl, 1, 1, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
			insets);
		file.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// ファイルを開く
				FileDialog fd = new FileDialog(owner, Resource.getMessage(RESOURCE, "dialog.file.open", null), FileDialog.LOAD);
				fd.show();
				String pathName;
				// A null file name means the chooser was cancelled; the field keeps its text.
				if (null == (pathName = fd.getFile())) {
					fd.dispose();
					return;
				}
				pathName = (fd.getDirectory() != null? fd.getDirectory(): "") + pathName;
				fd.dispose();

				// URL にスキーム指定 (絶対パスの先頭の「/」は重複させない)
				pathName = URL_FILE_SCHEME + (pathName.startsWith("/")? pathName.substring(1): pathName);

				try {
					// 正しい URL ならその文字列を設定
					path.setText(new URL(pathName).toString());
				} catch (MalformedURLException ex) {
					// 失敗したらそのまま設定
					path.setText(pathName);
				}
			}
		});

		setButtonLabel(RESULT_OPEN, getMessage("label.open"));
		pack();
	}

	private String getMessage(String key) {
		if (key == null) return "";
		// Keys are looked up under the opendialog. prefix, so title reads opendialog.title; a null
		// key gives an empty string.
		return Resource.getMessage(RESOURCE, new StringBuffer().append("opendialog.").append(key).toString(), null);
	}

	public String getPath() {
		return path.getText();
	}

	public void setPath(String value) {
		path.setText(value);
	}

}
