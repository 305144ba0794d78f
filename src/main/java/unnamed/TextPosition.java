package unnamed;

/**
 * A bookmark inside a book: a row, the file offset, and a short preview of the text there.
 */
public final class TextPosition {

    public int row;
    public int offset;
    public String text;

    /**
     * The values are kept as given; nothing is checked.
     */
    public TextPosition(int row, int offset, String text) {
        this.row = row;
        this.offset = offset;
        this.text = text;
    }
}
