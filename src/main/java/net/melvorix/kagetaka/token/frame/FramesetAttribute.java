/*
 * Holds a frameset's cols and rows, each parsed by AttributeConverter.convertToMultiLengthList
 * into a Value array; other keys go to setBaseAttribute.
 */
package net.melvorix.kagetaka.token.frame;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.token.Attribute;
import net.melvorix.kagetaka.token.AttributeConverter;
import net.melvorix.kagetaka.token.Value;

public class FramesetAttribute extends Attribute {
    /**
     * Both stay null until their key is seen, and a later occurrence replaces the whole array
     * rather than appending to it.
     */
    private Value[] attributeCols = null;
    private Value[] attributeRows = null;

    protected FramesetAttribute(Content content, int line, int column, Reporter reporter) {
        super(content, line, column, reporter);
    }

    public boolean setAttribute(String key, String value) throws IllegalArgumentException {
        // Keys match exactly, so "COLS" is not taken here.
        if (("cols").compareTo(key) == 0) {
            attributeCols = AttributeConverter.convertToMultiLengthList(value);
            return true;
        }
        else if (("rows").compareTo(key) == 0) {
            attributeRows = AttributeConverter.convertToMultiLengthList(value);
            return true;
        }
        return setBaseAttribute(key, value);
    }

    public Value[] getCols() {
        return attributeCols;
    }

    public Value[] getRows() {
        return attributeRows;
    }
}
