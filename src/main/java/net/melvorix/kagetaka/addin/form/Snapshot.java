/*
 * Exposes a vector of saved entries as form data. list enumerates the stored vector itself rather
 * than a copy.
 */
package net.melvorix.kagetaka.addin.form;

import java.util.Enumeration;
import java.util.Vector;

import net.melvorix.kagetaka.rendering.FormData;

/**
 * スナップショット用ヘルパークラス。
 */
class Snapshot implements FormData {
    private final Vector data;

    Snapshot(Vector data) {
        this.data = data;
    }

    public Enumeration list() {
        return data.elements();
    }
}
