/*
 * File-chooser item whose value is the chosen path; an empty path counts as no value, so submit
 * leaves the field out, and every file is typed text/plain.
 */
package net.melvorix.kagetaka.form;

import net.melvorix.kagetaka.awt.tate.FileField;

class ItemFileField extends Item {

    private FileField file;

    // Constructor
    ItemFileField( Form form, int type, String name, String value, FileField c ) {
	super( form, type, name, value, c );
	this.file = c;
    }

    /**
     * 内部に保持する値を取得する
     */
    String getValue() {
	String s = file.getFile();
	if( s.length() == 0 ) return null;
	return s;
    }

    /**
     * 内部に保持する値をリセットする。
     */
    void reset() {
	file.setFile( defaultValue );
    }

    /**
     * このファイルのタイプを取得する
     */
    String getContentType() {
	// text/plainのみ対応
	return "text/plain";
    }
}
