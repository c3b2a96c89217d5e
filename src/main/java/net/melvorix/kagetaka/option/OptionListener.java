package net.melvorix.kagetaka.option;

import java.util.Enumeration;

/**
 * ビューアのオプションの内容が変わったことを通知します。
 */
public interface OptionListener
{
	/**
	 * 通知をだします。
	 * <p>
	 * 通知をうけとったときは速やかにコントローラーの処理を終えてください。
	 * 別スレッドを使ったりすると期待どおりの変更になるとは限りません。
	 *
	 * @param option 変更があったオプション
	 * @param name 変更があったプロパティの名前
	 * @param oldValue 以前の値
	 * @param newValue 新しい値
	 */
	public void propertyChange(ViewerOption option, String name, Object oldValue, Object newValue) throws InvalidValueException;

	/**
	 * 通知をだします。
	 * <p>
	 * このメソッドは続けてオプションが変更された場合にも
	 * 一度だけしか呼び出されないことがあります。
	 * <p>
	 * 通知をうけとったときは速やかにコントローラーの処理を終えてください。
	 * 別スレッドを使ったりすると期待どおりの変更になるとは限りません。
	 *
	 * @param option 変更があったオプション
	 * @param controller オプション変更を反映すべきコントローラー
	 * @param names 変更があったプロパティの名前の Enumeration
	 */
	public void propertiesChanged(ViewerOption option, ViewerController controller, Enumeration names);
}
