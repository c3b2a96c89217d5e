/*
 * Converts files between relative and canonical path forms, in both directions.
 */
package net.melvorix.kagetaka.io;

import java.io.File;

public interface PathAbsoluter
{
    public abstract File convertRelativeToCanonical(File file);
    public abstract File convertCanonicalToRelative(File file);
}
