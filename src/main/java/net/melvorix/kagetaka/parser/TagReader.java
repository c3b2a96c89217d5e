/*
 * Reads characters through a look-ahead buffer filled by readRaw, which turns CR LF and a lone CR
 * into LF. peek looks ahead without moving the position, and next consumes one character and
 * advances the line and column. readTag checks whether a '<' begins markup and, if so, hands it to
 * readMarkup; otherwise it collects text up to the next markup. readMarkup dispatches on the
 * character after '<', using readUntil for delimited kinds and parseTag for names and attributes.
 * readContent continues from wherever the previous call stopped, so it belongs right after the
 * readTag that returned the start tag.
 */
package net.melvorix.kagetaka.parser;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.util.TextFormat;

/**
 * 文字ストリームをSGMLタグ単位（{@link Tag}）に切り出す字句解析器。
 * <ul>
 *  <li>要素の開始タグ（属性つき）と終了タグ、<code>&lt;br/&gt;</code>、
 *  名前を省いた<code>&lt;&gt;</code>と<code>&lt;/&gt;</code></li>
 *  <li>タグの間のテキスト（文字参照は置換しない）</li>
 *  <li><code>&lt;!--...--&gt;</code>、<code>&lt;!...&gt;</code>、
 *  <code>&lt;%...%&gt;</code>、<code>&lt;?...?&gt;</code></li>
 *  <li>STYLE、SCRIPTなど内容を持つ要素の生の内容（{@link #readContent(String, boolean)}）</li>
 * </ul>
 * 改行（CR LF、CR）はLFにそろえます。行番号と桁番号は1から数え、
 * 0xFFを超える文字は半角カナを除いて2桁と数えます。
 */
public class TagReader {
    /** 保留文字なし。 */
    private static final int NONE = -2;

    private Content content;
    /**
     * When null, the unclosed-tag warning is skipped; the value is still passed to
     * TextFormat.convertXhtml as given.
     */
    private Reporter reporter;
    private Reader reader;

    /** CRの次に読んだ、まだ渡していない文字。 */
    private int pending = NONE;
    /** 先読みした文字（改行はそろえ済み）。 */
    private StringBuffer ahead = new StringBuffer();
    /**
     * Set once the reader returns -1; after that, peek stops reading and answers -1 for any
     * position past the buffer.
     */
    private boolean eof = false;

    /** 次の文字の位置。 */
    private int line = 1;
    /**
     * Counts display width, so after reading "aあ" from column 1 the column is 4.
     */
    private int column = 1;

    /**
     * @param content 報告用の文書。nullでもよい。
     * @param reporter 情報レポータ。nullでもよい。
     * @param reader 読み込み元（1文字ずつ読むので、バッファつきのもの）。
     */
    public TagReader(Content content, Reporter reporter, Reader reader) {
        this.content = content;
        this.reporter = reporter;
        this.reader = reader;
    }

    /**
     * 次のタグを読み込みます。
     *
     * @return 読み込んだタグ。終わりに達していればnull。
     * @throws ParseException タグやコメントが閉じないまま終わった。
     */
    public Tag readTag() throws ParseException, IOException {
        int c = peek(0);
        if (c == -1) { return null; }
        // A '<' that does not start markup, as in "a < b", falls through and is taken as text.
        if (c == '<' && isTagStart(1)) { return readMarkup(); }

        // The position is taken before anything is consumed, so it is that of the first text
        // character.
        Tag tag = new Tag(2, line, column);
        StringBuffer sb = new StringBuffer();
        // A leading '<' that is not a tag start is appended on the first pass, so "x<3" stays one
        // text tag.
        while ((c = peek(0)) != -1 && !(c == '<' && isTagStart(1))) {
            sb.append((char) next());
        }
        tag.setText(sb.toString());
        return tag;
    }

    /**
     * 直前に読んだ開始タグの要素の内容を、解析せずにそのまま読み込みます。
     *
     * @param name 要素名。
     * @param untilEnd trueなら要素名の終了タグ（大文字小文字は問わない）の手前まで、
     *        falseなら次のタグの手前まで。
     * @return 内容。なければ空文字列。
     */
    public String readContent(String name, boolean untilEnd) throws IOException {
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = peek(0)) != -1) {
            // With untilEnd and name "SCRIPT", both "</script>" and "</Script " end the content,
            // but "</scripts" and "<b>" do not. The '<' is left unread for the next readTag.
            if (c == '<' && (untilEnd ? isEndTagOf(name) : isTagStart(1))) { break; }
            sb.append((char) next());
        }
        // At end of input, the content gathered so far is returned without an error.
        return sb.toString();
    }

    /** 読み込み元を閉じます。 */
    public void close() throws IOException {
        reader.close();
    }

    /*********************************************************/

    /** '&lt;'から始まるタグを読みます。 */
    private Tag readMarkup() throws ParseException, IOException {
        // The position of the '<' itself is kept for the tag and for error messages, before next()
        // moves past it.
        int l = line;
        int col = column;
        Tag tag = null;
        next(); // '<'
        int c = peek(0);
        if (c == '!') {
            next();
            // Only "<!--" starts a comment; "<!-x" becomes kind 3.
            if (peek(0) == '-' && peek(1) == '-') {
                next();
                next();
                tag = new Tag(4, l, col);
                // The body runs to the first "-->", so "a--b" inside a comment is kept whole.
                tag.setInnerText(readUntil("-->", l, col).trim());
            } else {
                tag = new Tag(3, l, col);
                tag.setInnerText(readUntil(">", l, col).trim());
            }
        } else if (c == '%') {
            next();
            tag = new Tag(0, l, col);
            tag.setInnerText(readUntil("%>", l, col));
        } else if (c == '?') {
            // XML ends with "?>", SGML with ">".
            next();
            tag = new Tag(5, l, col);
            String s = readUntil(">", l, col);
            // Stripping the '?' turns <?xml version="1.0"?> into the inner text xml version="1.0",
            // while <?pi> keeps all of its text.
            if (s.endsWith("?")) { s = s.substring(0, s.length() - 1); }
            tag.setInnerText(s.trim());
            // With fold false, the name, attribute names and values stay as written, and character
            // references are left alone.
            parseTag(tag, s.trim(), false);
        } else {
            tag = new Tag(1, l, col);
            if (c == '/') {
                next();
                tag.setEndTag(true);
            }
            // Up to '>' outside a quoted value. A '<' there ends an unclosed tag such as
            // "<b<i>" and stays for the next tag.
            StringBuffer sb = new StringBuffer();
            // quote holds the open quote character, or 0 outside quotes. last is the latest
            // non-space character, which tells a value's opening quote from a stray one.
            int quote = 0;
            int last = 0;
            while (true) {
                c = peek(0);
                // When input ends inside a tag, the error names the tag's start.
                if (c == -1) { throw eofException(l, col); }
                if (quote != 0) {
                    // Inside quotes, '>' and '<' are ordinary characters, so title="a>b" stays in
                    // one tag.
                    if (c == quote) { quote = 0; }
                } else if (c == '>') {
                    next();
                    break;
                } else if (c == '<') {
                    if (reporter != null) {
                        reporter.report(201, 7, 0, content, l, col, "TagReader",
                                Resource.getMessage("tagreader.warning.unclosed",
                                        new String[] { sb.toString() }));
                    }
                    break;
                } else if ((c == '"' || c == '\'') && last == '=') {
                    quote = c;
                }
                if (!isSpace(c)) { last = c; }
                sb.append((char) next());
            }
            // With fold true, the name and attribute names are upper-cased and values given with
            // '=' have their references replaced.
            parseTag(tag, sb.toString(), true);
        }
        return tag;
    }

    /**
     * タグの中身から名前と属性を取り出します。
     * 例: <code>a href="x.html" name=top checked/</code><br>
     * foldなら名前を大文字にし、属性値の文字参照を置換します。
     */
    private void parseTag(Tag tag, String s, boolean fold) {
        int n = s.length();
        int i = 0;
        while (i < n && isNameChar(s.charAt(i))) { i++; }
        // The name is the leading run of name characters: "a href" gives "A", and the empty text
        // of <> or </> leaves the element null.
        if (i > 0) { tag.setElement(fold ? s.substring(0, i).toUpperCase() : s.substring(0, i)); }

        Hashtable attributes = new Hashtable();
        // Each pass reads one attribute: a key, then optionally '=' followed by a quoted or bare
        // value.
        while (true) {
            while (i < n && isSpace(s.charAt(i))) { i++; }
            if (i >= n) { break; }
            // A '/' at the very end makes an empty element tag.
            if (s.charAt(i) == '/' && i + 1 == n) {
                tag.setEmpty(true);
                break;
            }
            int b = i;
            while (i < n && !isSpace(s.charAt(i)) && s.charAt(i) != '='
                    && !(s.charAt(i) == '/' && i + 1 == n)) { i++; }
            String key = s.substring(b, i);
            if (key.length() == 0) { // a stray '='
                // Skipping the '=' keeps the loop moving; without this step, input such as "=x"
                // would never advance i.
                i++;
                continue;
            }
            while (i < n && isSpace(s.charAt(i))) { i++; }
            // A key without '=' takes its own text as its value, copied before the key is
            // upper-cased, so "checked" gives key CHECKED with value "checked".
            String value = key;
            if (i < n && s.charAt(i) == '=') {
                i++;
                while (i < n && isSpace(s.charAt(i))) { i++; }
                if (i < n && (s.charAt(i) == '"' || s.charAt(i) == '\'')) {
                    // A quoted value runs to the matching quote, or to the end of the text if none
                    // follows; the closing quote is skipped only when present.
                    char q = s.charAt(i++);
                    b = i;
                    while (i < n && s.charAt(i) != q) { i++; }
                    value = s.substring(b, i);
                    if (i < n) { i++; }
                } else {
                    b = i;
                    // A bare value runs to the next space, so a final "name=top/" gives the value
                    // "top/" and does not mark the tag empty.
                    while (i < n && !isSpace(s.charAt(i))) { i++; }
                    value = s.substring(b, i);
                }
                // Only values written after '=' go through convertXhtml; a name-only value is kept
                // as it is.
                if (fold) {
                    value = TextFormat.convertXhtml(reporter, content,
                            tag.getLineNumber(), tag.getColumnNumber(),
                            value, true, true, false, false);
                }
            }
            if (fold) { key = key.toUpperCase(); }
            // The first of repeated attributes wins.
            if (!attributes.containsKey(key)) { attributes.put(key, value); }
        }
        tag.setAttribute(attributes);
    }

    /** endの手前までを読み、endも読み飛ばします。 */
    private String readUntil(String end, int l, int col) throws ParseException, IOException {
        StringBuffer sb = new StringBuffer();
        while (true) {
            int i = 0;
            // The delimiter is matched against the look-ahead before each character is consumed,
            // so "a--b-->" read with "-->" returns "a--b".
            while (i < end.length() && peek(i) == end.charAt(i)) { i++; }
            if (i == end.length()) {
                // The delimiter itself is consumed, so reading resumes just after it.
                for (i = 0; i < end.length(); i++) { next(); }
                return sb.toString();
            }
            int c = next();
            if (c == -1) { throw eofException(l, col); }
            sb.append((char) c);
        }
    }

    /**
     * The message gives the tag's start (l, col), while the exception's own position is the
     * current one, where input ran out.
     */
    private ParseException eofException(int l, int col) {
        return new ParseException(
                Resource.getMessage("tagreader.error.eof",
                        new String[] { String.valueOf(l), String.valueOf(col) }),
                line, column);
    }

    /** 先読みのi文字目（'&lt;'の次が1）がタグの始まりか。 */
    private boolean isTagStart(int i) throws IOException {
        // After a '/', only '>' or a letter makes a tag: "</>" and "</p" qualify, "</ " does not.
        // Without '/', the character must be '!', '?', '%', '>' or a letter, so "<>" counts.
        int c = peek(i);
        if (c == '/') {
            c = peek(i + 1);
            return c == '>' || isLetter(c);
        }
        return c == '!' || c == '?' || c == '%' || c == '>' || isLetter(c);
    }

    /** 先読みが"&lt;/name"に続いて空白か'&gt;'か終わりか。 */
    private boolean isEndTagOf(String name) throws IOException {
        // The '<' at position 0 is not checked here, because readContent tests it first. The name
        // is compared case-insensitively from position 2.
        if (peek(1) != '/') { return false; }
        for (int i = 0; i < name.length(); i++) {
            int c = peek(2 + i);
            if (c == -1 || Character.toUpperCase((char) c) != Character.toUpperCase(name.charAt(i))) {
                return false;
            }
        }
        // End of input right after the name also counts as an end tag.
        int c = peek(2 + name.length());
        return c == -1 || c == '>' || isSpace(c);
    }

    private static boolean isLetter(int c) {
        return ('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z');
    }

    private static boolean isNameChar(char c) {
        return isLetter(c) || ('0' <= c && c <= '9') || c == '-' || c == '.' || c == '_' || c == ':';
    }

    private static boolean isSpace(int c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
    }

    /*********************************************************/

    /** i文字先（0が次の文字）を返します。終わりなら-1。 */
    private int peek(int i) throws IOException {
        // The buffer is filled only up to position i, so isEndTagOf may read several characters
        // ahead but never consumes them.
        while (ahead.length() <= i && !eof) {
            int c = readRaw();
            if (c == -1) {
                eof = true;
            } else {
                ahead.append((char) c);
            }
        }
        return (i < ahead.length()) ? ahead.charAt(i) : -1;
    }

    /** 次の文字を読み、位置を進めます。終わりなら-1。 */
    private int next() throws IOException {
        int c = peek(0);
        if (c == -1) { return -1; }
        // Line and column advance only here, so peeked characters do not move the position.
        ahead.deleteCharAt(0);
        if (c == '\n') {
            line++;
            column = 1;
        } else if (c > 0xFF && !(0xFF61 <= c && c <= 0xFF9F)) {
            column += 2;
        } else {
            column++;
        }
        return c;
    }

    /** CR LFとCRをLFにして1文字読みます。 */
    private int readRaw() throws IOException {
        int c;
        // pending holds the character read after a CR that was not LF, and it is returned before
        // anything more is read. NONE is -2 so that an end of input (-1) right after a CR can
        // itself be pending.
        if (pending != NONE) {
            c = pending;
            pending = NONE;
        } else {
            c = reader.read();
        }
        if (c == '\r') {
            // After a CR, one more character is read: an LF is dropped as part of CR LF, and
            // anything else is kept. So CR CR LF gives two LFs.
            int d = reader.read();
            if (d != '\n') { pending = d; }
            c = '\n';
        }
        return c;
    }
}
