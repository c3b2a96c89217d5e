/*
 * Holds the attributes of a form tag. setAttribute matches each key exactly and case-sensitively
 * against seven names, stores the raw string in the matching field and answers true. Any other key
 * goes to setBaseAttribute in the base class, whose result is returned. The getters return the
 * stored strings, or null for attributes never set.
 */
package net.melvorix.kagetaka.token.form;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.token.Attribute;

public class FormAttribute extends Attribute {
    /**
     * Every field stays null until its key is seen; a repeated key overwrites the earlier value,
     * so the last occurrence wins.
     */
    private String attributeAction = null;
    private String attributeMethod = null;
    private String attributeEnctype = null;
    private String attributeAcceptCharset = null;
    private String attributeAccept = null;
    private String attributeName = null;
    private String attributeTarget = null;

    protected FormAttribute(Content content, int line, int column, Reporter reporter) {
        super(content, line, column, reporter);
    }

    public boolean setAttribute(String key, String value) throws IllegalArgumentException {
        // The key must be non-null, since compareTo on a null argument throws
        // NullPointerException. Matching is exact, so "ACTION" is not recognized here and falls
        // through to the base class.
        if (("action").compareTo(key) == 0) {
            attributeAction = value;
            return true;
        } 
        else if (("method").compareTo(key) == 0) {
            attributeMethod = value;
            return true;
        } 
        else if (("enctype").compareTo(key) == 0) {
            attributeEnctype = value;
            return true;
        } 
        else if (("accept-charset").compareTo(key) == 0) {
            attributeAcceptCharset = value;
            return true;
        } 
        else if (("accept").compareTo(key) == 0) {
            attributeAccept = value;
            return true;
        } 
        else if (("name").compareTo(key) == 0) {
            attributeName = value;
            return true;
        } 
        else if (("target").compareTo(key) == 0) {
            attributeTarget = value;
            return true;
        } 
        return setBaseAttribute(key, value);
    }

    public String getAction() {
        return attributeAction;
    }

    public String getMethod() {
        return attributeMethod;
    }

    public String getEnctype() {
        return attributeEnctype;
    }

    public String getAcceptCharset() {
        return attributeAcceptCharset;
    }

    public String getAccept() {
        return attributeAccept;
    }

    public String getName() {
        return attributeName;
    }

    public String getTarget() {
        return attributeTarget;
    }
}
