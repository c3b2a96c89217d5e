/*
 * A chain of listeners as a binary tree: each node forwards an event to its child a, then to b,
 * and a child may itself be a node. The add methods grow the tree through addInternal; the remove
 * methods walk it through removeInternal and the node's remove, rebuilding only the branches that
 * changed. Each child is cast to the event's listener type, so a chain should hold only listeners
 * of that type.
 */
package net.melvorix.kagetaka.awt;

import java.util.EventListener;

import net.melvorix.kagetaka.awt.event.StateEvent;
import net.melvorix.kagetaka.awt.event.StateListener;
import net.melvorix.kagetaka.awt.event.TabEvent;
import net.melvorix.kagetaka.awt.event.TabListener;

/**
 * このパッケージのイベントにも対応したイベントマルチキャスタ。
 * <p>
 * The AWT methods stay available. addInternal, removeInternal and remove are replaced, because
 * the AWT versions would build plain AWT multicasters, which do not implement these listeners.
 */
public class AWTEventMulticaster extends java.awt.AWTEventMulticaster
		implements StateListener, TabListener {

	protected AWTEventMulticaster(EventListener a, EventListener b) {
		super(a, b);
	}

	public static StateListener add(StateListener a, StateListener b) {
		return (StateListener) addInternal(a, b);
	}

	public static StateListener remove(StateListener l, StateListener oldl) {
		return (StateListener) removeInternal(l, oldl);
	}

	public static TabListener add(TabListener a, TabListener b) {
		return (TabListener) addInternal(a, b);
	}

	protected static EventListener addInternal(EventListener a, EventListener b) {
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		return new AWTEventMulticaster(a, b);
	}

	protected static EventListener removeInternal(EventListener l, EventListener oldl) {
		// Removing the whole chain, or removing from an empty one, gives null.
		if (l == oldl || l == null) {
			return null;
		}
		if (l instanceof AWTEventMulticaster) {
			return ((AWTEventMulticaster) l).remove(oldl);
		}
		return l;
	}

	protected EventListener remove(EventListener oldl) {
		// When oldl is a direct child, the other child replaces this node.
		if (oldl == a) {
			return b;
		}
		if (oldl == b) {
			return a;
		}
		EventListener a2 = removeInternal(a, oldl);
		EventListener b2 = removeInternal(b, oldl);
		// When neither branch changed, the same node is returned and nothing is rebuilt.
		if (a2 == a && b2 == b) {
			return this;
		}
		// addInternal drops a branch that became null, so no node keeps a null child.
		return addInternal(a2, b2);
	}

	public void stateChanged(StateEvent e) {
		((StateListener) a).stateChanged(e);
		((StateListener) b).stateChanged(e);
	}

	public void activeChanged(TabEvent e) {
		((TabListener) a).activeChanged(e);
		((TabListener) b).activeChanged(e);
	}

	public void tabAdded(TabEvent e) {
		((TabListener) a).tabAdded(e);
		((TabListener) b).tabAdded(e);
	}

	public void tabRemoved(TabEvent e) {
		((TabListener) a).tabRemoved(e);
		((TabListener) b).tabRemoved(e);
	}

	public void tabChanged(TabEvent e) {
		((TabListener) a).tabChanged(e);
		((TabListener) b).tabChanged(e);
	}
}
