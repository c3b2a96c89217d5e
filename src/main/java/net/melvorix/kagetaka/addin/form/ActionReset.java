/*
 * Restores every item of its form to its default when triggered.
 */
package net.melvorix.kagetaka.addin.form;

class ActionReset extends Action {
  ActionReset(Form form, Item origin) {
    super(form, origin);
  }
  void doAction(int x, int y) {
    form.reset();
  }
}
