package net.melvorix.kagetaka.rendering.block;

/**
 * holds position data of a line.
 */
public
class Line {

    // instance property

    /**
     * width of the line.
     */
    public int width;

    /**
     * length of the right space.
     */
    public int right;


    //////////////////////////////////////////////////////////////////////////////
    // constructors

    Line (int width, int right) {
        // Lines.getLine fills right with the move that precedes the line's width.
        this.width = width;
        this.right = right;
    } // constructor


} // class: Line
