/*
 * Stores the attributes of a textarea tag. setAttribute matches each known key exactly and
 * case-sensitively to its own field and passes any other key to setBaseAttribute; the getters hand
 * back the stored values. A later value for the same key replaces the earlier one.
 */
package net.melvorix.kagetaka.token.form;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.token.Attribute;
import net.melvorix.kagetaka.token.AttributeConverter;

/**
 * Holds the attributes of a textarea tag. Name, rows, cols and wrap stay null until set.
 */
public class TextareaAttribute extends Attribute {
    private String attributeName = null;
    private Integer attributeRows = null;
    private Integer attributeCols = null;
    private boolean attributeDisabled = false;
    private boolean attributeReadonly = false;
    private String attributeWrap = null;

    /**
     * FormStartToken creates one for a textarea token when that token's first attribute is set.
     */
    protected TextareaAttribute(Content content, int line, int column, Reporter reporter) {
        super(content, line, column, reporter);
    }

    public boolean setAttribute(String key, String value) throws IllegalArgumentException {
        if (("name").compareTo(key) == 0) {
            attributeName = value;
            return true;
        }
        else if (("rows").compareTo(key) == 0) {
            // Rows and cols hold whatever AttributeConverter.convertToInteger gives for the text.
            attributeRows = AttributeConverter.convertToInteger(value);
            return true;
        }
        else if (("cols").compareTo(key) == 0) {
            attributeCols = AttributeConverter.convertToInteger(value);
            return true;
        }
        else if (("disabled").compareTo(key) == 0) {
            // The flag is true only for a value equal to the key apart from case, so
            // readonly="READONLY" gives true and readonly="yes" gives false; a null value throws
            // NullPointerException at toLowerCase.
            attributeDisabled = (value.toLowerCase().compareTo(key) == 0);
            return true;
        }
        else if (("readonly").compareTo(key) == 0) {
            attributeReadonly = (value.toLowerCase().compareTo(key) == 0);
            return true;
        }
        else if (("wrap").compareTo(key) == 0) {
            // Not HTML 4, but the usual way to ask for wrapping ("soft", "hard", "off").
            attributeWrap = value;
            return true;
        }
        // Keys not handled here return the base class's answer.
        return setBaseAttribute(key, value);
    }

    public String getName() {
        return attributeName;
    }

    public Integer getRows() {
        return attributeRows;
    }

    public Integer getCols() {
        return attributeCols;
    }

    public boolean getDisabled() {
        return attributeDisabled;
    }

    public boolean getReadonly() {
        return attributeReadonly;
    }

    public String getWrap() {
        return attributeWrap;
    }
}
