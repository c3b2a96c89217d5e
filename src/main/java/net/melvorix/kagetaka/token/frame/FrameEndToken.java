package net.melvorix.kagetaka.token.frame;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Render;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.token.EndToken;

/**
 * End token of the frame family; the end of a frameset closes it in the frame manager.
 */
public class FrameEndToken extends EndToken {
    public FrameEndToken(Content content,
                         int line, int column,
                         Reporter reporter,
                         int type, boolean complete) {
        super(content, line, column, reporter, type, complete);
    }

    protected void renderImple(Render render) {
        switch (type) {
        case 2042: // frameset
            render.getFrameManager().endFrameset();
            break;
        default:
            break;
        }
    }
}
