/*
 * Reads an HTML byte stream through TagReader and turns each tag or text run into a Token,
 * reporting unknown or misused tags. Without a usable encoding from the content, setInputStream
 * marks the stream, decodes it with the default encoding and pauses reports, and next() queues
 * tokens instead of returning them. A charset in an xml declaration or an http-equiv Content-Type
 * makes resetEncoding rewind, discard queued tokens and reports, and reread. A token of type 2002,
 * a body token or the end of input instead keeps the default decoding and releases queue and
 * reports.
 */
package net.melvorix.kagetaka.parser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import net.prinerex.util.Queue;
import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.token.MetaAttribute;
import net.melvorix.kagetaka.token.MiscToken;
import net.melvorix.kagetaka.token.StartToken;
import net.melvorix.kagetaka.token.TextToken;
import net.melvorix.kagetaka.token.Token;
import net.melvorix.kagetaka.token.TokenManager;
import net.melvorix.kagetaka.token.TokenTypes;
import net.melvorix.kagetaka.util.Charset;
import net.melvorix.kagetaka.util.ContentType;

/**
 * HTMLタグをSGMLタグ単位に解析するパーサ。
 * 本パーサは以下の機能を提供します。
 * <ul>
 *  <li>SGMLタグの検出</li>
 *  <li>SGMLタグ間のテキストの取り出し。</li>
 *  <li>{@link Token}オブジェクトの作成。</li>
 *  <li>解析エラーの報告</li>
 *  <li>内容を持つ要素の内容の読み出し。</li>
 *  <li>文書（HTTPのContent-Type）にエンコード指定がない場合は、<code>&lt;meta&gt;</code>、
 *  または<code>&lt;?xml encoding=... ?&gt;</code>のCharSet指定から
 *  エンコーディングを決定し、読み直します。</li>
 * </ul>
 * <br>
 * ルビ変換等の書式的な処理は、上位において別のパーサが行います。
 * 
 */
public class TagParser implements InputStreamParser {
    /** 入力バッファサイズ。 */
    private static final int INPUT_BUFFER = 8 * 1024;

    /** 取り出し文書。 */
    private Content content = null;

    /** 読み込み元ストリーム。 */
    private InputStream is = null;

    /** リーダ。 markやresetしたいので、BufferedInputStream。*/
    private BufferedInputStream bis = null;

    /** タグ単位の読み出し担当。 */
    private TagReader tagReader = null;

    /** エンコーディング決定までの先読みトークンのキュー。*/
    private Queue tokenQueue = null;

    /** 解析エンコーディング名。 */
    private String encoding = null;

    /** レポータ。 */
    private Reporter reporter = null;

    /** エンコード指定決定まで報告を保管するためのReporter。 */
    private CacheReporter cacheReporter = null;

    /** エンコード指定決定フラグ。 */
    private boolean commitEncoding = false;

    /** 最後に読み込んだエレメント名。 */
    private String last_element_name = "html";

    /**
     * 解析する文書（文書セット）と解析するストリームを登録します。
     * レポータも同時登録します。<br>
     * 
     * @param content 処理対象文書（へのリンク）。
     * @param is 解析対象ストリーム。
     * @param reporter 情報レポータ（へのリンク）。
     */
    public void setInputStream(Content content, InputStream is, Reporter reporter) {
        // A second call fails, so one instance parses exactly one stream.
        if (this.is!=null) { throw new RuntimeException("Already set InputStream"); }
        this.content = content;
        this.is = is;
        // The charset of the HTTP content type, if the content has one.
        this.encoding = content.getEncoding();
        this.reporter = reporter;

        BufferedReader br = null;

        // An encoding known from the content commits at once and reads is directly, with no mark,
        // queue or cache reporter; if createBufferedReader rejects it, the branch below runs as if
        // none were given.
        if (this.encoding!=null && // エンコーディング指定があれば
                (br = createBufferedReader(is, this.encoding))!=null) { // 成功なら・・・
            commitEncoding = true;
        } else {
            // ない or 失敗
            bis = new BufferedInputStream(is, INPUT_BUFFER);
            // このストリームをMarkしてリセット可能にしておく。
            bis.mark(INPUT_BUFFER*4); // 32KBまで読み直し可能。
            // The mark covers 4 × 8 KB = 32768 bytes; if more than that, including the reader's
            // own read-ahead, is consumed before a charset is found, bis.reset() in resetEncoding
            // fails and the default decoding stays.
            br = createBufferedReader(bis, Charset.getDefaultEncoding());
            this.tokenQueue = new Queue(20);
            this.cacheReporter = new CacheReporter(reporter);
            this.cacheReporter.pause();
            // From here TagReader and every warning go through the cache reporter, which stays in
            // use after it is restarted and then simply forwards.
            this.reporter = this.cacheReporter;
        }
        
        this.tagReader =
                new TagReader(content, this.reporter, br);
    }

    /**
     * 指定のストリームについて、指定のエンコード読み込みで
     * {@link BufferedReader}を作成します。
     * 指定の文字セットが未知の場合は<code>null</code>を返します。<br>
     */
    private BufferedReader createBufferedReader(InputStream is, String encoding) {
        // On success the encoding is also recorded on the content; an unsupported name is warned
        // about and yields null, while a null name uses the platform default and leaves the
        // content untouched.
        if (encoding!=null) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(
                        new InputStreamReader(is, encoding),
                        INPUT_BUFFER
                        );
                content.setEncoding(encoding);
                return br;
            } catch (UnsupportedEncodingException ex) {
                addWarning(
                        "charset.warning.invalid",
                        new String[] {encoding},
                        null
                        );
                return null;
            }
        } else {
            return new BufferedReader(
                    new InputStreamReader(is),
                    INPUT_BUFFER
                    );
        }
    }

    public String getParserName() {
        return Resource.getMessage("tagparser.name", null);
    }

    public String getParserDescription() {
        return Resource.getMessage("tagparser.description", null);
    }

    /**
     * 次のトークンオブジェクトを取得します。
     * <code>null</code>のときは処理終了です。<br>
     * エンコーディングが決定するまでは、トークンを先読みして
     * キューに保持します。
     */
    public synchronized Token next() throws ParseException, IOException {
        if (is==null) { throw new RuntimeException("No InputStream yet"); }
        Tag tag = null;
        Token token = null;
        
        // commitEncoding中の先読みキューがあれば・・・
        if (commitEncoding && tokenQueue!=null) {
            // After commitment the tokens read ahead come out first; once the queue is empty it is
            // dropped and reading resumes from the tag reader.
            if ((token=(Token)tokenQueue.get())!=null) { return token; }
            tokenQueue = null;
        }
        
        while (true) {
            if ((tag=tagReader.readTag())==null) { // FINISHED!
                // タグが終了したら・・・
                if (!commitEncoding) {
                    // Input ended while still undecided: the default decoding stands, so held
                    // reports are delivered and the first queued token, or null for an empty
                    // document, is returned; later calls drain the rest through the branch above.
                    commitEncoding = true;
                    cacheReporter.restart(false);
                    cacheReporter = null;
                }
                if (tokenQueue!=null) { return (Token)tokenQueue.get(); }
                return null;
            }
            switch (tag.getType()) {
                default:
                    // xmlエンコード指定を読む
                    if (!commitEncoding && tag.getType()==5 &&
                            tag.getElement()!=null &&
                            tag.getElement().compareTo("xml")==0 &&
                            tag.getAttribute()!=null) {
                        // If resetEncoding succeeds the stream has been rewound, so the loop
                        // starts again from the first tag, and this declaration is later read
                        // again as an ordinary misc token.
                        resetEncoding((String)tag.getAttribute().get("encoding"), tag);
                        if (commitEncoding) { continue; }
                    }
                    // 普通のやつ
                    token = createMiscToken(tag);
                    break;
                case 1:
                    // エレメント名がなければ、直前に読み込んだエレメント名を使う。
                    if (tag.getElement()==null) {
                        // A type 1 tag without an element name reuses the last named element, so a
                        // nameless end tag after <p> is treated as ending p.
                        tag.setElement(last_element_name);
                    } else {
                        last_element_name = tag.getElement();
                    }
                    if (!tag.isEndTag()) {
                        token = createStartToken(tag);
                    } else {
                        token = createEndToken(tag);
                    }
                    break;
                case 2:
                    token = createTextToken(tag);
                    break;
            }
            // Tags that produced no token, such as unknown elements after their warning, are
            // skipped.
            if (token==null) { continue;
            }
            // 内容を持つエレメントなら、終了エレメントまで読んでしまう。
            int tokentype = token.getType();
            int contentType = 0;
            // For element types that carry content, the raw text up to the matching end element is
            // read now, so the next tag read starts after it; a self-closed tag gets empty content
            // without any reading.
            if ((contentType=TokenTypes.isContent(tokentype))!=0) {
                String element_name = token.getName();
                // An empty tag such as <script src="x"/> has no content to read.
                String text = tag.isEmpty() ? "" :
                        tagReader.readContent(element_name, (contentType==2));
                ((StartToken)token).setContent(text);
            }
            if (commitEncoding) { return token; }
            tokenQueue.put(token);

            // metaタグから、CHARSET指定を読む
            if (tokentype==2019) {
                // After a successful reset the queue is gone and commitEncoding is true, so the
                // next pass reads the rewound stream and returns tokens directly.
                checkCharSet(token, tag);
                continue;
            }
            
            if (tokentype!=2002 &&
                    !TokenTypes.isBody(tokentype)) { continue; }
            // The charset search ends here: reports collected so far are delivered, and the queued
            // tokens, which include this one, are returned from the front.
            cacheReporter.restart(false);
            cacheReporter = null;
            commitEncoding = true;
            if ((token=(Token)tokenQueue.get())!=null) { return token; }
        }
    }
    
    /**
     * 開始タグ用のToken作成。
     * 未知のエレメントの場合は警告を出して<code>null</code>を返します。
     */
    private Token createStartToken(Tag tag)
        throws ParseException {
        // Types are looked up by name, so element div becomes DIV_START; -1 means the name is not
        // registered.
        String TOKEN_NAME =
            tag.getElement().toUpperCase() + "_START";
        int tokentype = TokenTypes.getType(TOKEN_NAME);
        if (tokentype==-1) {
            addWarning(
                    "tagparser.warning.tag.unknownstart",
                    new String[] {tag.getElement()},
                    tag
                    );
            return null;
        }
        StartToken token = TokenManager.createStartToken(
                content,
                tag.getLineNumber(),
                tag.getColumnNumber(),
                reporter,
                tokentype,
                false
                );
        if (token==null) { return null; }
        
        // create attribute
        token.initAttribute(tag.getAttribute());
        // An element whose type is registered as empty but whose tag is not self-closed gets a
        // level 3 report naming last_element_name, which next() has just set to this element.
        if (TokenTypes.isEmpty(tokentype) && !tag.isEmpty()) {
            reporter.report(
                    201,
                    3,
                    0,
                    content,
                    tag.getLineNumber(),
                    tag.getColumnNumber(),
                    "TagParser",
                    Resource.getMessage(
                            "tagparser.warning.tag.notempty",
                            new String[] { last_element_name }
                    )
                );
        }
        
        return token;
    }

    /** 終了タグToken作成。 */
    private Token createEndToken(Tag tag) throws ParseException {
        String TOKEN_NAME_END =
            tag.getElement().toUpperCase() + "_END";
        int tokentype = TokenTypes.getType(TOKEN_NAME_END);
        // With no end type, the start-type lookup picks the warning: a known element gets the
        // not-end warning, an unknown one the unknown-end warning, and both yield null.
        if (tokentype==-1) {
            String TOKEN_NAME_START =
                tag.getElement().toUpperCase() + "_START";
            tokentype = TokenTypes.getType(TOKEN_NAME_START);
            if (tokentype!=-1)
                addWarning(
                        "tagparser.warning.tag.notend",
                        new String[] {tag.getElement()},
                        tag
                        );
            else
                addWarning(
                        "tagparser.warning.tag.unknownend",
                        new String[] {tag.getElement()},
                        tag
                        );
            return null;
        }
        return TokenManager.createEndToken(
                content,
                tag.getLineNumber(),
                tag.getColumnNumber(),
                reporter,
                tokentype,
                false
                );
    }

    /** テキストToken作成。 */
    private Token createTextToken(Tag tag) throws ParseException {
        return new TextToken(
                content,
                tag.getLineNumber(),
                tag.getColumnNumber(),
                reporter,
                tag.getText()
                );
    }

    /** その他Token作成。 */
    private Token createMiscToken(Tag tag) throws ParseException {
        int miscType = -1;
        // Tag types 0, 3, 4 and 5 keep their number as the misc type; any other type reaching here
        // gets -1.
        switch (tag.getType()) {
            case 0:
                miscType = 0;
                break;
            case 3:
                miscType = 3;
                break;
            case 4:
                miscType = 4;
                break;
            case 5:
                miscType = 5;
                break;
        }
        return new MiscToken(
                content,
                tag.getLineNumber(),
                tag.getColumnNumber(),
                reporter,
                tag.getInnerText(),
                miscType
                );
    }

    /**
     * metaタグの<code>http-equiv</code>属性が
     * <code>Content-Type</code>のときだけ動作し、
     * <code>content</code>属性のcharsetパラメータが
     * あれば、そのエンコーディングで読み直します。
     */
    private void checkCharSet(Token token, Tag tag)
        throws IOException {
        if (token.getType()!=2019) { return; }
        MetaAttribute attribute = (MetaAttribute) // nullあるかもね。
            ((StartToken)token).getAttribute();
        if (attribute==null) { return; }
        String httpEquiv = attribute.getHttpEquiv();

        if (httpEquiv!=null &&
                httpEquiv.toLowerCase().compareTo("content-type")==0) {
            String content = attribute.getContent();
            if (content==null) { return; }
            String charset = null;
            try {
                // For a content value such as text/html; charset=UTF-8 the charset parameter is
                // taken; an unparsable value or a missing parameter leaves the encoding unchanged.
                charset = new ContentType(content).getParameter("charset");
            } catch (java.text.ParseException e) {
                // 解析できないcontentは無視する。
            }
            if (charset==null) { return; }
            resetEncoding(charset, tag);
        }
    }
    
    /**
     * ストリームに戻って別のエンコーディングつきリーダで読み直します。<br>
     */
    private void resetEncoding(String charset, Tag tag) throws IOException {
        if (charset==null) { return; }
        // The declared charset name is converted to an encoding name; null means it is unknown,
        // which only warns and keeps the current decoding.
        String encoding = Charset.toEncoding(charset);
        if (encoding==null){
            addWarning(
                "charset.warning.invalid",
                new String[] {charset},
                null
            );
            return;
        }
        // ストリームに戻って別のエンコーディングをつくりなおす。
        try { 
            // Rewinds to the mark set in setInputStream, the start of the stream, and builds a
            // fresh tag reader over it, so everything is parsed again from the first byte.
            bis.reset();
            this.tagReader = new TagReader(
                content,
                reporter,
                createBufferedReader(bis, encoding)
                );
        } catch (IOException ex) { // mark位置が無効になっていれば・・・
            addWarning(
                "charset.warning.reset",
                new String[] {charset},
                tag
                );
            return;
        }

        // 後始末・初期化
        tokenQueue.clear();
        tokenQueue = null;
        cacheReporter.restart(true);
        cacheReporter = null;
        this.encoding = encoding;
        commitEncoding = true;
        // Sent after the restart, so this level 3 notice reaches the real reporter immediately
        // through the now pass-through cache reporter.
        reporter.report(
                201,
                3,
                0,
                content,
                tag.getLineNumber(),
                tag.getColumnNumber(),
                "TagParser",
                Resource.getMessage(
                        "charset.info.encoding",
                        new String[] {encoding}
                )
                );
    }

    /**
     * 解析時までの読み込み文字列から判断された解析文書のエンコーディングを返します。
     * null if unspecified.
     */
    public String getEncoding() { return encoding; }

    /** 後始末。close。 */
    public void close() {
    	// Each stream is closed in its own try, so a failure on the buffered wrapper is reported
    	// as a warning and the raw stream is still closed.
    	try {
	        if (bis!=null) { bis.close(); }
	    } catch (IOException ex) {
			addWarning(
				"tagparser.warning.stream.close",
				new String[] { ex.toString() },
				null
				);
	    }
    	try {
	        if (is!=null) { is.close(); }
	    } catch (IOException ex) {
			addWarning(
				"tagparser.warning.stream.close",
				new String[] { ex.toString() },
				null
				);
	    }
    }

    private void addWarning(String key, String[] message, Tag tag) {
        reporter.report(
                201,
                7,
                0,
                content,
                (tag!=null ? tag.getLineNumber() : 0),
                (tag!=null ? tag.getColumnNumber() : 0),
                "TagParser",
                Resource.getMessage(key, message)
                );
    }
}
