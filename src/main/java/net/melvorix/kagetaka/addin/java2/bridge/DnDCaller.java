/*
 * Turns AWT drops on a component into a flat object array for a DnDListener. addDnDListener binds
 * a DropTarget whose DropListener asks the listener's isActive on every enter, over and drop, and
 * rejects the drag while it is inactive. On a drop it scans the transferable's flavors for objects
 * whose class exactly equals one of the accepted classes, giving priority to earlier entries of
 * acceptClasses.
 */
package net.melvorix.kagetaka.addin.java2.bridge;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.melvorix.kagetaka.Debug;
import net.melvorix.kagetaka.addin.java2.DnDListener;
import net.melvorix.kagetaka.addin.java2.DnDWrapper;

public class DnDCaller extends DnDWrapper {
	
	/**
	 * Actions the drop target offers while dragging; the drop itself is always accepted as a copy.
	 */
	private static final int ACTION
		= DnDConstants.ACTION_COPY | DnDConstants.ACTION_LINK
			| DnDConstants.ACTION_MOVE;
	
	/**
	 * The DropTarget constructor attaches itself to c, so no reference is kept here.
	 */
	public void addDnDListener(Component c, DnDListener l, Class[] acceptClasses) {
		new DropTarget(c, ACTION, new DropListener(l, acceptClasses), true);
	}
	
	private final class DropListener implements DropTargetListener {
		
		private DnDListener listener;
		private Class[] acceptClasses;
		
		private DropListener(DnDListener l, Class[] acceptClasses) {
			listener = l;
			this.acceptClasses = acceptClasses;
		}
		
		/**
		 * While the listener is active nothing is called, so the default acceptance applies.
		 */
		public void dragEnter(DropTargetDragEvent dtde) {
			if (!listener.isActive()) {
				dtde.rejectDrag();
			}
		}
		
		public void dragOver(DropTargetDragEvent dtde) {
			if (!listener.isActive()) {
				dtde.rejectDrag();
			}
		}
		
		public void dropActionChanged(DropTargetDragEvent dtde) {
		}
		
		public void dragExit(DropTargetEvent dte) {
		}
		
		public void drop(DropTargetDropEvent dtde) {
			if (!listener.isActive()) {
				dtde.rejectDrop();
				return;
			}
			
			dtde.acceptDrop(DnDConstants.ACTION_COPY);
			List objects = new ArrayList();
			try {
				Transferable t = dtde.getTransferable();
				DataFlavor[] dataFlavors = t.getTransferDataFlavors();
				
				// The outer loop over accepted classes sets priority: the first class that yields
				// any match ends the whole search. Flavors whose data cannot be fetched are logged
				// and skipped.
				search: for (int i = 0; i < acceptClasses.length; i++) {
					for (int j = 0; j < dataFlavors.length; j++) {
						Object o;
						
						try {
							o = t.getTransferData(dataFlavors[j]);
						} catch (UnsupportedFlavorException e) {
							Debug.out.println("### WARNING ### : DnDCaller.drop : " + e);
							continue;
						} catch (IOException e) {
							Debug.out.println("### WARNING ### : DnDCaller.drop : " + e);
							continue;
						}
						
						// For a list payload only elements of exactly acceptClasses[i] are kept;
						// subclasses do not match.
						if (o instanceof List) {
							Iterator iterator = ((List) o).iterator();
							while (iterator.hasNext()) {
								o = iterator.next();
								if (o.getClass().equals(acceptClasses[i])) {
									objects.add(o);
								}
							}
							
							// A list with no matching element lets the scan continue with the next
							// flavor.
							if (objects.size() > 0) {
								break search;
							}
							
						} else if (o.getClass().equals(acceptClasses[i])) {
							objects.add(o);
							break search;
						}
					}
				}
			} finally {
				// Completion is reported as successful even when nothing matched.
				dtde.dropComplete(true);
			}
			
			// Called after the drop is completed; the listener gets an empty array when no flavor
			// gave a match.
			listener.drop(objects.toArray());
		}
	}
	
}
