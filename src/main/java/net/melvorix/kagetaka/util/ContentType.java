package net.melvorix.kagetaka.util;

import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.Hashtable;

/**
 * A MIME type: lower-case type and subtype plus parameters.
 */
public class ContentType
{
    /** The type of content whose type cannot be told: content/unknown. */
    public static final ContentType CT_CONTENT_UNKNOWN = new ContentType("content", "unknown");

    private String type;
    private String subType;
    private Hashtable parameters;

    public ContentType(String type, String subType)
    {
        this.type = type.toLowerCase();
        this.subType = subType.toLowerCase();
        this.parameters = new Hashtable();
    }

    /**
     * Parses "type/subtype; name=value ...", e.g. <code>text/html; charset="Shift_JIS"</code>.
     * A value without '/' or with an empty type or subtype throws ParseException.
     */
    public ContentType(String contentType) throws ParseException
    {
        ContentHeaderParser.Data data = ContentHeaderParser.parse(contentType);
        int slash = data.value.indexOf('/');
        if (slash <= 0 || slash == data.value.length() - 1) {
            throw new ParseException("no type/subtype: " + contentType, slash < 0 ? 0 : slash);
        }
        this.type = data.value.substring(0, slash).trim().toLowerCase();
        this.subType = data.value.substring(slash + 1).trim().toLowerCase();
        this.parameters = data.parameters;
    }

    /**
     * The given type, or, when it is null, the type guessed from the URL's file name;
     * CT_CONTENT_UNKNOWN when the name tells nothing.
     */
    public static ContentType valueOf(String contentType, URL url) throws ParseException
    {
        if (contentType == null && url != null) {
            contentType = URLConnection.guessContentTypeFromName(url.getPath());
        }
        if (contentType == null) {
            return CT_CONTENT_UNKNOWN;
        }
        return new ContentType(contentType);
    }

    public String getType()
    {
        return type;
    }

    public String getSubType()
    {
        return subType;
    }

    /**
     * The value of the named parameter (name in any case), or null.
     */
    public String getParameter(String name)
    {
        return (String)parameters.get(name.toLowerCase());
    }

    /** "type/subtype", without parameters. */
    public String toString()
    {
        return type + "/" + subType;
    }
}
