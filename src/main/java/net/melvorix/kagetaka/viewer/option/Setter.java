/*
 * Stages option changes per key and applies them to a ViewerOption as one batch. Each put checks
 * the value against the key's registered type. It then shows listeners the change through
 * fireChange, with the committed or already staged old value, and may stage a listener's
 * substitute instead. Keys keep the order of their first put. commit hands the keys and their
 * values to the option and empties the stage, while rollback only empties it.
 */
package net.melvorix.kagetaka.viewer.option;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import net.melvorix.kagetaka.util.CharList;

/**
 * オプションの変更をまとめて行う設定者です
 * <p>
 * putProperty* で変更をためておき、commit() で反映、rollback() で破棄します。
 */
public class Setter {

    // constants

    /**
     * Stands for a null value (the key is removed) in the staged table.
     */
    private static final Object REMOVE = new Object();

    // fields

    private ViewerOption option;
    private Vector keys = new Vector();
    /**
     * Hashtable takes no null values, so a staged removal is stored as REMOVE.
     */
    private Hashtable values = new Hashtable();

    // constructor

    Setter(ViewerOption option) {
        this.option = option;
    }

    // puts; a null value removes the key on commit

    public void putPropertyBoolean(String key, Boolean value) throws InvalidValueException {
        put(key, value);
    }

    public void putPropertyInteger(String key, Integer value) throws InvalidValueException {
        put(key, value);
    }

    public void putPropertyDouble(String key, Double value) throws InvalidValueException {
        put(key, value);
    }

    public void putPropertyString(String key, String value) throws InvalidValueException {
        put(key, value);
    }

    public void putPropertyStrings(String key, String[] value) throws InvalidValueException {
        put(key, value);
    }

    public void putPropertyDimension(String key, Dimension value) throws InvalidValueException {
        put(key, value);
    }

    public void putPropertyFont(String key, Font value) throws InvalidValueException {
        put(key, value);
    }

    public void putPropertyPoint(String key, Point value) throws InvalidValueException {
        put(key, value);
    }

    public void putPropertyFile(String key, File value) throws InvalidValueException {
        put(key, value);
    }

    public void putPropertyCharList(String key, CharList value) throws InvalidValueException {
        put(key, value);
    }

    /**
     * ためておいた変更を反映し、リスナーに通知します
     */
    public synchronized void commit() {
        // An empty stage makes no call, so listeners hear of no empty batch.
        if (keys.size() == 0) {
            return;
        }
        // v[i] belongs to keys.elementAt(i), and the option pairs them by index.
        Object[] v = new Object[keys.size()];
        for (int i = 0; i < v.length; i++) {
            Object value = values.get(keys.elementAt(i));
            v[i] = (value == REMOVE ? null : value);
        }
        // The stage is emptied before option.commit runs, so a put made by a listener during it
        // starts a new batch. The old Vector goes to the option rather than being cleared.
        Vector k = keys;
        keys = new Vector();
        values.clear();
        option.commit(k, v);
    }

    /**
     * ためておいた変更を破棄します
     */
    public synchronized void rollback() {
        // Listeners already asked by fireChange are not told of the discard.
        keys.removeAllElements();
        values.clear();
    }

    /**
     * Drops the staged change of one key.
     */
    public synchronized void rollback(String key) {
        keys.removeElement(key);
        values.remove(key);
    }

    // privates

    /**
     * A value of another type than the key's is refused. Each listener may refuse the value too;
     * a refusal that carries a new value stages that value instead.
     */
    private synchronized void put(String key, Object value) throws InvalidValueException {
        int type = option.getPropertyType(key);
        // Null (meaning removal) and keys of type -1 pass unchecked. For example, an Integer for
        // "window.size" (type 6) is refused.
        if (value != null && type != -1 && ViewerOption.getType(value) != type) {
            throw new InvalidValueException(key + ": invalid value " + value);
        }
        // Listeners see the staged value as the old value, or else the committed one.
        Object old = values.get(key);
        if (old == null) {
            old = option.getPropertyObject(key);
        } else if (old == REMOVE) {
            old = null;
        }
        try {
            // A substitute from a refusal is staged without the type check above.
            option.fireChange(key, old, value);
        } catch (InvalidValueException e) {
            if (!e.hasNewValue()) {
                throw e;
            }
            value = e.getNewValue();
        }
        // A repeated put keeps the key's first position.
        if (!keys.contains(key)) {
            keys.addElement(key);
        }
        values.put(key, value != null ? value : REMOVE);
    }

}
