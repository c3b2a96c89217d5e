/*
 * Start token for ruby markup, where 3301 is the ruby container and 3303, 3305 and 3307 are its
 * rb, rp and rt parts. It builds a plain attribute holder, implies a parent when a part appears
 * alone, limits which children each type accepts, and on render starts the matching ruby section
 * in Render.
 */
package net.melvorix.kagetaka.token.ruby;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Render;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.rendering.Status;
import net.melvorix.kagetaka.token.Attribute;
import net.melvorix.kagetaka.token.StartToken;
import net.melvorix.kagetaka.token.TokenTypes;
import net.melvorix.kagetaka.token.Value;

public class RubyStartToken extends StartToken {
    /**
     * Set by isContentsImple, these record that an rb or rt child has already been accepted into
     * this ruby token.
     */
    private boolean rubyHasRb = false;
    private boolean rubyHasRt = false;

    public RubyStartToken(Content content,
                          int line, int column, 
                          Reporter reporter,
                          int type, boolean complete) {
        super(content, line, column, reporter, type, complete);
    }

    protected boolean setAttributeImple(String key, 
                                        String value) 
        throws IllegalArgumentException 
    {
        if (attribute == null) {
            attribute = new Attribute(content, lineNumber, columnNumber, reporter);
        }

        return attribute.setAttribute(key, value);
    }

    protected StartToken getDefaultParentTokenImple()  {
        int tokenType = -1;
        switch (type) {
        case 3303:
        case 3305:
        case 3307: 
            // A lone rb, rp or rt is wrapped in a synthesized complete 3301 token, and a ruby
            // token itself defaults to a plain 3191 parent.
            tokenType = 3301;
            break;
        case 3301:
            return new StartToken(content, lineNumber, columnNumber, reporter, 3191, true);
        default:
            return null;
        }
        return new RubyStartToken(content, lineNumber, columnNumber, reporter, tokenType, true);
    }

    protected boolean isContentsImple(int childToken) {
        switch (type) {
        case 3301: // ruby
            switch (childToken) {
            // Checking a child also records it: the first rb answers true and sets the flag, a
            // second answers false. rp has no such limit, so a ruby may hold any number of rp.
            case 3303: // rb, at most once
                if (rubyHasRb) return false;
                rubyHasRb = true;
                return true;
            case 3305: // rp
                return true;
            case 3307: // rt, at most once
                if (rubyHasRt) return false;
                rubyHasRt = true;
                return true;
            default:
                return false;
            }
        case 3303:
        case 3305:
        case 3307:
            return (TokenTypes.isInline(childToken) && (! TokenTypes.isRuby(childToken)));
        default:
            return false;
        }
    }

    protected void renderImple(Render render) {
        Status status = render.getStatus();
        switch (type) {
        case 3301:
            render.startRuby();
            break;
        case 3303:
            render.startRubyRb();
            break;
        case 3305:
            render.startRubyRp();
            break;
        case 3307:
            // The font size is set on the shared status before startRubyRt is called, so the
            // change is already in effect when the rt section starts.
            status.setFontSize(new Value(50L, 9), 1);
            render.startRubyRt();
            break;
        default:
            break;
        }
    }
}
