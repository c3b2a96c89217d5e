/*
 * Holds one cookie, built either from a Set-Cookie header value checked against the URL it came
 * from, or from a tab-separated line in the seven-field layout that write produces. The header
 * constructor splits on semicolons and reads name=value first. It then reads the secure, expires,
 * path and domain attributes and finally fills in defaults for path and domain. isTargetHost and
 * isTargetPath decide whether the cookie goes with a request. The next and prev links let the
 * cookie manager chain the cookies of one domain.
 */
package net.melvorix.kagetaka.addin.cookie;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.Writer;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.melvorix.kagetaka.Resource;

//==========================================================
/**
 *  ひとつのCookieを表すクラスです。
 */
public class Cookie {

    //={ on resources }=======================================
    /**
     *  リソースクラス名。
     */
    private static final String RESOURCE = "net.melvorix.kagetaka.addin.cookie.Resources";
    /**
     *  GMTフォーマットの日付。
     */
    private static final String EXPIRE = "E, dd MMM yyyy HH:mm:ss z";

    //={ statics }============================================
    /**
     *  expires 属性の日付フォーマット。
     */
    private static final SimpleDateFormat[] EXPIRES = new SimpleDateFormat[] {
        new SimpleDateFormat("E, dd MMM yy HH:mm:ss z",  Locale.US),
        new SimpleDateFormat("E, dd MMM yy HH:mm z",     Locale.US),
        new SimpleDateFormat("dd MMM yy HH:mm:ss z",     Locale.US),
        new SimpleDateFormat("dd MMM yy HH:mm z",        Locale.US),
        new SimpleDateFormat("E, dd-MM-yy HH:mm:ss z",   Locale.US),
        new SimpleDateFormat("E, dd-MMM-yy HH:mm:ss z",  Locale.US),
        new SimpleDateFormat("E MMM dd HH:mm:ss yy",     Locale.US)};

    //={ members }============================================
    /**
     *  name=value 構成の名前。
     */
    private String name;
    /**
     *  name に対応する値。
     */
    private String value;
    /**
     *  Cookieの寿命。未指定の場合は -1。
     */
    private long expires = -1;
    /**
     *  URIのパス。デフォルト値は / 。
     */
    private String path;
    /**
     *  ドメインを構成する文字列。
     */
    private String domain;
    /**
     *  secure 属性。
     */
    private boolean secure;
    /**
     *  / で終わるcookieパス。
     */
    private String pathDirectory;
    /**
     *  今回のドメインがドメイン(true)かホスト(false)かの判定値。
     */
    private boolean isDomain;

    /**
     *  同一ドメインのリストで、次のCookieを保持します。
     */
    Cookie next;
    /**
     *  同一ドメインのリストで、前のCookieを保持します。
     */
    Cookie prev;

    //======================================================
    /**
     *  コンストラクタ。
     *
     *  @param value Set-Cookieヘッダの値
     *  @param url URLオブジェクト
     *  @param strict 書式違反をエラーとするかどうか
     *  @throws ParseException 解析に失敗した場合に通知されます
     */
    public Cookie(String value, URL url, boolean strict) throws ParseException {
        // 最初のフィールドは名前と値
        int start = 0;
        int end = 0;
        // An empty header is rejected regardless of strict mode.
        int length = value.length();
        if (length == 0)
            throw new ParseException(Resource.getMessage(RESOURCE, "cookie.parse.none", null), 0);

        String s;
        int p;
        // The first segment, up to the first semicolon or the whole value if there is none, is the
        // name=value pair; end keeps that semicolon's position for the attribute loop.
        if ((end = value.indexOf(';')) == -1)
            s = value;
        else
            s = value.substring(start, end);

        // Only the first '=' splits, so 'a=b=c' gives name 'a' and value 'b=c'; without '=' the
        // value stays null and getFullValue later yields the bare name.
        if ((p = s.indexOf('=')) != -1) {
            name = s.substring(0, p).trim();
            this.value = s.substring(p + 1).trim();
        } else {
            name = s.trim();
        }

        // 残りの要素をチェック
        while (true) {
        // Each pass starts at the previous semicolon; end is -1 once the last segment has been
        // read, which ends the loop.
        start = end;
        if (end == -1)
            break;

        // Skips the semicolon and any spaces or further semicolons, so '; ;  path=/' still finds
        // 'path=/'.
        while (++start != length) {
            char c = value.charAt(start);
            if (c != ' ' && c != ';')
                break;
        }

        // A trailing run of separators ends parsing without error.
        if (start == length)
            break;

        if ((end = value.indexOf(';', start)) == -1)
            s = value.substring(start);
        else
            s = value.substring(start, end);

        // A successful attribute continues to the next segment. An unknown or repeated attribute
        // falls through to the strict check below, and unknown chooses which message is used.
        String tag;
        String param;
        boolean unknown = false;

        if ((p = s.indexOf('=')) == -1) {
            // A segment without '=' is valid only as secure, compared without regard to case or
            // surrounding spaces.
            tag = s;
            // secure: secure でしか送らない
            if (tag.trim().toLowerCase().compareTo("secure") == 0) {
                if (secure == false) {  // 2重定義ではないか
                    secure = true;
                    continue;
                }
            } else {
                unknown = true; // サポートしない属性
            }
        } else {
            tag = s.substring(0, p).trim().toLowerCase();
            param = s.substring(p + 1).trim();

            // expires: Cookie の寿命
            if (tag.compareTo("expires") == 0) {
                if (expires == -1) {    // 2重定義ではないか
                    Date date = null;
                    // Patterns are tried in order until one parses. SimpleDateFormat is not
                    // thread-safe, so each shared instance is locked while it is in use.
                    for (int i = 0; i < EXPIRES.length; i++) {
                        try {
                            synchronized (EXPIRES[i]) {
                                date = EXPIRES[i].parse(param);
                            }
                            break;
                        } catch (ParseException e) {
                        }
                    }
                    // An expires value that no pattern accepts fails even in lenient mode.
                    if (date == null)
                        throw new ParseException(Resource.getMessage(RESOURCE, "cookie.parse.invalidexpires", new String[] {param}), start);
                    // Stored as epoch milliseconds; -1 stays the marker for no expiry.
                    expires = date.getTime();
                    continue;
                }
            }

            // path: cookie のパス
            else if (tag.compareTo("path") == 0) {
                if (path == null) { // 2重定義ではないか
                    path = param;
                    // pathDirectory always ends with '/': '/docs' gives '/docs/' and '/docs/' is
                    // kept as is. isTargetPath uses it for prefix matching.
                    if (path.length() > 0 && path.charAt(path.length() - 1) == '/') {
                        //-- 最後が / で終わっているので、そのまま path として扱う
                        pathDirectory = path;
                    } else {
                        //-- / で終わるように
                        pathDirectory = path + "/";
                    }
                    continue;
                }
            }

            // domain: cookie を有効にするドメイン(ホスト)
            else if (tag.compareTo("domain") == 0) {
                if (domain == null) {
                    if ((p = param.lastIndexOf('.')) != -1) {
                        //-- 「.」の数をチェック
                        int need = 2;
                        int count = 0;
                        for (int i = param.length() - 1; i >= 0; --i) {
                            if (param.charAt(i) == '.')
                                count++;
                        }
                        if (count >= need) {    // 2個以上の「.」 (.a.com)
                            // The domain is kept as given, including any leading dot, and is the
                            // key under which the manager files the cookie.
                            domain = param;
                            isDomain = (domain.charAt(0) == '.');
                            continue;   // 正常
                        }
                    }
                    // 「.」が足りない
                    if (strict) {
                        // ドメイン名にはその最低ラインを満たす必要がある
                        throw new ParseException(Resource.getMessage(RESOURCE, "cookie.parse.invaliddomain", new String[] {param}), start);
                    } else {
                        // domain 属性を無視して処理続行
                        continue;
                    }
                }
            }

            // サポートしない
            else {
                unknown = true;
            }
        }

        // 不正なオプションが来た
        if (strict) {
            // In strict mode any unknown or duplicate attribute aborts parsing; otherwise the
            // segment is ignored.
            throw new ParseException(Resource.getMessage(RESOURCE, unknown ? "cookie.parse.unknownoption" : "cookie.parse.duplicate", new String[] {tag}), 0);
        }
        }   // loop

        // domain 指定がある場合はホストが対象かチェック
        if (domain != null && isTargetHost(url.getHost()) == false)
            throw new ParseException(Resource.getMessage(RESOURCE, "cookie.parse.outofdomain", new String[] {url.getHost(), domain}), start);

        // 未指定の場合はデフォルト値を設定
        if (path == null || path.length() == 0) {
            path = "/";
            pathDirectory = path;
        }
        // Without a domain attribute the cookie belongs to exactly the sending host, since
        // isDomain stays false.
        if (domain == null || domain.length() == 0)
            domain = url.getHost();
    }

    //======================================================
    /**
     *  コンストラクタ。<br>
     *  タブ区切り文字で書式化された1行分の文字列を与えることによりインスタンスを生成します。<br>
     *
     *  <pre>
     *  Cookieを1行で保持する書式 (すべてタブ区切り)
     *  [1]    [2]      [3]  [4]      [5]     [6]  [7]
     *  domain isDomain path isSecure expires name value</pre>
     *
     *  @param v 1行分のフォーマットに従ったString
     *  @throws InvalidObjectException 引数のフォーマットが違反した場合
     */
    public Cookie(String v) throws InvalidObjectException {
        final int DOMAIN_INDEX  = 0;
        final int IS_DOMAIN_IND = 1;
        final int PATH_INDEX    = 2;
        final int IS_SECURE_IND = 3;
        final int EXPIRES_INDEX = 4;
        final int NAME_INDEX    = 5;
        final int VALUE_INDEX   = 6;
        final int INDEX_COUNT   = 7;

        // Splits at tabs into at most seven fields, and fields past the end of the line stay null.
        // A line ending right after the name, with or without a trailing tab, gives a null value,
        // and fewer than six fields fails the name check.
        int p1 = 0;
        int length = v.length();
        String[] s = new String[INDEX_COUNT];
        for (int i = 0; i < INDEX_COUNT; i++) {
            int p2;
            if ((p2 = v.indexOf('\t', p1)) == -1)
                p2 = length;
            s[i] = v.substring(p1, p2);
            if ((p1 = p2 + 1) >= length)
                break;
        }

        // Nameは必須
        if (s[NAME_INDEX] == null)
            throw new InvalidObjectException("invalid format");

        // The expires field is in seconds, so '1700' becomes 1700000; a non-numeric field is
        // turned into InvalidObjectException.
        try {
            name        = s[NAME_INDEX];
            value       = ((s[VALUE_INDEX] == null) || (s[VALUE_INDEX].length() == 0)) ? null : s[VALUE_INDEX];
            expires     = Long.parseLong(s[EXPIRES_INDEX]) * 1000L;
            path        = s[PATH_INDEX];
            domain      = s[DOMAIN_INDEX];
            // Boolean.valueOf accepts 'TRUE' in any case, matching what write produces; any other
            // text means false.
            secure      = Boolean.valueOf(s[IS_SECURE_IND]).booleanValue();
            // pathDirectory is derived the same way as in the header constructor.
            if (path.length() > 0 && path.charAt(path.length() - 1) == '/') {
                //-- 最後が / で終わっているので、そのまま path として扱う
                pathDirectory = path;
            } else {
                //-- / で終わるように
                pathDirectory = path + "/";
            }
            isDomain    = Boolean.valueOf(s[IS_DOMAIN_IND]).booleanValue();
        } catch (NumberFormatException e) {
            throw new InvalidObjectException("invalid format");
        }
    }   // コンストラクタ

    //======================================================
    /**
     *  name を返します。
     *
     *  @return 名前
     */
    public String getName() { return name; }

    //======================================================
    /**
     *  valueを返します。
     *
     *  @return valueの文字列
     */
    public String getValue() { return value; }
    /**
     *  name=value を返します。value 無しの場合は name のみ。
     *
     *  @return name=valueの文字列
     */
    public String getFullValue() { return (value == null) ? name : name + "=" + value; }

    //======================================================
    /**
     *  cookieの有効期限を返します。
     *
     *  @return 絶対期限
     */
    public long getExpires() { return expires; }

    //======================================================
    /**
     *  path属性を通し、URIのパスを返します。
     *
     *  @return URIのパス
     */
    public String getPath() { return path; }

    //======================================================
    /**
     *  domain属性を通し、送信対象のドメインを返します。
     *
     *  @return ドメインの文字列
     */
    public String getDomain() { return domain; }

    //======================================================
    /**
     *  secure属性を通し、SSLを要求するかどうかを返します。
     *
     *  @return true=SSLの場合
     */
    public boolean isSecure() { return secure; }

    //======================================================
    /**
     *  指定ホストとドメインが一致しているかチェックします。
     *
     *  @param host ホスト
     *  @return true=送信されるcookie
     */
    public boolean isTargetHost(String host) { return (isDomain ? host.endsWith(domain) : (host.compareTo(domain) == 0)) ? true : false; }

    //======================================================
    /**
     *  指定URIのパスと一致しているかチェックします。
     *
     *  @param target ターゲット
     *  @return true=送信されるcookie
     */
    public boolean isTargetPath(String target) { return (((path.compareTo(target) == 0) || target.startsWith(pathDirectory)) ? true : false); }

    //======================================================
    /**
     *  同一ドメインの次のCookieを返します。
     *
     *  @return Cookie
     */
    public Cookie getNext() { return next; }

    //======================================================
    /**
     *  テキスト表現を生成します。
     *
     *  @return テキスト表現
     */
    public String toString() {
        // Builds a debugging text in Set-Cookie style, with expires printed in GMT only when set.
        StringBuffer sb = new StringBuffer();
        sb.append(getClass().getName());
        sb.append('[');
        sb.append(name);
        if (value != null) {
            sb.append('=');
            sb.append(value);
        }
        if (expires != -1) {
            // A new formatter per call avoids sharing a SimpleDateFormat between threads.
            SimpleDateFormat sdf = new SimpleDateFormat(EXPIRE, Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            sb.append("; expires=");
            sb.append(sdf.format(new Date(expires)));
        }
        sb.append("; path=");
        sb.append(path);
        sb.append("; domain=");
        sb.append(domain);
        if (secure)
            sb.append("; secure");
        sb.append(']');
        return sb.toString();
    }

    //======================================================
    /**
     *  タブ区切りの1行の書式でCookieを書き出します。
     *
     *  @param w Writer
     *  @throws IOException 書込みに失敗した場合
     *  @see net.melvorix.kagetaka.addin.cookie.Cookie#Cookie(String)
     */
    public void write(Writer w) throws IOException {
        // Writes the seven fields in the order the line constructor reads them, with expires cut
        // from milliseconds to whole seconds. No line terminator is written, so the caller must
        // separate records.
        w.write(domain);    // domain
        w.write("\t");
        w.write(isDomain ? "TRUE" : "FALSE");
        w.write("\t");
        w.write(path);      // path
        w.write("\t");
        w.write(secure ? "TRUE" : "FALSE");
        w.write("\t");
        w.write(String.valueOf(expires / 1000L));
        w.write("\t");
        w.write(name);      // name
        w.write("\t");
        // A null value leaves the last field empty, which the line constructor reads back as null.
        if (value != null)
            w.write(value); // value
    }   // write

}
// Cookie
