/*
 * Looks up localized message strings and binary or image data through a static facade backed by
 * resource bundles. Each lookup goes to an Entry for a bundle path, created once and cached; a
 * missing key falls back along that entry's chain of parent bundles and finally to text built from
 * the key itself. Binary lookups first resolve the key to a resource path through the same message
 * lookup, then load the bytes once per path into a shared cache. The static initializer builds the
 * locale suffix list and the base entry before any lookup can run.
 */
package net.melvorix.kagetaka;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import net.melvorix.kagetaka.util.Environment;

public final class Resource {


	private static final int BUFFER_SIZE = 16384;
	private static final String RESOURCE        = "net.melvorix.kagetaka.Resources";
	private static final String BUILD_RESOURCE  = "net.melvorix.kagetaka.Build";

	/**
	 * Class-name suffixes tried in applet mode, most specific locale first and ending with the
	 * empty suffix; null outside applet mode.
	 */
	private static String[] localeList;
	/**
	 * Entry for the default bundle, used by every overload that takes no path.
	 */
	private static Entry base;
	/**
	 * Maps a bundle path to its Entry so each bundle is loaded once.
	 */
	private static Hashtable entryCache;
	/**
	 * Maps a resolved resource path to its Bytes, so data (or a failed load, left as null) is read
	 * once per path.
	 */
	private static Hashtable bytesCache;

	private Resource() {}

	public static String getMessage(String key, Object[] args) {
		return base.getMessage(key, args, false, null);
	}

	public static String getMessage(String key, Object[] args, String def) {
		return base.getMessage(key, args, true, def);
	}

	public static String getMessage(String path, String key, Object[] args) {
		return getEntry(path).getMessage(key, args, false, null);
	}

	public static String getMessage(
		String path, String key, Object[] args, String def) {
		return getEntry(path).getMessage(key, args, true, def);
	}

	public static byte[] getBinaryResource(String key) {
		return base.getBinaryResource(key);
	}

	public static byte[] getBinaryResource(String path, String key) {
		return getEntry(path).getBinaryResource(key);
	}

	public static Image getImageResource(String key, Toolkit tk) {
		return base.getImageResource(key, tk);
	}

	public static Image getImageResource(String path, String key, Toolkit tk) {
		return getEntry(path).getImageResource(key, tk);
	}

	/**
	 * The check and the put are two separate Hashtable calls, so a first-time path always gets an
	 * entry, created here on demand.
	 */
	private static Entry getEntry(String path) {
		Entry entry = (Entry)entryCache.get(path);
		if (entry == null) {
			entryCache.put(path, entry = new Entry(path));
		}
		return entry;
	}

	private static InputStream getInputStream(String path) {

		try {

			// The class is loaded once and kept in resourceClass; its loader is used first so
			// resources are found where this class was loaded from.
			ClassLoader cl =
				(resourceClass == null ?
					(resourceClass = loadClass(
						"net.melvorix.kagetaka.Resource")) : resourceClass).
					getClassLoader();

			if (cl != null)
				return cl.getResourceAsStream(path);

		}
		catch (SecurityException e) {
		}

		// Reached when the class loader is null or access was refused; returns null if the
		// resource cannot be found at all.
		try {
			return ClassLoader.getSystemResourceAsStream(path);
		}
		catch (SecurityException e) {
		}
		return null;

	}

	/**
	 * Builds the fallback when no bundle has the key: with assign, the caller's default, formatted
	 * only when both it and args are non-null; otherwise the key itself.
	 */
	private static String convertMessage(
		String key, Object[] args, boolean assign, String def) {

		if (assign) {
			return def == null || args == null ?
				def : MessageFormat.format(def, args);

		}

		// Without a default the key is echoed, with each argument appended after a comma, e.g. key
		// "a" and args {1, 2} give "a, 1, 2".
		if (args == null) return key;

		StringBuffer sb = new StringBuffer();
		sb.append(key);
		for (int i = 0; i < args.length; i++) {
			sb.append(", ");
			sb.append(args[i]);
		}
		return sb.toString();

	}

	static Class resourceClass;

	/**
	 * A missing class is rethrown as an Error, so callers need no checked exception handling.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	static {

		// Only applet mode loads bundle classes by name, which needs the explicit suffix list;
		// otherwise ResourceBundle.getBundle does the locale search.
		if (Environment.isApplet) {


			Vector v = new Vector();
			Locale locale = Locale.getDefault();
			String variant = locale.getVariant();
			String language = locale.getLanguage();
			String country = locale.getCountry();

			if (variant != null && variant.length() > 0) {
				v.addElement("_" + language +
								"_" + country +
								"_" + variant);
			}

			if (country != null && country.length() > 0) {
				v.addElement("_" + language +
								"_" + country);
			}

			// Japanese never gets a language-only suffix, so for "ja" with no country the list is
			// just the empty suffix.
			if (language != null && language.length() > 0 &&
				language.compareTo("ja") != 0
				) {
				v.addElement("_" + language);
			}

			v.addElement("");

			localeList = new String[v.size()];
			v.copyInto(localeList);

		}
		else {


			localeList = null;

		}

		entryCache = new Hashtable();
		bytesCache = new Hashtable();
		// The base entry is also cached under its own path, so a lookup by that path reuses it.
		base = new Entry(RESOURCE);
		entryCache.put(RESOURCE, base);

	}

	private static final class Entry {

		private ResourceBundle messageResource;
		private Hashtable messageFormat = new Hashtable();
		private Entry parent;
		private String locale;

		/**
		 * In applet mode the first suffix whose class loads becomes this entry's bundle, and every
		 * later one that loads is chained behind it as a fallback; any failure is logged and
		 * skipped.
		 */
		private Entry(String path) {

			ResourceBundle r = null;

			if (Environment.isApplet) {

				int i = 0;
				// these resources only try the base class without a locale suffix
				if (path.startsWith("net.melvorix.kagetaka.util.") ||
					path.startsWith("net.melvorix.kagetaka.addin.java2.") ||
					path.compareTo(BUILD_RESOURCE) == 0) {
					i = localeList.length - 1;
				}

				for (; i < localeList.length; i++) {
					String className = path + localeList[i];
					try {
						if (r == null) {
							r = (ResourceBundle)Class.forName(className).newInstance();
						}
						else {
							addEntry(className, localeList[i]);
						}
					}
					catch (Throwable e) {
						Debug.out.println("Can not create message resource class `" +
							className + "' (" + e + ")");
					}
				}

			}

			// Also covers applet mode when no suffixed class loaded; if this fails too the bundle
			// stays null and every lookup falls through to parent or fallback.
			if (r == null) {
				try {
					r = ResourceBundle.getBundle(path);
				}
				catch (MissingResourceException e) {
					Debug.out.println("Can not load message resource file `" +
						path + "' (" + e + ")");
				}
			}
			messageResource = r;
		}

		/**
		 * Builds a chained fallback entry; a malformed class file is reported as
		 * ClassNotFoundException so the caller's catch handles both alike.
		 */
		private Entry(String className, String locale)
			throws  Exception, ClassNotFoundException {

			try {
				this.messageResource =
					(ResourceBundle)Class.forName(className).newInstance();
			}
			catch (ClassFormatError e) {
				throw new ClassNotFoundException(e.toString());
			}

			this.locale = locale;

		}

		/**
		 * Appends at the end of the chain, so fallbacks keep the order of the locale list.
		 */
		private void addEntry(String className, String locale) throws
			Exception, ClassNotFoundException {

			if (parent == null) {
				parent = new Entry(className, locale);
			}
			else {
				parent.addEntry(className, locale);
			}

		}

		/**
		 * A key missing here, or a null bundle, moves the search to the parent; the fallback text
		 * is used only when the chain ends.
		 */
		private String getMessage(
			String key, Object[] args, boolean assign, String def) {

			try {
				if (messageResource != null) {

					if (args == null) {
						return messageResource.getString(key);
					}

					// Formatters are cached per key, so the pattern is parsed once per entry.
					MessageFormat mf = (MessageFormat)messageFormat.get(key);
					if (mf == null) {
						messageFormat.put(
							key, mf = new MessageFormat(
								messageResource.getString(key)));
					}

					return mf.format(args);
				}
			}
			catch (MissingResourceException e) {
			}

			if (parent != null) {
				return parent.getMessage(key, args, assign, def);
			}

			return convertMessage(key, args, assign, def);

		}

		private byte[] getBinaryResource(String key) {

			// The key maps to a resource path; assign with a null default makes an unknown key
			// yield null instead of the key text.
			String path = getMessage(key, null, true, null);
			if (path == null) return null;

			Bytes bytes = (Bytes)bytesCache.get(path);
			if (bytes == null) {
				bytesCache.put(path, bytes = new Bytes(path));
			}

			return bytes.data;

		}

		private Image getImageResource(String key, Toolkit tk) {
			byte[] data = getBinaryResource(key);
			// Returns null when the bytes could not be loaded.
			return data == null ? null : tk.createImage(data);
		}

	}

	private static final class Bytes {

		private byte[] data;

		/**
		 * In applet mode the data comes from the "data" object of the class named by the path
		 * without its extension; only if that fails is the file read as a stream.
		 */
		private Bytes(String path) {

			if (Environment.isApplet) {


				ResourceBundle r = null;
				String className = path;
				int dotIndex = path.lastIndexOf('.');

				// For example "img/logo.gif" gives class name "img/logo"; a path with no dot is
				// used whole.
				if (dotIndex != -1) {
					className = path.substring(0, dotIndex);
				}

				try {
					r = (ResourceBundle)Class.forName(className).newInstance();
					data = (byte[])r.getObject("data");
					return;
				}
				catch (MissingResourceException e) {
					Debug.out.println(
						"Can not get binary resource from class `" +
							className + "' (" + e + ")");
				}
				catch (Throwable e) {
					Debug.out.println(
						"Can not create binary resource class `" +
							className + "' (" + e + ")");
				}
			}



			InputStream is = null;
			ByteArrayOutputStream baos = null;

			try {

				is = getInputStream(path);

				// A resource that cannot be found leaves data null, and that result is cached by
				// the caller.
				if (is != null) {

					baos = new ByteArrayOutputStream(BUFFER_SIZE);

					byte[] buffer = new byte[BUFFER_SIZE];
					int length = 0;
					// Reads until end of stream in chunks of BUFFER_SIZE, so files of any length
					// are collected whole.
					while ((length = is.read(buffer, 0, BUFFER_SIZE)) != - 1) {
						baos.write(buffer, 0, length);
					}
					baos.flush();

					data = baos.toByteArray();

				}

			}
			catch (IOException e) {
				Debug.out.println("Can not load binary resource file `" +
					path + "' (" + e + ")");
			}
			finally {
				if (is != null) {
					try { is.close(); } catch(IOException e) {}
				}
				if (baos != null) {
					try { baos.close(); } catch(IOException e) {}
				}
			}

		}

	}


}
