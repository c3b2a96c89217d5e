/*
 * Routes button activation, Space typed or Enter pressed without modifiers, and plain left clicks
 * on an enabled component into one doAction call that each subclass implements. Keyboard and
 * button events pass (0, 0); mouse clicks pass the click position within the component.
 */
package net.melvorix.kagetaka.addin.form;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

abstract class Action implements ActionListener, KeyListener, MouseListener {
  final Form form;
  final Item origin;

  Action(Form form, Item origin) {
    this.form = form;
    this.origin = origin;
  }

  abstract void doAction(int x, int y);

  public void actionPerformed(ActionEvent e) {
    doAction(0, 0);
  }

  public void keyTyped(KeyEvent e) {
    if (e.getModifiers() == 0 && e.getKeyChar() == ' ') {
      doAction(0, 0);
    }
  }

  public void keyPressed(KeyEvent e) {
    if (e.getModifiers() == 0 && e.getKeyCode() == KeyEvent.VK_ENTER) {
      doAction(0, 0);
    }
  }

  public void keyReleased(KeyEvent e) {
  }

  public void mouseClicked(MouseEvent e) {
    if (!e.getComponent().isEnabled()) {
      return;
    }
    // The modifiers must equal BUTTON1_MASK exactly, so a left click made while holding Shift or
    // Ctrl does not trigger the action.
    if (e.getModifiers() == InputEvent.BUTTON1_MASK) {
      doAction(e.getX(), e.getY());
    }
  }

  public void mousePressed(MouseEvent e) {
  }

  public void mouseReleased(MouseEvent e) {
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }
}
