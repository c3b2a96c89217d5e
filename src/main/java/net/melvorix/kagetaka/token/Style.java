package net.melvorix.kagetaka.token;

import net.melvorix.kagetaka.rendering.Document;
import net.melvorix.kagetaka.rendering.Status;

/**
 * Style 定義を 1 ブロック管理するインターフェース。
 * 
 */
public interface Style {

	// MediaType Constant.
	public static final int MEDIA__		= 0x01;
	public static final int MEDIA_AURAL	= 0x02;
	public static final int MEDIA_BRAILLE	= 0x04;
	public static final int MEDIA_EMBOSSED	= 0x08;
	public static final int MEDIA_HANDHELD	= 0x10;
	public static final int MEDIA_PRINT	= 0x20;
	public static final int MEDIA_PROJECTION= 0x40;
	public static final int MEDIA_SCREEN	= 0x80;
	public static final int MEDIA_TTY	= 0x100;
	public static final int MEDIA_TV	= 0x200;
	/**
	 * Each media type is one bit and types are combined with OR. MEDIA_ALL sets the low 24 bits,
	 * covering every defined type and the unassigned bits too.
	 */
	public static final int MEDIA_ALL	= 0x00FFFFFF;

	/**
	 * ステータスによってスタイルを変化させる。
	 * 
	 * status の変化に応じて本メソッドを呼び出す。
	 * ただし、初回という概念はないので、本メソッドを契機に最初の
	 * スタイルを定義する必要がある。
	 * 
	 * @param documnet
	 *		対象の Document
	 * @param clear
	 *		true の場合には直前に適用されたスタイル削除と新しい
	 *		スタイルの適用処理が必要
	 * @param status
	 *		現在の Status
	 */
	public void changeStatus (Document documnet, boolean clear, Status status);
	

}
