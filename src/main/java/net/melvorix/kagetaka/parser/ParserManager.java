package net.melvorix.kagetaka.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.util.Environment;

/**
 * {@link Parser}を管理するマネージャクラス。
 * ここに登録されることで、親機能から使用が可能になります。<br>
 * <br>
 * リソースの<code>parser.list</code>にセミコロン（<code>;</code>）、
 * コンマ（<code>,</code>）または空白で区切られたクラス名のリスト指定が
 * あれば、そのクラスを初期に読み込みます。<br>
 * アプレットでない場合は、System Property
 * <code>net.melvorix.kagetaka.parsers</code>の値からも読み込みます。
 * 
 */
public class ParserManager {
    /**
     * パーサ情報管理。
     * クラス名をキーとする。
     */
    private static Hashtable parsers = new Hashtable();

    static {
        // 静的プロパティ登録
        String list = null;
        // Names from the resource list are registered first, then the system property. Both are
        // split on comma, semicolon or space. Each goes through addParser, so bad names are
        // skipped silently and repeated names are no-ops.
        list = Resource.getMessage("parser.list", null);
        if (list!=null) {
            StringTokenizer t = new StringTokenizer(list, ",; ");
            while (t.hasMoreTokens()) { addParser(t.nextToken()); }
        }
        // The property is only read outside applets. A SecurityException leaves just the resource
        // entries registered.
        if (!Environment.isApplet){
            try {
                list = System.getProperty(
                        "net.melvorix.kagetaka.parsers", 
                        null);
                if (list!=null) {
                    StringTokenizer t = new StringTokenizer(list, ",; ");
                    while (t.hasMoreTokens()) { addParser(t.nextToken()); }
                }
            } catch (SecurityException ex) {}
        }
    }

    /**
     * Only static access is allowed.
     */
    private ParserManager() {}

    /*********************************************************/

    /**
     * パーサの情報クラス。
     * 
     */
    public static class ParserInfo {
        /** パーサクラスのクラス名。 */
        private String className = null;
        /** パーサの名称。 */
        private String name = null;
        /** パーサの説明。 */
        private String description = null;
        /** フィルタか否か。 */
        private boolean filter = false;

        private ParserInfo(
                String className,
                String name,
                String description,
                boolean filter
                ) {
            this.className = className;
            this.name = name;
            this.description = description;
            this.filter = filter;
        }

        /** パーサクラスのクラス名を取得します。 */
        public String getClassName() { return className; }

        /** パーサの名称を取得します。 */
        public String getName() { return name; }

        /** パーサの説明を取得します。 */
        public String getDescription() { return description; }

        /** フィルタか否かを返します。 */
        public boolean isFilter() { return filter; }

    }

    /**
     * 現在使用可能なパーサの一覧を取得します。
     * 
     * @return パーサ一覧。<code>null</code>は無い。
     */
    public static ParserInfo[] getParserList() {
        ParserInfo[] parsers2 = null;
        // The copy is made under the table's lock so its size and contents agree. Its order
        // follows Hashtable enumeration, not registration order.
        synchronized (parsers) {
            parsers2 = new ParserInfo[parsers.size()];
            int i = 0;
            for (Enumeration en = parsers.elements(); en.hasMoreElements();) {
                parsers2[i++] = (ParserInfo) en.nextElement();
            }
        }
        return parsers2;
    }

    /**
     * 指定のクラス名に対応するパーサの情報を取得します。
     * 登録済みの場合は、その情報を、未登録の場合は、
     * 登録を試みます。<br>
     * 登録できない場合のみ <code>null</code>を返します。
     * 
     * @param name 取得したいパーサのクラス名。
     * @return 対応するパーサの情報。
     */
    public static ParserInfo getParser(String name) {
        ParserInfo parser = (ParserInfo) parsers.get(name);
        if (parser!=null) { return parser; }
        // Returns null only when the class cannot be loaded, instantiated or is neither parser
        // kind.
        if (addParser(name))
            return (ParserInfo) parsers.get(name);
        return null;
    }
    
    /**
     * 指定のクラス名を{@link Parser}として登録します。
     * 既に登録済みの場合は、何もせずにtrueを返します。
     * 
     * @param className クラス名。
     * @return 登録済み、または登録に成功した場合のみtrue。
     */
    public static boolean addParser(String className) {
        try {
            // An already registered name is not instantiated again.
            if (parsers.containsKey(className)) {
                return true; // already registered
            }
            // Registration creates a throwaway instance, only to read its name and description. It
            // requires an accessible no-argument constructor.
            Class cl = Class.forName(className);
            Parser parser = 
                (Parser)cl.newInstance();
            // A class implementing only Parser is rejected. It must be an InputStreamParser or a
            // FilterParser.
            if (!(parser instanceof InputStreamParser) &&
                    !(parser instanceof FilterParser)) {
                return false;
            }
            ParserInfo pi = new ParserInfo(
                    className,
                    parser.getParserName(),
                    parser.getParserDescription(),
                    (parser instanceof FilterParser)
                    );
            parsers.put(className, pi);
            return true;
        } catch (ClassNotFoundException ex) {
            // クラスが見つからない
        } catch (InstantiationException ex) {
            // 正規コンストラクタ（デフォルトコンストラクタ）が
            // なかった。
        } catch (IllegalAccessException ex) {
            // 正規コンストラクタ（デフォルトコンストラクタ）が
            // パブリックでない。
        } catch (SecurityException ex) {
        	// 管理者権限エラー
        } catch (ClassCastException ex) {
            // Parserを実装していない
        } catch (NullPointerException ex) {
            // 名称または説明を取得できない（入力元パーサが未設定）
        } catch (ClassFormatError ex) {
            // クラスファイルが壊れている。
        }
        // Every caught failure ends here as false. Other unchecked exceptions thrown by the
        // constructor are not caught and propagate.
        return false;
    }

    /*********************************************************/

    /**
     * {@link InputStreamParser} インスタンス取得。
     * パーサは文書のストリームを読みます。
     * なんらかのエラーが発生した場合、または
     * {@link InputStreamParser}でない場合は<code>null</code>を返します。
     * 
     * @param className クラス名。
     * @param content パーサの入力元かつ出力先。
     * @param reporter 解析レポータ。
     * @return インスタンス。エラー時はnull。
     * @throws IOException 文書のストリームを開けない。
     */
    public static InputStreamParser createInstance(
            String className,
            Content content,
            Reporter reporter) throws IOException {
        // The registry is not consulted. Any loadable class name yields a fresh instance; the
        // stream is opened only once the instance exists, so a failure leaves nothing open.
        try {
            Class cl = Class.forName(className);
            InputStreamParser parser = (InputStreamParser)cl.newInstance();
            InputStream is = content.getInputStream(reporter);
            parser.setInputStream(content, is, reporter);
            return parser;
        } catch (ClassNotFoundException ex) {
            // クラスが見つからない
        } catch (InstantiationException ex) {
            // 正規コンストラクタ（デフォルトコンストラクタ）が
            // なかった。
        } catch (IllegalAccessException ex) {
            // 正規コンストラクタ（デフォルトコンストラクタ）が
            // パブリックでない。
        } catch (SecurityException ex) {
        	// 管理者権限エラー
        } catch (ClassCastException ex) {
            // InputStreamParserとして解釈できない
        } catch (ClassFormatError ex) {
            // クラスファイルが壊れている。
        }
        return null;
    }

    /**
     * フィルタ {@link FilterParser} インスタンス取得。
     * なんらかのエラーが発生した場合、または
     * フィルタパーサでない場合は<code>null</code>を返します。
     * 
     * @param className クラス名。
     * @param content フィルタの出力先。
     * @param reporter 解析レポータ。
     * @param parser フィルタの入力元。
     * @return インスタンス。エラー時はnull。
     */
    public static FilterParser createInstance(
            String className,
            Content content,
            Reporter reporter,
            Parser parser) {
        // Same as the stream variant. A class that is not a FilterParser fails the cast and yields
        // null.
        try {
            Class cl = Class.forName(className);
            FilterParser filter = (FilterParser)cl.newInstance();
            filter.setParser(content, reporter, parser);
            return filter;
        } catch (ClassNotFoundException ex) {
            // クラスが見つからない
        } catch (InstantiationException ex) {
            // 正規コンストラクタ（デフォルトコンストラクタ）が
            // なかった。
        } catch (IllegalAccessException ex) {
            // 正規コンストラクタ（デフォルトコンストラクタ）が
            // パブリックでない。
        } catch (SecurityException ex) {
        	// 管理者権限エラー
        } catch (ClassCastException ex) {
            // FilterParserとして解釈できない
        } catch (ClassFormatError ex) {
            // クラスファイルが壊れている。
        }
        return null;
    }
}
