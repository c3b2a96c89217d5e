package net.melvorix.kagetaka.util;

/**
 * Wraps an exception as a RuntimeException with the same message; getCause returns it.
 */
public class CausedRuntimeException extends RuntimeException
{
    public CausedRuntimeException(Exception exception)
    {
        super(exception.getMessage(), exception);
    }
}
