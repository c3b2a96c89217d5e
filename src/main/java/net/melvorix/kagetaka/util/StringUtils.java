package net.melvorix.kagetaka.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Helpers for URL strings.
 */
public final class StringUtils
{
    private StringUtils()
    {
    }

    /**
     * The last segment of the URL's path, without query: "http://h/a/b.html?x" gives "b.html".
     * A path ending in '/' gives the host, or the whole URL when there is no host.
     */
    public static String getFile(URL url)
    {
        String path = url.getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.length() == 0) {
            name = url.getHost();
            if (name == null || name.length() == 0) {
                name = url.toString();
            }
        }
        return name;
    }

    /**
     * A string typed by the user as a URL. A string that names no known protocol is taken as a
     * local file path, made absolute: "/tmp/a.html" gives "file:/tmp/a.html". When no such file
     * exists either, the URL's own MalformedURLException is thrown.
     */
    public static URL toURL(String path) throws MalformedURLException
    {
        try {
            URL url = new URL(path);
            // A one-letter protocol is a Windows drive letter, not a scheme.
            if (url.getProtocol().length() > 1) {
                return url;
            }
        }
        catch (MalformedURLException e) {
            if (!new File(path).exists()) {
                throw e;
            }
        }
        return new File(path).getAbsoluteFile().toURI().toURL();
    }

    /**
     * Whether the two URLs name the same resource, comparing everything but the fragment.
     */
    public static boolean sameFile(URL a, URL b)
    {
        return withoutRef(a).equals(withoutRef(b));
    }

    private static String withoutRef(URL url)
    {
        String s = url.toString();
        int i = s.indexOf('#');
        return i < 0 ? s : s.substring(0, i);
    }
}
