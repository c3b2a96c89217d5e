/*
 * Receiver for dropped objects, which drop takes as an array, plus an isActive flag.
 */
package net.melvorix.kagetaka.addin.java2;

/**
 * D&Dリスナー。
 */
public interface DnDListener {
    boolean isActive();
    void drop(Object[] files);
}
