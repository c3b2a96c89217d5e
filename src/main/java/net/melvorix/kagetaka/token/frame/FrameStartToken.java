/*
 * Start token for frame tags, identified by type code. Its hooks decide which attribute holder to
 * build, which parent to imply when a frame tag appears out of place, what end token closes it,
 * which child types it accepts, and what to tell the render's FrameManager when drawn.
 */
package net.melvorix.kagetaka.token.frame;

import net.melvorix.kagetaka.addin.FrameManager;
import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Render;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.token.Attribute;
import net.melvorix.kagetaka.token.EndToken;
import net.melvorix.kagetaka.token.StartToken;
import net.melvorix.kagetaka.token.Token;

public class FrameStartToken extends StartToken {
    public FrameStartToken(Content content,
                           int line, int column,
                           Reporter reporter,
                           int type, boolean complete) {
        super(content, line, column, reporter, type, complete);
    }

    protected boolean setAttributeImple(String key, String value) throws IllegalArgumentException {
        // The holder is built on the first attribute and reused afterwards, so its class depends
        // on the type at that first call: 2041 gets FramesetAttribute, 2043 FrameAttribute, others
        // a plain Attribute.
        if (attribute == null) {
            switch (type) {
            case 2041: // frameset
                attribute = new FramesetAttribute(content, lineNumber, columnNumber, reporter);
                break;
            case 2043: // frame
                attribute = new FrameAttribute(content, lineNumber, columnNumber, reporter);
                break;
            default:
                attribute = new Attribute(content, lineNumber, columnNumber, reporter);
                break;
            }
        }
        return attribute.setAttribute(key, value);
    }

    protected StartToken getDefaultParentTokenImple() {
        int tokenType = -1;
        switch (type) {
        case 2041:
        case 2045:
            // 2041 and 2045 get a complete plain StartToken of type 1001, while 2043 gets a
            // synthesized 2041 frame token, which in turn would default to 1001.
            return new StartToken(content, lineNumber, columnNumber, reporter, 1001, true);
        case 2043:
            tokenType = 2041;
            break;
        default:
            return null;
        }
        return new FrameStartToken(content, lineNumber, columnNumber, reporter, tokenType, true);
    }

    protected EndToken getEndTokenImpl(Token current) { 
        if (current == null)  {
            return new FrameEndToken(content, 0, 0, reporter, getType() + 1, true); 
        }
        return new FrameEndToken(content, current.getLineNumber(), current.getColumnNumber(), reporter, getType() + 1, true);
    }

    protected boolean isContentsImple(int childToken) {
        switch (type) {
        case 2041:
            // 2041 nests further 2041 or 2043 tokens, 2043 accepts no children and 2045 accepts
            // any.
            return (childToken == 2041) ||
                (childToken == 2043);
        case 2043:
            return false;
        case 2045:
            return true;
        default:
            return false;
        }
    }

    protected void renderImple(Render render) {
        FrameManager fm = render.getFrameManager();
        switch (type) {
        case 2041:
            fm.beginFrameset(this);
            break;
        case 2043:
            fm.addFrame(this);
            break;
        default:
            break;
        }
    }
}
