/*
 * Implements a selectable list whose items are drawn as side-by-side columns, the first item at
 * the right edge and later ones to its left, with a horizontal scrollbar along the bottom. Items
 * are held as Text objects in texts; single selection lives in selectedIndex, while multiple mode
 * adds a selections vector of Booleans kept the same length as texts. Key, mouse and drag
 * listeners turn input into moveCurrent, which updates cursor, anchors and selection under the
 * list's lock and then repaints. refresh derives viewStart and viewEnd from visibleReq or the
 * scrollbar value before painting, and an AutoScroll thread keeps calling moveCurrent while a drag
 * stays past either edge.
 */
package net.melvorix.kagetaka.awt.tate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import net.melvorix.kagetaka.awt.Border;
import net.melvorix.kagetaka.awt.GraphicsUtils;
import net.melvorix.kagetaka.awt.ImageCreator;
import net.melvorix.kagetaka.awt.InnerScrollbar;
import net.melvorix.kagetaka.awt.Text;
import net.melvorix.kagetaka.awt.image.GrayFilter;
import net.melvorix.kagetaka.rendering.Option;
import net.melvorix.kagetaka.util.Environment;

public class List extends Component {
    private static final String BASE = "list";
    /**
     * Shared by every instance and bumped on each getComponentName call, so successive names come
     * out as list0, list1 and so on.
     */
    private static int nameCounter = 0;

    // リストの場合の表示(画像)寸法のための変数
    private static final int INSET_LIST_H = 2;
    private static final int INSET_LIST_V = 2;

    // リスト表示以外の場合の表示(画像)寸法のための変数
    private static final int INSET_NONE_H = 1;
    private static final int INSET_NONE_V = 1;

    // スクロールバーとテキストとの間の空き
    private static final int INSET_S = 1;
    // スクロールバーの寸法のための定数(ただし縦幅)
    private static final int SB_H = 16;

    // マウスの動作種別
    private static final int MOVE_CLICK = 1; // マウスクリック
    /**
     * Plain mouse movement outside listMode and each AutoScroll step also pass MOVE_DRAG, so they
     * share the drag range logic in moveCurrent.
     */
    private static final int MOVE_DRAG = 2; // ドラッグ
    private static final int MOVE_KEY = 3; // キー移動

    // 表示(画像)寸法のための変数
    private int insetWidth;
    private int insetHeight;

    // 表示する行数
    private int rows;
    // 複数選択かどうか
    boolean multipleMode;
    // リスト形式表示にするかどうか
    private boolean listMode;

    // 選択項目一覧
    Vector texts = new Vector();
    // 選択項目の位置
    private int selectedIndex = -1;
    // (複数選択時の)選択項目一覧
    private Vector selections = null;

    // 移動中の項目位置(CTRL/SHIFT での選択時の起点)
    int currentIndex = 0;
    // SHIFT での選択時の範囲
    private int shiftAnchorIndex = 0;
    // ドラッグ選択時の範囲
    private int dragAnchorIndex = 0;

    // 表示開始項目の位置
    private int viewStart = 0;
    // 表示終了項目の位置
    private int viewEnd = 0;

    // 表示する項目の位置
    private int visibleIndex = -1;
    // 表示する項目の位置(キーによる移動)
    private int visibleReq = -1;

    // 項目表示時の領域
    private int rowWidth = -1;

    // スクロールバー
    Scrollbar scrollbar = null;
    // スクロールバーの表示
    private boolean visibleScrollbar = true;

    // 複数選択で、最後に操作した項目の選択状態
    private boolean lastMultipleSelected = true;

    // オートスクロール
    AutoScroll autoScroll;

    /**
     * @param option オプション
     * @param ic イメージクリエータ
     */
    public List(Option option, ImageCreator ic) {
        // A row count of 0 makes createPreferredSize, in list mode, size the list wide enough to
        // show every item as a column.
        this(option, ic, 0, false, true);
    }

    /**
     * @param option オプション
     * @param ic イメージクリエータ
     * @param rows 行数
     */
    public List(Option option, ImageCreator ic, int rows) {
        this(option, ic, rows, false, true);
    }

    /**
     * @param option オプション
     * @param ic イメージクリエータ
     * @param rows 行数
     * @param multipleMode 複数選択かどうか
     */
    public List(Option option, ImageCreator ic, int rows,
                boolean multipleMode) {
        this(option, ic, rows, multipleMode, true);
    }

    /**
     * @param option オプション
     * @param ic イメージクリエータ
     * @param rows 行数
     * @param multipleMode 複数選択かどうか
     * @param listMode リスト形式表示にするかどうか
     */
    List(Option option, ImageCreator ic, int rows,
         boolean multipleMode, boolean listMode) {
        super(option, ic);
        this.rows = rows;
        // texts is still empty here, so in multiple mode this creates an empty selections vector
        // that later inserts grow in step with texts.
        setMultipleMode(multipleMode);
        this.listMode = listMode;

        // The inset chosen here is used by sizing, painting and the mouse hit test alike, so all
        // three stay aligned.
        if (listMode) {
            insetWidth = INSET_LIST_H;
            insetHeight = INSET_LIST_V;
        } else {
            insetWidth = INSET_NONE_H;
            insetHeight = INSET_NONE_V;
        }
        // キー操作を処理する
        addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    if (!isEnabled()) { return; }

                    final boolean isShift = (e.getModifiers() & KeyEvent.SHIFT_MASK)
                        != 0;
                    final boolean isCtrl = (e.getModifiers() & KeyEvent.CTRL_MASK) != 0;
                    int index;
                    switch(e.getKeyCode()) {
                    // Items advance leftward, so LEFT and DOWN both move to the next index;
                    // nothing happens at the last item.
                    case KeyEvent.VK_LEFT:
                    case KeyEvent.VK_DOWN:
                      e.consume();
                        index = currentIndex;
                        if (index + 1 >= texts.size()) { break; }
                        moveCurrent(index + 1, MOVE_KEY, isShift, isCtrl);
                        break;

                    // RIGHT and UP move to the previous index and stop at index 0.
                    case KeyEvent.VK_RIGHT:
                    case KeyEvent.VK_UP:
                      e.consume();
                        index = currentIndex;
                        if (index <= 0) { break; }
                        moveCurrent(index - 1, MOVE_KEY, isShift, isCtrl);
                        break;

                    case KeyEvent.VK_SPACE:
                      e.consume();
                        boolean selected = false;
                        synchronized(List.this) {
                            // This break leaves the switch and releases the lock, so SPACE does
                            // nothing when there is no valid current item.
                            if (currentIndex == -1 || currentIndex >= texts.size()) {
                                break;
                            }

                            // In single mode selected stays false, so SPACE only ever selects the
                            // current item; in multiple mode it toggles it.
                            if (multipleMode) {
                                selected = isIndexSelected(currentIndex);
                            }
                        }

                        // select and deselect are called after the lock is released; both are
                        // synchronized and take it again themselves.
                        if (selected) {
                            deselect(currentIndex);
                        } else {
                            select(currentIndex);
                        }
                        break;

                    default : break;
                    }
                }
            });
        addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    if (!isEnabled()) { return; }
                    e.consume();

                    // These listeners dereference scrollbar, which addNotify creates, so they rely
                    // on the list having been added first; presses on the scrollbar are left to
                    // it.
                    if (scrollbar.contains(e.getX(), e.getY(), false)) {
                        return;
                    }
                    // スクロールバーから離れたクリック時は、項目を選択する
                    moveCurrentFromPoint(e.getX(), e.getY(), MOVE_CLICK, true,
                                         (e.getModifiers() & KeyEvent.SHIFT_MASK) != 0,
                                         (e.getModifiers() & KeyEvent.CTRL_MASK) != 0);
                }
                public void mouseReleased(MouseEvent e) {
                    if (!isEnabled()) { return; }
                    e.consume();

                    if (scrollbar.contains(e.getX(), e.getY(), false)) {
                        return;
                    }

                    // オートスクロールを停止するだけ
                    synchronized(List.this) {
                        // Interrupting the thread ends its run loop; clearing the field lets the
                        // next drag past an edge start a fresh AutoScroll.
                        if (autoScroll != null) {
                            autoScroll.interrupt();
                            autoScroll = null;
                        }
                    }
                }
            });
        addMouseMotionListener(new MouseMotionListener() {
                public void mouseDragged(MouseEvent e) {
                    if (!isEnabled()) { return; }
                    e.consume();

                    if (scrollbar.contains(e.getX(), e.getY(), true)) {
                        return;
                    }
                    // スクロールバーから離れたドラッグ時は、項目を選択する
                    moveCurrentFromPoint(e.getX(), e.getY(), MOVE_DRAG, true,
                                         (e.getModifiers() & KeyEvent.SHIFT_MASK) != 0,
                                         (e.getModifiers() & KeyEvent.CTRL_MASK) != 0);
                }
                public void mouseMoved(MouseEvent e) {
                    if (!isEnabled()) { return; }
                    e.consume();

                    if (scrollbar.contains(e.getX(), e.getY(), false)) {
                        return;
                    }
                    // スクロールバーから離れたマウス移動時は、項目を選択する
                    if (!listMode) {
                        moveCurrentFromPoint(e.getX(), e.getY(), MOVE_DRAG, false, false, false);
                    }
                }
            });

        setForeground(SystemColor.textText);
        // Picks SystemColor.window as background when Environment.javaVersion is below 102 and
        // SystemColor.text otherwise.
        if (Environment.javaVersion < 102)
          setBackground(SystemColor.window);
        else
          setBackground(SystemColor.text);
    }

    /**
     * The minimum size is the preferred size, so layouts are not told the list can shrink below
     * its computed column layout.
     */
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public void setEnabled(boolean b) {
        // Disabling stops any running AutoScroll first so no further drag steps change the
        // selection.
        if (!b) {
            synchronized(this) {
                if (autoScroll != null) {
                    autoScroll.interrupt();
                    autoScroll = null;
                }
            }
        }
        super.setEnabled(b);
    }

    /**
     * コンポーネントのピア(イメージクリエータ)を作成します。
     */
    public void addNotify() {
        synchronized(getTreeLock()) {
            super.addNotify();

            // A new Scrollbar is made on each attach; its visibility comes from visibleScrollbar,
            // which createPreferredSize may have computed before the scrollbar existed.
            scrollbar = new Scrollbar(this);
            scrollbar.setVisible(visibleScrollbar);
        }
    }

    /**
     * コンポーネントのピア(イメージクリエータ)を破棄します。
     */
    public void removeNotify() {
        synchronized(getTreeLock()) {
            super.removeNotify();

            // After detaching, scrollbar is null, so refresh and the mouse listeners can only be
            // used while the list is attached.
            if (scrollbar != null) {
                scrollbar.dispose();
                scrollbar = null;
            }
        }
    }

    /**
     * このリストの状態を表す文字列を作成します。
     * @return 状態を表す文字列
     */
    protected String paramString() {
        return super.paramString() + ",selected=" + getSelectedItem();
    }

    /**
     * コンポーネントの名称を取得します。
     * @return 名称
     */
    String getComponentName() { return BASE + (nameCounter++); }

    /**
     * コンポーネントが表示すべき寸法(optimal size)を示すDimensionを作成します。
     * @return 表示すべき寸法
     */
    protected Dimension createPreferredSize() {
        synchronized(this) {
            // 最適の幅、高さを設定する
            Dimension size = getText("*", '\0').getSize(0);
            // Width and height start from the size of a single "*" text, so a column size exists
            // even when the list is empty.
            int w = size.width;
            int h = size.height;

            Font font = getFont();
            int len = texts.size() - 1;
            for (int i = len ; i >= 0 ; i--) {
                Text text;
                // Each Text is re-derived for the current font and stored back, so both the
                // measurement here and later drawing use that font.
                texts.setElementAt(text = ((Text) texts.elementAt(i)).getText(font), i);

                size = text.getSize(0);
                w = Math.max(w, size.width);
                h = Math.max(h, size.height);
            }

            // 表示行数を取得する
            int row = listMode ? (rows > 0 ? rows : texts.size()) : Math.min(rows, texts.size());

            // 項目表示サイズを変更する
            // 表示幅は、全ての項目を同じ幅で表示する
            // ブランク 1 つ、ボーダー(左右)1 つ分加算
            rowWidth = w + 2;

            // The scrollbar is shown only when fewer columns are planned than there are items;
            // e.g. rows 3 with 5 items shows it, while list mode with rows 0 never does.
            visibleScrollbar = row < texts.size();
            // Reads the field once so the null check and the call see the same object.
            Scrollbar scrollbar = this.scrollbar;
            if (scrollbar != null) {
                scrollbar.setVisible(visibleScrollbar);
            }

            // Width is one rowWidth per column plus both insets; e.g. widest item 12 gives
            // rowWidth 14, and 3 rows with inset 2 give 14 * 3 + 4 = 46. Height always reserves
            // SB_H, even when the scrollbar is hidden.
            return new Dimension(rowWidth * row + insetWidth * 2,
                                 h + 2 + insetHeight * 2 + SB_H);
        }
    }

    /**
     * 表示を更新します。
     * このメソッドは、コンポーネントのイメージクリエータによって呼出されます。
     * @param offscreen オフスクリーン
     * @param g グラフィックスコンテキスト
     * @param size 表示(画像)サイズ
     * @param compState コンポーネントの内部状態
     * @param focus フォーカスがあるかどうか
     */
    protected void refresh(Image offscreen, Graphics g, Dimension size,
                           int compState, boolean focus) {
        // 描画色を設定する
        final Color fg = getForeground();
        final Color bg = getBackground();

        final Font font = getFont();

        Vector texts; // 項目

        int lineNum = 0;
        int viewNum = 0;

        synchronized(this) {
            // 項目の描画文字列を更新する
            {
                texts = this.texts;

                final int len = texts.size() - 1;
                for (int i = len ; i >= 0 ; i--) {
                    texts.setElementAt(((Text) texts.elementAt(i)).getText(font), i);
                }
            }
            // Drawing happens after the lock is released, so it reads a copy of the item list that
            // later adds or removes cannot change mid-paint.
            texts = (Vector) texts.clone(); // コピー
            if (multipleMode) {
                selections = (Vector) selections.clone(); // コピー
            }
            // viewNum below is the number of whole columns that fit between the insets; e.g. width
            // 50, inset 2 and rowWidth 14 give 46 / 14 = 3.
            lineNum = texts.size();

            // 表示する行数を設定する
            viewNum = (size.width - insetWidth * 2) / rowWidth;
            // With no items, no columns are drawn; background and border are still painted.
            if (lineNum == 0) { // 項目なし
                viewNum = 0;
            }

            // 表示開始位置を設定する
            if (lineNum <= viewNum) {
                // When every item fits, the view starts at 0 whatever was requested.
                viewStart = 0;
            } else if (visibleReq != -1 && visibleReq < viewStart) { // キーによるスクロール要求
                // A request before the view scrolls so the item becomes the first (rightmost)
                // column.
                viewStart = visibleReq;
            } else if (visibleReq != -1 && visibleReq > viewEnd) { // キーによるスクロール要求
                // A request after the last shown column scrolls so it becomes the last one; e.g.
                // viewNum 3 and visibleReq 7 give viewStart 5, showing 5 to 7. viewEnd here is the
                // value from the previous paint.
                viewStart = Math.max(0, visibleReq - viewNum + 1);
            } else if (viewStart + viewNum > lineNum) { // スクロールバーによるスクロール要求
                // After a scrollbar move or a removal, this pulls viewStart back so no empty
                // columns trail the last item.
                viewStart = Math.max(0, lineNum - viewNum);
            }
            // viewEnd is capped at the last item; visibleReq is then cleared so a request scrolls
            // only once.
            viewEnd = Math.min(viewStart + viewNum - 1, lineNum - 1);

            // キーによるスクロール要求をクリアする
            visibleReq = -1;
        }

        // 背景を塗る
        g.setColor(bg);
        g.fillRect(0, 0, size.width, size.height);

        // 無効時の場合は、グレーアウトする
        Color color = fg;
        if (compState == 4) {
            color = new Color(new GrayFilter(bg).filterRGB(0, 0, color.getRGB()));
        }
        g.setFont(font);

        // 項目を表示する
        int x = size.width - insetWidth - 1;
        // x starts at the right edge inside the inset; each column spans x - w + 1 to x and x
        // drops by rowWidth per item. h leaves out the scrollbar strip when it is shown.
        final int y = insetHeight;
        final int w = rowWidth;
        final int h = size.height - insetHeight * 2 - (scrollbar.isVisible() ? SB_H : 0);
        for (int i = viewStart; i <= viewEnd; i++) {
            // Selection is read from live state, while the text comes from the copy taken above.
            if (isIndexSelected(i)) { // 選択項目
                // 選択色で背景を塗る
                g.setColor(SystemColor.textHighlight);
                g.fillRect(x - w + 1, y, w, h);
                g.setColor(SystemColor.textHighlightText);
            } else { // 未選択
                g.setColor(color);
            }
            ((Text) texts.elementAt(i)).draw(g, x + 1, y + 1, 0);

            // The dashed focus frame marks currentIndex, the keyboard cursor, which in multiple
            // mode can differ from any selected item.
            if (focus && (i == currentIndex)){
                // フォーカス枠を描く
                GraphicsUtils.drawDashed(g, x - w + 1, y, w, 1, 1, 1, 1);
                GraphicsUtils.drawDashed(g, x - w + 1, y, 1, h, 1, 1, 2);
                GraphicsUtils.drawDashed(g, x - w + 1, y + h - 1, w, 1, 1, 1, 1);
                GraphicsUtils.drawDashed(g, x, y, 1, h, 1, 1, 2);
            }

            // 描画点を更新する
            x -= rowWidth;
        }

        // 枠を描く
        final Border border = getBorder();
        // A set border takes precedence; otherwise list mode gets a two-pixel bevel and other
        // modes a single dark rectangle.
        if (border != null) {
            border.draw(g, 0, 0, size.width - 1, size.height - 1, fg);
        } else if (listMode) { // リスト表示
            // リストらしい着色を行う
            g.setColor(SystemColor.controlShadow);
            g.drawLine(0, 0, size.width - 1, 0);
            g.drawLine(0, 0, 0, size.height - 1);
            g.setColor(SystemColor.controlDkShadow);
            g.drawLine(1, 1, size.width - 2, 1);
            g.drawLine(1, 1, 1, size.height - 2);
            g.setColor(SystemColor.controlHighlight);
            g.drawLine(size.width - 2, 2, size.width - 2, size.height - 2);
            g.drawLine(2, size.height - 2, size.width - 2, size.height - 2);
            g.setColor(SystemColor.controlLtHighlight);
            g.drawLine(size.width - 1, 1, size.width - 1, size.height - 1);
            g.drawLine(1, size.height - 1, size.width - 1, size.height - 1);
        } else {
            // 単純な枠を描く
            g.setColor(SystemColor.controlDkShadow);
            g.drawRect(0, 0, size.width - 1, size.height - 1);
        }

        // スクロールバーを描く
        if (scrollbar.isVisible()) {
            // The scrollbar spans the inner width along the bottom, and its values are set in
            // reverse form to match changedValue, which reads getReverseValue back into viewStart.
            scrollbar.setBounds(insetWidth, size.height - SB_H - insetHeight,
                                size.width - insetWidth * 2, SB_H);
            scrollbar.setReverseValues(viewStart, viewNum, 0, lineNum);
            // A page step keeps one column from the previous page in view, with a minimum step of
            // 1.
            scrollbar.setBlockIncrement(Math.max(1, viewNum - 1));
            scrollbar.paint(g, true);
        }
    }

    /**
     * 項目を追加します。
     * @param item 項目
     */
    public synchronized void add(String item) { addItem(item); }

    /**
     * 項目を追加します。
     * @param item 項目
     */
    public synchronized void addItem(java.lang.String item) { addItem(getText(item, '\0')); }

    /**
     * 項目を追加します。
     * @param item 項目
     */
    public synchronized void addItem(Text item) { addItem(item, texts.size()); }

    /**
     * 項目を追加します。
     * @param item 項目
     * @param index 追加位置
     */
    public synchronized void add(String item, int index) { addItem(item, index); }

    /**
     * 項目を追加します。
     * @param item 項目
     * @param index 追加位置
     */
    public synchronized void addItem(java.lang.String item, int index) {
        addItem(getText(item, '\0'), index);
    }

    /**
     * 項目を追加します。
     * @param item 項目
     * @param index 追加位置
     */
    public synchronized void addItem(Text item, int index) {
        // 項目一覧に追加する
        texts.insertElementAt(item, index);
        // 項目状態領域にも分を追加する
        if (multipleMode) {
            // A new item enters the selections vector unselected at the same index, keeping both
            // vectors the same length.
            selections.insertElementAt(Boolean.FALSE, index);
        }

        // 画像更新を行う
        if (viewStart <= index && index <= viewEnd) repaintForce();
    }

    /**
     * 項目を置き換えます。
     * @param item 項目
     * @param index 置き換え位置
     */
    public synchronized void replaceItem(java.lang.String item, int index) {
        // 項目一覧の項目を置き換える
        texts.setElementAt(getText(item, '\0'), index);

        // 画像更新を行う
        if (viewStart <= index && index <= viewEnd) repaintForce();
    }

    /**
     * 項目を取得します。
     * @param index 取得するindex
     * @return 項目
     */
    public java.lang.String getItem(int index) {
        // 項目一覧から取得する
        return ((Text) texts.elementAt(index)).getValue();
    }

    /**
     * 項目一覧を取得します。
     * @return 項目一覧
     */
    public synchronized java.lang.String[] getItems() {
        // 項目一覧を作成して取得する
        final java.lang.String[] lists = new java.lang.String[texts.size()];
        // Copies each item's string value into a new array, so callers cannot change the list
        // through it.
        final int len = lists.length;
        for (int i = len - 1 ; i >= 0 ; i--) {
            lists[i] = ((Text) texts.elementAt(i)).getValue();
        }
        return lists;
    }

    /**
     * 項目を削除します。
     * @param index 削除するindex
     */
    public synchronized void delItem(int index) { remove(index); }

    /**
     * 項目を削除します。
     * @param index 削除するindex
     */
    public synchronized void remove(int index) {
        // 項目一覧から削除する
        texts.removeElementAt(index);
        // (複数選択時)選択状態から削除する
        if (multipleMode) {
            // The Boolean at the same index is dropped so selections stays aligned with texts.
            selections.removeElementAt(index);
        }

        // 選択項目を更新する
        if (index == selectedIndex) {
            // Removing the selected item clears the selection through select(-1), which also
            // resets the cursor and anchors.
            select(-1);
        } else if (index < selectedIndex) {
            // Items after the removed one shift down by one, so the index follows its item; e.g.
            // selected 5 with 2 removed becomes 4.
            selectedIndex--;
        }

        // 画像更新を行う
        if (viewStart <= index && index <= viewEnd) repaintForce();
    }

    /**
     * 指定された項目を削除します。
     * 指定された同じ項目がある場合は、最後(高い index)のものを削除します。
     * @param item 削除する項目
     */
    public synchronized void remove(java.lang.String item) {
        // 項目一覧から削除する
        final int len = texts.size();
        // Scanning from the end means only the last item with an equal value is removed.
        for (int i = len - 1; i >= 0; i--) {
            if (((Text) texts.elementAt(i)).getValue().compareTo(item) == 0) {
                remove(i);
                return;
            }
        }
    }

    /**
     * 全ての項目を削除します。
     */
    public synchronized void removeAll() {
        // 項目一覧から全て削除する
        texts.removeAllElements();
        // (複数選択時)選択状態から全て削除する
        if (multipleMode) {
            selections.removeAllElements();
        }

        // The cursor and both anchors go back to 0, not -1, and any pending scroll request is
        // dropped.
        selectedIndex = -1;
        currentIndex = shiftAnchorIndex = dragAnchorIndex = 0;

        visibleReq = -1;

        // 画像更新を行う
        repaintForce();
    }

    /**
     * 項目数を取得します。
     * @return 項目数
     */
    public int getItemCount() {
        return texts.size();
    }

    /**
     * 選択項目の index を取得します。
     * 項目が未選択の場合は、-1 を返します。
     * (複数選択可能なリストの場合は項目が複数選択されている場合も含まれます。)
     * @return 選択項目のindex
     */
    public synchronized int getSelectedIndex() {
        // In multiple mode moveCurrent never changes selectedIndex, so this reflects only select,
        // deselect and removals.
        return selectedIndex;
    }

    /**
     * 選択項目の index 一覧を取得します。
     * 項目が未選択の場合は、0要素の配列を返します。
     * (複数選択可能なリストの場合は項目が複数選択されている場合も含まれます。)
     * @return 選択項目のindex一覧
     */
    public synchronized int[] getSelectedIndexs() {
        int count;

        if (!multipleMode) {
            return selectedIndex == -1 ? new int[0] : new int[] { selectedIndex };
        }

        count = 0;
        // Two passes: the first counts true entries so the array can be sized exactly.
        for (int i = selections.size() -1 ; i >= 0; i--) {
            if (((Boolean) selections.elementAt(i)).booleanValue()) {
                count++;
            }
        }

        final int[] ret = new int[count];
        if (count > 0) {
            for (int i = selections.size() - 1; i >= 0; i--) {
                if (((Boolean) selections.elementAt(i)).booleanValue()) {
                    // Filling from the end with --count yields ascending order; e.g. false, true,
                    // false, true gives count 2, then ret[1] = 3 and ret[0] = 1.
                    ret[--count] = i;
                }
            }
        }
        return ret;
    }

    /**
     * 選択項目を取得します。
     * 項目が未選択の場合は、null を返します。
     * (複数選択可能なリストの場合は項目が複数選択されている場合も含まれます。)
     * @return 選択項目
     */
    public synchronized java.lang.String getSelectedItem() {
        if (selectedIndex == -1) {
            return null;
        }
        return getItem(selectedIndex);
    }

    /**
     * 選択項目一覧を取得します。
     * 項目が未選択の場合は、0要素の配列を返します。
     * (複数選択可能なリストの場合は項目が複数選択されている場合も含まれます。)
     * @return 選択項目一覧
     */
    public synchronized java.lang.String[] getSelectedItems() {
        int count;

        // Single mode reads the item straight from selectedIndex; multiple mode uses the same
        // two-pass count-and-fill as getSelectedIndexs.
        if (!multipleMode) {
            return selectedIndex == -1 ? new java.lang.String[0] :
                (new java.lang.String[] { ((Text) texts.elementAt(selectedIndex)).getValue() });
        }

        count = 0;
        for (int i = selections.size() -1 ; i >= 0; i--) {
            if (((Boolean) selections.elementAt(i)).booleanValue()) {
                count++;
            }
        }

        final java.lang.String[] ret = new java.lang.String[count];
        if (count > 0) {
            for (int i = selections.size() -1; i >= 0; i--) {
                if (((Boolean) selections.elementAt(i)).booleanValue()) {
                    ret[--count] = ((Text) texts.elementAt(i)).getValue();
                }
            }
        }
        return ret;
    }

    /**
     * index の項目の選択状態を取得します。
     * @param index index
     * @return 選択されている場合は、true。
     */
    public synchronized boolean isIndexSelected(int index) {
        // In multiple mode index must lie within selections; in single mode it is just compared
        // with selectedIndex.
        return multipleMode ? ((Boolean) selections.elementAt(index)).booleanValue() :
            selectedIndex == index;
    }

    /**
     * index の項目を選択します。
     * 項目を未選択にする場合は、-1 を指定します。
     * @param index 選択するindex(未選択にする場合は -1)
     */
    public synchronized void select(int index) {
        // Selecting the already selected index is a no-op, including -1 when nothing is selected.
        if (selectedIndex == index) { return; }

        // The cursor and anchors follow the new selection unless multiple mode is on and the
        // current item is itself selected, in which case the keyboard position stays put.
        final boolean moveCurrent = currentIndex == -1 || !multipleMode ||
            (multipleMode && currentIndex < selections.size() &&
             !isIndexSelected(currentIndex));
        selectedIndex = index;
        if (moveCurrent) {
            currentIndex = shiftAnchorIndex = dragAnchorIndex = index;
            // Sets a scroll request so the next refresh brings the selected item into view.
            visibleReq = index;
        }

        // select(-1) clears only selectedIndex; entries already true in selections keep their
        // values.
        if (multipleMode && index != -1) {
            selections.setElementAt(Boolean.TRUE, index);
        }

        // 画像更新を行う
        if (isVisible()) repaintForce();
    }

    /**
     * 指定された項目を未選択にします。
     * 指定された項目が選択されていない場合は、何も処理は行いません。
     * @param index index
     */
    public synchronized void deselect(int index) {
        // In single mode deselecting an unselected index changes nothing, yet still repaints when
        // visible.
        if (selectedIndex == index) {
            selectedIndex = -1;
        }

        if (multipleMode) {
            selections.setElementAt(Boolean.FALSE, index);
        }

        // 画像更新を行う
        if (isVisible()) repaintForce();
    }

    /**
     * 表示する行数を取得します。
     * @return 表示する行数
     */
    public int getRows() { return rows; }
    /**
     * 複数の項目が選択されるかどうか(複数選択モード)を取得します。
     * @return 複数の項目が選択される場合は、true。
     *         1つの項目のみ選択される場合は、false。
     */
    public boolean getMultipleMode() { return multipleMode; }
    /**
     * このリストで複数の項目が選択されるかどうか(複数選択モード)を設定します。
     * @param b 複数の項目が選択される場合は、true。
     *          1つの項目のみ選択される場合は、false。
     */
    public synchronized void setMultipleMode(boolean b) {
        // Switching modes rebuilds selections with all entries false and marks only selectedIndex,
        // so earlier multiple selections are lost.
        multipleMode = b;

        if (multipleMode) {
            selections = new Vector();
            final int len = texts.size();
            for (int i = len - 1; i >= 0; i--) {
                selections.addElement(Boolean.FALSE);
            }
            if (selectedIndex != -1) {
                selections.setElementAt(Boolean.TRUE, selectedIndex);
            }
        } else {
            selections = null;
        }
    }

    /**
     * makeVisible で最後に指定された項目の位置を取得します。
     * @return リスト項目の位置
     */
    public int getVisibleIndex() { return visibleIndex; }
    /**
     * 指定されたリスト項目が表示されるように、この領域をスクロールします。
     * @param index リスト項目のindex
     */
    public synchronized void makeVisible(int index) {
        // The index is recorded even when it is already shown; a scroll is requested only when it
        // lies outside viewStart to viewEnd and the list is visible.
        visibleIndex = index;

        // 表示されていない場合のみ、画像更新を行う
        // キーによる移動要求を設定して再描画を実行する
        if ((visibleIndex < viewStart || viewEnd < visibleIndex) &&
            isVisible()) {
            visibleReq = index;
            repaintForce();
        }
    }

    /**
     * 指定された座標がスクロールバーに含まれているかを判定します。
     * ボタンの上である場合も true を返します。
     * @param x 座標(横方向)
     * @param y 座標(縦方向)
     * @return 含まれている場合は、true。
     *         含まれていない場合は、false。
     */
    public boolean containsScrollbar(int x, int y) {
        // Unlike the listeners, this tolerates a detached list, where scrollbar is null, by
        // returning false.
        Scrollbar scrollbar = this.scrollbar;
        return scrollbar != null && scrollbar.contains(x, y, false);
    }

    /**
     * カーソル位置より、カレント項目を移動します。
     * @param x X座標
     * @param y Y座標
     * @param source 移動種別(クリック/ドラッグ/キー)
     * @param auto オートスクロールするかどうか
     * @param isShift SHIFT の押下
     * @param isCtrl CTRL の押下
     */
    final void moveCurrentFromPoint(int x, final int y, int source, boolean auto,
                                    final boolean isShift, final boolean isCtrl) {
        int index = 0;
        synchronized(this) {
            final Dimension size = getSize();

            // ドラッグ以外の場合
            if (source != MOVE_DRAG) {
                // 領域外の場合は、（CLICK/KEYで）無視する
                if (x <= insetWidth || size.width - insetWidth <= x ||
                    y <= insetHeight || size.height - insetHeight <= y) {
                    // Clicks on the border or inset area select nothing.
                    return;
                }
            } else { // ドラッグ/マウス移動
                // 左端を越えた場合は、後方の項目へオートスクロールする
                if (x <= insetWidth) {
                    // Past the left edge lie later items, so AutoScroll runs forward only if items
                    // exist beyond viewEnd; d is how far past the edge the pointer is and sets its
                    // speed.
                    if (auto && viewEnd + 1 < texts.size()) {
                        final int d = -1 * (x - insetWidth);
                        // One thread serves a whole drag; later moves only update its direction,
                        // speed and modifiers.
                        if (autoScroll == null) {
                            (autoScroll = new AutoScroll(this, true, d, isShift, isCtrl)).start();
                        } else {
                            autoScroll.setDistance(true, d, isShift, isCtrl);
                        }
                    }
                    return;
                } else if (size.width - insetWidth <= x) {
                    // 右端を越えた場合は、前方の項目へオートスクロールする
                    if (auto && viewStart > 0) {
                        // Past the right edge AutoScroll runs backward, and only if viewStart is
                        // above 0.
                        final int d = x - (size.width - insetWidth);
                        if (autoScroll == null) {
                            (autoScroll = new AutoScroll(this, false, d, isShift, isCtrl)).start();
                        } else {
                            autoScroll.setDistance(false, d, isShift, isCtrl);
                        }
                    }
                    return;
                }
                // オートスクロールを停止する
                if (autoScroll != null) {
                    // Once the drag is back inside the item area, automatic stepping stops and the
                    // pointer picks the item directly.
                    autoScroll.interrupt();
                    autoScroll = null;
                }
            }

            // 表示領域から移動先を選択する
            final int w = size.width - insetWidth * 2;
            // d is the leftover width on the left that holds no whole column. index starts at the
            // leftmost whole column and moves toward viewStart as x grows; e.g. inner width 46,
            // rowWidth 14, viewStart 0 gives d 4 and base index 2, and x 10, 20 and 40 give index
            // 2, 1 and 0.
            final int d = w % rowWidth;
            index = viewStart + w / rowWidth - 1;
            x -= insetWidth;
            if (x <= d) {
                // 左端の端数の領域は最後の表示項目とする
            } else {
                index -= (x - d) / rowWidth;
            }
        }
        // The computed index may lie past the last item; moveCurrent ignores it then.
        moveCurrent(index, source, isShift, isCtrl);
    }

    /**
     * 項目を移動します。
     * @param index 移動項目のindex
     * @param source 移動種別(クリック/ドラッグ/キー)
     * @param isShift SHIFT の押下
     * @param isCtrl CTRL の押下
     */
    final void moveCurrent(int index, int source, boolean isShift, boolean isCtrl) {
        synchronized (this) {
            final int size = texts.size();
            // 項目が範囲外/同じ項目がクリックされた場合、処理を行わない
            if (index >= size ||
                (index == currentIndex && index == selectedIndex && !multipleMode)) {
                return;
            }

            // 移動先の項目を選択する
            currentIndex = index;
            // With Shift held, shiftAnchorIndex stays as the anchor of the range.
            if (!isShift) shiftAnchorIndex = index;
            // Only a click moves the drag anchor, so a following drag selects from the pressed
            // item to the pointer.
            if (source == MOVE_CLICK) {
                dragAnchorIndex = index;
            }
            // キーによるスクロール要求を設定する
            visibleReq = index;

            // 複数選択の状態を設定する
            if (multipleMode) {
                // The range runs between the Shift anchor and the new cursor and every other item
                // is cleared; e.g. anchor 2 and cursor 5 leave only 2 to 5 selected.
                if (isShift) { // SHIFT が押される場合
                    final int start = Math.min(currentIndex, shiftAnchorIndex);
                    final int end = Math.max(currentIndex, shiftAnchorIndex);

                    int i = 0;
                    for (; i < start; i++) {
                        selections.setElementAt(Boolean.FALSE, i);
                    }
                    for (; i <= end; i++) {
                        selections.setElementAt(Boolean.TRUE, i);
                    }
                    for (i = end + 1; i < size; i++){
                        selections.setElementAt(Boolean.FALSE, i);
                    }
                } else if (isCtrl) {
                    // CTRL のみが押される
                    switch(source) {
                    // Ctrl with arrow keys moves only the cursor, so SPACE can then toggle items
                    // one by one.
                    case MOVE_KEY :
                        break; // なにもしない
                    case MOVE_CLICK : // 最後のクリックの選択状態をトグルする
                        // lastMultipleSelected keeps the pressed item's state before the toggle,
                        // so a Ctrl drag that follows applies the same action, deselecting if the
                        // press deselected.
                        if((lastMultipleSelected = isIndexSelected(index))) {
                            selections.setElementAt(Boolean.FALSE, index);
                        } else {
                            selections.setElementAt(Boolean.TRUE, index);
                        }
                        break;
                    case MOVE_DRAG : // 押下時のクリックの選択状態と同じ選択状態に変更する
                        if(lastMultipleSelected) {
                            selections.setElementAt(Boolean.FALSE, index);
                        } else {
                            selections.setElementAt(Boolean.TRUE, index);
                        }
                        break;
                    }
                } else {
                    switch(source) {
                    // A plain click leaves exactly one item selected in multiple mode.
                    case MOVE_CLICK : { // 選択された項目のみ選択する
                        for (int i = 0; i < size; i++) {
                            selections.setElementAt(Boolean.FALSE, i);
                        }
                        selections.setElementAt(Boolean.TRUE, index);
                        break;
                        }
                    // Like the Shift case, but anchored at dragAnchorIndex, the item under the
                    // last click.
                    case MOVE_DRAG : { // ドラッグ時は範囲を選択する
                        // メインの移動位置とドラッグ開始位置を選択する
                        final int start = Math.min(currentIndex, dragAnchorIndex);
                        final int end = Math.max(currentIndex, dragAnchorIndex);

                        int i = 0;
                        for (; i < start; i++) {
                            selections.setElementAt(Boolean.FALSE, i);
                        }
                        for (; i <= end; i++) {
                            selections.setElementAt(Boolean.TRUE, i);
                        }
                        for (i = end + 1; i < size; i++){
                            selections.setElementAt(Boolean.FALSE, i);
                        }
                        break;
                        }
                    default : { // キーボードでは選択された項目のみ選択する
                            for (int i = 0; i < size; i++) {
                                selections.setElementAt(Boolean.FALSE, i);
                            }
                            selections.setElementAt(Boolean.TRUE, index);
                        break;
                        }
                    }
                }
            } else {
                // Single mode has no selections vector; moving the cursor selects the item
                // directly.
                selectedIndex = index;
            }
        }
        // 表示を更新する
        repaintForce();
    }

    /**
     * List 専用のスクロールバーです。
     */
    static final class Scrollbar extends InnerScrollbar {
        /**
         * Routes painting and value changes back to the owning list, which holds the view
         * position.
         */
        private final List list;

        /**
         * @param list List
         */
        private Scrollbar(List list) {
            super(0, list);
            this.list = list;
        }

        /**
         * 表示を更新します。
         */
        public void repaint() {
            // The scrollbar is painted as part of the list, so any repaint it asks for redraws the
            // whole list.
            list.repaintForce();
        }

        /**
         * スクロールバーの値が変化した場合に呼び出されます。
         */
        public void changedValue() {
            synchronized(list) {
                // viewStart is written under the list's lock because refresh reads and clamps it
                // there; an unchanged value skips the repaint.
                final int v = getReverseValue();
                if (v == list.viewStart) { return; }
                list.viewStart = v;
            }
            list.repaintForce();
        }
    }

    /**
     * オートスクロール
     */
    static final class AutoScroll extends Thread {
        /**
         * These fields are rewritten by setDistance from event handling while run reads them on
         * this thread.
         */
        private boolean forward;
        private int interval;
        private boolean isShift;
        private boolean isCtrl;

        private final List list;

        /**
         * @param list List
         */
        private AutoScroll(List list,
                           boolean forward, int distance, boolean isShift, boolean isCtrl) {
            this.list = list;
            // The constructor only sets direction and speed; the caller starts the thread.
            setDistance(forward, distance, isShift, isCtrl);
        }

        /**
         * スクロール先と距離を設定します。
         * @param forward スクロール先
         * @param distance 距離
         * @param isShift SHIFT の押下
         * @param isCtrl CTRL の押下
         */
        private void setDistance(boolean forward, int distance, boolean isShift, boolean isCtrl) {
            // forward means toward higher indexes, the items to the left of the view.
            this.forward = forward;

            this.isShift = isShift;
            this.isCtrl = isCtrl;

            // オートスクロールの実行間隔を計算する
            if (distance < 4) { // 遅いスクロール間隔
                // Farther past the edge means faster stepping; e.g. 2 pixels steps every 200 ms, 6
                // pixels every 80 ms, 10 pixels every 20 ms.
                interval = 200;
            } else if (distance < 8) { // 中間のスクロール間隔
                interval = 80;
            } else { // 速いスクロール間隔
                interval = 20;
            }
        }

        /**
         * Each tick moves the cursor one item beyond the visible range; moveCurrent sets
         * visibleReq, so the next paint scrolls it into view.
         */
        public void run() {
            try {
                while(!isInterrupted()) {
                    // An interrupt during the sleep throws, which ends the thread through the
                    // catch below.
                    Thread.sleep(interval);
                    int index = 0;
                    // The thread ends on its own when no item remains beyond viewEnd going forward
                    // or before viewStart going backward.
                    if (forward ? (index = list.viewEnd + 1) >= list.texts.size() :
                        (index = list.viewStart - 1) < 0) {
                        return;
                    }
                    list.moveCurrent(index, MOVE_DRAG, isShift, isCtrl);
                }
            } catch(InterruptedException e) {
                // nop
            }
        }
    }
}
