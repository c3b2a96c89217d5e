package net.melvorix.kagetaka.awt.tate;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.awt.ImageCreator;
import net.melvorix.kagetaka.rendering.Option;

/**
 * 送信するファイルを選ぶ部品。
 * <p>
 * The path is shown like a one-line text field; a click or Space opens the file dialog, and a
 * file may also be dropped on it.
 */
public class FileField extends TextComponent {
	private static final String RESOURCE = "net.melvorix.kagetaka.awt.tate.Resources";
	private static final String BASE = "filefield";
	private static final int COLUMNS = 20;
	private static int nameCounter = 0;

	/**
	 * @param option オプション
	 * @param ic イメージクリエータ
	 * @param file ファイルのパス
	 */
	public FileField(Option option, ImageCreator ic, String file) {
		super(option, ic, file, 1, COLUMNS, false);
	}

	String getComponentName() {
		return BASE + (nameCounter++);
	}

	public String getFile() {
		return getText();
	}

	public void setFile(String file) {
		setText(file);
	}

	/**
	 * The file dialog is modal, so the choice is taken here and null is returned: no window is
	 * left open to watch.
	 */
	Window showInputBox(Frame owner, int x, int y) {
		FileDialog fd = new FileDialog(owner, Resource.getMessage(RESOURCE, BASE + ".title", null), FileDialog.LOAD);
		File file = new File(getFile());
		fd.setDirectory(file.getParent());
		fd.setFile(file.getName());
		fd.show();
		if (fd.getFile() != null) {
			setFile(new File(fd.getDirectory(), fd.getFile()).getPath());
		}
		fd.dispose();
		return null;
	}
}
