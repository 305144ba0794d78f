package unnamed;

/**
 * A bookmark inside a book: row and column (the file offset), and a short preview of the text there.
 */
public final class TextPosition {

    public int row;
    public int column;
    public String text;

    public TextPosition(int row, int column, String text) {
        this.row = row;
        this.column = column;
        this.text = text;
    }
}
