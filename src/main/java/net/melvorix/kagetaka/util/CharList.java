package net.melvorix.kagetaka.util;

/**
 * A set of characters kept as the string it was given, e.g. the option lists of characters that
 * may not begin or end a column.
 */
public class CharList
{
    /** Small kana (sokuon and youon) that are drawn shifted in a vertical column. */
    public static final CharList SOKUYOU = new CharList(
        "\u3041\u3043\u3045\u3047\u3049\u3063\u3083\u3085\u3087\u308e\u3095\u3096"
        + "\u30a1\u30a3\u30a5\u30a7\u30a9\u30c3\u30e3\u30e5\u30e7\u30ee\u30f5\u30f6"
        + "\u31f0\u31f1\u31f2\u31f3\u31f4\u31f5\u31f6\u31f7\u31f8\u31f9\u31fa\u31fb\u31fc\u31fd\u31fe\u31ff"
        + "\uff67\uff68\uff69\uff6a\uff6b\uff6c\uff6d\uff6e\uff6f");

    private String chars;

    public CharList(String chars)
    {
        this.chars = chars;
    }

    public boolean contains(char c)
    {
        return chars.indexOf(c) >= 0;
    }

    /** The characters as given, so that the list can be stored and read back. */
    public String toString()
    {
        return chars;
    }
}
