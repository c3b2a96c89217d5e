/*
 * Wraps a push button for submit (type 5) and reset (type 6) inputs and attaches the matching
 * action when built. The label becomes the default value, but getValue returns the value
 * attribute, possibly null, for submission, and no state is saved.
 */
package net.melvorix.kagetaka.addin.form;

import net.melvorix.kagetaka.awt.tate.Button;
import net.melvorix.kagetaka.rendering.Status;

class ItemButton extends Item {
  private Button button;
  private String value;

  ItemButton(Form form, int type, Status status,
            String name, String value, Button c) {
    super(form, type, status, name, c.getLabel(), c);
    this.button = c;
    this.value = value;
    switch (type) {
    case 5:
      addAction(new ActionSubmit(form, this));
      break;
    case 6:
      addAction(new ActionReset(form, this));
      break;
    default:
    }
  }

  String getValue() {
    return value;
  }

  Object getSnapshot() {
    return null;
  }

  void reset() {
    // Restores the label given at construction, which was stored as defaultValue.
    button.setLabel(defaultValue);
  }

  void addAction(Action action) {
    button.addActionListener(action);
  }
}
