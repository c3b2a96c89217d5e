/*
 * Gathers themes from built-in resource names and from user and system directories, and keeps one
 * loaded current theme chosen by the theme.key option. The constructor runs refresh before
 * initTheme, because initTheme searches the list that refresh fills and falls back to its first
 * entry. An option listener watches batch changes for theme.key, switches themes when the key
 * differs, and notifies registered ThemeListeners.
 */
package net.melvorix.kagetaka.viewer.theme;

import java.io.File;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import net.melvorix.kagetaka.Debug;
import net.melvorix.kagetaka.Resource;
import net.melvorix.kagetaka.viewer.option.InvalidValueException;
import net.melvorix.kagetaka.viewer.option.OptionListener;
import net.melvorix.kagetaka.viewer.option.ViewerController;
import net.melvorix.kagetaka.viewer.option.ViewerOption;

public class ThemeManager
{
	private static final String RESOURCE = "net.melvorix.kagetaka.viewer.theme.Resources";
	private static final String BASE_PATH = "net/melvorix/kagetaka/viewer/theme/themes/";
	private static final String EXTENSION = ".kth";
	private ViewerOption option;
	private Vector themes = new Vector();
	private Theme theme;
	private Vector listeners = new Vector();

	public ThemeManager(ViewerOption option)
	{
		this.option = option;
		this.refresh();
		this.initTheme(option.getPropertyString("theme.key"));
		option.addListener(new OptionListener()
		{

			public void propertyChange(ViewerOption option, String key, Object oldValue, Object newValue)
				throws InvalidValueException
			{
			}

			public void propertiesChanged(ViewerOption option, ViewerController c, Enumeration list)
			{
				while(list.hasMoreElements())
				{
					String key = (String)list.nextElement();
					if(key.compareTo("theme.key") == 0)
					{
						String themeKey = option.getPropertyString("theme.key");
						// An unchanged key skips reloading and notification; returning here also
						// stops the scan of any remaining changed keys.
						if(themeKey.compareTo(theme.getKey()) == 0) return;
						initTheme(themeKey);
						if(listeners.size() > 0)
						{
							for(int i = 0; i < listeners.size(); i++)
								((ThemeListener)listeners.elementAt(i)).themeChanged(theme);
						}
						return;
					}
				}
			}
		});
	}

	private void initTheme(String key)
	{
		Theme theme = getTheme(key);
		// An unknown key falls back to the first listed theme, so at least one theme must have
		// been found.
		if(theme == null) theme = (Theme)themes.elementAt(0);
		try
		{
			theme.load();
		}catch(InvalidThemeException e)
		{
			Debug.out.println(e);
		}
		// A failed load is only logged; the theme still becomes current.
		this.theme = theme;
	}

	public synchronized void refresh()
	{
		// The list is rebuilt from scratch, but the current theme object is left in place.
		themes.removeAllElements();

		// built-in themes
		String list = Resource.getMessage(RESOURCE, "themes.list", null);
		StringTokenizer st = new StringTokenizer(list, ",");
		while(st.hasMoreTokens())
		{
			try
			{
				// Each comma-separated name is joined to BASE_PATH, so "dark" becomes
				// net/melvorix/kagetaka/viewer/theme/themes/dark, with 0 marking built-ins.
				themes.addElement(new Theme(BASE_PATH+st.nextToken(), 0));
			}catch(InvalidThemeException e)
			{
				Debug.out.println(e);
			}
		}

		// user/system themes
		File[] lists = { option.getPropertyFile("theme.user.path"), option.getPropertyFile("theme.system.path") };
		for(int i = 0; i < lists.length; i++)
		{
			if(lists[i] == null) continue;
			if(!lists[i].exists()) continue;
			if(!lists[i].isDirectory()) continue;
			if(!lists[i].canRead()) continue;
			String[] files = lists[i].list();
			if(files == null) continue;
			for(int j = 0; j < files.length; j++)
			{
				File file = new File(lists[i], files[j]);
				// Names ending in .kth in any case, such as "Blue.KTH", are kept, as is every
				// subdirectory.
				if(files[j].toLowerCase().endsWith(EXTENSION) == false && file.isDirectory() == false) continue;
				try
				{
					themes.addElement(new Theme(file, i == 0 ? 1 : 2));
				}catch(InvalidThemeException e)
				{
					Debug.out.println(e);
				}
			}
		}
	}

	public synchronized Theme getTheme()
	{
		return theme;
	}

	public synchronized Theme getTheme(String key)
	{
		for(int i = 0; i < themes.size(); i++)
		{
			Theme theme = (Theme)themes.elementAt(i);
			// The first match in list order wins, so a built-in shadows a same-key user theme.
			if(theme.getKey().compareTo(key) == 0) return theme;
		}
		return null;
	}

	public synchronized Theme[] getThemes()
	{
		Theme[] ts = new Theme[themes.size()];
		// The caller gets a new array, so changes to it leave the list untouched.
		themes.copyInto(ts);
		return ts;
	}

	public void addListener(ThemeListener l)
	{
		// Duplicates are not checked, so adding a listener twice notifies it twice.
		listeners.addElement(l);
	}

	public void removeListener(ThemeListener l)
	{
		listeners.removeElement(l);
	}
}
