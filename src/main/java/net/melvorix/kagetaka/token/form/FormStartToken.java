package net.melvorix.kagetaka.token.form;

import net.melvorix.kagetaka.addin.FormManager;
import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.FormItem;
import net.melvorix.kagetaka.rendering.Render;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.token.Attribute;
import net.melvorix.kagetaka.token.StartToken;
import net.melvorix.kagetaka.token.TokenTypes;

public class FormStartToken extends StartToken {
    public FormStartToken(Content content,
                          int line, int column,
                          Reporter reporter,
                          int type, boolean complete) {
        super(content, line, column, reporter, type, complete);
    }

    /**
     * The attribute class is chosen once, on the first key, from the type; Form casts it back
     * by the same mapping.
     */
    protected boolean setAttributeImple(String key, String value) throws IllegalArgumentException {
        if (attribute == null) {
            switch (type) {
            case 3501: // form
                attribute = new FormAttribute(content, lineNumber, columnNumber, reporter);
                break;
            case 3503: // input
                attribute = new InputAttribute(content, lineNumber, columnNumber, reporter);
                break;
            case 3505: // select
                attribute = new SelectAttribute(content, lineNumber, columnNumber, reporter);
                break;
            case 3507: // option
                attribute = new OptionAttribute(content, lineNumber, columnNumber, reporter);
                break;
            case 3511: // textarea
                attribute = new TextareaAttribute(content, lineNumber, columnNumber, reporter);
                break;
            default:
                attribute = new Attribute(content, lineNumber, columnNumber, reporter);
                break;
            }
        }
        return attribute.setAttribute(key, value);
    }

    /**
     * An option or optgroup implies a select, a legend a fieldset; the other controls imply a
     * plain 3191, and a form or fieldset a plain 3001.
     */
    protected StartToken getDefaultParentTokenImple() {
        int tokenType = -1;
        switch (type) {
        case 3501: // form
        case 3517: // fieldset
        case 3521: // isindex
            return new StartToken(content, lineNumber, columnNumber, reporter, 3001, true);
        case 3503: // input
        case 3505: // select
        case 3511: // textarea
        case 3513: // button
        case 3515: // label
            return new StartToken(content, lineNumber, columnNumber, reporter, 3191, true);
        case 3507: // option
        case 3509: // optgroup
            tokenType = 3505;
            break;
        case 3519: // legend
            tokenType = 3517;
            break;
        default:
            return null;
        }
        return new FormStartToken(content, lineNumber, columnNumber, reporter, tokenType, true);
    }

    protected boolean isContentsImple(int childToken) {
        switch (type) {
        case 3501: // form: forms do not nest
            return childToken != 3501
                && (TokenTypes.isBlock(childToken) || TokenTypes.isInline(childToken));
        case 3505: // select
            return (childToken == 3507) || (childToken == 3509);
        case 3509: // optgroup
            return (childToken == 3507);
        case 3513: // button: no controls inside
            return !TokenTypes.isFormItem(childToken) && childToken != 3501
                && (TokenTypes.isBlock(childToken) || TokenTypes.isInline(childToken));
        case 3515: // label: no label inside
            return childToken != 3515 && TokenTypes.isInline(childToken);
        case 3517: // fieldset
            return (childToken == 3519)
                || TokenTypes.isBlock(childToken) || TokenTypes.isInline(childToken);
        case 3519: // legend
            return TokenTypes.isInline(childToken);
        default:
            // input, option and textarea hold no tokens (option and textarea keep their text
            // as content)
            return false;
        }
    }

    protected void renderImple(Render render) {
        FormManager fm = render.getFormManager();
        // Without a form manager the controls are not shown.
        if (fm == null) {
            return;
        }
        FormItem item = null;
        switch (type) {
        case 3501: // form
            fm.beginForm(this);
            break;
        case 3503: // input
            item = fm.addFormItem(this, render.getStatus());
            break;
        case 3505: // select; drawn at its end, once the options are in
            fm.beginSelect(this, render.getStatus());
            break;
        case 3507: // option
            fm.addOption(this);
            break;
        case 3511: // textarea
            item = fm.addTextarea(this, render.getStatus());
            break;
        default:
            break;
        }
        // Hidden inputs give no item and draw nothing.
        if (item != null) {
            render.drawForm(item);
        }
    }
}
