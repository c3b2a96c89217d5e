/*
 * An AWT browser frame that holds a row of tabbed pages, each page a ViewerContext, under a menu
 * strip and above optional navigation, link and status bars. The constructor takes its managers
 * from the ViewerOption, lays out grid-bag rows 0 to 4, restores the saved window geometry,
 * installs drag-and-drop and theme handling, and opens one blank tab. Most public operations take
 * a tab position or one of the negative selector constants, and getContexts turns that into the
 * list of contexts to act on. The contexts Vector keeps the tabs in on-screen order and is also
 * the lock for that list, for contextHash (tab to context) and for the active context. Static
 * state is shared by all viewers: a window counter and a list of window listeners that each new
 * viewer attaches.
 */
package net.melvorix.kagetaka.viewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Menu;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.addin.java2.AWTWrapper;
import net.melvorix.kagetaka.addin.java2.DnDListener;
import net.melvorix.kagetaka.addin.java2.DnDWrapper;
import net.melvorix.kagetaka.awt.ColorConverter;
import net.melvorix.kagetaka.awt.ImageButton;
import net.melvorix.kagetaka.awt.LayoutUtils;
import net.melvorix.kagetaka.awt.MessageBox;
import net.melvorix.kagetaka.awt.StatusBarIcon;
import net.melvorix.kagetaka.awt.TabPanel;
import net.melvorix.kagetaka.awt.event.TabEvent;
import net.melvorix.kagetaka.awt.event.TabListener;
import net.melvorix.kagetaka.awt.image.OffscreenBuffer;
import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Request;
import net.melvorix.kagetaka.token.Value;
import net.melvorix.kagetaka.util.Environment;
import net.melvorix.kagetaka.util.StringUtils;
import net.melvorix.kagetaka.util.windows.Shortcut;
import net.melvorix.kagetaka.viewer.bookmark.Bookmark;
import net.melvorix.kagetaka.viewer.bookmark.BookmarkAs;
import net.melvorix.kagetaka.viewer.bookmark.BookmarkManager;
import net.melvorix.kagetaka.viewer.event.ContextInformationEvent;
import net.melvorix.kagetaka.viewer.event.ContextInformationListener;
import net.melvorix.kagetaka.viewer.event.ContextRequestEvent;
import net.melvorix.kagetaka.viewer.event.ContextRequestListener;
import net.melvorix.kagetaka.viewer.history.HistoryManager;
import net.melvorix.kagetaka.viewer.option.InvalidValueException;
import net.melvorix.kagetaka.viewer.option.Setter;
import net.melvorix.kagetaka.viewer.option.ViewerOption;
import net.melvorix.kagetaka.viewer.theme.Theme;
import net.melvorix.kagetaka.viewer.theme.ThemeListener;
import net.melvorix.kagetaka.viewer.theme.ThemeManager;

public class HawkViewer extends Frame implements HawkWindow
{
    /**
     * Bundle name used by getMessage for texts and by the constructor for the window icon.
     */
    private static final String RESOURCE = "net.melvorix.kagetaka.viewer.Resources";
    /**
     * Returned by getMinimumSize, so the layout never shrinks the frame below 100 by 70.
     */
    private static final Dimension MINIMUM_SIZE = new Dimension(100, 70);
    private static final String URL_FILE_PROTOCOL = "file";
    /**
     * Only its length is used: open(int, String) strips this many characters from a file URL
     * string to get a local path for shortcut resolution.
     */
    private static final String URL_FILE_SCHEME = "file:/";
    /**
     * Negative tab selectors. getContexts and createTab treat any index of zero or more as a
     * literal tab position and these values as selections relative to the tabs. NEW_TAB is acted
     * on only by open(int, URL).
     */
    public static final int CURRENT_TAB = -1;
    public static final int ALL_TAB = -2;
    public static final int LEFTALL_TAB = -3;
    public static final int RIGHTALL_TAB = -4;
    public static final int OTHERALL_TAB = -5;
    public static final int TOP_TAB = -6;
    public static final int LAST_TAB = -7;
    public static final int NEW_TAB = -8;
    /**
     * Ids for the optional bars, used by isVisibleComponent, setVisibleComponent and
     * changeVisibleComponent. The search bar id is accepted but nothing is built for it, so it
     * always reports hidden.
     */
    public static final int COMPONENT_NAVIBAR = 1;
    public static final int COMPONENT_SEARCHBAR = 2;
    public static final int COMPONENT_LINKBAR = 3;
    public static final int COMPONENT_STATUSBAR = 4;
    public static final int REFERER_SAMEHOST = 0;
    public static final int REFERER_NONE = -1;
    public static final int REFERER_ALL = -2;
    /**
     * Values compared with the "show.scrollbar" option in createTab. Any other value falls back to
     * always showing scrollbars.
     */
    public static final String SCROLLBAR_YES = "yes";
    public static final String SCROLLBAR_AUTO = "auto";
    public static final String SCROLLBAR_NO = "no";
    /**
     * Mode bit that closeTab checks; a tab carrying it is skipped by every close.
     */
    public static final long TABMODE_LOCK = 1;
    /**
     * Listeners attached to each viewer when it is constructed. Adding or removing one later
     * affects only viewers built after that.
     */
    private static Vector windowListeners = new Vector();
    /**
     * Increased by every constructor. The result becomes windowNumber, which is handed to this
     * viewer's ContextEventManager.
     */
    private static int windowCounter;
    private int windowNumber;
    private ViewerOption option;
    private WindowManager windowManager;
    private BookmarkManager bookmarkManager;
    private HistoryManager historyManager;
    private ThemeManager themeManager;
    private ContextEventManager contextEventManager;
    private Theme theme;
    private OffscreenBuffer offscreenBuffer;
    private ViewerMenu viewerMenu;
    private GridBagLayout gbl;
    private Insets insets;
    private ViewerToolbar naviBar;
    private ViewerToolbar linkBar;
    private TabPanel mainPanel;
    private ViewerStatusBar statusBar;
    private ViewerContextListener contextListener;
    private DnDListener dndListener;
    /**
     * setTitle and setTitleSuffix keep these two parts and join them into the frame title.
     */
    private String titleMain;
    private String titleSuffix;
    /**
     * The last status text and icons shown. A status bar rebuilt by changeVisibleComponent starts
     * from these values.
     */
    private String statusText;
    private StatusBarIcon[] statusIcons;
    // Last position and size of the window while it was not maximized.
    Point viewerPosition;
    /**
     * closeWindow saves both values. It subtracts the frame offset from this Dimension object
     * itself before saving it.
     */
    Dimension viewerSize;
    /**
     * Tab contexts in the same order as the tabs on screen, so a context's index is its tab
     * position. Code synchronizes on this Vector whenever it reads or changes the tab list or the
     * active context.
     */
    private Vector contexts = new Vector();
    /**
     * Maps each TabPanel.Tab to its ViewerContext for events that carry only the tab. An entry is
     * added in createTab and removed in closeTab.
     */
    private Hashtable contextHash = new Hashtable();
    /**
     * The active page. MainPanelTabListener.activeChanged replaces it; tab selectors such as
     * CURRENT_TAB and LEFTALL_TAB are measured from it.
     */
    private ViewerContext context;
    /**
     * Position of a special tab, or -1 for none. createTab moves it right when it inserts at or
     * before it. closeTab moves it left, or clears it when that tab is closed.
     */
    private int tabContextIndex = -1;
    /**
     * Registers one shared DefaultWindowListener, so every viewer counts toward the open-window
     * total.
     */
    static
    {
        addDefaultWindowListener(new DefaultWindowListener());
    }

    public HawkViewer(ViewerOption option)
    {
        super();
        windowNumber = ++windowCounter;
        // Setup manager.
        this.option = option;
        windowManager = WindowManager.getInstance();
        bookmarkManager = option.getBookmarkManager();
        historyManager = option.getHistoryManager();
        themeManager = option.getThemeManager();
        // Setup event listener manager.
        contextEventManager = new ContextEventManager(windowNumber);

        // The current theme. The theme listener below replaces it, and applyTheme, createTab and
        // the context listener read it.
        theme = themeManager.getTheme();
        offscreenBuffer = new OffscreenBuffer(this);

        // Setup menu.
        viewerMenu = new ViewerMenu(this);

        // Setup tab panel.
        mainPanel = new TabPanel();

        // Setup context listener.
        contextListener = new ViewerContextListener();

        // Setup title.
        setTitleSuffix(getMessage("title", null));

        // Setup icon.
        Image image = Resource.getImageResource(RESOURCE, "icon", getToolkit());
        // An icon is set only if the resource provides one; otherwise the platform default icon
        // remains.
        if (image != null) setIconImage(image);

        // Setup layout.
        gbl = new GridBagLayout();
        // Zero insets keep the rows flush. Row 0 is a one-pixel menu divider, rows 1 and 2 are the
        // toolbars, row 3 the tab panel and row 4 the status bar. Only the tab panel has vertical
        // weight 1.0, so it takes all the extra height.
        insets = new Insets(0, 0, 0, 0);
        setLayout(gbl);
        LayoutUtils.addGridBag(this, new MenuPanel(this), gbl,  0, 0,  1, 1, 1.0, 0.0, GridBagConstraints.BOTH, GridBagConstraints.CENTER, insets);
        LayoutUtils.addGridBag(this, mainPanel, gbl,  0, 3,  1, 1, 1.0, 1.0, GridBagConstraints.BOTH, GridBagConstraints.CENTER, insets);
        // Each bar is built through setVisibleComponent, which also updates the menu and writes
        // the option back. A missing option counts as shown. The bars exist before the first tab
        // is created at the end, so that tab gets them as listeners.
        if (option.getPropertyBoolean("show.navibar", true)) setVisibleComponent(COMPONENT_NAVIBAR, true);
        if (option.getPropertyBoolean("show.linkbar", true)) setVisibleComponent(COMPONENT_LINKBAR, true);
        if (option.getPropertyBoolean("show.statusbar", true)) setVisibleComponent(COMPONENT_STATUSBAR, true);
        validate();

        // Setup event listener.
        addWindowListener(new MainWindowListener(this));
        // Copies the static default listeners onto this frame. Only listeners registered before
        // this point take part.
        for (int i = 0; i < windowListeners.size(); i++)
        {
            addWindowListener((WindowListener)windowListeners.elementAt(i));
        }
        mainPanel.addTabListener(new MainPanelTabListener());
        MainPanelTabMouseListener tabMouseListener = new MainPanelTabMouseListener(this);
        mainPanel.addMouseListener(tabMouseListener);
        mainPanel.addTabMouseListener(tabMouseListener);
        // Records size and position only while the window is not maximized. The saved geometry is
        // therefore the restorable one, not the full-screen one.
        addComponentListener(new ComponentAdapter()
        {
            public void componentResized(ComponentEvent e)
            {
                if (!isMaximized()) viewerSize = getSize();
            }
            public void componentMoved(ComponentEvent e)
            {
                if (!isMaximized()) viewerPosition = getLocation();
            }
        });

        // Move window position and resize.
        viewerSize = option.getPropertyDimension("window.size");
        setSize(viewerSize);
        Point position = option.getPropertyPoint("window.position");
        if (position != null) setLocation(position); 
        else 
        {  
            Dimension size = getSize();
            Dimension desktopSize = getToolkit().getScreenSize();
            // Centers the window when no position is saved. For example, an 800 by 600 window on a
            // 1280 by 1024 screen goes to (240, 212).
            position = new Point(((desktopSize.width - size.width) / 2), ((desktopSize.height - size.height) /2));
            setLocation(position.x, position.y);
        }
        viewerPosition = position;
        // The maximized state is read and set only through AWTWrapper, which is used only when the
        // Java version is 1.4 or later and the wrapper instance exists.
        if (Environment.javaVersion >= 104)
        {
            AWTWrapper awtWrapper = AWTWrapper.getInstance();
            if (awtWrapper != null)
            {
                // Maximize the window.
                int maximized = option.getPropertyInteger("window.maximized", Frame.NORMAL);
                // NORMAL needs no call, so only other saved states are applied.
                if (maximized != Frame.NORMAL) awtWrapper.setFrameMaximized(this, maximized);
            }
        }

        // Setup dnd listener.
        DnDWrapper dndWrapper = DnDWrapper.getInstance();
        // Without a DnD wrapper no drop target is registered, dndListener stays null and
        // getDnDListener returns null.
        if (dndWrapper != null)
        {
            dndListener = new DnDListener() 
            {
                public boolean isActive()
                {
                    // Always active.
                    return true;
                }
                // The first dropped item opens in the current tab and each later one in a new tab.
                // With three files, for example, the first replaces the current page and the other
                // two each get a new tab. Files open by absolute path and strings as typed. Items
                // of any other type are ignored but still move tabIndex to NEW_TAB.
                public void drop(Object[] objects)
                {
                    int tabIndex = CURRENT_TAB;
                    for (int i = 0; i < objects.length; i++)
                    {
                        Object object = objects[i];
                        if (object instanceof File) open(tabIndex, ((File)object).getAbsolutePath()); else
                        if (object instanceof String) open(tabIndex, (String)object);
                        tabIndex = NEW_TAB;
                    }
                }
            };
            // The accepted drop types are File and String. Their Class objects are cached in the
            // static fields fileClass and stringClass the first time they are needed.
            dndWrapper.addDnDListener(this, dndListener,
                                      new Class[] {fileClass != null ? fileClass : (fileClass = classForName("java.io.File")),
                                                   stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))});
        }

        // Setup theme listener.
        themeManager.addListener(new ThemeListener()
        {
            // Toolbars are rebuilt with changeVisibleComponent rather than setVisibleComponent, so
            // the options and menu check states are not touched. Each tab icon is then reset: tabs
            // whose context can be stopped get the loading icon, the others the normal one.
            public void themeChanged(Theme theme)
            {
                HawkViewer.this.theme = theme;
                applyTheme();
                if (naviBar != null)
                {
                    // ツールバーを再構築する。
                    changeVisibleComponent(COMPONENT_NAVIBAR, false);
                    changeVisibleComponent(COMPONENT_NAVIBAR, true);
                }
                if (linkBar != null)
                {
                    // ツールバーを再構築する。
                    changeVisibleComponent(COMPONENT_LINKBAR, false);
                    changeVisibleComponent(COMPONENT_LINKBAR, true);
                }
                // 新しいアイコンを適用する。
                Image normal = theme.getImage("browser.tab.icon.normal", getToolkit());
                Image loading = theme.getImage("browser.tab.icon.loading", getToolkit());
                synchronized (contexts)
                {
                    for (int i = 0; i < contexts.size(); i++)
                    {
                        ViewerContext c = (ViewerContext)contexts.elementAt(i);
                        c.getTab().setLabel(c.canStop() ? loading: normal);
                    }
                }
                // レイアウトを再適用する。
                validate();
            }
        });

        // The status bar, if shown, already exists here, so the first applyTheme also styles it.
        applyTheme();

        // Create blank tab.
        createTab(TOP_TAB, true);
        if (contexts.size() > 0) context = (ViewerContext)contexts.elementAt(0);
    }

    /**
     * すべてのビューアに付加するデフォルトのウィンドウリスナを追加します。
     */
    public static void addDefaultWindowListener(WindowListener listener)
    {
        // The listener is attached only to viewers constructed after this call.
        windowListeners.addElement(listener);
    }
    public static void removeDefaultWindowListener(WindowListener listener)
    {
        windowListeners.removeElement(listener);
    }

    /**
     * ウィンドウにサフィックスを設定します。
     */
    public synchronized void setTitleSuffix(String suffix)
    {
        // Reapplies the stored main title so the new suffix shows at once.
        titleSuffix = suffix;
        setTitle(titleMain);
    }

    /**
     * このビューアに設定されているオプションを取得します。
     */
    public ViewerOption getOption()
    {
        return option;
    }

    /**
     * 指定したリクエストを発行します。
     */
    public void open(Request request)
    {
        // Mode 1 opens a new window; the request then loads in that window's only tab. Mode 2
        // inserts an inactive tab right after the current one and loads there. Any other mode
        // loads in the current tab.
        switch (request.openMode)
        {
            case 1:
                // 新しいウィンドウ。
                createWindow().open(CURRENT_TAB, request);
                break;
            case 2:
                // 新しいタブ。
                open(createTab(CURRENT_TAB, false), request);
                break;
            default:
                open(CURRENT_TAB, request);
        }
    }

    /**
     * 指定番号のコンテキストに対してリクエストを発行します。
     */
    public void open(int index, Request request)
    {
        // Only the first selected context loads the request. With ALL_TAB, for example, only the
        // leftmost tab loads it. An empty selection does nothing.
        ViewerContext[] contextList = getContexts(index);
        if (contextList.length > 0) contextList[0].load(request, true);
    }

    /**
     * 現在のタブで URL を開きます。
     */
    public void open(URL url)
    {
        open(CURRENT_TAB, url);
    }

    /**
     * 指定番号のコンテキストに対してリクエストを発行します。
     */
    public void open(int index, URL url)
    {
        // For NEW_TAB an active tab is created right after the current one and its real position
        // replaces the selector. The request then carries open mode 2 and the "_top" target.
        int openMode = 0;
        if (index == NEW_TAB)
        {
            openMode = 2;
            index = createTab(CURRENT_TAB, true);
        }
        open(index, new Request(url, null, null, "_top", openMode, 2));
    }

    /**
     * 現在のタブで URL 文字列を開きます。
     */
    public void open(String path)
    {
        open(CURRENT_TAB, path);
    }

    /**
     * 指定番号のコンテキストに対して URL 文字列を開きます。開くことができない場合
     * エラーダイアログが表示されます。
     */
    public void open(int index, String path)
    {
        // A null path is ignored without a message.
        if (path == null) return;
        URL url = null;
        try
        {
            url = StringUtils.toURL(path);
            // On Windows a file URL may point at a shortcut. For example, the URL string
            // "file:/C:/x.lnk" becomes "C:/x.lnk" for Shortcut.resolve. If that returns null, the
            // original URL stays.
            if (url.getProtocol().compareTo(URL_FILE_PROTOCOL) == 0 && Environment.isWindows)
            {
                // ショートカットの解決を試みる。
                String filePath = url.toString().substring(URL_FILE_SCHEME.length());
                // Paths with a query or fragment are not passed to shortcut resolution.
                if (filePath.indexOf('?') == -1 && filePath.indexOf('#') == -1)
                {
                    String realPath = Shortcut.resolve(filePath);
                    if (realPath != null) url = StringUtils.toURL(realPath);
                }
            }
        }
        catch (MalformedURLException e)
        {
            // A path that cannot become a URL shows a message box with the path and the exception,
            // and nothing is opened.
            MessageBox.show(
                this,
                getMessage("message.invalidurl.text", new String[] {path, e.toString()}),
                getMessage("message.invalidurl.title", null),
                65536
            );
            return;
        }
        // URL を開く。
        open(index, url);
    }

    /**
     * オプションを保存します。
     */
    public void saveOption()
    {
        option.save();
    }

    /**
     * ナビゲーションバーのアドレスを取得する。
     */
    public String getAddress()
    {
        // Returns null when the navigation bar is hidden.
        if (naviBar == null) return null;
        return naviBar.getAddress();
    }

    /**
     * ウィンドウのステータスバーにステータステキストを表示します。
     */
    public void showStatus(String status)
    {
        // Text is remembered only while a status bar exists. Status sent while the bar is hidden
        // is not shown when the bar is turned back on.
        if (statusBar != null)
        {
            statusBar.setText(status);
            statusText = status;
        }
    }

    /**
     * コンポーネントが表示されている場合は trueを、そうでない場合は false を返します。
     */
    public boolean isVisibleComponent(int target)
    {
        switch (target)
        {
            case COMPONENT_NAVIBAR:
                return naviBar != null;
            case COMPONENT_SEARCHBAR:
                return false;
            case COMPONENT_LINKBAR:
                return linkBar != null;
            case COMPONENT_STATUSBAR:
                return statusBar != null;
            default:
                return false;
        }
    }

    /**
     * ターゲットのコンポーネントを表示/非表示します。
     */
    public void setVisibleComponent(int target, boolean b)
    {
        // Returns early when the bar is already in the requested state, so neither the layout nor
        // the options are touched again.
        if (isVisibleComponent(target) == b) return;

        changeVisibleComponent(target, b);

        // ウィンドウメニューの状態を設定する。
        validate();
        // Keeps the menu's check state in line with the bar.
        viewerMenu.changeVisibleComponent(target, b);

        // オプションも伴って変化させる。
        Setter setter = option.getSetter();
        // The visibility is stored as an option. If the value is refused, the bar change still
        // stands and only the stored option is left as it was.
        try
        {
            switch (target)
            {
                case COMPONENT_NAVIBAR:
                    setter.putPropertyBoolean("show.navibar",   b);
                    break;
                case COMPONENT_SEARCHBAR:
                    setter.putPropertyBoolean("show.searchbar",   b);
                    break;
                case COMPONENT_LINKBAR:
                    setter.putPropertyBoolean("show.linkbar",   b);
                    break;
                case COMPONENT_STATUSBAR:
                    setter.putPropertyBoolean("show.statusbar", b);
                    break;
            }
            setter.commit();
        }
        catch (InvalidValueException e) {}
    }

    /**
     * アクティブタブの番号を取得する。
     */
    public int getActiveTab()
    {
        synchronized (contexts)
        {
            // Returns -1 when no tab is active.
            if (context == null) return -1;
            return contexts.indexOf(context);
        }
    }

    /**
     * タブを有効化する。
     */
    public void setActiveTab(int index)
    {
        synchronized (contexts)
        {
            // An index outside the list makes Vector.elementAt throw. A new tab only asks to
            // become active here; the context field changes when the tab panel reports the change
            // through activeChanged.
            ViewerContext c = (ViewerContext)contexts.elementAt(index);
            // すでにアクティブである場合は何もしない。
            if (c == context) return;
            // コンテキストをアクティブにする。
            c.getTab().requestActive();
        }
    }

    /**
     * 指定したタブに特殊モードを設定する。
     */
    public void addTabMode(int index, long mode)
    {
        // Mode bits are added to every context the selector picks; removeTabMode below clears them
        // the same way.
        ViewerContext[] contextList = getContexts(index);
        for (int i = 0; i < contextList.length; i++)
        {
            contextList[i].addTabMode(mode);
        }
    }
    /**
     * 指定したタブに設定されている特殊モードを解除する。
     */
    public void removeTabMode(int index, long mode)
    {
        ViewerContext[] contextList = getContexts(index);
        for (int i = 0; i < contextList.length; i++)
        {
            contextList[i].removeTabMode(mode);
        }
    }

    /**
     * Package-private read of the special tab position kept by createTab and closeTab.
     */
    int getTabContextIndex()
    {
        return tabContextIndex;
    }

    /**
     * ブックマークメニューの中身を構築する。
     */
    public void createBookmarkMenu(Menu menu, boolean tool)
    {
        viewerMenu.createBookmarkMenu(menu, tool);
    }

    /**
     * ブックマークメニューの中身を構築する。
     */
    public void createBookmarkMenu(Menu menu, Vector bookmarks)
    {
        viewerMenu.createBookmarkMenu(menu, bookmarks);
    }

    public void show()
    {
        // 表示前後のサイズ差をウィンドウ枠のオフセットとして記録する。
        Dimension size1 = getSize();
        super.show();
        Dimension size2 = getSize();
        // The growth during show is taken as the size of the window frame. For example, 800 by 600
        // before and 808 by 627 after gives an offset of 8 by 27. createWindow and closeWindow
        // subtract this offset.
        if (!size1.equals(size2))
        {
            Environment.windowSizeOffset = new Dimension(size2.width - size1.width, size2.height - size1.height);
        }
    }

    public Dimension getMinimumSize()
    {
        return MINIMUM_SIZE;
    }

    public synchronized void setTitle(String title)
    {
        titleMain = title;
        // Combines the parts, skipping any null one. For example, "Page" and "Hawk" give "Page -
        // Hawk", and a null main title gives just "Hawk". The window manager is told after each
        // change.
        if (titleMain == null && titleSuffix == null) super.setTitle(null); else
        if (titleMain == null) super.setTitle(titleSuffix); else
        if (titleSuffix == null) super.setTitle(titleMain); else
            super.setTitle(titleMain + " - " + titleSuffix);
        windowManager.changeWindow(this);
    }

    /**
     * Calls paint without clearing the background first; the offscreen buffer draws the whole
     * frame.
     */
    public void update(Graphics g)
    {
        paint(g);
    }

    public void paint(Graphics g)
    {
        offscreenBuffer.paint(g);
    }

    public void dispose()
    {
        super.dispose();
    }

    protected String paramString()
    {
        String str = super.paramString();
        // Adds the suffix to the debug string, since the title alone no longer shows it.
        if (titleSuffix != null) str += ",suffix=" + titleSuffix;
        return str;
    }

    /**
     * 新しいウィンドウを開く。
     */
    public HawkViewer createWindow()
    {
        // Opens the new window 32 pixels right and down from this one. If either coordinate
        // reaches the screen edge, for example x 1000 plus 32 on a 1024-wide screen, the window
        // moves to (0, 0). getLocationOnScreen needs this frame to be showing.
        Point location = getLocationOnScreen();
        location.x += 32;
        location.y += 32;
        Dimension desktopSize = getToolkit().getScreenSize();
        if (desktopSize.width <= location.x || desktopSize.height <= location.y)
        {
            // ウィンドウが画面を超えた場合、左上へと移動する。
            location.y = 0;
            location.x = 0;
        }
        Dimension size = getSize();
        // ウィンドウ枠のオフセットを差し引く。
        size.width -= Environment.windowSizeOffset.width;
        size.height -= Environment.windowSizeOffset.height;
        HawkViewer hawkWindow = new HawkViewer(option);
        hawkWindow.setLocation(location);
        hawkWindow.setSize(size);
        hawkWindow.show();
        return hawkWindow;
    }

    /**
     * 新しいタブを開きます。
     */
    public int createTab(int index, boolean active)
    {
        // スクロールオプションを設定する。
        int scrollbarMode;
        // Maps the "show.scrollbar" option to the Value scrolling mode the page is built with.
        String showScrollbar = option.getPropertyString("show.scrollbar");
        if (SCROLLBAR_AUTO.compareTo(showScrollbar) == 0)
            scrollbarMode = Value.SCROLLING_AUTO; else
        if (SCROLLBAR_NO.compareTo(showScrollbar) == 0)
            scrollbarMode = Value.SCROLLING_NO; else
            scrollbarMode = Value.SCROLLING_YES;

        // コンテキストを生成する。
        ViewerContext c = new ViewerContext(this, scrollbarMode);

        // リスナを追加する。
        c.addContextInformationListener(contextListener);
        c.addContextRequestListener(contextListener);
        c.addContextFocusListener(viewerMenu);
        c.addContextHistoryListener(viewerMenu);
        c.addContextInformationListener(viewerMenu);
        c.addContextRequestListener(viewerMenu);
        c.addContextFocusListener(naviBar);
        c.addContextHistoryListener(naviBar);
        c.addContextInformationListener(naviBar);
        c.addContextRequestListener(naviBar);
        c.addContextFocusListener(linkBar);
        c.addContextHistoryListener(linkBar);
        c.addContextInformationListener(linkBar);
        c.addContextRequestListener(linkBar);

        synchronized (contexts)
        {
            // Converts selectors to an insert position. LAST_TAB becomes -1 and is then appended.
            // TOP_TAB becomes 0. CURRENT_TAB goes just after the active tab: with three tabs and
            // the active one at 1 it gives 2, and with no active tab indexOf gives -1, so 0.
            switch (index)
            {
            case LAST_TAB:
                index = CURRENT_TAB;
                break;
            case TOP_TAB:
                index = 0;
                break;
            case CURRENT_TAB:
                index = contexts.indexOf(context) + 1;
                break;
            }
            // 範囲外の場合は末尾に追加し、専用タブの位置を保持する。
            if (index < 0 || contexts.size() < index) index = contexts.size();
            // For example, with the special tab at 2, an insert at 1 moves it to 3.
            if (index <= tabContextIndex) tabContextIndex++;
            // タブを開く。
            TabPanel.Tab tab = mainPanel.addPanel(c.getTitle(), theme.getImage("browser.tab.icon.normal", getToolkit()), c.getComponent(), active, index);
            c.setTab(tab);
            contexts.insertElementAt(c, index);
            contextHash.put(tab, c);
        }
        return index;
    }

    /**
     * URL を入力して開きます。
     * オプションによってダイアログを表示するか、ツールバーのアドレス欄にフォーカスを移すかが分岐します。
     */
    public void openURL(int index)
    {
        // ダイアログモードが設定される、もしくはツールバーから URL 入力を行えない場合、
        // ダイアログを表示する。
        if (option.getPropertyBoolean("window.openwebdialog.use", false) ||
            (naviBar == null || !naviBar.focusAddress()) &&
            (linkBar == null || !linkBar.focusAddress()))
        {
            String path = null;
            OpenDialog dialog = new OpenDialog(this);
            dialog.show();
            // Only a result of 0 opens anything. An empty path is treated like a cancel.
            if (dialog.getResult() == 0)
            {
                path = dialog.getPath();
                if (path != null && path.length() == 0) path = null;
            }
            dialog.dispose();
            if (path != null) open(index, path);
        }
    }

    /**
     * ファイルを選択して開きます。
     */
    public void openFile(int index)
    {
        FileDialog fd = new FileDialog(this, getMessage("dialog.file.open", null), FileDialog.LOAD);
        fd.show();
        // getFile returns null when the dialog is cancelled, and then nothing is opened.
        String path = fd.getFile();
        if (path == null)
        {
            fd.dispose();
            return;
        }
        // Joins directory and name; open(int, String) turns the local path into a file URL.
        path = (fd.getDirectory() != null ? fd.getDirectory(): "") + path;
        fd.dispose();
        open(index, path);
    }

    /**
     * ウィンドウを破棄します。
     */
    public void closeWindow()
    {
        // Geometry is saved first. dispose runs in finally, so the window closes even if saving
        // throws.
        try
        {
            // Viewerの位置、サイズを保存する。
            Point position = viewerPosition;
            Dimension size = viewerSize;
            // ウィンドウ枠のオフセットを差し引く。
            size.width -= Environment.windowSizeOffset.width;
            size.height -= Environment.windowSizeOffset.height;
            Setter setter = option.getSetter();
            try
            {
                setter.putPropertyPoint("window.position", position);
                setter.putPropertyDimension("window.size", size);
                if (Environment.javaVersion >= 104)
                {
                    AWTWrapper awtWrapper = AWTWrapper.getInstance();
                    // The maximized state is stored only when the AWTWrapper can report it.
                    if (awtWrapper != null) setter.putPropertyInteger("window.maximized", awtWrapper.getFrameMaximized(this));
                }
                setter.commit();
            }
            catch (InvalidValueException e) {}
        }
        finally
        {
            dispose();
        }
    }

    /**
     * タブを閉じる。
     */
    public void closeTab(int index)
    {
        // A replacement tab is created only after the lock is released, when every tab has been
        // closed.
        boolean needCreate = false;
        synchronized (contexts)
        {
            ViewerContext[] contextList = getContexts(index);
            if (contextList.length == 0) return;

            // activeIndex follows the tab that should end up active, and each removal at or left
            // of it moves it one to the left. For example, with five tabs, active tab 2 and
            // OTHERALL_TAB, removing positions 0 and 1 takes it to 0; the later removals lie to
            // its right. Closing only the active tab at 2 gives 1, the tab to its left.
            int activeIndex = 0;
            if (context != null) activeIndex = Math.max(contexts.indexOf(context), 0);

            for (int i = 0; i < contextList.length; i++)
            {
                ViewerContext c = contextList[i];
                if ((c.getTabMode() & TABMODE_LOCK) != 0) continue;

                // タブを削除する。
                TabPanel.Tab tab = c.getTab();
                // Skips a tab that is no longer registered, so a context is not removed twice.
                if (!contextHash.containsKey(tab)) continue;
                tab.dispose();
                int j = contexts.indexOf(c);
                // Keeps the special tab position in step with the removal.
                if (j < tabContextIndex) tabContextIndex--; else
                if (j == tabContextIndex) tabContextIndex = -1;
                if (j <= activeIndex) activeIndex--;
                c.dispose();
                contexts.removeElementAt(j);
                contextHash.remove(tab);
            }
            // activeIndex can fall to -1 when position 0 is removed, so it is clamped to 0.
            if (contexts.size() > 0) setActiveTab(Math.max(activeIndex, 0)); else
                needCreate = true;
        }
        if (needCreate) createTab(TOP_TAB, true);
    }

    /**
     * ビューアそのものを終了する。
     */
    public void exitViewer()
    {
        windowManager.exit();
    }

    /**
     * Stops loading in every selected tab.
     */
    public void stop(int index)
    {
        ViewerContext[] contextList = getContexts(index);
        for (int i = 0; i < contextList.length; i++)
        {
            contextList[i].stop();
        }
    }

    /**
     * Reloads every selected tab; force is passed on to each context.
     */
    public void reload(int index, boolean force)
    {
        ViewerContext[] contextList = getContexts(index);
        for (int i = 0; i < contextList.length; i++)
        {
            contextList[i].reload(force);
        }
    }

    /**
     * Opens the cached copy of each selected page in the external tool set by
     * "tools.sourceviewer.path".
     */
    public void showSource(int index)
    {
        File appPath = option.getPropertyFile("tools.sourceviewer.path");
        String appOption = option.getPropertyString("tools.sourceviewer.option");
        // Without a configured tool nothing runs, and the message names the option to set.
        IOException exception = appPath == null ? new IOException("tools.sourceviewer.path") : null;
        String command = "";
        ViewerContext[] contextList = exception == null ? getContexts(index) : new ViewerContext[0];
        for (int i = 0; i < contextList.length; i++)
        {
            Request request;
            Content content;
            String path;
            // Skips tabs without a request, pages whose content is not ViewerContent, and pages
            // with no cache path.
            if ((request = contextList[i].getRequest()) == null ||
                !((content = request.getDocument().content) instanceof ViewerContent) ||
                (path = ((ViewerContent)content).getCachePath()) == null) continue;

            // コマンドラインの構築。
            String args;
            // Only the first "%s" in the option text is replaced by the cache path. For example,
            // "-r %s" with path "/tmp/c1" gives "-r /tmp/c1". An option without "%s" is passed
            // alone, without the path.
            if (appOption == null || appOption.length() == 0) args = path; else
            {
                args = appOption;
                int p = args.indexOf("%s");
                if (p != -1) args = args.substring(0, p) + path + args.substring(p + 2);
            }
            command = appPath.getPath() + " " + args;
            // 外部ツール起動。
            try
            {
                Runtime.getRuntime().exec(command);
            }
            catch (IOException e)
            {
                exception = e;
                break;
            }
        }
        // Reports a missing tool or the first launch failure; the loop stops at that failure. With
        // a missing tool the command shown is empty.
        if (exception != null) MessageBox.show(
            this,
            getMessage("message.cannotviewsource.text", new String[] {command, exception.getMessage()}),
            getMessage("message.cannotviewsource.title", null),
            65536
        );
    }

    public void moveHistory(int index, int num)
    {
        // The sign picks the direction and the magnitude the step count. For example, -2 goes back
        // two pages; 0 calls back(0).
        boolean forward = num > 0;
        num = Math.abs(num);
        ViewerContext[] contextList = getContexts(index);
        for (int i = 0; i < contextList.length; i++)
        {
            if (forward) contextList[i].forward(num); else
                         contextList[i].back(num);
        }
    }

    public void moveHome(int index)
    {
        String home = option.getPropertyString("url.home");
        // An unset or empty home URL opens "about:blank".
        if (home == null || home.length() == 0) home = "about:blank";
        open(index, home);
    }

    public void showHistoryEditor()
    {
        historyManager.showEditor();
    }

    /**
     * Each selected page with a request is bookmarked by its title and URL under the root
     * bookmark. The window manager is told of each addition. Bookmarks are saved once at the end,
     * even if nothing was added.
     */
    public void addBookmark(int index)
    {
        ViewerContext[] contextList = getContexts(index);
        for (int i = 0; i < contextList.length; i++)
        {
            Request request = contextList[i].getRequest();
            if (request != null)
            {
                Bookmark bookmark = new Bookmark(request.getDocument().getTitle(), request.url);
                Bookmark parent = bookmarkManager.getRootBookmark();
                parent.addBookmark(bookmark);
                windowManager.addToBookmark(parent, bookmark);
            }
        }
        bookmarkManager.save();
    }

    public void addBookmarkAs(int index)
    {
        ViewerContext[] contextList = getContexts(index);
        for (int i = 0; i < contextList.length; i++)
        {
            Request request = contextList[i].getRequest();
            if (request != null)
            {
                // Shows the bookmark dialog once for each selected page. Entries are added while
                // holding the window manager lock.
                BookmarkAs.Entry[] entries = BookmarkAs.show(this, option, request.getDocument().getTitle(), request.url.toString());
                if (entries != null) synchronized (windowManager)
                {
                    for (int j = 0; j < entries.length; j++)
                    {
                        entries[j].parent.addBookmark(entries[j].bookmark);
                        windowManager.addToBookmark(entries[j].parent, entries[j].bookmark);
                    }
                }
            }
        }
        bookmarkManager.save();
    }

    public void showBookmarkEditor()
    {
        bookmarkManager.showEditor();
    }

    public void showOptionManager()
    {
        option.showManager(this);
    }

    public void showAbout()
    {
        // The about page always opens in a new window.
        createWindow().open(CURRENT_TAB, "about:");
    }

    /**
     * ウィンドウメニューにウィンドウを追加する。
     */
    public void addWindowMenu(HawkWindow window)
    {
        viewerMenu.addWindowMenu(window);
    }

    /**
     * ウィンドウメニューからウィンドウを削除する。
     */
    public void removeWindowMenu(int index)
    {
        viewerMenu.removeWindowMenu(index);
    }

    /**
     * ウィンドウメニューの項目を更新する。
     */
    public void changeWindowMenu(int index, HawkWindow window)
    {
        viewerMenu.changeWindowMenu(index, window);
    }

    /**
     * ブックマークの追加を反映する。
     */
    public void addToBookmark(Bookmark parent, Bookmark bookmark)
    {
        // Passes a new bookmark on to the menu and to whichever bars are shown.
        viewerMenu.addToBookmark(parent, bookmark);
        if (naviBar != null) naviBar.addToBookmark(parent, bookmark);
        if (linkBar != null) linkBar.addToBookmark(parent, bookmark);
    }

    /**
     * どこかのブックマークが変化
     */
    public void bookmarkChanged()
    {
        viewerMenu.bookmarkChanged();
        if (naviBar != null) naviBar.bookmarkChanged();
        if (linkBar != null) linkBar.bookmarkChanged();
    }

    DnDListener getDnDListener()
    {
        return dndListener;
    }

    ContextEventManager getContextEventManager()
    {
        return contextEventManager;
    }

    Theme getTheme()
    {
        return theme;
    }

    private String getMessage(String key, String[] args)
    {
        return Resource.getMessage(RESOURCE, key, args);
    }

    /**
     * Resolves a tab position or selector to an array of contexts. A missing position, TOP_TAB or
     * LAST_TAB with no tabs, makes elementAt throw, which is caught and gives an empty array.
     * Selectors with no case here, such as NEW_TAB, also give an empty array. This method does not
     * lock; closeTab calls it while holding the contexts lock.
     */
    private ViewerContext[] getContexts(int index)
    {
        Vector v = new Vector();
        try
        {
            if (index >= 0)
            {
                // 特定のタブ。
                v.addElement(contexts.elementAt(index));
            }
            else
            {
                switch (index)
                {
                case CURRENT_TAB:
                    // 現在のタブ。
                    v.addElement(context);
                    break;
                case ALL_TAB:
                    // すべてのタブ。
                    for (int i = 0; i < contexts.size(); i++) v.addElement(contexts.elementAt(i));
                    break;
                // Stops at the active tab. If no tab is active, every tab is selected.
                case LEFTALL_TAB:
                    // カレントより左のすべてのタブ。
                    for (int i = 0; i < contexts.size() && contexts.elementAt(i) != context; i++)
                    {
                        v.addElement(contexts.elementAt(i));
                    }
                    break;
                case RIGHTALL_TAB:
                    {
                        // カレントより右のすべてのタブ。
                        int current = 0;
                        while (current < contexts.size() && contexts.elementAt(current++) != context);
                        for (int i = current; i < contexts.size(); i++)
                        {
                            v.addElement(contexts.elementAt(i));
                        }
                    }
                    break;
                case OTHERALL_TAB:
                    // カレント以外のすべてのタブ。
                    for (int i = 0; i < contexts.size(); i++)
                    {
                        if (contexts.elementAt(i) != context) v.addElement(contexts.elementAt(i));
                    }
                    break;
                case TOP_TAB:
                    // 一番左端のタブ。
                    v.addElement(contexts.elementAt(0));
                    break;
                case LAST_TAB:
                    // 一番右端のタブ。
                    v.addElement(contexts.elementAt(contexts.size() - 1));
                    break;
                }
            }
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
        }
        // Copies the collected contexts into an array of the same size.
        ViewerContext[] cs = new ViewerContext[v.size()];
        v.copyInto(cs);
        return cs;
    }

    /**
     * コンポーネントを構築/破棄する。この処理ではコンポーネントの存在チェックは行わない。
     */
    private void changeVisibleComponent(int target, boolean b)
    {
        // Builds or tears down a bar without checking its current state; setVisibleComponent and
        // the theme listener do that check. Callers must validate the layout afterwards.
        if (b)
        {
            switch (target)
            {
                case COMPONENT_NAVIBAR:
                    naviBar = new ViewerToolbar(this, 1);
                    // 各ページに対して追加リスナーを登録する。
                    synchronized (contexts)
                    {
                        for (int i = 0; i < contexts.size(); i++)
                        {
                            ViewerContext c = (ViewerContext)contexts.elementAt(i);
                            c.addContextFocusListener(naviBar);
                            c.addContextHistoryListener(naviBar);
                            c.addContextInformationListener(naviBar);
                            c.addContextRequestListener(naviBar);
                        }
                        // Takes the active page through deactivate and activate again, now with
                        // the new bar registered.
                        if (context != null)
                        {
                            context.setActived(false);
                            context.setActived(true);
                        }
                    }
                    // Row 1 sits between the menu divider and the link bar in the grid-bag layout.
                    LayoutUtils.addGridBag(this, naviBar, gbl , 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.BOTH, GridBagConstraints.CENTER, insets);
                    break;
                case COMPONENT_SEARCHBAR:
                    break;
                case COMPONENT_LINKBAR:
                    linkBar = new ViewerToolbar(this, 2);
                    // 各ページに対して追加リスナーを登録する。
                    synchronized (contexts)
                    {
                        for (int i = 0; i < contexts.size(); i++)
                        {
                            ViewerContext c = (ViewerContext)contexts.elementAt(i);
                            c.addContextFocusListener(linkBar);
                            c.addContextHistoryListener(linkBar);
                            c.addContextInformationListener(linkBar);
                            c.addContextRequestListener(linkBar);
                        }
                        if (context != null)
                        {
                            context.setActived(false);
                            context.setActived(true);
                        }
                    }
                    LayoutUtils.addGridBag(this, linkBar, gbl , 0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.BOTH, GridBagConstraints.CENTER, insets);
                    break;
                case COMPONENT_STATUSBAR:
                    // ステータスバーを追加する。
                    statusBar = new ViewerStatusBar(theme);
                    LayoutUtils.addGridBag(this, statusBar, gbl , 0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.BOTH, GridBagConstraints.CENTER, insets);
                    // Restores the last status text and icons so the rebuilt bar shows the same
                    // state.
                    if (statusText != null) statusBar.setText(statusText);
                    if (statusIcons != null) statusBar.setIcons(statusIcons);
                    break;
            }
        }
        else
        {
            switch (target)
            {
            // Listeners are removed from every page before the bar leaves the frame, so pages stop
            // notifying the bar that is being dropped.
            case COMPONENT_NAVIBAR:
                // 各ページからリスナーを削除する。
                synchronized (contexts)
                {
                    for (int i = 0; i < contexts.size(); i++)
                    {
                        ViewerContext c = (ViewerContext)contexts.elementAt(i);
                        c.removeContextFocusListener(naviBar);
                        c.removeContextHistoryListener(naviBar);
                        c.removeContextInformationListener(naviBar);
                        c.removeContextRequestListener(naviBar);
                    }
                }
                // アドレスバーを削除する。
                remove(naviBar);
                naviBar = null;
                break;
            case COMPONENT_SEARCHBAR:
                break;
            case COMPONENT_LINKBAR:
                // 各ページからリスナーを削除する。
                synchronized (contexts)
                {
                    for (int i = 0; i < contexts.size(); i++)
                    {
                        ViewerContext c = (ViewerContext)contexts.elementAt(i);
                        c.removeContextFocusListener(linkBar);
                        c.removeContextHistoryListener(linkBar);
                        c.removeContextInformationListener(linkBar);
                        c.removeContextRequestListener(linkBar);
                    }
                }
                // リンクバーを削除する。
                remove(linkBar);
                linkBar = null;
                break;
            case COMPONENT_STATUSBAR:
                // ステータスバーを削除する。
                remove(statusBar);
                statusBar = null;
                break;
            }
        }
    }

    /**
     * Every theme key falls back to a system color, or to the frame font, when the theme has no
     * value.
     */
    private void applyTheme()
    {
        Toolkit tk = getToolkit();
        Color c;
        mainPanel.setForeground((c = theme.getColor("browser.tab.foreground")) != null ? c : SystemColor.controlText);
        mainPanel.setBackground((c = theme.getColor("browser.tab.background")) != null ? c : SystemColor.control);
        mainPanel.setFocusFrameColor((c = theme.getColor("browser.tab.focus")) != null ? c : SystemColor.windowBorder);
        Font f;
        mainPanel.setActiveTitleFont((f = theme.getFont("browser.tab.active.font")) != null ? f : getFont());
        mainPanel.setActiveTitleForeground((c = theme.getColor("browser.tab.active.foreground")) != null ? c : SystemColor.controlText);
        mainPanel.setActiveTitleBackground((c = theme.getColor("browser.tab.active.background")) != null ? c : SystemColor.control);
        mainPanel.setUnActiveTitleFont((f = theme.getFont("browser.tab.unactive.font")) != null ? f : getFont());
        mainPanel.setUnActiveTitleForeground((c = theme.getColor("browser.tab.unactive.foreground")) != null ? c : SystemColor.controlText);
        mainPanel.setUnActiveTitleBackground((c = theme.getColor("browser.tab.unactive.background")) != null ? c : SystemColor.control);
        // タブのスクロールボタンを設定する。
        ImageButton b1, b2;
        // Custom tab scroll buttons are used only when the theme gives both left and right images.
        // Otherwise the panel's default buttons come back.
        if ((b1 = theme.getImageButton("browser.tab.scrollbar.left", tk)) != null &&
            (b2 = theme.getImageButton("browser.tab.scrollbar.right", tk)) != null)
        {
            mainPanel.setTabScrollButton(b1, b2);
        }
        else
        {
            mainPanel.resetTabScrollButton();
        }
        // テーマをステータスバーに適用する。
        if (statusBar != null) statusBar.setTheme(theme);
    }

    /**
     * Icons are remembered only while a status bar exists, the same as status text in showStatus.
     */
    private void setStatusIcons(StatusBarIcon[] icons)
    {
        if (statusBar == null) return;
        statusBar.setIcons(icons);
        statusIcons = icons;
    }

    final boolean isMaximized()
    {
        // Uses the AWTWrapper frame state when it is available.
        if (Environment.javaVersion >= 104)
        {
            AWTWrapper awtWrapper = AWTWrapper.getInstance();
            if (awtWrapper != null) return awtWrapper.getFrameMaximized(this) != Frame.NORMAL;
        }
        // 最大化状態を取得できない場合は位置から推測する。
        Point position = getLocation();
        // Falls back to the window position: a location of (-4, -4) counts as maximized, (-4, 10)
        // does not.
        return (position.x < 0 && position.y < 0);
    }

    /**
     * Turns a checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the class
     * literals used for drag-and-drop need no try block.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * One instance serves every viewer and counts windows opened minus windows closed. When the
     * count returns to 0, the shared cache is disposed. The methods are synchronized because all
     * windows update the same count.
     */
    private static final class DefaultWindowListener extends WindowAdapter
    {
        int count = 0;
        public synchronized void windowOpened(WindowEvent e)
        {
            count++;
        }
        public synchronized void windowClosed(WindowEvent e)
        {
            if (--count == 0) CacheManager.dispose();
        }
    }

    private final class ViewerContextListener implements ContextInformationListener, ContextRequestListener
    {
        public void addressChanged(ContextInformationEvent e)
        {
            // nothing.
        }
        public void titleChanged(ContextInformationEvent e)
        {
            // The tab label always follows its page title; the frame title follows only the active
            // page.
            e.getContext().getTab().setLabel((String)e.getData());
            synchronized (contexts)
            {
                if (context == e.getContext()) setTitle((String)e.getData());
            }
        }
        /**
         * Ignores status from tabs that are not active. Null or String data is shown as text; any
         * other data is cast to a status icon array.
         */
        public void statusChanged(ContextInformationEvent e)
        {
            synchronized (contexts)
            {
                if (context != e.getContext()) return;
                Object data = e.getData();
                if (data == null || data instanceof String) showStatus((String)data); else
                if (data != null) setStatusIcons((StatusBarIcon[])data);
            }
        }
        /**
         * Shows the loading icon from when a request is accepted until requestDone puts back the
         * normal icon.
         */
        public void requestAccepted(ContextRequestEvent e)
        {
            e.getContext().getTab().setLabel(theme.getImage("browser.tab.icon.loading", getToolkit()));
        }
        public void requestLoading(ContextRequestEvent e)
        {
            // nothing.
        }
        public void requestDone(ContextRequestEvent e)
        {
            e.getContext().getTab().setLabel(theme.getImage("browser.tab.icon.normal", getToolkit()));
        }
    }

    private final class MainPanelTabListener implements TabListener
    {
        /**
         * Deactivates the previous page, then looks up the new page by its tab. Holding the
         * contexts lock keeps this in step with createTab and closeTab.
         */
        public void activeChanged(TabEvent e)
        {
            synchronized (contexts)
            {
                if (context != null) context.setActived(false);
                context = (ViewerContext)contextHash.get(e.getTab());
                context.setActived(true);
            }
        }
        public void tabAdded(TabEvent e)
        {
            // nothing.
        }
        public void tabRemoved(TabEvent e)
        {
            // nothing.
        }
        public void tabChanged(TabEvent e)
        {
            // nothing.
        }
    }

    /**
     * Attached to the tab panel and to its tabs, so clicks on the panel background and on tab
     * headers both arrive here.
     */
    private static final class MainPanelTabMouseListener extends MouseAdapter
    {
        private final HawkViewer viewer;
        private MainPanelTabMouseListener(HawkViewer viewer)
        {
            this.viewer = viewer;
        }
        /**
         * A right click shows the tab popup menu. A middle click on a tab header closes that tab,
         * even a tab that is not active. closeTab takes the contexts lock again, which Java allows
         * because the lock is reentrant.
         */
        public void mouseClicked(MouseEvent e)
        {
            // 右クリックでポップアップメニューを表示する。
            if (e.isPopupTrigger() || (e.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK)
            {
                synchronized (viewer.contexts)
                {
                    viewer.viewerMenu.showTabPopupMenu(e.getComponent(), e.getX(), e.getY());
                }
            }
            // 中クリックでタブを閉じる。
            if ((e.getModifiers() & InputEvent.BUTTON2_MASK) == InputEvent.BUTTON2_MASK)
            {
                synchronized (viewer.contexts)
                {
                    // A middle click that does not land on a tab header closes nothing.
                    if (!(e.getComponent() instanceof TabPanel.Tab)) return;
                    ViewerContext c = (ViewerContext)viewer.contextHash.get((TabPanel.Tab)e.getComponent());
                    if (c == null) return;
                    int index = viewer.contexts.indexOf(c);
                    if (index == -1) return;
                    viewer.closeTab(index);
                }
                e.consume();
                return;
            }
        }
    }

    /**
     * Keeps the window manager's list of viewers and its active viewer up to date. Closing the
     * window goes through closeWindow so the geometry is saved.
     */
    private static final class MainWindowListener extends WindowAdapter
    {
        private final HawkViewer viewer;
        private MainWindowListener(HawkViewer viewer)
        {
            this.viewer = viewer;
        }
        public void windowActivated(WindowEvent e)
        {
            viewer.windowManager.changeActiveViewer(viewer);
        }
        public void windowOpened(WindowEvent e)
        {
            viewer.windowManager.addWindow(viewer);
        }
        public void windowClosing(WindowEvent e)
        {
            viewer.closeWindow();
        }
        public void windowClosed(WindowEvent e)
        {
            viewer.windowManager.removeWindow(viewer);
        }
    }

    /**
     * One-pixel component in grid row 0 that draws a line in a darker menu color, separating the
     * menu bar from the bars below.
     */
    private static final class MenuPanel extends Component
    {
        private final HawkViewer viewer;
        private MenuPanel(HawkViewer viewer)
        {
            this.viewer = viewer;
        }
        public void update(Graphics g)
        {
            paint(g);
        }
        public void paint(Graphics g)
        {
            Dimension size = getSize();
            g.setColor(ColorConverter.getDarker(SystemColor.menu));
            g.drawLine(0, size.height - 1, size.width - 1, size.height - 1);
        }
        public Dimension getPreferredSize()
        {
            return new Dimension(0, 1);
        }
        public Dimension getMinimumSize()
        {
            return new Dimension(1, 1);
        }
    }
    /**
     * Class objects for the drag-and-drop types, filled in the first time a viewer registers its
     * drop listener.
     */
    static Class fileClass;
    static Class stringClass;
}
