/*
 * Shows the stored reading history as a list and lets the user open, lock, delete, clear, export
 * or import its entries. reloadList rebuilds the rows from BookmarkManager and tags each row with
 * its FileRecord, so every menu action reads the record from the focused row. Popup menu choices
 * reach onItemCommandWithArgs and are told apart by their translated labels, while a plain select
 * goes through handleCommand. Both paths end in openEntry, which lists the entry's sibling files
 * in its folder or zip archive and hands that list to FileManager. Export and Import share one
 * file, "anyview.history", under SettingsStore.systemPath.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Command;

/**
 *  历史记录
 *
 */
public final class HistoryScreen extends Panel
{

    /**
     * Rows alternate in this container: each record adds a ScrollingTextItem followed by a
     * Separator.
     */
    private Form2 items = new Form2();
    /**
     * Set by each reload while historyCount is positive; most menu actions return at once while it
     * is still null.
     */
    private FileRecord[] entries = null;
    public MenuEntry lockItem;


    public HistoryScreen()
    {
        setTitle(Localizer.translate("History"));
        this.wrapFocus = SettingsStore.wrapLists;


        setCommand(new Command(Localizer.translate("Close"), Command.EXIT, 1));

        MenuEntry[] menuItems = new MenuEntry[7];

        menuItems[0] = new MenuEntry(Localizer.translate("Open"));
        // Kept in a field so onHide can change this entry's label between Lock and Unlock.
        menuItems[1] = (this.lockItem = new MenuEntry(Localizer.translate("Lock")));
        menuItems[2] = new MenuEntry(Localizer.translate("Export"));
        menuItems[3] = new MenuEntry(Localizer.translate("Import"));
        menuItems[4] = new MenuEntry(Localizer.translate("Delete"));
        menuItems[5] = new MenuEntry(Localizer.translate("Empty"));
        menuItems[6] = new MenuEntry(Localizer.translate("Close"));
        PopupMenu popupMenu = new PopupMenu(this, menuItems);
        setCommandWithMenu(new Command(Localizer.translate("Menu"), Command.OK, 1), popupMenu);
        addItem(this.items);
        // The list is filled once at construction; later reloads happen only after Delete, Empty
        // or a successful Import.
        reloadList();
    }

    private void reloadList()
    {
        this.items.clear();
        // With historyCount at zero or below the list stays empty and entries keeps its previous
        // value.
        if (SettingsStore.historyCount > 0)
        {
            this.entries = BookmarkManager.getInstance().getBookmarks();
            if (this.entries != null)
            {
                // Walks the array from its end, so the last record in the array shows first.
                for (int i = this.entries.length - 1; i > -1; i--)
                {
                    ScrollingTextItem titem;
                    // A locked record (visited true) gets the lock icon whatever its type;
                    // otherwise the extension picks the icon, and unknown extensions fall back to
                    // the txt icon.
                    if (this.entries[i].visited)
                    {
                        titem = new ScrollingTextItem(fileNameOf(this.entries[i].name), FileManager.lockIcon);
                    }
                    else if (this.entries[i].name.toLowerCase().endsWith(".txt"))
                    {
                        titem = new ScrollingTextItem(fileNameOf(this.entries[i].name), FileManager.txtIcon);
                    }
                    else if (this.entries[i].name.toLowerCase().endsWith(".umd"))
                    {
                        titem = new ScrollingTextItem(fileNameOf(this.entries[i].name), FileManager.umdIcon);
                    }
                    else if (this.entries[i].name.toLowerCase().endsWith(".lrc"))
                    {
                        titem = new ScrollingTextItem(fileNameOf(this.entries[i].name), FileManager.lrcIcon);
                    }
                    else if (this.entries[i].name.toLowerCase().endsWith(".pdb"))
                    {
                        titem = new ScrollingTextItem(fileNameOf(this.entries[i].name), FileManager.pdbIcon);
                    }
                    else if (this.entries[i].name.toLowerCase().endsWith(".html"))
                    {
                        titem = new ScrollingTextItem(fileNameOf(this.entries[i].name), FileManager.htmlIcon);
                    }
                    else
                    {
                        titem = new ScrollingTextItem(fileNameOf(this.entries[i].name), FileManager.txtIcon);
                    }
                    // The record travels with its row, which lets Delete, Open, Lock and Unlock
                    // find it from getFocusedItem.
                    titem.tag = this.entries[i];
                    this.items.addItem(titem);
                    this.items.addItem(new Separator(1, new Integer(Theme.borderColor), 1));
                }
            }
            // Applies the old focus index again to the rebuilt rows.
            setFocusIndex(this.focusIndex);
        }
    }

    /**
     * Returns the lower-cased part after ".zip#" for an archive entry, or else after the last '/'.
     * For example "/e:/A.zip#Ch1.TXT" gives "ch1.txt" and "/e:/Books/Story.TXT" gives "story.txt".
     * A path with no '/' comes back whole and unchanged.
     */
    private static String fileNameOf(String path)
    {
        String str = path.toLowerCase();
        int i = str.indexOf(".zip#");
        if (i == -1)
        {
            int j = path.lastIndexOf('/');
            if (j == -1) return path;
            return str.substring(j + 1);
        }
        // This second search is case-sensitive, so a path whose ".zip#" has other letter case
        // comes back whole.
        i = path.indexOf(".zip#");
        if (i == -1) return path;
        return str.substring(i + 5);
    }

    /**
     * Keeps the single Lock menu entry labelled to match the focused row, so onItemCommandWithArgs
     * receives "Unlock" for a locked one.
     */
    public final void onHide()
    {
        if (this.entries == null) return;
        ScrollingTextItem item;
        if ((item = (ScrollingTextItem)getFocusedItem()) == null) return;

        if (item.icon == FileManager.lockIcon)
            this.lockItem.name = Localizer.translate("Unlock");
        else {
            this.lockItem.name = Localizer.translate("Lock");
        }
    }

    /**
     * Labels are compared with Localizer output, so they match only while the menu was built with
     * the same translations.
     */
    public final void onItemCommandWithArgs(Component source, Command command, Object[] args)
    {
        String label;
        if ((label = command.getLabel()).equals(Localizer.translate("Close"))) {
            display.popScreen();
        }
        else if (label.equals(Localizer.translate("Delete")))
        {
            if (this.entries == null) return;
            // The index is saved before reloading so focus can stay near the removed row.
            int i = this.focusIndex;
            FileRecord record = (FileRecord)((ScrollingTextItem)getFocusedItem()).tag;

            BookmarkManager.getInstance().removeBookmark(record);
            reloadList();
            layout();
            // After the list shrinks, an index past the last hotspot moves to the last one.
            if (i > this.hotspots.size() - 1) i = this.hotspots.size() - 1;
            setFocusIndex(i);
            repaintDisplay();
        }
        else if (label.equals(Localizer.translate("Open")))
        {
            if (this.entries == null) return;

            if (getFocusedItem() != null)
            {
                if (!openEntry((FileRecord)(((ScrollingTextItem)getFocusedItem()).tag))) {
                    showError(Localizer.translate("Failed"));
                }

            }

        }
        else if (label.equals(Localizer.translate("Lock")))
        {
            if (this.entries == null) return;
            ScrollingTextItem item;
            FileRecord record = (FileRecord)(item = (ScrollingTextItem)getFocusedItem()).tag;
            // Only the shown row and its record object change; the list is not rebuilt.
            item.icon = FileManager.lockIcon;
            record.visited = true;
        }
        else if (label.equals(Localizer.translate("Unlock")))
        {
            if (this.entries == null) return;
            ScrollingTextItem item;
            FileRecord record = (FileRecord)(item = (ScrollingTextItem)getFocusedItem()).tag;
            // Unlock always sets the txt icon; the extension-based icon comes back only at the
            // next reload.
            item.icon = FileManager.txtIcon;
            record.visited = false;
        }
        else if (label.equals(Localizer.translate("Empty")))
        {
            if (this.entries == null) return;

            BookmarkManager.getInstance().clearBookmarks(false);
            reloadList();
            layout();
            repaintDisplay();
        }
        else
            if (label.equals(Localizer.translate("Export")))
            {
                String path;
                // The systemPath setting is used as the directory prefix for the export file, so an
                // empty value stops the export.
                if ("".equals(path = SettingsStore.systemPath))
                {
                    showInfo(Localizer.translate("Error"), Localizer.translate("Require System Path!"));
                }
                else if ((this.entries == null) || (this.entries.length == 0))
                {
                    showInfo(Localizer.translate("Error"), Localizer.translate("no history to export!"));
                }
                else
                {
                    // The old file is deleted first, so the exists check below fails and create
                    // makes a fresh file.
                    FileFacade.deleteFile(path + "anyview.history");
                    DataOutputStream dataOut;
                    ByteArrayOutputStream bytesOut = null;
                    byte[] data = null;
                    FileFacade exportFile = new FileFacade(path + "anyview.history", true);
                    boolean created = true;
                    // When the file is missing, create is what makes it; on failure
                    // nothing is written.
                    if (!exportFile.exists()) created = exportFile.create();

                    if (!created)
                    {
                        exportFile.close();
                        showInfo(Localizer.translate("Error"), Localizer.translate("can't make file anyview.history!"));
                        return;
                    }

                    // The file format is an int count, then for each record an int length and that
                    // many bytes from toBytes. Two records of 30 and 40 bytes give 4 + (4 + 30) +
                    // (4 + 40) = 82 bytes.
                    bytesOut = new ByteArrayOutputStream();
                    dataOut = new DataOutputStream(bytesOut);

                    boolean written = false;

                    // All serialisation happens in memory first, so an exception in toBytes means
                    // nothing reaches the file.
                    try
                    {
                        dataOut.writeInt(this.entries.length);
                        byte[] recordBytes;
                        for (int j = 0; j < this.entries.length; j++)
                        {
                            recordBytes = this.entries[j].toBytes();
                            dataOut.writeInt(recordBytes.length);
                            dataOut.write(recordBytes);
                        }
                        written = true;
                        data = bytesOut.toByteArray();
                    }
                    catch (Throwable e)
                    {
                        written = false;
                    }
                    try
                    {
                        dataOut.close();
                        bytesOut.close();
                    } catch (IOException e) {
                    }
                    OutputStream out;
                    // An IOException while writing falls through to the shared close and the
                    // failure message below.
                    if (written)
                    {
                        try
                        {
                            out = exportFile.openOutputStream();
                            out.write(data);
                            out.flush();
                            exportFile.close();

                            showInfo(Localizer.translate("Info"), Localizer.translate("Export Success!"));
                            return;
                        }
                        catch (IOException e)
                        {
                        }

                    }

                    exportFile.close();
                    showInfo(Localizer.translate("Error"), Localizer.translate("Export Failed!"));
                }
            } else if (label.equals(Localizer.translate("Import")))
            {
                String path;
                if ("".equals(path = SettingsStore.systemPath))
                {
                    showInfo(Localizer.translate("Error"), Localizer.translate("Require System Path!"));
                    return;
                }
                FileFacade importFile = new FileFacade(path + "anyview.history");
                if (!importFile.exists())
                {
                    importFile.close();
                    showInfo(Localizer.translate("Error"), Localizer.translate("can't read file anyview.history!"));
                    return;
                }

                byte[] data;
                // The whole file is read in one call; a null result is reported as an invalid
                // file.
                if ((data = importFile.readBytes((int)importFile.getSize())) == null)
                {
                    importFile.close();
                    showInfo(Localizer.translate("Error"), Localizer.translate("invalid file: anyview.history!"));
                    return;
                }

                ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
                DataInputStream dataIn = new DataInputStream(bytesIn);

                int imported = 0;
                try
                {
                    // Reads the layout that Export writes: a count, then length-prefixed records.
                    int count = dataIn.readInt();
                    for (int k = 0; k < count; k++)
                    {
                        byte[] recordBytes = new byte[dataIn.readInt()];
                        dataIn.read(recordBytes);

                        FileRecord record;
                        // Records that fromBytes rejects are skipped without being counted.
                        if ((record = FileRecord.fromBytes(recordBytes)) != null)
                        {
                            FileRecord existing;
                            // A record whose name is already stored and locked is skipped, so the
                            // local locked entry stays; in every other case it is passed to
                            // addBookmark.
                            if ((existing = BookmarkManager.getInstance().findBookmark(record.name)) != null)
                            {
                                if (existing.visited) continue;
                            }
                            BookmarkManager.getInstance().addBookmark(record);
                            imported++;
                        }
                    }
                }
                catch (Throwable e)
                {
                }
                // Any exception in the loop above, such as one from a truncated file, ends it, but
                // records added before that stay in place and still count.
                try {
                    dataIn.close();
                    bytesIn.close();
                }
                catch (Exception e) {
                }
                importFile.close();
                // The list is reloaded only when at least one record was added.
                if (imported > 0)
                {
                    reloadList();
                    layout();
                    showError(Localizer.translateWithArgs("import %1 history success!", new String[] { imported + "" }));
                }
                else
                {
                    showInfo(Localizer.translate("Error"), Localizer.translate("import history failed!"));
                }
            }
    }

    public final void handleCommand(Command command, Component item)
    {
        String label;
        if ((label = command.getLabel()).equals(Localizer.translate("Close")))
        {
            display.popScreen();
        }
        else {
            // Commands other than Close open the focused row, and only when the given item is a
            // ScrollingTextItem.
            if (((item instanceof ScrollingTextItem)) && 
                    (!openEntry((FileRecord)(((ScrollingTextItem)getFocusedItem()).tag))))
                showError(Localizer.translate("Failed"));
        }
    }

    /**
     * Returns false when the path has no extension, the folder or archive can't be read, or the
     * file is not in its listing. Otherwise it gathers every sibling file so the viewer can move
     * between them, opens the path through FileManager and returns true.
     */
    public static boolean openEntry(FileRecord record)
    {
        String path = record.name;
        String extension = null;

        int i = path.lastIndexOf('.');
        // A dot at index 0, or no dot at all, counts as no extension.
        if (i > 0) extension = path.substring(i).toLowerCase();

        if (extension == null) return false;

        FileList files = new FileList();

        boolean found = false;

        // Only a ".zip#" after position 0 selects the archive branch.
        if (path.toLowerCase().indexOf(".zip#") <= 0)
        {
            // The folder keeps its trailing '/', so folder + name forms a full path; a path
            // without '/' gives an empty folder.
            String folder = path.substring(0, path.lastIndexOf('/') + 1);
            try
            {
                FileFacade dir = new FileFacade(folder);
                if (!dir.exists())
                {
                    dir.close();
                    return false;
                }
                Enumeration names = dir.list(null, (byte)1, SettingsStore.showHiddenFiles);
                dir.close();
                while (names.hasMoreElements())
                {
                    String name;
                    // Names ending in '/' are directories and are left out of the list.
                    if (!(name = (String)names.nextElement()).endsWith("/"))
                    {
                        files.add(folder + name);
                        // The stored path must match a listed file exactly, so a file that has
                        // been renamed or removed makes the open fail.
                        if (path.equals(folder + name)) found = true;
                    }
                }
            }
            catch (Exception e)
            {
                return false;
            }
        } else {
            // Only one ZipExtractor is shared through FileManager, so the previous archive is closed
            // before a new one replaces it.
            if (FileManager.zipExtractor != null) FileManager.zipExtractor.close();

            // Keeps ".zip" and drops the '#': for "/e:/a.zip#b.txt" the search gives 5, and
            // substring(0, 9) is "/e:/a.zip".
            String zipPath = path.substring(0, path.toLowerCase().indexOf(".zip#") + 4);

            FileManager.zipExtractor = new ZipExtractor(zipPath);
            if (!FileManager.zipExtractor.isOpen())
            {
                FileManager.zipExtractor.close();
                return false;
            }

            for (Enumeration names = FileManager.zipExtractor.entries(); names.hasMoreElements(); )
            {
                FileInfo entry;
                // Each entry is rebuilt as archive path + "#" + entry name so it can be compared
                // with the stored path.
                files.add(zipPath + "#" + (entry = (FileInfo)names.nextElement()).name);
                if (path.equals(zipPath + "#" + entry.name)) found = true;

            }

        }

        if (!found) return false;

        // Opens it in the viewer of its type, as the file manager does.
        FileManager.create(null, null).openFile(files, path, (byte)0);

        return true;
    }
}
