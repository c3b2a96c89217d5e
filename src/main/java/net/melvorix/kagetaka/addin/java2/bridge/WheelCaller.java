/*
 * Adapts AWT wheel events to WheelListener: each event is consumed and forwarded as spin(type,
 * amount, modifiers).
 */
package net.melvorix.kagetaka.addin.java2.bridge;

import java.awt.Component;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import net.melvorix.kagetaka.addin.java2.WheelListener;
import net.melvorix.kagetaka.addin.java2.WheelWrapper;

public class WheelCaller extends WheelWrapper {
	
	public void addWheelListener(Component c, WheelListener l) {
		c.addMouseWheelListener(new Listener(l));
	}
	
	private final class Listener implements MouseWheelListener {
		
		private WheelListener listener;
		
		private Listener(WheelListener l) {
			listener = l;
		}
		
		public void mouseWheelMoved(MouseWheelEvent e) {
			e.consume();
			// Unit scrolling sends type 0 with units to scroll (rotation times scroll amount, e.g.
			// 1 × 3 = 3); block scrolling sends type 1 with the raw rotation.
			if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
				listener.spin(0, e.getUnitsToScroll(),
						e.getModifiers());
			} else {
				listener.spin(1, e.getWheelRotation(),
						e.getModifiers());
			}
		}
	}
}
