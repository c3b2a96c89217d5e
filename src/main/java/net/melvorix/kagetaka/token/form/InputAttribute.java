/*
 * Stores the attributes of an input tag as typed fields. setAttribute matches each known key
 * exactly and case-sensitively to its own field, and hands any other key to setBaseAttribute; the
 * getters return what was stored. A repeated key overwrites the earlier value, so the last
 * occurrence wins.
 */
package net.melvorix.kagetaka.token.form;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.token.Attribute;
import net.melvorix.kagetaka.token.AttributeConverter;

/**
 * Holds the attributes of an input tag. Strings and numbers stay null until set; the flags
 * default to false.
 */
public class InputAttribute extends Attribute {
    private String attributeType = null;
    private String attributeName = null;
    private String attributeValue = null;
    private boolean attributeChecked = false;
    private boolean attributeDisabled = false;
    private boolean attributeReadonly = false;
    private Integer attributeSize = null;
    private Integer attributeMaxlength = null;
    private String attributeSrc = null;

    /**
     * Protected, so it is made within this package; FormStartToken builds one for an input token
     * when that token's first attribute arrives.
     */
    protected InputAttribute(Content content, int line, int column, Reporter reporter) {
        super(content, line, column, reporter);
    }

    /**
     * Returns true for each key kept here, otherwise the answer of setBaseAttribute. Values are
     * stored as given; only the flag branches lower-case them, and they call toLowerCase, so a
     * null value there throws NullPointerException.
     */
    public boolean setAttribute(String key, String value) throws IllegalArgumentException {
        if (("type").compareTo(key) == 0) {
            attributeType = value;
            return true;
        }
        else if (("name").compareTo(key) == 0) {
            attributeName = value;
            return true;
        }
        else if (("value").compareTo(key) == 0) {
            attributeValue = value;
            return true;
        }
        else if (("checked").compareTo(key) == 0) {
            // As in SelectAttribute, a flag counts only when its value is its own name.
            attributeChecked = (value.toLowerCase().compareTo(key) == 0);
            return true;
        }
        else if (("disabled").compareTo(key) == 0) {
            // disabled="DISABLED" sets true, while disabled="true" or an empty value sets false,
            // and a later false replaces an earlier true.
            attributeDisabled = (value.toLowerCase().compareTo(key) == 0);
            return true;
        }
        else if (("readonly").compareTo(key) == 0) {
            attributeReadonly = (value.toLowerCase().compareTo(key) == 0);
            return true;
        }
        else if (("size").compareTo(key) == 0) {
            // Size and maxlength keep whatever AttributeConverter.convertToInteger returns for the
            // text, and stay null when the key never appears.
            attributeSize = AttributeConverter.convertToInteger(value);
            return true;
        }
        else if (("maxlength").compareTo(key) == 0) {
            attributeMaxlength = AttributeConverter.convertToInteger(value);
            return true;
        }
        else if (("src").compareTo(key) == 0) {
            attributeSrc = value;
            return true;
        }
        return setBaseAttribute(key, value);
    }

    public String getType() {
        return attributeType;
    }

    public String getName() {
        return attributeName;
    }

    public String getValue() {
        return attributeValue;
    }

    public boolean getChecked() {
        return attributeChecked;
    }

    public boolean getDisabled() {
        return attributeDisabled;
    }

    public boolean getReadonly() {
        return attributeReadonly;
    }

    public Integer getSize() {
        return attributeSize;
    }

    public Integer getMaxlength() {
        return attributeMaxlength;
    }

    public String getSrc() {
        return attributeSrc;
    }
}
