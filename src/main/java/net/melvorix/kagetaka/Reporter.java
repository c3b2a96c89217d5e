package net.melvorix.kagetaka;

/**
 * 情報伝達インターフェース
 *
 */
public interface Reporter {

    /**
     * Higher values are more severe; DEBUG is below zero, so it ranks under INFO.
     */
    public final static int ERROR = 10;
    public final static int WARNING = 7;
    public final static int INFO = 3;
    public final static int DEBUG = -1;

    /**
     * 読み込み時の情報の提示
     * @param level 情報のレベル
     * @param message 情報
     * @param pos1 文字単位のポジション
     * @param pos2 文字単位のポジション
     */
    public void report(int level, String message, int pos1, int pos2);

    /**
     * 読み込み時にリポートするレベル
     */
    public int getLevel();

}
