/*
 * Renders form end tags by type code. A form end tag closes the current form in the render's
 * FormManager, a select end tag finishes the select and draws its item, and other end tags render
 * nothing.
 */
package net.melvorix.kagetaka.token.form;

import net.melvorix.kagetaka.addin.FormManager;
import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.FormItem;
import net.melvorix.kagetaka.rendering.Render;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.token.EndToken;

public class FormEndToken extends EndToken {
    public FormEndToken(Content content,
                        int line, int column,
                        Reporter reporter,
                        int type, boolean complete) {
        super(content, line, column, reporter, type, complete);
    }

    protected void renderImple(Render render) {
        switch (type) {
        case 3502: // form
            // Only a token not flagged complete ends the form; a complete one leaves the form
            // manager untouched.
            if (getCompleteToken() == false) {
                FormManager fm = render.getFormManager();
                fm.endForm();
            }
            break;
        case 3506: // select
            {
                FormManager fm = render.getFormManager();
                FormItem item = fm.endSelect();
                // endSelect may yield null, and then nothing is drawn.
                if (item != null) {
                    render.drawForm(item);
                }
            }
            break;
        default:
            break;
        }
    }
}
