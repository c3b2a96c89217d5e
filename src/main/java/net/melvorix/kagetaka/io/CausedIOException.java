/*
 * Wraps any exception as an IOException that keeps its message and returns it from getCause. Each
 * printStackTrace overload prints this trace, then a "Caused by:" line, then the wrapped
 * exception's own trace, all to the same output.
 */
package net.melvorix.kagetaka.io;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

public class CausedIOException extends IOException
{
    private Exception exception;

    public CausedIOException(Exception exception)
    {
        // The message is copied here, so a null argument fails at once with a
        // NullPointerException.
        super(exception.getMessage());
        this.exception = exception;
    }

    public void printStackTrace()
    {
        super.printStackTrace();
        System.err.println("Caused by: " + exception);
        exception.printStackTrace();
    }

    public void printStackTrace(PrintStream s)
    {
        super.printStackTrace(s);
        s.println("Caused by: " + exception);
        exception.printStackTrace(s);
    }

    public void printStackTrace(PrintWriter s)
    {
        super.printStackTrace(s);
        s.println("Caused by: " + exception);
        exception.printStackTrace(s);
    }

    public Throwable getCause()
    {
        return exception;
    }
}
