package net.melvorix.kagetaka.viewer.theme;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.melvorix.kagetaka.awt.ImageButton;

/**
 * A theme: a folder holding "theme.properties" and the images it names. Built-in themes are
 * folders on the class path; user and system themes are directories or ".kth" files (zip archives
 * of such a folder). The properties give "key" and "name", colours as "#rrggbb", fonts as
 * "Name-STYLE-size" and images as file names in the folder.
 */
public class Theme
{
	private static final String PROPERTIES = "theme.properties";
	private String path;
	private File file;
	private Properties properties = new Properties();
	private Hashtable images = new Hashtable();

	/**
	 * A built-in theme; path is the folder's resource path ("net/.../themes/default"). source
	 * tells where ThemeManager found it (0 built-in, 1 user path, 2 system path).
	 */
	public Theme(String path, int source)
		throws InvalidThemeException
	{
		this.path = path;
		init();
	}

	/**
	 * A user or system theme: a directory or a ".kth" archive.
	 */
	public Theme(File file, int source)
		throws InvalidThemeException
	{
		this.file = file;
		init();
	}

	public String getKey()
	{
		return properties.getProperty("key");
	}

	public String getName()
	{
		return properties.getProperty("name", getKey());
	}

	/**
	 * Reads every image the properties name, so later lookups need no I/O.
	 */
	public synchronized void load()
		throws InvalidThemeException
	{
		if (images.size() > 0) return;
		for (Enumeration e = properties.propertyNames(); e.hasMoreElements();)
		{
			String key = (String)e.nextElement();
			String name = properties.getProperty(key).toLowerCase();
			if (!name.endsWith(".png") && !name.endsWith(".gif") && !name.endsWith(".jpg")) continue;
			images.put(key, read(properties.getProperty(key)));
		}
	}

	/**
	 * The image of the key, or null when the theme has none.
	 */
	public synchronized Image getImage(String key, Toolkit tk)
	{
		Object image = images.get(key);
		if (image instanceof byte[]) images.put(key, image = tk.createImage((byte[])image));
		return (Image)image;
	}

	/**
	 * A button drawn with the image of the key, or null when the theme has none.
	 */
	public ImageButton getImageButton(String key, Toolkit tk)
	{
		Image image = getImage(key, tk);
		if (image == null) return null;
		return new ImageButton(false, image, image, image, image, null, null, null, null);
	}

	public Color getColor(String key)
	{
		String value = properties.getProperty(key);
		if (value == null) return null;
		try
		{
			return Color.decode(value.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public Font getFont(String key)
	{
		String value = properties.getProperty(key);
		return value != null ? Font.decode(value.trim()) : null;
	}

	private void init()
		throws InvalidThemeException
	{
		try
		{
			properties.load(new InputStreamReader(new ByteArrayInputStream(read(PROPERTIES)), "UTF-8"));
		}
		catch (IOException e)
		{
			throw new InvalidThemeException(getPath() + ": " + e);
		}
		if (getKey() == null) throw new InvalidThemeException(getPath() + ": no key");
	}

	private String getPath()
	{
		return file != null ? file.getPath() : path;
	}

	private byte[] read(String name)
		throws InvalidThemeException
	{
		InputStream is = null;
		ZipFile zip = null;
		try
		{
			if (file == null) is = Theme.class.getClassLoader().getResourceAsStream(path + "/" + name); else
			if (file.isDirectory()) is = new FileInputStream(new File(file, name)); else
			{
				zip = new ZipFile(file);
				ZipEntry entry = zip.getEntry(name);
				if (entry != null) is = zip.getInputStream(entry);
			}
			if (is == null) throw new IOException("not found");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = is.read(buffer)) != -1;) baos.write(buffer, 0, n);
			return baos.toByteArray();
		}
		catch (IOException e)
		{
			throw new InvalidThemeException(getPath() + "/" + name + ": " + e);
		}
		finally
		{
			try
			{
				if (is != null) is.close();
				if (zip != null) zip.close();
			}
			catch (IOException e)
			{
			}
		}
	}
}
