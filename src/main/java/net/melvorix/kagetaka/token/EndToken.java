package net.melvorix.kagetaka.token;

import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Render;
import net.melvorix.kagetaka.rendering.Reporter;

/**
 * A token for an end tag.
 */
public class EndToken extends Token{

  /**
   * The type of this EndToken.
   */
  protected final int type;

  public EndToken(
    Content in,
    int line,
    int column,
    Reporter rpt,
    int type,
    boolean complete
  ){
    super(in, line, column, rpt);
    this.type = type;
    // complete is kept as given in the inherited completeToken.
    this.completeToken = complete;
  }

  public String getName() {
    return(TokenTypes.getName(this.type));
  }

  public int getType(){
    return(this.type);
  }

  /**
   * Debug form "</name:line:column>": a token at line 3, column 10 prints "</NAME:3:10>", with
   * NAME taken from TokenTypes.getName.
   */
  @Override
  public String toString(){
    final StringBuffer sb = new StringBuffer();
    sb.append("</");
    sb.append(this.getName());
    sb.append(':');
    sb.append(this.lineNumber);
    sb.append(':');
    sb.append(this.columnNumber);
    sb.append('>');

    return(sb.toString());
  }

  /**
   * Final, so subclasses change the output only through renderImple; end tags do not use
   * baseFontSize.
   */
  public final void render(final Render rndr, final int baseFontSize){
    this.renderImple(rndr);
  }

  /**
   * Renders this end token; may be overridden by subclasses.
   *
   * @param  rndr the Render which draws the data.
   */
  protected void renderImple(Render rndr){
        switch(this.type){
          case 3230:
            // closing quotation mark
            rndr.drawText("\"");
            break;
          case 3302:
            // end of ruby text
            rndr.endRuby();
            break;
          // Every other end type draws nothing.
          default:
            break;
        }
  }

}
