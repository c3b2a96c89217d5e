package net.melvorix.kagetaka.rendering;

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
     * @param category 情報の分類（201 解析、301 描画、401 トークン、801 エンジン ...）
     * @param level 情報のレベル
     * @param function 伝達先の機能（3 はステータス表示）
     * @param content 対象のコンテント。null でもよい
     * @param line 行番号
     * @param column 桁番号
     * @param source 報告元の名前
     * @param message 情報
     */
    public void report(int category, int level, int function, Content content,
                       int line, int column, String source, String message);

    /**
     * 例外の提示
     * @param throwable 例外
     * @param request 処理中のリクエスト。null でもよい
     */
    public void report(Throwable throwable, Request request);

    /**
     * 指定の分類とレベルの情報を報告するか
     */
    public boolean isReported(int category, int level);

}
