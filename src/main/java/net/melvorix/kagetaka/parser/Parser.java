package net.melvorix.kagetaka.parser;

import java.io.IOException;

import net.melvorix.kagetaka.token.Token;

/**
 * 文書を解析してトークンオブジェクトを生成する
 * パーサのインタフェース。
 * フィルタとしての拡張も可能。<br>
 * このインタフェースを実装したクラスには、
 * {@link ParserManager}経由でインスタンス生成できるように
 * デフォルトコンストラクタ（引数なしのコンストラクタ）が必須。<br>
 * <br>
 * <code>null</code>トークンを返した場合、解析対象は終了です。
 * 
 */
public interface Parser {
    /**
     * パーサの名称を返します。
     * 
     * @return パーサの名称。
     */
    String getParserName();

    /**
     * パーサの説明を返します。
     * 
     * @return パーサの説明。
     */
    String getParserDescription();

    /**
     * 次のトークンを読み込んで返します。
     * 解析対象が存在しなければ <code>null</code> を返します。
     * 
     * @return 取得されたトークンオブジェクト。存在しなければnull。
     * @throws ParseException 解析中に致命的エラーが発生。
     * @throws IOException 解析中にI/Oエラーが発生。
     */
    Token next() throws ParseException, IOException;

    /**
     * 解析処理途中で判断された
     * ドキュメント文書のエンコーディングを返します。<br>
     * 未設定なら、<code>null</code>を返します。<br>
     * 解析終了まで変更される可能性があります。
     * 
     * @return 判断された文書エンコーディング名。
     */
    String getEncoding();

    /**
     * 解析対象の全ての読み込みが終了したときに呼び出されるので、
     * 本クラスで独自に保持している全てのリソースを明示的に
     * 解放するように実装してください。
     */
    void close();
}
