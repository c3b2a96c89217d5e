package net.melvorix.kagetaka.viewer.option;

import java.util.Enumeration;

/**
 * オプションを保持する場合で、その更新を受け取りたいときのリスナーです
 */
public interface OptionListener {

    /**
     * プロパティが変更されました
     *
     * @param option オプション
     * @param key 変更されたプロパティのキー
     * @param from 変更前の値
     * @param to 変更後の値
     * @throws InvalidValueException 値が不当です
     */
    void propertyChange(ViewerOption option, String key, Object from, Object to)
            throws InvalidValueException;

    /**
     * プロパティが反映されました
     *
     * @param option オプション
     * @param controller コントローラ
     * @param keys プロパティのキーたち
     */
    void propertiesChanged(
            ViewerOption option, ViewerController controller,
            Enumeration keys);

}
