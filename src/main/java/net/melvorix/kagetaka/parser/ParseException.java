/*
 * An exception that carries the line and column of a parse error, which toString adds after the
 * message.
 */
package net.melvorix.kagetaka.parser;

/**
 * 文書の解析を続けられないエラー。
 * 行番号と桁番号は、エラーを検出した位置（1から。不明なら0）。
 */
public class ParseException extends Exception {
    private int lineNumber;
    private int columnNumber;

    public ParseException(String message, int line, int column) {
        super(message);
        this.lineNumber = line;
        this.columnNumber = column;
    }

    public String toString() {
        return super.toString() + " (" + lineNumber + "," + columnNumber + ")";
    }
}
