/*
 * Builds a new FrameManager from the context, document and request on each create call. The fully
 * qualified names tell the add-in interfaces apart from this package's classes of the same name.
 */
package net.melvorix.kagetaka.addin.frame;

import net.melvorix.kagetaka.rendering.Document;
import net.melvorix.kagetaka.rendering.HawkContext;
import net.melvorix.kagetaka.rendering.Request;

/**
 * FrameManagerのファクトリークラス。
 */
public class FrameManagerFactory
        implements net.melvorix.kagetaka.addin.FrameManagerFactory {
    public net.melvorix.kagetaka.addin.FrameManager create(HawkContext context, Document doc,
                               Request request) {
        return new FrameManager(context, doc, request);
    }
}
