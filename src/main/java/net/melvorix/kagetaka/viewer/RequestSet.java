/*
 * A Request that stands for a whole frameset page: it copies the wrapped request's fields into its
 * own and forwards cache mode, containment and document queries to the wrapped request. Cache-mode
 * and reload changes are pushed into a tree of Frame nodes. They reach nested levels through each
 * frame's request, since a frame whose request is itself a RequestSet recurses into its own
 * Frameset.
 */
package net.melvorix.kagetaka.viewer;

import java.awt.Point;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Document;
import net.melvorix.kagetaka.rendering.FrameItem;
import net.melvorix.kagetaka.rendering.Request;
import net.melvorix.kagetaka.token.Value;

class RequestSet extends Request {
	private Request request;
	private Frameset frameset;
	private boolean reload;
	
	RequestSet(final Request request, final Frameset frameset) {
		super(request.url, request.postData, request.parent, request.referer,
				request.target, request.openMode, request.getUseCache());
		this.request = request;
		this.frameset = frameset;
		setIgnored(true);
	}

	/**
	 * Read from the wrapped request, not from the value copied into the superclass.
	 */
	public int getUseCache() {return request.getUseCache();}

	public void setUseCache(final int useCache) {
		request.setUseCache(useCache);
		if (frameset != null) frameset.setUseCache(useCache);
	}

	public boolean contains(Content content) {return request.contains(content);}
	public Document getDocument() {return request.getDocument();}
	/**
	 * Copying and positions are not supported on a RequestSet; these three calls throw
	 * IllegalStateException.
	 */
	public void copyFrom(final Request src) {throw new IllegalStateException(
			"invalid call RequesetSet.copyFrom(Request)");}
	public Point getPosition() {throw new IllegalStateException(
			"invalid call RequesetSet.getPosition()");}
	public void setPosition(final Point position) {throw new IllegalStateException(
			"invalid call RequesetSet.setPosition(Point)");}
	public synchronized void cleanup() {}
	
	Frameset getFrameset() {return frameset;}
	
	/**
	 * Requires a non-null frameset, since it is dereferenced at once; the current reload flag is
	 * pushed into the new tree so it matches earlier setReload calls.
	 */
	void setFrameset(final Frameset frameset) {
		this.frameset = frameset;
		this.frameset.setReload(reload);
	}
	
	boolean isReload() {return reload;}
	
	void setReload(final boolean reload) {
		this.reload = reload;
		if (frameset != null) frameset.setReload(reload);
	}
	
	static class Frame implements FrameItem {
		FrameItem frameItem;
		Request request;
		
		Frame(final FrameItem frame, final Request request) {
			this.frameItem = frame;
			this.request = request;
		}
		
		/**
		 * A leaf frame has no sub-items; Frameset returns its grid instead.
		 */
		public FrameItem[][] getItems() {return null;}
		public Value getWidth() {return frameItem.getWidth();}
		public void setWidth(final Value width) {frameItem.setWidth(width);}
		public Value getHeight() {return frameItem.getHeight();}
		public void setHeight(final Value height) {frameItem.setHeight(height);}
		public String getName() {return frameItem.getName();}
		public String getSrc() {return frameItem.getSrc();}
		public boolean getResize() {return frameItem.getResize();}
		public int getScrolling() {return frameItem.getScrolling();}
		public boolean getBorder() {return frameItem.getBorder();}
		public int getMargineWidth() {return frameItem.getMargineWidth();}
		public int getMargineHeight() {return frameItem.getMargineHeight();}
		
		private void setUseCache(final int useCache) {
			if (request != null) request.setUseCache(useCache);
		}
		
		/**
		 * Reload only applies to RequestSet requests, which pass it on to their own Frameset;
		 * plain requests are left alone.
		 */
		private void setReload(final boolean reload) {
			if (request instanceof RequestSet)
				((RequestSet)request).setReload(reload);
		}
	}
	
	static class Frameset extends Frame {
		/**
		 * Rows of frames; each row and each element must be non-null, since the loops below
		 * dereference them.
		 */
		Frame[][] frames;
		
		Frameset(final FrameItem frame, final Request request, final Frame[][] frames) {
			super(frame, request);
			this.frames = frames;
		}
		
		public FrameItem[][] getItems() {return frames;}
	
		/**
		 * Private methods are not overridden, so the calls below run Frame's versions on each
		 * direct child, and deeper levels are reached through each child's request.
		 */
		private void setUseCache(final int useCache) {
			for (int i=0; i<frames.length; i++)
				for (int j=0; j<frames[i].length; j++) {
					frames[i][j].setUseCache(useCache);
				}
		}

		private void setReload(final boolean reload) {
			for (int i=0; i<frames.length; i++)
				for (int j=0; j<frames[i].length; j++) {
					frames[i][j].setReload(reload);
				}
		}
	}
}
