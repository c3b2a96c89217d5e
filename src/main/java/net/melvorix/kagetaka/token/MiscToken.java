/*
 * Represents a tag opened by '<!', '<?' or '<%' as a name plus a numeric type. Within this class,
 * the type is used only by toString to choose the delimiters wrapped around the name when the
 * token is printed.
 */
package net.melvorix.kagetaka.token;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;

/***************************************************************************
 *
 * A tag in '<!', '<?' or '<%'.
 **************************************************************************/
public class MiscToken extends Token{

	/***********************************************************************
	 *
	 *         Creates a token with the given name and type.
	 **********************************************************************/
	public MiscToken(
		Content in,
		int line,
		int column,
		Reporter rpt,
		String name,
		int type
	){
		// Both fields are final, so a token's name and type are fixed once construction ends.
		super(in, line, column, rpt);
		this.name = name;
		this.type = type;
	}

	/***********************************************************************
	 *
	 *         Returns the name.
	 **********************************************************************/
	public String getName(){
		return(this.name);
	}

	/***********************************************************************
	 *
	 *         Returns the type.
	 **********************************************************************/
	public int getType(){
		return(this.type);
	}

	/***********************************************************************
	 *
	 *         Creates a String containing the information about this token.
	 **********************************************************************/
	public String toString(){
		StringBuffer sb = new StringBuffer();
		// The type is read through getType rather than the field, so a subclass that overrides
		// getType changes the printed delimiters.
		int type = this.getType();

		sb.append("<");
		// opening delimiter: 0 = <%, 3 = <!, 4 = <!--, 5 = <?
		switch (type) {
			case 0:
				sb.append('%');
				break;
			case 3:
				sb.append('!');
				break;
			case 4:
				sb.append("!-- ");
				break;
			case 5:
				sb.append('?');
				break;
			default:
				break;
		}
		// The name goes in unchanged: type 0 with name "x" prints "<%x%>", type 4 prints "<!-- x
		// -->", and type 3 with "DOCTYPE html" prints "<!DOCTYPE html>" with no closing mark. Any
		// unlisted type prints a bare "<x>".
		sb.append(this.getName());
		// closing delimiter for the same types
		switch (type) {
			case 0:
				sb.append('%');
				break;
			case 4:
				sb.append(" --");
				break;
			case 5:
				sb.append('?');
				break;
			default:
				break;
		}
		sb.append('>');

		return(sb.toString());
	}

	private final String name;
	private final int type;
}
