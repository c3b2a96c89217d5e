/*
 * A file that several streams can read at once, whose deletion waits for them. While streams are
 * open, delete only records the request, and the last stream to close removes the file. After
 * delete, getInputStream returns null instead of opening more streams. The count and the flag are
 * guarded by the SharedFile's own lock.
 */
package net.melvorix.kagetaka.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.melvorix.kagetaka.Debug;

public class SharedFile extends File
{
    private int counter;
    private boolean delete;

    public SharedFile(String dir, String file)
    {
        super(dir, file);
    }

    public synchronized FileInputStream getInputStream()
        throws IOException
    {
        if (delete)
            return null;

        SharedFileInputStream stream = new SharedFileInputStream(this);
        counter++;
        return stream;
    }

    public synchronized boolean delete()
    {
        delete = true;
Debug.out.println("delete=" + getName() + "," + counter);
        // Returns false while streams are open; the file is removed later, when the count reaches
        // zero.
        if (counter != 0)
            return false;

Debug.out.println("removeFile=" + getName());
        return super.delete();
    }

    // Deletes the file itself, bypassing the open-stream check
    private boolean superDelete()
    {
        return super.delete();
    }

    private final static class SharedFileInputStream extends FileInputStream
    {
        private boolean closed;
        private final SharedFile sharedFile;

        private SharedFileInputStream(SharedFile sharedFile)
            throws IOException
        {
            super(sharedFile);
            this.sharedFile = sharedFile;
        }

        public void close() throws IOException
        {
            synchronized (sharedFile) {
                try {
                    super.close();
                }
                finally {
                    // Repeated close calls decrement the count only once.
                    if (closed)
                        return;

                    closed = true;
                    if (--sharedFile.counter == 0 && sharedFile.delete) {
Debug.out.println("removeFile=" + sharedFile.getName());
                        sharedFile.superDelete();
                    }
                }
            }
        }
    }
}
