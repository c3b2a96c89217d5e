/*
 * Supplies RbWadge for the addin RubyFactory interface; each call returns a new one, whose
 * annotation part is created only on demand.
 */
package net.melvorix.kagetaka.addin.ruby;

import net.melvorix.kagetaka.rendering.Drawkit;
import net.melvorix.kagetaka.rendering.Status;
import net.melvorix.kagetaka.rendering.block.Block;
import net.melvorix.kagetaka.rendering.block.Wadge;

public class RubyFactory implements net.melvorix.kagetaka.addin.RubyFactory {
	
	public Wadge createWadge(Drawkit drawkit, Status status, Block parent) {
		return new RbWadge(drawkit, status, parent);
	}
	
}
