/*
 * Supplies the renderer with form handling from this package, creating a new FormManager bound to
 * the given context, document and request on each call.
 */
package net.melvorix.kagetaka.addin.form;

import net.melvorix.kagetaka.rendering.Document;
import net.melvorix.kagetaka.rendering.HawkContext;
import net.melvorix.kagetaka.rendering.Request;

public class FormManagerFactory
  implements net.melvorix.kagetaka.addin.FormManagerFactory {
  public net.melvorix.kagetaka.addin.FormManager create(HawkContext context,
      Document document, Request request) {
    return new FormManager(context, document, request);
  }
}
