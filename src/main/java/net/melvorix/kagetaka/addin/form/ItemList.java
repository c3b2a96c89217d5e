/*
 * Backs a list box with a parallel vector of submit values, so a selected row index maps to the
 * value at that position. Rows arrive one at a time through addValue, which also records the
 * markup defaults that reset uses. A snapshot of selected indexes from an earlier view can
 * override those defaults as rows are added.
 */
package net.melvorix.kagetaka.addin.form;

import java.util.Vector;

import net.melvorix.kagetaka.awt.tate.List;
import net.melvorix.kagetaka.rendering.Status;

/**
 * リスト用アイテム。
 */
class ItemList extends ItemSelect {
    private List list;
    /**
     * Selected indexes taken from the snapshot, or null when no snapshot was given.
     */
    private int lastIndexs[];
    private Vector values = new Vector();
    /**
     * One Boolean per row, true where the markup marked the row as default. reset uses it in
     * multiple mode.
     */
    private Vector indexs = new Vector();
    /**
     * The last row added as default, used by reset in single mode. It stays -1 until such a row is
     * added.
     */
    private int index = -1;

    ItemList(Form form, int id, Status status, String name, List list,
             Object snapshot) {
        super(form, id, status, name, list);
        this.list = list;
        lastIndexs = (int[])snapshot;
    }

    void addValue(String value, String item, boolean def) {
        list.addItem(item);
        values.addElement(value);
        if (def) {
            index = values.size() - 1;
            indexs.addElement(Boolean.TRUE);
        } else {
            indexs.addElement(Boolean.FALSE);
        }
        // When a snapshot exists it decides selection on its own: def is cleared and set again
        // only if this row's index occurs in it. For example, a snapshot of {0, 2} selects the
        // first and third rows whatever the markup said.
        if (lastIndexs != null) {
            int idx = values.size() - 1;
            def = false;
            for (int i = 0; i < lastIndexs.length; ++i) {
                if (lastIndexs[i] < idx) {
                    continue;
                }
                if (lastIndexs[i] == idx) {
                    def = true;
                    break;
                }
            }
        }
        if (def) {
            list.select(values.size() - 1);
        }
    }

    boolean getMultipleMode() {
        return list.getMultipleMode();
    }

    String getValue() {
        int index = list.getSelectedIndex();
        if (index == -1) {
            return null;
        }
        return (String)values.elementAt(index);
    }

    String[] getValues() {
        int indexs[] = list.getSelectedIndexs();
        if (indexs == null || indexs.length == 0) {
            return null;
        }
        String v[] = new String[indexs.length];
        for (int i = 0; i < indexs.length; ++i) {
            v[i] = (String)values.elementAt(indexs[i]);
        }
        return v;
    }

    Object getSnapshot() {
        return list.getSelectedIndexs();
    }

    void reset() {
        if (list.getMultipleMode()) {
            int size = values.size();
            for (int i = 0; i < size; ++i) {
                if (((Boolean)indexs.elementAt(i)).booleanValue()) {
                    list.select(i);
                } else {
                    list.deselect(i);
                }
            }
        } else {
            list.select(index);
        }
    }
}
