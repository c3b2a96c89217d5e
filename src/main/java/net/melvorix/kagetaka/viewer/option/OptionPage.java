/*
 * One page of the options dialog is built entirely from the resource bundle at its path: a
 * required slash path and title, plus a comma-separated list of item keys. Each item describes one
 * control (label, check, text, combo, font, file or directory, nested panel, or a loaded
 * OptionComponent) and its grid cell. Items bound to an option show its current value and register
 * a ComponentListener that stages edits in the shared Setter. attachContainer lays the items into
 * the page panel and registers that panel as a card under the path. reload, reset and dispose walk
 * the items, recursing into panel sub-items.
 */
package net.melvorix.kagetaka.viewer.option;

import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.TextField;
import java.io.File;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.awt.BorderContainer;
import net.melvorix.kagetaka.awt.BrowseButton;
import net.melvorix.kagetaka.awt.LayoutUtils;
import net.melvorix.kagetaka.awt.QuietPanel;
import net.melvorix.kagetaka.awt.ToolTip;
import net.melvorix.kagetaka.awt.TreeItem;
import net.melvorix.kagetaka.awt.event.KeyFilter;
import net.melvorix.kagetaka.addin.java2.AWTWrapper;
import net.melvorix.kagetaka.util.CharList;

/**
 * オプションダイアログの各ページを表します。
 * それぞれのページには、各オプションを編集するための
 * Component が表示されます。
 */
class OptionPage implements TreeItem
{
	/**
	 * Values in the page bundle that begin with '@' are looked up in this bundle instead.
	 */
	private final static String RESOURCE = "net.melvorix.kagetaka.viewer.option.Resources";
	private final static int MARGIN = 3;

	private final ViewerOption viewerOption;
	private final String resourcePath;
	private final Setter setter;
	private ToolTip toolTip;
	/**
	 * Required. It is the slash-separated tree position and also this page's card name.
	 */
	final String optionPath;
	final String optionTitle;
	/**
	 * StringTokenizer drops empty segments, so "view//color" and "view/color" both give {"view",
	 * "color"}.
	 */
	final String[] optionPaths;
	/**
	 * Pages the dialog nested under this one; returned as this node's tree children.
	 */
	Vector child = new Vector();
	/**
	 * Only items that were built without an exception; the others are printed and left out.
	 */
	private Vector items = new Vector();
	private MainPanel panel;
	private GridBagLayout gbl;
	/**
	 * The largest layoutY among the top-level items, starting at 0, so the filler row at maxY + 1
	 * lies below them all.
	 */
	private int maxY;

	OptionPage(final ViewerOption option, String path, Setter setter)
	{
		viewerOption = option;
		resourcePath = path;
		this.setter = setter;

		if ((optionPath = getResource("kagetaka.option.path")) == null) {
			throw new IllegalArgumentException("kagetaka.option.path not found");
		}
		if ((optionTitle = getResource("kagetaka.option.title")) == null) {
			throw new IllegalArgumentException("kagetaka.option.title not found");
		}
		toolTip = option.getToolTip();

		StringTokenizer st = new StringTokenizer(optionPath, "/");
		Vector v = new Vector();
		while (st.hasMoreTokens()) {
			v.addElement(st.nextToken());
		}
		optionPaths = new String[v.size()];
		v.copyInto(optionPaths);

		// A key that fails to build is reported on standard output and skipped, so one bad item
		// does not stop the page. ClassFormatError is caught on its own because it is an Error,
		// not an Exception.
		String itemList = getResource("kagetaka.option.items");
		if (itemList != null) {
			st = new StringTokenizer(itemList, ",");
			while (st.hasMoreTokens()) {
				String key = st.nextToken().trim();

				try {
					Item item = new Item(key);
					items.addElement(item);
					if (item.layoutY > maxY) {
						maxY = item.layoutY;
					}
				} catch (Exception e) {
					System.out.println(key + ":" + e);
					e.printStackTrace(System.out);
				} catch (ClassFormatError e) {
					System.out.println(key + ":" + e);
					e.printStackTrace(System.out);
				}
			}
		}
		// The panel starts empty; items join it only when attachContainer runs.
		panel = new MainPanel(this, gbl = new GridBagLayout());
	}

	public Image getTreeIcon(boolean opened)
	{
		return null;
	}

	public String getTreeLabel()
	{
		return optionTitle;
	}

	public Vector getTreeItems()
	{
		return child;
	}

	void attachContainer(Container container)
	{
		for (int i = 0; i < items.size(); i++) {
			((Item)items.elementAt(i)).attach(panel, gbl);
		}
		// The empty filler in column 0 at row maxY + 1 has both weights 1.0, so it takes the
		// leftover space rather than spreading the items apart.
		LayoutUtils.addGridBag(panel, new QuietPanel(), gbl, 0, maxY + 1, 1, 1, 1.0, 1.0, GridBagConstraints.BOTH, GridBagConstraints.WEST, new Insets(0, 0, 0, 0));
		container.add(panel, optionPath);
	}

	/**
	 * 各項目をリロードします。
	 */
	void reload()
	{
		for (int i = 0; i < items.size(); i++) {
			((Item)items.elementAt(i)).reload();
		}
	}

	/**
	 * 各項目をリセットします。
	 */
	void reset()
	{
		for (int i = 0; i < items.size(); i++) {
			((Item)items.elementAt(i)).reset();
		}
	}

	/**
	 * すべてのリソースを解放します。
	 */
	void dispose()
	{
		for (int i = 0; i < items.size(); i++) {
			((Item)items.elementAt(i)).dispose();
		}
	}

	/**
	 * リソースを取得する。
	 */
	private String getResource(String key)
	{
		String s = Resource.getMessage(resourcePath, key, null, null);
		// A missing key comes back as null; a found value is trimmed and then resolved for '@'
		// indirection.
		if (s == null) {
			return null;
		}
		return getResourceString(s.trim());
	}

	private String getResourceString(String key)
	{
		// For example, "@label.color" returns the RESOURCE message "label.color"; an empty string
		// or any other text returns unchanged.
		if (key.length() > 0 && key.charAt(0) == '@') {
			return getMessage(key.substring(1));
		}
		return key;
	}

	/**
	 * メッセージリソースを取得する。
	 */
	private String getMessage(String key)
	{
		return Resource.getMessage(RESOURCE, key, null);
	}

	private static class MainPanel extends QuietPanel
	{
		private final OptionPage optionPage;

		private MainPanel(OptionPage optionPage, LayoutManager layout)
		{
			super(layout);
			this.optionPage = optionPage;
		}

		public void paint(Graphics g)
		{
			Dimension size = getSize();
			// The whole area is filled with the background before the children paint, so nothing
			// from earlier paints remains.
			g.setColor(getBackground());
			g.fillRect(0, 0, size.width, size.height);

			paintComponents(g);
		}
	}

	/**
	 * One control is defined by the keys "<key>.type", ".title", ".tips", ".option", ".layout" and
	 * ".width", plus ".items" or ".subtype" for some types.
	 */
	private class Item
	{
		private final String key;
		private final String type;
		private final String title;
		private final String tips;
		private final String option;
		private final int width;
		private final int layoutX;
		private final int layoutY;
		private final int layoutWidth;
		private final int layoutHeight;
		private final double layoutWeightX;
		private final double layoutWeightY;
		private final Component component;
		/**
		 * Type code from getPropertyType, or -1 when the item has no option.
		 */
		private final int optionType;
		/**
		 * Value read at construction time, which reset brings back.
		 */
		private final Object optionDefault;
		private KeyFilter filter;
		private OptionComponent optionComponent;
		/**
		 * What reload and reset set: the Checkbox, TextField or Choice that shows the value, the
		 * values of a combo's Choice, the size field of a font, the items of a panel.
		 */
		private Component control;
		/**
		 * Combo only: stored value strings, matched by index to the Choice entries.
		 */
		private Vector values;
		/**
		 * Font only; restore uses its presence to recognise a font item.
		 */
		private TextField size;
		private Vector subItems = new Vector();

		private Item(String key)
		throws
			ClassNotFoundException,
			InstantiationException,
			IllegalAccessException,
			ClassFormatError
		{
			this.key = key;
			// A missing type makes toLowerCase throw, and the page then skips the item.
			type = getResource(key + ".type").toLowerCase();
			title = getResource(key + ".title");
			tips = getResource(key + ".tips");
			option = getResource(key + ".option");

			// The format is "x,y,width,height,weightX,weightY". Missing ints default to 0, weightX
			// to 1.0 and weightY to 0.0, so "0,2,1,1" gives cell (0,2), size 1x1 and weights 1.0
			// and 0.0.
			String layout = getResource(key + ".layout");
			StringTokenizer st = new StringTokenizer(layout, ",");
			layoutX = st.hasMoreTokens() ? Integer.parseInt(st.nextToken().trim()) : 0;
			layoutY = st.hasMoreTokens() ? Integer.parseInt(st.nextToken().trim()) : 0;
			layoutWidth = st.hasMoreTokens() ? Integer.parseInt(st.nextToken().trim()) : 0;
			layoutHeight = st.hasMoreTokens() ? Integer.parseInt(st.nextToken().trim()) : 0;
			layoutWeightX = st.hasMoreTokens() ? Double.valueOf(st.nextToken().trim()).doubleValue() : 1.0;
			layoutWeightY = st.hasMoreTokens() ? Double.valueOf(st.nextToken().trim()).doubleValue() : 0.0;

			String widthString = getResource(key + ".width");
			// Column count for text fields. When it is above 0, the field gets weight 0.5 rather
			// than 1.0 in its AlignPanel.
			width = (widthString != null ? Integer.parseInt(widthString.trim()) : 0);

			if (option != null) {
				optionType = viewerOption.getPropertyType(option);
				optionDefault = viewerOption.getPropertyObject(option);
			} else {
				optionType = -1;
				optionDefault = null;
			}

			if (type.compareTo("label") == 0) {
				component = new Label(title);
			} else if (type.compareTo("check") == 0) {
				Checkbox c = new Checkbox(title, viewerOption.getPropertyBoolean(option, false));
				c.addItemListener(new ComponentListener(viewerOption, setter, option, optionType));
				component = control = c;
			} else if (type.compareTo("text") == 0) {
				String s = "";
				Component ext = null;
				// Text accepts only codes 2, 3, 4, 5 and 10, read as integer, double, string,
				// string list and CharList. Any other code throws, so the item is dropped.
				switch (optionType) {
				case 2:
					s = String.valueOf(viewerOption.getPropertyInteger(option, 0));
					filter = new KeyFilter(4);
					break;
				case 3:
					s = String.valueOf(viewerOption.getPropertyDouble(option, 0.0));
					filter = new KeyFilter(7);
					break;
				case 4:
					s = viewerOption.getPropertyString(option);
					break;
				case 5:
					s = join(viewerOption.getPropertyStrings(option));
					break;
				case 10:
					CharList cl = viewerOption.getPropertyCharList(option);
					if (cl != null) {
						s = cl.toString();
					}
					break;
				default:
					throw new IllegalArgumentException("invalid type " + type);
				}
				if (s == null) {
					s = "";
				}
				TextField c = new TextField(s, width);
				if (filter != null) {
					filter.attach(c);
				}
				c.addTextListener(new ComponentListener(viewerOption, setter, option, optionType));
				control = c;
				component = new AlignPanel(new Label(title), 0.0, c, width > 0 ? 0.5 : 1.0);
			} else if (type.compareTo("combo") == 0) {
				// Items come in value,label pairs, so "0,@small,1,@large" gives the values
				// {"0","1"} and two resolved labels. A trailing odd token is ignored.
				Vector values = new Vector();
				Choice choice = new Choice();
				String itemList = getResource(key + ".items");
				if (itemList != null) {
					st = new StringTokenizer(itemList, ",");
					while (st.hasMoreTokens()) {
						String value = st.nextToken().trim();
						if (st.hasMoreTokens()) {
							values.addElement(getResourceString(value));
							choice.add(getResourceString(st.nextToken().trim()));
						}
					}
				}
				String s = null;
				switch (optionType) {
				case 2:
					s = String.valueOf(viewerOption.getPropertyInteger(option, 0));
					break;
				case 3:
					s = String.valueOf(viewerOption.getPropertyDouble(option, 0.0));
					break;
				case 4:
					s = viewerOption.getPropertyString(option);
					break;
				}
				// The current value is matched as text, so a double 1.0 matches only "1.0", not
				// "1". With no match, the Choice keeps its default selection.
				if (s != null) {
					int i = values.indexOf(s);
					if (i != -1) {
						choice.select(i);
					}
				}
				choice.addItemListener(new ComponentListener(viewerOption, setter, option, optionType, values));
				control = choice;
				this.values = values;
				AlignPanel c = new AlignPanel(new Label(title), 0.0, choice, 0.5);
				component = c;
			} else if (type.compareTo("font") == 0) {
				Font f = viewerOption.getPropertyFont(option);
				Choice choice = new Choice();
				TextField text = new TextField(f != null ? String.valueOf(f.getSize()) : "", width);

				// Without an AWTWrapper, only the three logical font families are offered.
				AWTWrapper awtw = AWTWrapper.getInstance();
				if (awtw != null) {
					String[] list = awtw.getAvailableFontFamilyNames(Locale.JAPANESE);
					for (int i = 0; i < list.length; i++) {
						choice.add(list[i]);
					}
				} else {
					choice.add("SansSerif");
					choice.add("Serif");
					choice.add("Monospaced");
				}

				if (f != null) {
					choice.select(f.getName());
				}

				filter = new KeyFilter(4);
				filter.attach(text);

				// Each listener is handed the other control, either the size field or the family
				// Choice.
				choice.addItemListener(new ComponentListener(viewerOption, setter, option, optionType, text));
				text.addTextListener(new ComponentListener(viewerOption, setter, option, optionType, choice));
				control = choice;
				size = text;

				AlignPanel c = new AlignPanel(new Label(title), 0.0, choice, 0.0, text, 0.5);
				component = c;
			} else if (type.compareTo("file") == 0 || type.compareTo("directory") == 0) {
				File f = viewerOption.getPropertyFile(option);
				// The path is shown in relative form. BrowseButton gets mode 2 for a file and 1
				// for a directory.
				TextField c1 = new TextField(f != null ? viewerOption.convertCanonicalToRelative(f).getPath() : "", width);
				BrowseButton c2 = new BrowseButton(type.compareTo("file") == 0 ? 2 : 1, c1);
				c1.addTextListener(new ComponentListener(viewerOption, setter, option, optionType));
				control = c1;
				c2.setPathAbsoluter(viewerOption);
				component = new AlignPanel(new Label(title), 0.0, c1, width > 0 ? 0.5 : 1.0, c2, 0.0);
			} else if (type.compareTo("panel") == 0) {
				// Sub-items are built recursively and attached to this panel's own grid at once.
				// Their rows therefore do not affect the page's maxY.
				String subtype = getResource(key + ".subtype").toLowerCase();
				BorderContainer c = null;
				if (subtype.compareTo("label") == 0) {
					c = new BorderContainer(title);
				} else if (subtype.compareTo("check") == 0) {
					Checkbox check = new Checkbox(title, viewerOption.getPropertyBoolean(option, false));
					check.addItemListener(new ComponentListener(viewerOption, setter, option, optionType));
					control = check;
					c = new BorderContainer(check);
				} else {
					throw new IllegalArgumentException("invalid subtype " + subtype);
				}
				GridBagLayout gbl = new GridBagLayout();
				c.setLayout(gbl);

				String itemList = getResource(key + ".items");
				if (itemList != null) {
					StringTokenizer st2 = new StringTokenizer(itemList, ",");
					while (st2.hasMoreTokens()) {
						String subKey = st2.nextToken().trim();

						try {
							Item item = new Item(subKey);
							item.attach(c, gbl);
							subItems.addElement(item);
						} catch (Exception e) {
							System.out.println(subKey + ":" + e);
							e.printStackTrace(System.out);
						}
					}
				}
				component = c;
			} else if (type.compareTo("class") == 0) {
				// The subtype is a class name loaded by reflection through its no-argument
				// constructor. control stays null, and reload and reset delegate to the instance.
				String subtype = getResource(key + ".subtype");
				optionComponent = (OptionComponent)Class.forName(subtype).newInstance();
				optionComponent.initialize(viewerOption, setter, option);
				component = optionComponent.getComponent();
			} else {
				throw new IllegalArgumentException("invalid type " + type);
			}
		}

		private void attach(Container container, GridBagLayout gbl)
		{
			Insets insets = new Insets(MARGIN, MARGIN, MARGIN, MARGIN);

			// Fill follows the weights: 1.0 and 0.0 give HORIZONTAL, both positive give BOTH, and
			// both 0 give NONE.
			int w = GridBagConstraints.NONE;
			if (layoutWeightX > 0 && layoutWeightY > 0) {
				w = GridBagConstraints.BOTH;
			} else if (layoutWeightX > 0) {
				w = GridBagConstraints.HORIZONTAL;
			} else if (layoutWeightY > 0) {
				w = GridBagConstraints.VERTICAL;
			}
			LayoutUtils.addGridBag(container, component, gbl, layoutX, layoutY, layoutWidth, layoutHeight, layoutWeightX, layoutWeightY, w, GridBagConstraints.WEST, insets);

			if (tips != null && toolTip != null) {
				toolTip.attachComponent(component, tips);
			}
		}

		/**
		 * Shows the value in force again and drops the staged change.
		 */
		private void reload()
		{
			// Sub-items are restored before the item's own control.
			for (int i = 0; i < subItems.size(); i++) {
				((Item)subItems.elementAt(i)).reload();
			}
			if (optionComponent != null) {
				optionComponent.reload();
			} else if (option != null) {
				restore(viewerOption.getPropertyObject(option));
			}
		}

		/**
		 * Shows the value read when the page was built again and drops the staged change.
		 */
		private void reset()
		{
			for (int i = 0; i < subItems.size(); i++) {
				((Item)subItems.elementAt(i)).reset();
			}
			if (optionComponent != null) {
				optionComponent.reset();
			} else if (option != null) {
				restore(optionDefault);
			}
		}

		/**
		 * Sets the control to the value the way the constructor does. A TextField tells its
		 * listener, which drops the staged change of a value in force.
		 */
		private void restore(Object value)
		{
			// Checks run in order: Checkbox first, then a non-null size marks a font, and non-null
			// values mark a combo. Labels and class items have no control and only reach the
			// rollback.
			if (control instanceof Checkbox) {
				((Checkbox)control).setState(Boolean.TRUE.equals(value));
			} else if (size != null) {
				if (value != null) {
					((Choice)control).select(((Font)value).getName());
				}
				size.setText(value != null ? String.valueOf(((Font)value).getSize()) : "");
			} else if (values != null) {
				// A null value becomes "null" here and so selects nothing unless a value "null"
				// was listed.
				int i = values.indexOf(String.valueOf(value));
				if (i != -1) {
					((Choice)control).select(i);
				}
			} else if (control instanceof TextField) {
				String s = (value == null) ? "" : value.toString();
				if (value instanceof File) {
					s = viewerOption.convertCanonicalToRelative((File)value).getPath();
				} else if (value instanceof String[]) {
					s = join((String[])value);
				}
				((TextField)control).setText(s);
			}
			// The rollback runs for every item with an option, whatever its control type.
			setter.rollback(option);
		}

		/**
		 * Entries are joined with ", ", so {"a","b"} gives "a, b"; a null list gives "".
		 */
		private String join(String[] list)
		{
			StringBuffer sb = new StringBuffer();
			for (int i = 0; list != null && i < list.length; i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(list[i]);
			}
			return sb.toString();
		}

		private void dispose()
		{
			// The tooltip is detached under the same condition attach used to attach it.
			if (tips != null && toolTip != null) {
				toolTip.detachComponent(component);
			}

			if (optionComponent != null) {
				optionComponent.dispose();
			}
		}
	}
}
