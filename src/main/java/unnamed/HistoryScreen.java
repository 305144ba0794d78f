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

    private Form2 items = new Form2();
    private FileRecord[] entries = null;
    public MenuEntry lockItem;


    public HistoryScreen()
    {
        setTitle(Localizer.translate("History"));
        this.wrapFocus = SettingsStore.wrapText;


        setCommand(new Command(Localizer.translate("Close"), Command.EXIT, 1));

        MenuEntry[] arrayOfMenuEntry = new MenuEntry[7];

        arrayOfMenuEntry[0] = new MenuEntry(Localizer.translate("Open"));
        arrayOfMenuEntry[1] = (this.lockItem = new MenuEntry(Localizer.translate("Lock")));
        arrayOfMenuEntry[2] = new MenuEntry(Localizer.translate("Export"));
        arrayOfMenuEntry[3] = new MenuEntry(Localizer.translate("Import"));
        arrayOfMenuEntry[4] = new MenuEntry(Localizer.translate("Delete"));
        arrayOfMenuEntry[5] = new MenuEntry(Localizer.translate("Empty"));
        arrayOfMenuEntry[6] = new MenuEntry(Localizer.translate("Close"));
        PopupMenu localPopupMenu = new PopupMenu(this, arrayOfMenuEntry);
        setCommandWithMenu(new Command(Localizer.translate("Menu"), Command.OK, 1), localPopupMenu);
        addItem(this.items);
        reloadList();
    }

    private void reloadList()
    {
        this.items.clear();
        // With languageId at zero or below the list stays empty and entries keeps its previous
        // value.
        if (SettingsStore.languageId > 0)
        {
            this.entries = BookmarkManager.getInstance().getBookmarks();
            if (this.entries != null)
            {
                // Newest entry first: the list is walked from the end, so the last stored bookmark
                // is shown at the top.
                for (int i = this.entries.length - 1; i > -1; i--)
                {
                    ScrollingTextItem titem;
                    // The visited flag doubles as the lock marker, so a locked entry shows the
                    // lock icon whatever its extension.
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
                    titem.tag = this.entries[i];
                    this.items.addItem(titem);
                    // Each entry adds two items (row and separator), so item count is twice the
                    // entry count.
                    this.items.addItem(new Separator(1, new Integer(Theme.borderColor), 1));
                }
            }
            setFocusIndex(this.focusIndex);
        }
    }

    private static String fileNameOf(String paramString)
    {
        // The result is cut from the lower-cased copy, so shown names are always lower case; for
        // "Dir/Book.TXT" it gives "book.txt".
        String str = paramString.toLowerCase();
        // Inside a zip the part after "#" is shown, e.g. "/a/b.zip#Ch1.txt" gives "ch1.txt".
        int i = str.indexOf(".zip#");
        if (i == -1)
        {
            int j = paramString.lastIndexOf('/');
            if (j == -1) return paramString;
            return str.substring(j + 1);
        }
        i = paramString.indexOf(".zip#");
        if (i == -1) return paramString;
        return str.substring(i + 5);
    }

    /**
     * Keeps the single Lock menu entry labelled to match the focused row, so onItemCommandWithArgs
     * receives "Unlock" for a locked one.
     */
    public final void onHide()
    {
        if (this.entries == null) return;
        ScrollingTextItem localCheckboxItem;
        if ((localCheckboxItem = (ScrollingTextItem)getFocusedItem()) == null) return;

        if (localCheckboxItem.icon == FileManager.lockIcon)
            this.lockItem.name = Localizer.translate("Unlock");
        else {
            this.lockItem.name = Localizer.translate("Lock");
        }
    }

    public final void onItemCommandWithArgs(CommandListener2 paramScreen, Command paramCommand, Object[] paramArrayOfObject)
    {
        String str;
        if ((str = paramCommand.getLabel()).equals(Localizer.translate("Close"))) {
            display.popScreen();
        }
        else if (str.equals(Localizer.translate("Delete")))
        {
            if (this.entries == null) return;
            int i = this.focusIndex;
            ScrollingTextItem localCheckboxItem;
            // Focus index is saved before reloading because the list is rebuilt, then clamped to
            // the last hotspot if the removed row was the last.
            FileRecord localFileRecord = (FileRecord)(localCheckboxItem = (ScrollingTextItem)getFocusedItem()).tag;

            BookmarkManager.getInstance().removeBookmark(localFileRecord);
            reloadList();
            layout();
            if (i > this.hotspots.size() - 1) i = this.hotspots.size() - 1;
            setFocusIndex(i);
            repaintDisplay();
        }
        else if (str.equals(Localizer.translate("Open")))
        {
            if (this.entries == null) return;

            if (getFocusedItem() != null)
            {
                FileRecord localFileRecord;
                if (!openEntry(localFileRecord = (FileRecord)(((ScrollingTextItem)getFocusedItem()).tag))) {
                    showError(Localizer.translate("Failed"));
                }

            }

        }
        else if (str.equals(Localizer.translate("Lock")))
        {
            if (this.entries == null) return;
            ScrollingTextItem localCheckboxItem;
            FileRecord localFileRecord = (FileRecord)(localCheckboxItem = (ScrollingTextItem)getFocusedItem()).tag;
            // Only the in-memory record and icon change here; nothing is saved or the list
            // reloaded.
            localCheckboxItem.icon = FileManager.lockIcon;
            localFileRecord.visited = true;
        }
        else if (str.equals(Localizer.translate("Unlock")))
        {
            if (this.entries == null) return;
            ScrollingTextItem localCheckboxItem;
            FileRecord localFileRecord = (FileRecord)(localCheckboxItem = (ScrollingTextItem)getFocusedItem()).tag;
            // Unlocking always sets the txt icon, whatever the file type, until the list is next
            // reloaded.
            localCheckboxItem.icon = FileManager.txtIcon;
            localFileRecord.visited = false;
        }
        else if (str.equals(Localizer.translate("Empty")))
        {
            if (this.entries == null) return;

            // The false argument is passed through unchanged; its effect lies in BookmarkManager.
            BookmarkManager.getInstance().clearBookmarks(false);
            reloadList();
            layout();
            repaintDisplay();
        }
        else
            if (str.equals(Localizer.translate("Export")))
            {
                String str1;
                // The nickname setting is used as the directory prefix for the export file, so an
                // empty value stops the export.
                if ("".equals(str1 = SettingsStore.nickname))
                {
                    showInfo(Localizer.translate("Error"), Localizer.translate("Require System Path!"));
                }
                else if ((this.entries == null) || (this.entries.length == 0))
                {
                    showInfo(Localizer.translate("Error"), Localizer.translate("no history to export!"));
                }
                else
                {
                    // Any old file is deleted first so the new data does not land on stale
                    // content.
                    FileFacade.deleteFile(str1 + "anyview.history");
                    DataOutputStream localDataOutputStream;
                    ByteArrayOutputStream localByteArrayOutputStream = null;
                    Object localObject1 = (byte[])null;
                    FileFacade tempFileFacade = new FileFacade(str1 + "anyview.history", true);
                    boolean bool = true;
                    // When the file is missing, create is what makes it; on failure
                    // nothing is written.
                    if (!tempFileFacade.exists()) bool = tempFileFacade.create();

                    if (!bool)
                    {
                        tempFileFacade.close();
                        showInfo(Localizer.translate("Error"), Localizer.translate("can't make file anyview.history!"));
                        return;
                    }

                    localByteArrayOutputStream = new ByteArrayOutputStream();
                    localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);

                    boolean bool1 = false;

                    try
                    {
                        // File layout: an int count, then for each record an int length followed
                        // by that many bytes from toBytes. Import reads the same layout.
                        localDataOutputStream.writeInt(this.entries.length);
                        byte[] arrayOfByte;
                        for (int j = 0; j < this.entries.length; j++)
                        {
                            arrayOfByte = this.entries[j].toBytes();
                            localDataOutputStream.writeInt(arrayOfByte.length);
                            localDataOutputStream.write(arrayOfByte);
                        }
                        bool1 = true;
                        // Bytes are taken only once every record has been written, so a failure
                        // part-way writes nothing to the file.
                        localObject1 = localByteArrayOutputStream.toByteArray();
                    }
                    catch (Throwable localThrowable)
                    {
                        bool1 = false;
                    }
                    try
                    {
                        localDataOutputStream.close();
                        localByteArrayOutputStream.close();
                    } catch (IOException localIOException1) {
                    }
                    Object localObject2;
                    if (bool1)
                    {
                        try
                        {
                            localObject2 = tempFileFacade.openOutputStream();
                            ((OutputStream)localObject2).write((byte[])localObject1);
                            ((OutputStream)localObject2).flush();
                            // The facade is closed here on success; the shared close below runs
                            // only on the failure paths.
                            tempFileFacade.close();

                            showInfo(Localizer.translate("Info"), Localizer.translate("Export Success!"));
                            return;
                        }
                        catch (IOException localIOException2)
                        {
                        }

                    }

                    tempFileFacade.close();
                    showInfo(Localizer.translate("Error"), Localizer.translate("Export Failed!"));
                }
            } else if (str.equals(Localizer.translate("Import")))
            {
                String str2;
                if ("".equals(str2 = SettingsStore.nickname))
                {
                    showInfo(Localizer.translate("Error"), Localizer.translate("Require System Path!"));
                    return;
                }
                FileFacade localObject1 = new FileFacade(str2 + "anyview.history");
                if (!localObject1.exists())
                {
                    localObject1.close();
                    showInfo(Localizer.translate("Error"), Localizer.translate("can't read file anyview.history!"));
                    return;
                }

                byte[] localObject2;
                // Reads the whole file in one call; the size is cast to int, so files of 2 GB or
                // more do not fit.
                if ((localObject2 = localObject1.readBytes((int)localObject1.getSize())) == null)
                {
                    localObject1.close();
                    showInfo(Localizer.translate("Error"), Localizer.translate("invalid file: anyview.history!"));
                    return;
                }

                ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(localObject2);
                DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);

                int i = 0;
                try
                {
                    int j = localDataInputStream.readInt();
                    for (int k = 0; k < j; k++)
                    {
                        // Each record length comes from the file itself, so a damaged length can
                        // request a huge array; any error ends the loop silently while keeping
                        // records already added.
                        byte[] arrayOfByte = new byte[localDataInputStream.readInt()];
                        // A single read may return fewer bytes than asked; the result is not
                        // checked.
                        localDataInputStream.read(arrayOfByte);

                        FileRecord localFileRecord3;
                        if ((localFileRecord3 = FileRecord.fromBytes(arrayOfByte)) != null)
                        {
                            FileRecord localFileRecord2;
                            if ((localFileRecord2 = BookmarkManager.getInstance().findBookmark(localFileRecord3.name)) != null)
                            {
                                // A record whose name matches a locked bookmark is skipped, so
                                // import never overwrites a locked entry; unlocked matches are
                                // added again.
                                if (localFileRecord2.visited) continue;
                            }
                            BookmarkManager.getInstance().addBookmark(localFileRecord3);
                            i++;
                        }
                    }
                }
                catch (Throwable localThrowable)
                {
                }
                try {
                    localDataInputStream.close();
                    localByteArrayInputStream.close();
                }
                catch (Exception localException1) {
                }
                localObject1.close();
                if (i > 0)
                {
                    reloadList();
                    layout();
                    // Success is reported through showError, while failure uses showInfo.
                    showError(Localizer.translateWithArgs("import %1 history success!", new String[] { i + "" }));
                }
                else
                {
                    showInfo(Localizer.translate("Error"), Localizer.translate("import history failed!"));
                }
            }
    }

    public final void handleCommand(Command paramCommand, CommandListener2 paramObject)
    {
        String str;
        if ((str = paramCommand.getLabel()).equals(Localizer.translate("Close")))
        {
            display.popScreen();
        }
        else {
            FileRecord localFileRecord1;
            // Only a tap on a ScrollingTextItem opens it, and the focused item is used, not the
            // one passed in.
            if (((paramObject instanceof ScrollingTextItem)) && 
                    (!openEntry(localFileRecord1 = (FileRecord)(((ScrollingTextItem)getFocusedItem()).tag))))
                showError(Localizer.translate("Failed"));
        }
    }

    public static boolean openEntry(FileRecord paramFileRecord)
    {
        String str1 = paramFileRecord.name;
        String str2 = null;

        int i = str1.lastIndexOf('.');
        // Extension includes the dot and is lower-cased; a name with no dot, or a dot only at
        // position 0, cannot be opened.
        if (i > 0) str2 = str1.substring(i).toLowerCase();

        if (str2 == null) return false;

        FileList localFileList = new FileList();

        boolean bool2 = false;

        // A ".zip#" at index 0 counts as a plain path, because the test is "<= 0" rather than "<
        // 0".
        if (str1.toLowerCase().indexOf(".zip#") <= 0)
        {
            // Lists the sibling files of the directory so the viewer can step between them; folder
            // entries ending in "/" are left out.
            String str3 = str1.substring(0, str1.lastIndexOf('/') + 1);
            try
            {
                FileFacade localFileFacade = new FileFacade(str3);
                if (!localFileFacade.exists())
                {
                    localFileFacade.close();
                    return false;
                }
                Enumeration localEnumeration = localFileFacade.list(null, (byte)1, SettingsStore.showHints);
                localFileFacade.close();
                while (localEnumeration.hasMoreElements())
                {
                    String str4;
                    if (!(str4 = (String)localEnumeration.nextElement()).endsWith("/"))
                    {
                        localFileList.add(str3 + str4);
                        // Opening works only if the recorded file is still present in its folder;
                        // otherwise the method returns false.
                        if (str1.equals(str3 + str4)) bool2 = true;
                    }
                }
            }
            catch (Exception localException1)
            {
                return false;
            }
        } else {
            // Only one ZipExtractor is shared through FileManager, so the previous archive is closed
            // before a new one replaces it.
            if (FileManager.zipExtractor != null) FileManager.zipExtractor.close();

            // Keeps the path up to and including ".zip", e.g. "/a/b.zip#c.txt" gives "/a/b.zip".
            String str3 = str1.substring(0, str1.toLowerCase().indexOf(".zip#") + 4);

            FileManager.zipExtractor = new ZipExtractor(str3);
            if (!FileManager.zipExtractor.isOpen())
            {
                FileManager.zipExtractor.close();
                return false;
            }

            for (Enumeration localEnumeration = FileManager.zipExtractor.entries(); localEnumeration.hasMoreElements(); )
            {
                FileInfo localFileInfo;
                localFileList.add(str3 + "#" + (localFileInfo = (FileInfo)localEnumeration.nextElement()).name);
                if (str1.equals(str3 + "#" + localFileInfo.name)) bool2 = true;

            }

        }

        if (!bool2) return false;

        // Opens it in the viewer of its type, as the file manager does.
        FileManager.create(null, null).openFile(localFileList, str1, (byte)0);

        return true;
    }
}
