package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageCache
{
    private static final CachedImage[] entries = new CachedImage[10];
    private static int count = 0;

    public ImageCache(Panel owner)
    {
    }

    /**
     * Empties all ten slots, so the next lookup of any key loads it again.
     */
    public static void clearCache() {
        for (int i = 0; i < 10; i++) entries[i] = null;
        count = 0;
    }

    private synchronized CachedImage findEntry(String key, boolean paramBoolean2)
    {
        // A null key gives null, which getWidth and getHeight turn into the default 16.
        if (key == null) return null;
        for (int i = 0; i < count; i++) {
            if (entries[i].key.equals(key)) {
                // swapEntries copies slot 0 back onto itself, so the hit stays in slot i.
                swapEntries(0, i);
                return entries[i];
            }

        }

        // With all ten slots full, the count is lowered first so the shift below overwrites slot
        // 9, evicting that entry.
        if (count >= 10) count--;

        for (int i = count; i > 0; i--)
            entries[i] = entries[(i - 1)];

        // A miss loads the image of the key ("jar://" a resource, "file://" a file) into a new slot;
        // an image that can't be loaded leaves the slot without one, at the default 16x16 size.
        entries[0] = new CachedImage();
        count++;
        entries[0].key = key;
        try {
            if (key.startsWith("jar://")) {
                entries[0].image = Image.createImage(key.substring(6));
            } else if (key.startsWith("file://")) {
                FileFacade file = new FileFacade(key.substring(7));
                byte[] data = file.readBytes((int) file.getSize());
                file.close();
                entries[0].image = Image.createImage(data, 0, data.length);
            }
            entries[0].width = entries[0].image.getWidth();
            entries[0].height = entries[0].image.getHeight();
        } catch (Exception e) {
        }
        return entries[0];
    }

    /**
     * paramBoolean2 is passed to findEntry, which does not read it.
     */
    public final Image getImage(String key, boolean paramBoolean2)
    {
        CachedImage entry;
        if ((entry = findEntry(key, paramBoolean2)) == null) return null;
        return entry.image;
    }

    public final int getWidth(String key)
    {
        CachedImage entry;
        if ((entry = findEntry(key, false)) == null) return 16;
        return entry.width;
    }

    public final int getHeight(String key)
    {
        CachedImage entry;
        if ((entry = findEntry(key, false)) == null) return 16;
        return entry.height;
    }

    private void swapEntries(int first, int second)
    {
        if (first == second) return;
        // Swaps through a temporary slot; copyTo copies the image with Image.createImage instead
        // of sharing it.
        CachedImage entry = new CachedImage();
        entries[first].copyTo(entry);
        entries[second].copyTo(entries[first]);
        entry.copyTo(entries[first]);
    }

    // One cache slot; copyTo duplicates its state (and image) into another slot.
    private static final class CachedImage
    {
        public String key = "";

        public Image image = null;

        public int width = 16;

        public int height = 16;
        public boolean flag = false;
        public ImageCache owner;

        public final void copyTo(CachedImage target)
        {
            target.key = this.key;
            if (this.image != null) target.image = Image.createImage(this.image);

            target.width = this.width;
            target.height = this.height;
            target.flag = this.flag;
            target.owner = this.owner;
        }
    }
}
