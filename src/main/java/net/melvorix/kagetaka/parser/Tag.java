/*
 * Holds one unit cut out by TagReader: its kind, its start position and, depending on the kind, an
 * element name, an attribute table, end and empty flags, raw text or inner text. Fields start as
 * null or false, and TagReader fills them through the package-private setters. Public callers can
 * only read them, except through setElement, which fills in an omitted name.
 */
package net.melvorix.kagetaka.parser;

import java.util.Hashtable;

/**
 * {@link TagReader}が読み出すSGMLタグ単位のデータ。<br>
 * 種類（{@link #getType()}）は次のとおり。
 * <ul>
 *  <li>0: <code>&lt;%...%&gt;</code></li>
 *  <li>1: 要素の開始タグ、終了タグ</li>
 *  <li>2: テキスト</li>
 *  <li>3: <code>&lt;!...&gt;</code></li>
 *  <li>4: コメント <code>&lt;!--...--&gt;</code></li>
 *  <li>5: <code>&lt;?...?&gt;</code></li>
 * </ul>
 * 要素名と属性名は大文字にそろえます（種類1）。
 * <code>&lt;?xml ...?&gt;</code>の名前と属性は書かれたままです（種類5）。
 */
public class Tag {
    private int type;
    private int lineNumber;
    private int columnNumber;
    /**
     * Stays null when the markup gives no name, as in <> or </>, until setElement supplies one.
     */
    private String element = null;
    /**
     * Stays null unless TagReader sets it, which happens only for kinds 1 and 5; an attribute-less
     * tag of those kinds gets an empty table.
     */
    private Hashtable attribute = null;
    private boolean endTag = false;
    private boolean empty = false;
    private String text = null;
    /**
     * Set for kinds 0, 3, 4 and 5. TagReader trims it for 3, 4 and 5 but keeps kind 0 exactly as
     * written.
     */
    private String innerText = null;

    Tag(int type, int line, int column) {
        this.type = type;
        this.lineNumber = line;
        this.columnNumber = column;
    }

    /** タグの種類を返します。 */
    public int getType() { return type; }

    /** タグの始まる行番号（1から）を返します。 */
    public int getLineNumber() { return lineNumber; }

    /** タグの始まる桁番号（1から、全角文字は2桁）を返します。 */
    public int getColumnNumber() { return columnNumber; }

    /**
     * 要素名を返します。<code>&lt;&gt;</code>や<code>&lt;/&gt;</code>
     * のように名前が省略されていれば<code>null</code>。
     */
    public String getElement() { return element; }

    /** 省略された要素名を補います。 */
    public void setElement(String element) { this.element = element; }

    /**
     * 属性名をキー、属性値（文字参照は置換済み）を値とする表を返します。
     * 値のない属性（<code>checked</code>など）は、属性名がそのまま値になります。
     * 属性がなければ空の表。種類0、2、3、4では<code>null</code>。
     */
    public Hashtable getAttribute() { return attribute; }

    /** 終了タグなら<code>true</code>。 */
    public boolean isEndTag() { return endTag; }

    /** <code>&lt;br/&gt;</code>のような空要素タグなら<code>true</code>。 */
    public boolean isEmpty() { return empty; }

    /** テキスト（種類2）を書かれたままで返します。他の種類では<code>null</code>。 */
    public String getText() { return text; }

    /**
     * 区切り記号の内側を返します。<code>&lt;!R&gt;</code>なら<code>"R"</code>、
     * コメントなら前後の空白を除いた本文。テキストでは<code>null</code>。
     */
    public String getInnerText() { return innerText; }

    void setAttribute(Hashtable attribute) { this.attribute = attribute; }

    void setEndTag(boolean endTag) { this.endTag = endTag; }

    void setEmpty(boolean empty) { this.empty = empty; }

    void setText(String text) { this.text = text; }

    void setInnerText(String innerText) { this.innerText = innerText; }
}
