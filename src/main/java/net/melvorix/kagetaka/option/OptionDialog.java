/*
 * Builds a modal, resizable options dialog with a tree of pages on the left and, on the right, the
 * selected page's title above its panel, switched through a CardLayout keyed by each page's path.
 * Page names come from the comma-separated "pages" message; each page is built, added as a card,
 * and hung in the tree by walking its slash-separated path. Every page stages edits in the
 * option's one shared Setter. Closing with OK commits and saves it, and any other close rolls it
 * back.
 */
package net.melvorix.kagetaka.option;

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
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.StringTokenizer;
import java.util.Vector;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.awt.DialogBox;
import net.melvorix.kagetaka.awt.QuietPanel;
import net.melvorix.kagetaka.awt.Tree;
import net.melvorix.kagetaka.awt.TreeItem;

/**
 * オプション編集のためのダイアログです。
 */
public class OptionDialog extends DialogBox
{
	/**
	 * Bundle read by getMessage; every key looked up under it gets the "optiondialog." prefix.
	 */
	private final static String RESOURCE = "net.melvorix.kagetaka.option.Resource";
	/**
	 * Pixel gap used for the insets around the tree, title and card panel and between the buttons.
	 */
	private final static int MARGIN = 3;

	/** OK で閉じられた場合のダイアログ結果 */
	public final static int RESULT_OPEN = 0;

	private ViewerOption option;
	private Setter setter;
	private Tree tree;
	private FancyLabel title;
	private QuietPanel main;
	private CardLayout mainLayout;
	private Button reload;
	private Button reset;
	/**
	 * Top-level pages of the tree; pages nested under a page sit in that page's child vector
	 * instead.
	 */
	private Vector rootPages = new Vector();
	/**
	 * Every page built, in resource order, including any left out of the tree as a duplicate;
	 * reload, reset and dispose walk this list.
	 */
	private Vector pages = new Vector();

	/**
	 * オプション編集ダイアログを表示します。
	 */
	public static boolean show(Frame owner, ViewerOption option)
	{
		OptionDialog dialog = new OptionDialog(owner, option);
		dialog.show();
		// show blocks until the modal dialog closes and returns true only for the OK result 0.
		return dialog.getResult() == RESULT_OPEN;
	}

	/**
	 * 新しい OptionDialog オブジェクトを構築します。
	 */
	public OptionDialog(Frame owner, final ViewerOption option)
	{
		super(owner, 257);
		setTitle(getMessage("title"));
		setResizable(true);
		setModal(true);

		this.option = option;
		// Shared by all pages, so edits across pages pile up in one place until dialogClosing
		// commits or rolls them back.
		setter = option.getSetter();

		GridBagLayout gbl = new GridBagLayout();
		Insets insets = new Insets(MARGIN, 0, MARGIN, MARGIN);
		mainPanel.setLayout(gbl);

		// Reporting the preferred size as the minimum keeps GridBagLayout from squeezing the tree
		// narrower when the dialog is small.
		tree = new Tree(10, 20) {
			public Dimension getMinimumSize()
			{
				return getPreferredSize();
			}
		};
		QuietPanel buttons = new QuietPanel(new FlowLayout(FlowLayout.LEFT, MARGIN, 0));
		addToPanel(
			tree, gbl, 0, 0, 1, 3, 0.0, 1.0,
			GridBagConstraints.VERTICAL, GridBagConstraints.WEST, insets);
		// Only the tree column keeps a right margin, so the title and card panel are not inset
		// from the right.
		insets.right = 0;
		addToPanel(
			title = new FancyLabel(""), gbl, 1, 0, 1, 1, 1.0, 0.0,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST, insets);
		addToPanel(
			main = new QuietPanel(mainLayout = new CardLayout()), gbl, 1, 1, 1, 1, 1.0, 1.0,
			GridBagConstraints.BOTH, GridBagConstraints.NORTHWEST, insets);

		buttons.add(reload = new Button(getMessage("label.reload")));
		buttons.add(reset = new Button(getMessage("label.reset")));

		title.setFont(Font.decode(getMessage("title.font")));

		// Each name becomes the resource path "net.melvorix.kagetaka.option.pages.<name>" of one
		// OptionPage.
		String pageList = getMessage("pages");
		StringTokenizer st = new StringTokenizer(pageList, ",");
		// The walk matches all path segments but the last against pages already placed, descending
		// into a match's child vector and stopping at the first miss. For example, "view/color"
		// lands under a page whose first segment is "view" only if that page came earlier in the
		// list. Otherwise it is added at root level.
		l1: while (st.hasMoreTokens()) {
			OptionPage page = new OptionPage(
				option, "net.melvorix.kagetaka.option.pages." + st.nextToken().trim(), setter);

			pages.addElement(page);
			page.attachContainer(main);

			Vector v = rootPages;
			int i = 0;
			l2: while (i < (page.optionPaths.length - 1)) {
				for (int j = 0; j < v.size(); j++) {
					OptionPage op = (OptionPage)v.elementAt(j);

					if (op.optionPaths[i].compareTo(page.optionPaths[i]) == 0) {
						v = op.child;
						i++;
						continue l2;
					}
				}
				break;
			}

			// A page whose last segment equals a sibling's is skipped for the tree but stays in
			// pages and the card panel.
			int last = page.optionPaths.length - 1;
			for (int j = 0; j < v.size(); j++) {
				OptionPage sibling = (OptionPage)v.elementAt(j);
				if (sibling.optionPaths.length > last
						&& sibling.optionPaths[last].compareTo(page.optionPaths[last]) == 0) {
					continue l1;
				}
			}
			v.addElement(page);
		}

		tree.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e)
			{
				OptionPage page = (OptionPage)tree.getSelectedTreeItem();
				if (page == null) {
					return;
				}
				title.setText(page.optionTitle);
				// optionPath is the card name attachContainer registered, so this flips the card
				// panel to the selected page.
				mainLayout.show(main, page.optionPath);
			}
		});

		reload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				for (int i = pages.size() - 1; i >= 0; i--) {
					((OptionPage)pages.elementAt(i)).reload();
				}
			}
		});

		reset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				for (int i = pages.size() - 1; i >= 0; i--) {
					((OptionPage)pages.elementAt(i)).reset();
				}
			}
		});

		tree.setRootTreeItem(new Item());
		tree.setBackground(SystemColor.window);
		tree.selecteIndex(0);

		// Index 0 is OK, which dialogClosing commits, and index 1 is cancel, which it rolls back.
		setButtonLabel(RESULT_OPEN, getMessage("label.ok"));
		setButtonLabel(1, getMessage("label.cancel"));

		pack(600, 0);
	}

	/**
	 * メッセージリソースを取得する。
	 */
	private String getMessage(String key)
	{
		// A null key yields an empty string without touching the bundle.
		if (key == null) {
			return "";
		}
		return Resource.getMessage(RESOURCE, "optiondialog." + key, null);
	}

	protected boolean dialogClosing(int result)
	{
		// OK commits the staged edits before saving, so the saved option holds them; any other
		// result discards them. The method always returns true.
		if (result == RESULT_OPEN) {
			setter.commit();
			option.save();
		} else {
			setter.rollback();
		}
		return true;
	}

	/**
	 * 現在のダイアログが使用しているすべてのリソースを解放します。
	 */
	public void dispose()
	{
		// Pages are disposed before the dialog itself, and each page detaches its tooltips.
		for (int i = pages.size() - 1; i >= 0; i--) {
			((OptionPage)pages.elementAt(i)).dispose();
		}
		super.dispose();
	}

	/**
	 * root item
	 */
	private class Item implements TreeItem
	{
		public Image getTreeIcon(boolean opened)
		{
			return null;
		}
		public String getTreeLabel()
		{
			return "root";
		}
		public Vector getTreeItems()
		{
			// This returns the live rootPages vector, so the tree reflects every root-level page
			// the constructor placed.
			return rootPages;
		}
	}
}
