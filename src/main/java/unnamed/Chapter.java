package unnamed;

/**
 * One laid-out line of a text: where it starts in the file, how many bytes of the file it takes, and its text.
 */
public final class Chapter {

    public int offset;
    /**
     * Counted in bytes of the file, not characters of text.
     */
    public int length;
    public String text;

    public Chapter() {
    }

    public Chapter(int offset, int length, String text) {
        this.offset = offset;
        this.length = length;
        this.text = text;
    }
}
