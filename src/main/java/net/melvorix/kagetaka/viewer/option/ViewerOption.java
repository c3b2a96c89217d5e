/*
 * Holds the viewer's settings as a user properties file laid over built-in defaults, each key with
 * a type code taken from DEFAULTS. Reads turn the stored strings into typed values through
 * ExProperties. Writes go through a Setter, which checks types with getPropertyType and asks the
 * listeners through fireChange. The Setter then calls commit, which stores the values, records the
 * keys for save and tells the listeners. The same object also hands out lazily made managers and a
 * tool tip, lists the external applications, and offers typed getters for the rendering settings.
 */
package net.melvorix.kagetaka.viewer.option;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.melvorix.kagetaka.Debug;
import net.melvorix.kagetaka.awt.ToolTip;
import net.melvorix.kagetaka.io.PathAbsoluter;
import net.melvorix.kagetaka.util.CharList;
import net.melvorix.kagetaka.viewer.bookmark.BookmarkManager;
import net.melvorix.kagetaka.viewer.cookie.CookieManager;
import net.melvorix.kagetaka.viewer.history.HistoryManager;
import net.melvorix.kagetaka.viewer.theme.ThemeManager;

/**
 * ビューアのオプション
 * <p>
 * ユーザのホームディレクトリにある設定ファイルを、組み込みの既定値の上に重ねて保持します。
 * ホームディレクトリはシステムプロパティ kagetaka.home で変えられます。
 */
public class ViewerOption implements PathAbsoluter {

    // constants

    private static final String FILE_NAME = "option.properties";

    /**
     * These type codes are stored in the types table. getType and the switch in getPropertyObject
     * use the same numbers as literals, so all three must change together.
     */
    private static final Integer BOOLEAN = new Integer(1);
    private static final Integer INTEGER = new Integer(2);
    private static final Integer DOUBLE = new Integer(3);
    private static final Integer STRING = new Integer(4);
    private static final Integer STRINGS = new Integer(5);
    private static final Integer DIMENSION = new Integer(6);
    private static final Integer FONT = new Integer(7);
    private static final Integer POINT = new Integer(8);
    private static final Integer FILE = new Integer(9);
    private static final Integer CHARLIST = new Integer(10);

    /**
     * Key, type and default in the stored form; null means no default. Relative files lie in the
     * user home.
     */
    private static final Object[][] DEFAULTS = {
        // general
        {"url.home", STRING, "about:blank"},
        {"window.size", DIMENSION, "800,600"},
        {"window.position", POINT, null},
        {"window.maximized", INTEGER, "0"},
        {"window.openwebdialog.use", BOOLEAN, "false"},
        {"show.navibar", BOOLEAN, "true"},
        {"show.searchbar", BOOLEAN, "false"},
        {"show.linkbar", BOOLEAN, "true"},
        {"show.statusbar", BOOLEAN, "true"},
        {"show.scrollbar", STRING, "auto"},
        {"system.listener.min", INTEGER, "26201"},
        {"system.listener.max", INTEGER, "26500"},
        // bookmarks, history, download
        {"bookmarks.path", FILE, "bookmarks.html"},
        {"bookmarks.window.size", DIMENSION, "500,400"},
        {"bookmarks.window.position", POINT, null},
        {"history.path", FILE, "history.txt"},
        {"history.save.num", INTEGER, "500"},
        {"history.window.size", DIMENSION, "400,400"},
        {"history.window.position", POINT, null},
        {"download.save.path", FILE, ""},
        {"download.window.position", POINT, null},
        {"download.window.close", BOOLEAN, "false"},
        // network
        {"proxy.host", STRING, ""},
        {"proxy.port", INTEGER, "8080"},
        {"cache.path", FILE, "cache"},
        {"cache.valid.times", INTEGER, "1"},
        {"cookie.path", FILE, "cookies.txt"},
        {"cookie.save", BOOLEAN, "true"},
        {"cookie.accept.strict", BOOLEAN, "false"},
        {"ssl.keystore.system.path", FILE, ""},
        {"ssl.keystore.user.path", FILE, "keystore"},
        {"ssl.truststore.system.path", FILE, ""},
        {"ssl.truststore.user.path", FILE, "truststore"},
        // tools, themes
        {"tools.sourceviewer.path", FILE, ""},
        {"tools.sourceviewer.option", STRING, ""},
        {"app.list", STRINGS, ""},
        {"theme.key", STRING, "default"},
        {"theme.user.path", FILE, "themes"},
        {"theme.system.path", FILE, ""},
        // rendering
        {"parser.input", STRING, ""},
        {"parser.filter", STRINGS, ""},
        {"font.style", STRING, "serif"},
        {"font.serif", FONT, "Serif-plain-16"},
        {"font.sansserif", FONT, "SansSerif-plain-16"},
        {"font.cursive", FONT, "Serif-italic-16"},
        {"font.fantasy", FONT, "SansSerif-plain-16"},
        {"font.monospace", FONT, "Monospaced-plain-16"},
        {"font.scale", DOUBLE, "1.0"},
        {"font.antialiasing", BOOLEAN, "true"},
        {"decoration.swap", BOOLEAN, "false"},
        {"chars.spin.right", CHARLIST, "ー―‐－〜～…‥（）［］｛｝「」『』【】〔〕〈〉《》＜＞＝｜"},
        {"chars.spin.ltrb", CHARLIST, "、。，．"},
        {"chars.kinsoku.head", CHARLIST, "、。，．・：；？！゛゜ヽヾゝゞ々ー）］｝」』】〕〉》"
                + "ぁぃぅぇぉっゃゅょゎァィゥェォッャュョヮヵヶ,.:;!?)]}"},
        {"chars.kinsoku.tail", CHARLIST, "（［｛「『【〔〈《([{"},
        {"image.load", BOOLEAN, "true"},
        {"image.spin", BOOLEAN, "true"},
        {"image.spin.gif", BOOLEAN, "true"},
        {"image.spin.gif.ratio", DOUBLE, "2.5"},
        {"image.spin.gif.minwidth", INTEGER, "100"},
        {"image.spin.jpeg", BOOLEAN, "false"},
        {"image.spin.jpeg.ratio", DOUBLE, "2.5"},
        {"image.spin.jpeg.minwidth", INTEGER, "100"},
        {"image.spin.png", BOOLEAN, "false"},
        {"image.spin.png.ratio", DOUBLE, "2.5"},
        {"image.spin.png.minwidth", INTEGER, "100"},
    };

    /**
     * Image sub types that have spin settings.
     */
    private static final String[] SPIN_TYPES = {"gif", "jpeg", "png"};

    /**
     * Keys of an external application are prefix + id + suffix.
     */
    public static final String[] KEY_APP_NAME = {"app.", ".name"};
    /**
     * For the id "editor", for example, the path key is "app.editor.path"; getApplications builds
     * all four keys this way.
     */
    public static final String[] KEY_APP_PATH = {"app.", ".path"};
    public static final String[] KEY_APP_OPTION = {"app.", ".option"};
    public static final String[] KEY_APP_ONLINE = {"app.", ".online"};

    // fields

    private String userHome;
    /**
     * The user's values with the default table behind them, so a key missing from the file reads
     * its default.
     */
    private ExProperties properties;
    /**
     * Maps each key to its Integer type code and is filled only from DEFAULTS; a key not listed
     * there has no entry.
     */
    private Hashtable types = new Hashtable();
    /**
     * Keys committed through commit, each recorded once; save hands this list to properties.save.
     */
    private Vector changedKeys = new Vector();
    /**
     * Called in the order added, both by fireChange and by commit.
     */
    private Vector listeners = new Vector();
    /**
     * The one controller passed to every propertiesChanged call.
     */
    private ViewerController controller = new ViewerController();
    private ToolTip toolTip;
    private BookmarkManager bookmarkManager;
    private HistoryManager historyManager;
    private CookieManager cookieManager;
    private ThemeManager themeManager;

    // constructor

    /**
     * コンストラクタ
     * <p>
     * 設定ファイルがなければ既定値だけで始まります。
     */
    public ViewerOption() {
        // The kagetaka.home system property, when set, replaces the default home.
        userHome = System.getProperty("kagetaka.home");
        if (userHome == null) {
            // For user.home "/home/u" this gives "/home/u/.kagetaka".
            userHome = System.getProperty("user.home") + File.separator + ".kagetaka";
        }
        ExProperties defaults = new ExProperties();
        for (int i = 0; i < DEFAULTS.length; i++) {
            // Every listed key gets its type, even one whose default is null such as
            // "window.position". Such a key thus has a type but no value until set.
            types.put(DEFAULTS[i][0], DEFAULTS[i][1]);
            if (DEFAULTS[i][2] != null) {
                // Defaults are kept as strings, the same form the file's values have.
                defaults.put((String) DEFAULTS[i][0], (String) DEFAULTS[i][2]);
            }
        }
        File file = new File(userHome, FILE_NAME);
        try {
            // An IOException while reading is printed and the options continue over the defaults
            // alone, so construction never fails on the file.
            properties = new ExProperties(defaults, file, true);
        } catch (IOException e) {
            Debug.out.println(e);
            // The one-argument form gives an empty store over the same defaults.
            properties = new ExProperties(defaults);
        }
    }

    // static

    /**
     * ディレクトリがなければ作ります
     *
     * @param path ディレクトリ (null は現在のディレクトリ)
     * @return ディレクトリがある場合は true
     */
    public static boolean ensureDirectory(String path) {
        // Null stands for the current directory, which exists, so it counts as present.
        if (path == null) {
            return true;
        }
        File dir = new File(path);
        // mkdirs also creates missing parents. It returns false when creation fails, for example
        // when path names a plain file.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * The type code of a value, as getPropertyType gives it; -1 for other classes.
     */
    static int getType(Object value) {
        // A value of any class not listed, such as a Long or Float, gives -1, which Setter.put
        // never matches for a key with a registered type.
        if (value instanceof Boolean) return 1;
        if (value instanceof Integer) return 2;
        if (value instanceof Double) return 3;
        if (value instanceof String) return 4;
        if (value instanceof String[]) return 5;
        if (value instanceof Dimension) return 6;
        if (value instanceof Font) return 7;
        if (value instanceof Point) return 8;
        if (value instanceof File) return 9;
        if (value instanceof CharList) return 10;
        return -1;
    }

    // home, file and managers

    /**
     * ユーザのホームディレクトリを取得します
     */
    public String getUserHome() {
        return userHome;
    }

    /**
     * 変更された設定を設定ファイルに保存します
     */
    public synchronized void save() {
        // The home directory is made first so the file can be written; if that fails, the change
        // list is kept and nothing is written.
        if (!ensureDirectory(userHome)) {
            Debug.out.println("Can not create dir (" + userHome + ")");
            return;
        }
        try {
            properties.save(changedKeys);
        } catch (IOException e) {
            // A write error is only printed; callers get no sign of failure.
            Debug.out.println(e);
        }
    }

    /**
     * オプション ダイアログを表示します
     */
    public void showManager(Frame owner) {
        OptionDialog.show(owner, this);
    }

    /**
     * Made on first call and then shared. The method is synchronized so two first calls cannot
     * make two managers.
     */
    public synchronized BookmarkManager getBookmarkManager() {
        if (bookmarkManager == null) {
            bookmarkManager = new BookmarkManager(this);
        }
        return bookmarkManager;
    }

    public synchronized HistoryManager getHistoryManager() {
        if (historyManager == null) {
            historyManager = new HistoryManager(this);
        }
        return historyManager;
    }

    public synchronized CookieManager getCookieManager() {
        if (cookieManager == null) {
            cookieManager = new CookieManager(this);
        }
        return cookieManager;
    }

    public synchronized ThemeManager getThemeManager() {
        if (themeManager == null) {
            themeManager = new ThemeManager(this);
        }
        return themeManager;
    }

    /**
     * Made once on first use and shared like the managers.
     */
    public synchronized ToolTip getToolTip() {
        if (toolTip == null) {
            toolTip = new ToolTip(500, 0);
        }
        return toolTip;
    }

    // setter and listeners

    /**
     * 新しい設定者を取得します
     */
    public Setter getSetter() {
        // Each call returns a fresh Setter with its own stage, so two setters commit
        // independently.
        return new Setter(this);
    }

    public void addListener(OptionListener l) {
        // No duplicate check: a listener added twice is called twice.
        listeners.addElement(l);
    }

    /**
     * Asks every listener about a staged change; the first refusal ends the round.
     */
    void fireChange(String key, Object oldValue, Object newValue) throws InvalidValueException {
        // A listener refuses by throwing InvalidValueException. That leaves the loop at once, so
        // later listeners are not asked and Setter.put handles the refusal.
        for (int i = 0; i < listeners.size(); i++) {
            ((OptionListener) listeners.elementAt(i)).propertyChange(this, key, oldValue, newValue);
        }
    }

    /**
     * Applies committed values (null removes the key) and tells every listener the keys.
     */
    void commit(Vector keys, Object[] values) {
        // Only the store update holds the lock; listeners run after it is released.
        synchronized (this) {
            for (int i = 0; i < values.length; i++) {
                String key = (String) keys.elementAt(i);
                // values[i] pairs with keys.elementAt(i), as Setter.commit built them.
                properties.put(key, values[i]);
                // A key committed again is recorded once, so save sees it once.
                if (!changedKeys.contains(key)) {
                    changedKeys.addElement(key);
                }
            }
        }
        // keys.elements() is called per listener, so each gets a fresh enumeration over every
        // committed key.
        for (int i = 0; i < listeners.size(); i++) {
            ((OptionListener) listeners.elementAt(i)).propertiesChanged(this, controller, keys.elements());
        }
    }

    // typed properties

    /**
     * 1 boolean, 2 integer, 3 double, 4 string, 5 strings, 6 dimension, 7 font, 8 point, 9 file,
     * 10 char list; -1 for a key without a built-in default.
     */
    public int getPropertyType(String key) {
        Integer type = (Integer) types.get(key);
        // Keys outside DEFAULTS, such as the app.* keys, give -1.
        return type != null ? type.intValue() : -1;
    }

    /**
     * The value as the object of the key's type; the string for an unknown key.
     */
    public Object getPropertyObject(String key) {
        // Type 4 and unknown keys both fall to the string case. Integer and double go through
        // getNumber, so a malformed stored number gives null instead of throwing.
        switch (getPropertyType(key)) {
        case 1: return properties.getPropertyBoolean(key);
        case 2: return getNumber(key, false);
        case 3: return getNumber(key, true);
        case 5: return getPropertyStrings(key);
        case 6: return getPropertyDimension(key);
        case 7: return getPropertyFont(key);
        case 8: return getPropertyPoint(key);
        case 9: return getPropertyFile(key);
        case 10: return getPropertyCharList(key);
        default: return getPropertyString(key);
        }
    }

    public boolean getPropertyBoolean(String key, boolean def) {
        Boolean value = properties.getPropertyBoolean(key);
        return value != null ? value.booleanValue() : def;
    }

    public int getPropertyInteger(String key, int def) {
        // A missing or malformed value gives def. For example, a stored "abc" throws
        // NumberFormatException in getNumber, which returns null.
        Number value = getNumber(key, false);
        return value != null ? value.intValue() : def;
    }

    public double getPropertyDouble(String key, double def) {
        Number value = getNumber(key, true);
        return value != null ? value.doubleValue() : def;
    }

    public String getPropertyString(String key) {
        return properties.getPropertyString(key);
    }

    public String[] getPropertyStrings(String key) {
        return properties.getPropertyStrings(key);
    }

    public Dimension getPropertyDimension(String key) {
        return properties.getPropertyDimension(key);
    }

    public Font getPropertyFont(String key) {
        return properties.getPropertyFont(key);
    }

    public Point getPropertyPoint(String key) {
        return properties.getPropertyPoint(key);
    }

    public File getPropertyFile(String key) {
        return properties.getPropertyFile(key);
    }

    public CharList getPropertyCharList(String key) {
        return properties.getPropertyCharList(key);
    }

    private Number getNumber(String key, boolean real) {
        try {
            // Each branch is cast to Number so the conditional has one type.
            return real ? (Number) properties.getPropertyDouble(key) :
                    (Number) properties.getPropertyInteger(key);
        } catch (NumberFormatException e) {
            // Only NumberFormatException is caught; it becomes null, which callers read as "use
            // the default".
            return null;
        }
    }

    // implements PathAbsoluter

    public File convertRelativeToCanonical(File file) {
        // Both conversions are done by the properties object.
        return properties.convertRelativeToCanonical(file);
    }

    public File convertCanonicalToRelative(File file) {
        return properties.convertCanonicalToRelative(file);
    }

    // external applications

    /**
     * 外部アプリケーションを app.list の順に取得します
     */
    public Application[] getApplications() {
        // Ids come in app.list order, and the result keeps that order.
        String[] ids = getPropertyStrings("app.list");
        Vector v = new Vector();
        // A null id list yields an empty array.
        for (int i = 0; ids != null && i < ids.length; i++) {
            String id = ids[i];
            String name = getPropertyString(KEY_APP_NAME[0] + id + KEY_APP_NAME[1]);
            File path = getPropertyFile(KEY_APP_PATH[0] + id + KEY_APP_PATH[1]);
            // An id whose entry is gone is left out.
            if (name == null || path == null) {
                continue;
            }
            // The option key may be absent and stays null; a missing online key counts as true.
            v.addElement(new Application(id, name, path,
                    getPropertyString(KEY_APP_OPTION[0] + id + KEY_APP_OPTION[1]),
                    getPropertyBoolean(KEY_APP_ONLINE[0] + id + KEY_APP_ONLINE[1], true)));
        }
        // Sized to the kept entries, so skipped ids leave no null slots.
        Application[] apps = new Application[v.size()];
        v.copyInto(apps);
        return apps;
    }

    // rendering options (read by viewer.LocalizedOption)

    public String getInputStreamParser() {
        String s = getPropertyString("parser.input");
        // An empty string, the default, means no input parser and becomes null.
        return s != null && s.length() > 0 ? s : null;
    }

    public String[] getFilterParsers() {
        return getPropertyStrings("parser.filter");
    }

    public String getFontStyle() {
        return getPropertyString("font.style");
    }

    public Font getFontSerif() {
        return getPropertyFont("font.serif");
    }

    public Font getFontSansSerif() {
        return getPropertyFont("font.sansserif");
    }

    public Font getFontCursive() {
        return getPropertyFont("font.cursive");
    }

    public Font getFontFantasy() {
        return getPropertyFont("font.fantasy");
    }

    public Font getFontMonospace() {
        return getPropertyFont("font.monospace");
    }

    public double getFontScale() {
        // DEFAULTS already holds 1.0, so the 1.0 here only takes effect when the stored value
        // cannot be parsed, such as "big".
        return getPropertyDouble("font.scale", 1.0);
    }

    public boolean getAntiAliasing() {
        return getPropertyBoolean("font.antialiasing", true);
    }

    public boolean getSwapDecoration() {
        return getPropertyBoolean("decoration.swap", false);
    }

    public CharList getCharsSpinRight() {
        return getPropertyCharList("chars.spin.right");
    }

    public CharList getCharsSpinLtrb() {
        return getPropertyCharList("chars.spin.ltrb");
    }

    public CharList getCharsKinsokuHead() {
        return getPropertyCharList("chars.kinsoku.head");
    }

    public CharList getCharsKinsokuTail() {
        return getPropertyCharList("chars.kinsoku.tail");
    }

    public boolean getLoadImage() {
        // The fallback repeats the DEFAULTS value, so both paths give the same result.
        return getPropertyBoolean("image.load", true);
    }

    public boolean getSpinImage() {
        return getPropertyBoolean("image.spin", true);
    }

    /**
     * The image sub types ("gif", "jpeg", "png") that have spin settings.
     */
    public Enumeration getSpinImageKeys() {
        // A new Vector is built on each call, so SPIN_TYPES itself is never exposed to callers.
        Vector v = new Vector();
        for (int i = 0; i < SPIN_TYPES.length; i++) {
            v.addElement(SPIN_TYPES[i]);
        }
        return v.elements();
    }

    public boolean getSpinImage(String type) {
        // For "gif" the key is "image.spin.gif"; a type outside SPIN_TYPES has no default and
        // gives false.
        return getPropertyBoolean("image.spin." + type, false);
    }

    public double getSpinAspectRatio(String type) {
        // For "png" the key is "image.spin.png.ratio". The 2.5 matches the listed defaults and
        // serves only when the value cannot be read.
        return getPropertyDouble("image.spin." + type + ".ratio", 2.5);
    }

    public int getSpinMinWidth(String type) {
        return getPropertyInteger("image.spin." + type + ".minwidth", 100);
    }

    // inner classes

    /**
     * 外部アプリケーション
     */
    public static class Application {

        /**
         * Built once by getApplications and read through getters only.
         */
        private String id;
        private String name;
        private File path;
        private String option;
        private boolean online;

        public Application(String id, String name, File path, String option, boolean online) {
            this.id = id;
            this.name = name;
            this.path = path;
            this.option = option;
            this.online = online;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public File getPath() {
            return path;
        }

        public String getOption() {
            return option;
        }

        public boolean getOnline() {
            return online;
        }

    }

}
