/*
 * Implements the token package's factory by building a new FormManager for each context and
 * document it is given.
 */
package net.melvorix.kagetaka.form;

import net.melvorix.kagetaka.rendering.Document;
import net.melvorix.kagetaka.rendering.HawkContext;

public class FormCreater implements net.melvorix.kagetaka.token.FormCreater {

    public net.melvorix.kagetaka.token.FormManager createFormManager( HawkContext context, Document document ) {
	return new FormManager( context, document );
    }
}
