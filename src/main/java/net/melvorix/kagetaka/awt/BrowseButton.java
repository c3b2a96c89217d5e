package net.melvorix.kagetaka.awt;

import java.awt.Button;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.io.PathAbsoluter;

/**
 * ファイルまたはフォルダを選んで、テキストフィールドにパスを書き込むボタン。
 */
public class BrowseButton extends Button implements ActionListener {

	private static final String RESOURCE = "net.melvorix.kagetaka.awt.Resources";

	/**
	 * 1 selects a directory, 2 a file.
	 */
	private int mode;
	private TextField target;
	private PathAbsoluter absoluter;

	/**
	 * @param mode 1 はフォルダ、2 はファイルを選ぶ
	 * @param target パスを読み書きするテキストフィールド
	 */
	public BrowseButton(int mode, TextField target) {
		super(Resource.getMessage(RESOURCE, "browsebutton.label", null));
		this.mode = mode;
		this.target = target;
		addActionListener(this);
	}

	/**
	 * 相対パスと絶対パスの変換を設定する。設定しない場合は、パスをそのまま扱う。
	 * 
	 * @param absoluter 変換
	 */
	public void setPathAbsoluter(PathAbsoluter absoluter) {
		this.absoluter = absoluter;
	}

	/**
	 * The dialog opens where the field's path points. AWT's file dialog cannot choose a directory,
	 * so in directory mode any file is picked and the directory holding it is taken.
	 */
	public void actionPerformed(ActionEvent e) {
		Frame owner = LayoutUtils.getFrame(this);
		FileDialog fd = new FileDialog(owner != null ? owner : HiddenFrame.getInstance(),
				Resource.getMessage(RESOURCE, "browsebutton.title." + mode, null), FileDialog.LOAD);
		File file = new File(target.getText());
		if (absoluter != null) {
			file = absoluter.convertRelativeToCanonical(file);
		}
		if (mode == 1) {
			fd.setDirectory(file.getPath());
		} else {
			fd.setDirectory(file.getParent());
			fd.setFile(file.getName());
		}
		fd.show();
		if (fd.getFile() != null) {
			file = mode == 1 ? new File(fd.getDirectory()) : new File(fd.getDirectory(), fd.getFile());
			if (absoluter != null) {
				file = absoluter.convertCanonicalToRelative(file);
			}
			target.setText(file.getPath());
		}
		fd.dispose();
	}
}
