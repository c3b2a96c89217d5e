/*
 * Checked exception with a message, raised when a theme cannot be built or loaded.
 */
package net.melvorix.kagetaka.viewer.theme;

public class InvalidThemeException
	extends Exception
{

	public InvalidThemeException(String message)
	{
		super(message);
	}
}
