package net.melvorix.kagetaka.addin.frame;

import net.melvorix.kagetaka.rendering.Document;
import net.melvorix.kagetaka.rendering.HawkContext;
import net.melvorix.kagetaka.rendering.Request;
import net.melvorix.kagetaka.token.StartToken;
import net.melvorix.kagetaka.token.frame.FrameAttribute;
import net.melvorix.kagetaka.token.frame.FramesetAttribute;

/**
 * Builds the frameset tree of one document from its FRAMESET and FRAME tokens and hands it to
 * the context, which makes one sub-context per frame and loads its src.
 * Only the first outermost frameset counts; framesets and frames after it are ignored.
 */
class FrameManager extends net.melvorix.kagetaka.addin.FrameManager {

    private HawkContext context;
    private Document document;
    private Frameset root;
    /** innermost open frameset, null before the first and after the root has ended. */
    private Frameset current;
    /** depth of the framesets being ignored. */
    private int ignored;

    FrameManager(HawkContext context, Document document, Request defaultRequest) {
        this.context = context;
        this.document = document;
    }

    public void beginFrameset(StartToken t) {
        if (ignored > 0 || (root != null && current == null)) {
            ignored++;
            return;
        }
        FramesetAttribute attr = (FramesetAttribute) t.getAttribute();
        Frameset set = (attr != null) ?
            new Frameset(current, attr.getCols(), attr.getRows()) :
            new Frameset(current, null, null);
        if (current == null) {
            root = set;
        } else if (!current.add(set)) {
            // no slot left: its content is dropped with it
            ignored++;
            return;
        }
        current = set;
    }

    public void endFrameset() {
        if (ignored > 0) {
            ignored--;
            return;
        }
        if (current == null) {
            return;
        }
        current.fill();
        current = current.parent;
    }

    public void addFrame(StartToken t) {
        if (ignored == 0 && current != null) {
            current.add(new Frame((FrameAttribute) t.getAttribute()));
        }
    }

    /**
     * Closes the framesets left open and shows the tree.
     */
    public void commit() {
        if (root == null) {
            return;
        }
        while (current != null) {
            endFrameset();
        }
        context.setupPanel(document, root);
    }
}
