package net.melvorix.kagetaka.token;

import net.melvorix.kagetaka.rendering.Document;
import net.melvorix.kagetaka.rendering.HawkContext;

/**
 * FromItem, FromManager を生成するためのインターフェース。
 * 
 * この Interface を実装した Class を必要に応じて Jar ファイルに加える事で
 * フォーム要素の実装が変更できる、はず。
 *
 */
public interface FormCreater {

	/**
	 * FormManager の実装を生成して返す。
	 *
	 * @return FormManager の実現
	 */
	public FormManager createFormManager(HawkContext context, Document doc);
	
}
