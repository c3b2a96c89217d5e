/*
 * Writes into a temporary file in the target's directory and copies it onto the target only when
 * close is called. Abort, or finalization before close, discards the written data and leaves the
 * target untouched. Either way the temporary file is deleted and the stream goes inert, so later
 * close or abort calls return at once.
 */
package net.melvorix.kagetaka.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import net.melvorix.kagetaka.addin.java2.IOWrapper;

public class SafetyFileOutputStream extends FileOutputStream
{
    private File realFile;
    private File tempFile;

    public SafetyFileOutputStream(File file) throws IOException
    {
        this(file, createTempFile(file));
    }

    private SafetyFileOutputStream(File real, File temp) throws IOException
    {
        super(temp);
        this.realFile = real;
        this.tempFile = temp;
    }

    public synchronized void close() throws IOException
    {
        close(true);
    }

    public synchronized void abort() throws IOException
    {
        close(false);
    }

    protected void finalize() throws Throwable
    {
        try {
            abort();
        }
        finally {
            super.finalize();
        }
    }

    private synchronized void close(final boolean save) throws IOException
    {
        // A null temp file means the stream was already closed or aborted.
        if (tempFile == null)
            return;

        try {
            super.close();

            if (save)
                FileUtils.copy(tempFile, realFile);
        }
        finally {
            // This runs even when the copy fails, so the temp file is removed and later calls do
            // nothing.
            tempFile.delete();
            tempFile = null;
            realFile = null;
        }
    }

    private static File createTempFile(final File file) throws IOException
    {
        // The prefix is the name up to its first dot, padded and then cut to exactly three
        // characters: "report.txt" gives "rep" and "a.txt" gives "axx".
        String prefix = file.getName();
        int n = prefix.indexOf('.');
        if (n != -1)
            prefix = prefix.substring(0, n);
        if (prefix.length() < 3)
            prefix = prefix + "xxx";
        if (prefix.length() > 3)
            prefix = prefix.substring(0, 3);

        final File directory = new File(file.getParent());

        // When an IOWrapper instance exists, it creates the file. Otherwise the loop tries names
        // made of the prefix, a random number below 99999 and ".tmp" until one can be created.
        final IOWrapper ioWrapper = IOWrapper.getInstance();
        if (ioWrapper != null)
            return ioWrapper.createTempFile(prefix, null, directory);

        final Random r = new Random(System.currentTimeMillis());

        for (;;) {
            final File f = new File(directory, prefix 
                + (int) (r.nextDouble() * 99999D) + ".tmp");
            if (f.exists())
                continue;

            boolean created = false;
            FileOutputStream os = null;
            try {
                os = new FileOutputStream(f);
                created = true;
            }
            finally {
                if (os != null) {
                    try {
                        os.close();
                        os = null;
                    }
                    catch (IOException e) {
                        created = false;
                        os = null;
                    }
                    finally {
                        os = null;
                    }
                }
            }

            // A file whose stream could not be closed cleanly is deleted and another name is
            // tried. An exception from opening the stream ends the loop and propagates.
            if (created)
                return f;

            f.delete();
        }
    }
}
