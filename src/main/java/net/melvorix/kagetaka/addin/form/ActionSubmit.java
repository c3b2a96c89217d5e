/*
 * Submits its form, passing the originating item and the click position.
 */
package net.melvorix.kagetaka.addin.form;

class ActionSubmit extends Action {
  ActionSubmit(Form form, Item origin) {
    super(form, origin);
  }
  void doAction(int x, int y) {
    form.submit(origin, x, y);
  }
}
