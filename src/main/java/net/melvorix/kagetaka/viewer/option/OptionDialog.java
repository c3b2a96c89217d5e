/*
 * Builds the modal options dialog: a tree of option pages on the left and, on the right, the
 * selected page's title, a CardLayout panel holding every page, and reload and reset buttons. Page
 * names come from the resource key "pages" as a comma-separated list. Each becomes an OptionPage
 * sharing the option's Setter, is attached to the card panel and is placed under its parent in the
 * tree by matching path elements. Selecting a tree item switches the card; closing with
 * RESULT_OPEN commits the setter and saves the option, and any other result rolls it back.
 */
package net.melvorix.kagetaka.viewer.option;

import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.StringTokenizer;
import java.util.Vector;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.awt.DialogBox;
import net.melvorix.kagetaka.awt.Tree;
import net.melvorix.kagetaka.awt.TreeItem;

/**
 * プロパティ ダイアログボックス
 */
public class OptionDialog extends DialogBox {

    // constants

    private static final String RESOURCE = "net.melvorix.kagetaka.viewer.option.Resources";
    private static final int MARGIN = 3;

    /**
     * Result that show reports as success and dialogClosing treats as commit.
     */
    public static final int RESULT_OPEN = 0;

    // fields

    private ViewerOption option;
    private Setter setter;

    private Tree tree;
    private FancyLabel title;
    private Panel main;
    private CardLayout mainLayout;
    private Button reload;
    private Button reset;

    /**
     * rootPages holds the top-level pages that the tree's root Item returns; pages holds every
     * page built, including any left out of the tree, for reload, reset and dispose.
     */
    private Vector rootPages = new Vector();
    private Vector pages = new Vector();

    // static

    /**
     * プロパティ ダイアログボックスを表示します
     *
     * @param owner 親のフレーム
     * @param option ビューワ オプション オブジェクト
     * @return 設定を行った場合は true
     */
    public static boolean show(Frame owner, ViewerOption option) {
        // show blocks until the modal dialog closes, so getResult is read afterwards.
        OptionDialog dialog = new OptionDialog(owner, option);
        dialog.show();
        return dialog.getResult() == OptionDialog.RESULT_OPEN;
    }

    // constructor

    /**
     * コンストラクタ
     *
     * @param owner 親のフレーム
     * @param option ビューワ オプション オブジェクト
     */
    public OptionDialog(Frame owner, ViewerOption option) {

        super(owner, 257);
        setTitle(getMessage("title"));
        setResizable(true);
        setModal(true);

        this.option = option;
        // Every page gets this one setter, so a single commit or rollback in dialogClosing covers
        // all pages.
        this.setter = option.getSetter();

        GridBagLayout gbl = new GridBagLayout();
        Insets insets = new Insets(MARGIN, 0, MARGIN, MARGIN);
        mainPanel.setLayout(gbl);

        // Minimum size equals preferred size, so GridBagLayout does not shrink the tree when the
        // dialog is made small.
        this.tree = new Tree(10, 20) {
            public Dimension getMinimumSize() {
                return getPreferredSize();
            }
        };
        Panel buttons = new Panel(new FlowLayout(FlowLayout.LEFT, MARGIN, 0));

        addToPanel(tree, gbl, 0, 0, 1, 3, 0d, 1d,
                GridBagConstraints.VERTICAL, GridBagConstraints.WEST,
                insets);

        insets.right = 0;
        this.title = new FancyLabel("");
        addToPanel(title, gbl, 1, 0, 1, 1, 1d, 0d,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
                insets);

        this.main = new Panel(this.mainLayout = new CardLayout());
        addToPanel(main, gbl, 1, 1, 1, 1, 1d, 1d,
                GridBagConstraints.BOTH, GridBagConstraints.NORTHWEST,
                insets);

        buttons.add(this.reload = new Button(getMessage("label.reload")));
        buttons.add(this.reset = new Button(getMessage("label.reset")));
        addToPanel(buttons, gbl, 1, 2, 1, 1, 1d, 0d,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);

        Font font = getFont();
        // Bold title at the size given by "title.fontsize"; if that text is not an integer,
        // Integer.parseInt throws and construction fails.
        title.setFont(new Font(
                font.getName(), Font.BOLD,
                Integer.parseInt(getMessage("title.fontsize"))));

        String pageList = getMessage("pages");
        StringTokenizer st = new StringTokenizer(pageList, ",");
        page:
        while (st.hasMoreTokens()) {
            OptionPage page = new OptionPage(
                    option, "net.melvorix.kagetaka.viewer.option.pages." +
                    st.nextToken().trim(), setter);
            pages.addElement(page);
            page.attachContainer(main);
            // 親となるページを辿る
            Vector v = rootPages;
            // Walks down one path element at a time: at level i it enters the child list of the
            // first node whose i-th element matches, and stops at the deepest level reached when
            // none matches. With paths {a, b}, a root page whose first element is a becomes the
            // new page's parent.
            path:
            for (int i = 0; i < page.optionPaths.length - 1; i++) {
                for (int j = 0; j < v.size(); j++) {
                    OptionPage op = (OptionPage) v.elementAt(j);
                    if (op.optionPaths[i].compareTo(page.optionPaths[i]) == 0) {
                        v = op.child;
                        continue path;
                    }
                }
                break;
            }
            // A page whose last path element equals a sibling's at that depth is left out of the
            // tree, though it is already in pages and the card panel.
            int last = page.optionPaths.length - 1;
            for (int j = 0; j < v.size(); j++) {
                OptionPage sibling = (OptionPage) v.elementAt(j);
                if (sibling.optionPaths.length > last
                        && sibling.optionPaths[last].compareTo(page.optionPaths[last]) == 0) {
                    continue page;
                }
            }
            v.addElement(page);
        }

        tree.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Shows the node's title and the card named by its optionPath; a null selection
                // leaves the view as it is.
                OptionPage page = (OptionPage) tree.getSelectedTreeItem();
                if (page == null) {
                    return;
                }
                title.setText(page.optionTitle);
                mainLayout.show(main, page.optionPath);
            }
        });

        reload.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Reload and reset call every page in turn, last page first.
                for (int i = pages.size() - 1; i >= 0; i--) {
                    ((OptionPage) pages.elementAt(i)).reload();
                }
            }
        });

        reset.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (int i = pages.size() - 1; i >= 0; i--) {
                    ((OptionPage) pages.elementAt(i)).reset();
                }
            }
        });

        // The root Item supplies rootPages as the top level, and index 0 is selected at start.
        tree.setRootTreeItem(new Item());
        tree.setBackground(SystemColor.window);
        tree.selecteIndex(0);

        setButtonLabel(0, getMessage("label.ok"));
        setButtonLabel(1, getMessage("label.cancel"));

        pack(600, 0);

    }

    // privates

    private String getMessage(String key) {
        // A null key yields an empty string; other keys get the prefix "optiondialog.".
        if (key == null) {
            return "";
        }
        return Resource.getMessage(
                RESOURCE, "optiondialog." + key, null);
    }

    // overrides DialogBox

    /**
     * ダイアログを閉じます
     *
     * @param result 結果
     * @return 終了可能な場合は true
     */
    protected boolean dialogClosing(int result) {
        // Always returns true, so the dialog closes either way; only RESULT_OPEN commits the
        // staged values and saves, and anything else rolls them all back.
        if (result == RESULT_OPEN) {
            setter.commit();
            option.save();
        } else {
            setter.rollback();
        }
        return true;
    }

    /**
     * オブジェクトを消滅させます
     */
    public void dispose() {
        // Pages are disposed, last first, before the dialog itself.
        for (int i = pages.size() - 1; i >= 0; i--) {
            ((OptionPage) pages.elementAt(i)).dispose();
        }
        super.dispose();
    }

    // private classes

    private final class Item implements TreeItem {

        /**
         * アイコンを取得します
         *
         * @param expand 展開しています
         * @return アイコン
         */
        public Image getTreeIcon(boolean expand) {
            // Root node of the tree: no icon, the label "root", and the live rootPages vector as
            // its children.
            return null;
        }

        /**
         * ラベルを取得します
         *
         * @return ラベル
         */
        public String getTreeLabel() {
            return "root";
        }

        /**
         * Item の配列を取得します
         *
         * @return Item の配列
         */
        public Vector getTreeItems() {
            return rootPages;
        }

    }

}
