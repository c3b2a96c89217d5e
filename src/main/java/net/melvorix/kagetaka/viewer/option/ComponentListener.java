/*
 * Turns each change of an option page component into a property value and hands it to the Setter.
 * A Checkbox gives a Boolean, a combo Choice gives the value at its selected index, and a text
 * field is converted by the type code. A font is split over a family Choice and a size field: each
 * half holds the other as pair, and either change builds a new Font from both. Before staging, the
 * value is compared with the property now in force; when they are equal, the key's staged change
 * is rolled back instead.
 */
package net.melvorix.kagetaka.viewer.option;

import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Font;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.File;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

import net.melvorix.kagetaka.Debug;
import net.melvorix.kagetaka.util.CharList;

/**
 * オプション項目の部品の変更を設定者に渡すリスナー
 * <p>
 * 値は項目のプロパティの型 (ViewerOption.getPropertyType) に変換されます。
 */
class ComponentListener implements ItemListener, TextListener {

    private ViewerOption option;
    private Setter setter;
    private String key;
    /**
     * Chooses the conversion in putText: 2 Integer, 3 Double, 5 comma list, 9 File, 10 CharList,
     * anything else the text itself.
     */
    private int type;
    private Vector values;
    private Component pair;

    ComponentListener(ViewerOption option, Setter setter, String key, int type) {
        this.option = option;
        this.setter = setter;
        this.key = key;
        this.type = type;
    }

    /**
     * For a combo: the values, one for each item of the Choice.
     */
    ComponentListener(ViewerOption option, Setter setter, String key, int type, Vector values) {
        this(option, setter, key, type);
        this.values = values;
    }

    /**
     * For a font: the other half of the pair, the size field or the family Choice.
     */
    ComponentListener(ViewerOption option, Setter setter, String key, int type, Component pair) {
        this(option, setter, key, type);
        this.pair = pair;
    }

    public void itemStateChanged(ItemEvent e) {
        Object source = e.getSource();
        if (source instanceof Checkbox) {
            put(Boolean.valueOf(((Checkbox) source).getState()));
        } else if (pair != null) {
            putFont(((Choice) source).getSelectedItem(), ((TextField) pair).getText());
        } else if (values != null) {
            int index = ((Choice) source).getSelectedIndex();
            // getSelectedIndex gives -1 with nothing selected, and values may be shorter than the
            // items, so both are checked.
            if (index >= 0 && index < values.size()) {
                putText((String) values.elementAt(index));
            }
        }
    }

    public void textValueChanged(TextEvent e) {
        String text = ((TextField) e.getSource()).getText();
        // A text field with a pair is the size half of a font.
        if (pair != null) {
            putFont(((Choice) pair).getSelectedItem(), text);
        } else {
            putText(text);
        }
    }

    /**
     * Text that does not make a value of the type (an empty number field) is not put.
     */
    private void putText(String text) {
        Object value;
        try {
            switch (type) {
            case 2:
                // Trimmed, so " 12 " gives 12; empty or non-numeric text throws and nothing is
                // staged.
                value = Integer.valueOf(text.trim());
                break;
            case 3:
                value = Double.valueOf(text.trim());
                break;
            case 5:
                // StringTokenizer skips empty tokens, so "a, b,,c" gives {"a", "b", "c"}.
                StringTokenizer st = new StringTokenizer(text, ",");
                String[] list = new String[st.countTokens()];
                for (int i = 0; i < list.length; i++) {
                    list[i] = st.nextToken().trim();
                }
                value = list;
                break;
            case 9:
                // Empty text stages null; otherwise the file goes through the option's
                // relative-to-canonical conversion.
                value = (text.length() > 0 ? option.convertRelativeToCanonical(new File(text)) : null);
                break;
            case 10:
                value = new CharList(text);
                break;
            default:
                value = text;
            }
        } catch (NumberFormatException e) {
            return;
        }
        put(value);
    }

    private void putFont(String name, String size) {
        Font old = option.getPropertyFont(key);
        try {
            // Keeps the current font's style, or PLAIN when there is none; a size that does not
            // parse stages nothing.
            put(new Font(name, old != null ? old.getStyle() : Font.PLAIN, Integer.parseInt(size.trim())));
        } catch (NumberFormatException e) {
        }
    }

    /**
     * A value equal to the one in force is no change: its staged change is dropped.
     */
    private void put(Object value) {
        Object current = option.getPropertyObject(key);
        // When either value is null, they count as equal only if both are. Arrays are compared
        // element by element, and anything else by toString, so an Integer 12 against a current 12
        // is equal and is rolled back.
        if (value == null || current == null ? value == current : value instanceof String[] ?
                current instanceof String[] && Arrays.equals((String[]) value, (String[]) current) :
                value.toString().equals(current.toString())) {
            setter.rollback(key);
            return;
        }
        try {
            // The case is chosen by ViewerOption.getType of the converted value, not by this
            // listener's type code.
            switch (ViewerOption.getType(value)) {
            case 1: setter.putPropertyBoolean(key, (Boolean) value); break;
            case 2: setter.putPropertyInteger(key, (Integer) value); break;
            case 3: setter.putPropertyDouble(key, (Double) value); break;
            case 5: setter.putPropertyStrings(key, (String[]) value); break;
            case 7: setter.putPropertyFont(key, (Font) value); break;
            case 9: setter.putPropertyFile(key, (File) value); break;
            case 10: setter.putPropertyCharList(key, (CharList) value); break;
            default: setter.putPropertyString(key, (String) value);
            }
        } catch (InvalidValueException e) {
            // A rejected value is only printed; the component keeps what was entered.
            Debug.out.println(e);
        }
    }

}
