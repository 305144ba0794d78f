/*
 * A file browser panel that lists device roots, folders or the entries of a zip archive and acts
 * on the focused entry: open, edit, copy or cut and paste, delete, rename, extract zip or umd
 * files, show file info and store preferred paths. basePath names the place to show next;
 * reloadDirectory copies it into currentPath, rebuilds the entry list and the cache of openable
 * paths, and enables the menus. reloadRoot sets both paths to null, lists the roots and disables
 * the open and management menus. Commands arrive through handleCommand and onItemCommandWithArgs
 * and are matched by their translated labels. There is one shared instance from create; mode, the
 * menu entries and zipExtractor are static, and a non-null zipExtractor switches many actions into
 * in-zip behaviour.
 */
package unnamed;

import com.veltenia.anyview.Anyview;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class FileManager extends Panel {
   /**
    * Tick counter for the right soft key: values below 50 show the command label and higher values
    * show the clock; tick resets it to 0 once it passes 100.
    */
   private int menuCycle = 0;
   private TaskRunner taskQueue;
   /**
    * Entry names are appended to this path: a folder name keeps it ending in "/", and a zip name
    * leaves it ending in ".zip". null means the roots are shown.
    */
   private String basePath = null;   // 打开的文件夹(路径)
   /**
    * Path of the last listing, copied from basePath by reloadDirectory and null at the roots; the
    * key handlers use null to mean there is no level to go up to.
    */
   private String currentPath = null;   // 当前所在的目录(路径)
   /**
    * One ScrollingTextItem per visible entry; the item text is the name joined to currentPath to
    * build full paths.
    */
   private Form2 entries = new Form2();

   public static Image folderIcon, htmlIcon, imageIcon, txtIcon;
   public static Image umdIcon, pdbIcon, zipIcon, unknownIcon;
   public static Image lockIcon, musicIcon, lrcIcon;
   static {
      // An exception stops the rest of the loads and is ignored, so the icon that failed and every
      // later one in this block stay null.
      try {
         folderIcon = Image.createImage("/res/folder.png");
         htmlIcon = Image.createImage("/res/html.png");
         imageIcon = Image.createImage("/res/image.png");
         txtIcon = Image.createImage("/res/txt.png");

         umdIcon = Image.createImage("/res/umd.png");
         pdbIcon = Image.createImage("/res/pdb.png");
         zipIcon = Image.createImage("/res/zip.png");
         unknownIcon = Image.createImage("/res/unknow.png");

         lockIcon = Image.createImage("/res/lock.png");
         musicIcon = Image.createImage("/res/music.png");
         lrcIcon = Image.createImage("/res/lrc.png");
      } catch (Exception e) { }
   }

   /**
    * Paths of the openable files in the current listing, passed to the viewers so they can step
    * through siblings; cleared on every reloadDirectory.
    */
   private FileList cache = new FileList(16);   // 缓存文件列表
   // zip 解压缩
   public static ZipExtractor zipExtractor;
   /**
    * Output folder returned by extractAll, read later by the extraction worker thread.
    */
   private String zipFolder = ""; 
   private boolean zipRenumber = false; 
   
   /**
    * Listing mode shared by all instances: it is passed to listDirectory and chooses the soft
    * keys, where 1 gives a Menu popup and 2 gives a plain Setup command.
    */
   private static byte mode = 1;
   private static MenuEntry txtEntry = new MenuEntry(Localizer.translate("TXT")),
      utf8Entry = new MenuEntry(Localizer.translate("UTF-8")),
      unicodeEntry = new MenuEntry(Localizer.translate("UNICODE"));
   /**
    * These entries are static but assigned in the constructor, which create runs only while no
    * instance exists.
    */
   private static MenuEntry pasteCmd = null, deleteCmd = null;
   private static MenuEntry newCmd = null, renameCmd = null;
   private static MenuEntry copyCmd = null, cutCmd = null;
   private static MenuEntry extractCmd = null, extractTwoCmd = null;
   private static MenuEntry fileInfoCmd = null;
   private static MenuEntry systemPathCmd = null, musicPathCmd = null, downloadPathCmd = null;
   /**
    * setMode rebuilds openMenu and managementMenu, and reloadRoot and reloadDirectory toggle their
    * enabled flags.
    */
   private static MenuEntry openMenu, managementMenu, setupMenu, editMenu;
   /**
    * Full path of the file last marked by Copy or Cut; cleared after a cut is pasted successfully.
    */
   private String clipboardPath = null;  // 剪贴板文件(完整路径)
   /**
    * 0 marks a copy and 1 marks a cut, which Paste reads to decide whether to delete the source.
    */
   private byte clipboardMode = 0;
   
   /**
    * Builds the single instance on the first call; later calls only replace its parent, and the
    * display argument is then ignored.
    */
   public static FileManager create(Panel parent, Panel display) {
      if (instance == null) {
         instance = new FileManager(parent, display);
      } else {
         instance.parent = parent;
      }
      return instance;
   }
   /**
    * Each attach clears the focus and scrolls back to the top of the list.
    */
   public final void onAttach() {
      instance.focusIndex = -1;
      instance.scrollOffset = 0;
   }
   
   private FileManager(Panel parent, Panel display) {
      super(parent, display);

      pasteCmd = new MenuEntry(Localizer.translate("Paste"));
      deleteCmd = new MenuEntry(Localizer.translate("Delete"));
      newCmd = new MenuEntry(Localizer.translate("New"));
      renameCmd = new MenuEntry(Localizer.translate("Rename"));
      copyCmd = new MenuEntry(Localizer.translate("Copy"));
      cutCmd = new MenuEntry(Localizer.translate("Cut"));
      extractCmd = new MenuEntry(Localizer.translate("Extract"));
      extractTwoCmd = new MenuEntry(Localizer.translate("Extract")+"(2)");
      fileInfoCmd = new MenuEntry(Localizer.translate("File Info"));
      systemPathCmd = new MenuEntry(Localizer.translate("System Path"));
      musicPathCmd = new MenuEntry(Localizer.translate("Music Path"));
      downloadPathCmd = new MenuEntry(Localizer.translate("Download Path"));

      
      addItem(entries);
      setCommand(new Command(Localizer.translate("Close"), Command.EXIT, 1));

      // Submenu groups in order: open encodings, file management and stored-path setup.
      MenuEntry[][] menuItems = {
         {txtEntry, utf8Entry, unicodeEntry},
         {newCmd, deleteCmd, renameCmd, extractCmd, extractTwoCmd
          , copyCmd, cutCmd, pasteCmd, fileInfoCmd},
         {systemPathCmd, musicPathCmd, downloadPathCmd},
      };
      openMenu = new MenuEntry(Localizer.translate("Open"), menuItems[0]);
      managementMenu = new MenuEntry(Localizer.translate("Management"), menuItems[1]);
      setupMenu = new MenuEntry(Localizer.translate("Setup"), menuItems[2]);
      editMenu = new MenuEntry(Localizer.translate("Edit"));
      MenuEntry[] topMenus = new MenuEntry[] {
         openMenu, managementMenu, setupMenu, editMenu,
         MainScreen.closeItem
      };
      PopupMenu popupMenu = new PopupMenu(this, topMenus);
      // Mode 1 attaches the popup to a Menu key. Mode 2 adds only a Setup command, which
      // handleCommand handles. Any other value adds no OK command.
      if (mode == 1) {
         setCommandWithMenu(new Command(Localizer.translate("Menu"), Command.OK, 1), popupMenu);
      } else if (mode == 2) {
         setCommand(new Command(Localizer.translate("Setup"), Command.OK, 1));
      }
      wrapFocus = SettingsStore.wrapLists;
      taskQueue = TaskRunner.getInstance();

      if (!"".equals(SettingsStore.lastPath)
          && !"/".equals(SettingsStore.lastPath))
         basePath = SettingsStore.lastPath;
      else
         basePath = null;
      // Runs after openMenu and managementMenu exist because reloadRoot disables them. It also
      // sets basePath back to null, so the first view is the list of roots.
      reloadRoot();

      // Extract and Paste start disabled; onHide and the Copy or Cut commands enable them later.
      extractCmd.enabled = false;
      extractTwoCmd.enabled = false;
      pasteCmd.enabled = false;
   }

   /**
    * Recomputes the Extract commands from the focused name: a ".zip" or ".umd" name, or any entry
    * while a zip is open, enables both; other names disable both. A focus that is not a list item
    * leaves the flags unchanged.
    */
   public final void onHide() {
      if (getFocusedItem() instanceof ScrollingTextItem) {
         ScrollingTextItem item = (ScrollingTextItem)getFocusedItem();
         String name = item.text;
         if (name.toLowerCase().endsWith(".zip") 
             || zipExtractor != null) { // zip文件
            extractCmd.enabled = true;
            extractTwoCmd.enabled = true;
         } else if (name.toLowerCase().endsWith(".umd")) {
            extractCmd.enabled = true;
            extractTwoCmd.enabled = true;            
         } else {
            extractCmd.enabled = false;
            extractTwoCmd.enabled = false;
         }
      }
   }

   /**
    * A command from a list item is turned into StateAction 2 on the task queue and handled no
    * further here; only other sources reach the Close and Setup checks.
    */
   public final void handleCommand(Command command, Component item) {
      if (item instanceof ScrollingTextItem) {
         taskQueue.enqueue(new StateAction(this, (byte) 2));
         return;
      }

      String label = command.getLabel();
      if (label.equals(Localizer.translate("Close"))) {
         display.popScreen();
      } else if (label.equals(Localizer.translate("Setup"))) {
         // Needs a focused entry and an open folder. ".." stores basePath itself, and any other
         // name is appended, e.g. basePath "e:/books/" with "a/" gives "e:/books/a/".
         if (getFocusedItem() == null || basePath == null) return;
            // 设置当前路径
         ScrollingTextItem entry = (ScrollingTextItem) getFocusedItem();
         if (entry.text.equals("..")) {
            SettingsStore.systemPath = basePath;
         } else {
            SettingsStore.systemPath = basePath + entry.text;
         }
         showError(Localizer.translate("System Path")+": "+SettingsStore.systemPath);
      }
   }
   
   /**
    * Dispatches by translated label. result carries values from sub-screens: NewItemScreen
    * supplies name, folder flag and type, and InputScreen supplies the new name.
    */
   public final void onItemCommandWithArgs(Component panel, Command command, Object[] result) {
      String label = command.getLabel();
      if (label.equals(Localizer.translate("Close"))) {
         display.popScreen();
      } else if (label.equals(Localizer.translate("Delete"))) {
         ScrollingTextItem item = (ScrollingTextItem) getFocusedItem();
         if (item == null || item.text.equals("..")) {
            return;
         }
         String text = item.text;
         String fullPath = currentPath + text;
         ConfirmDialog dialog = new ConfirmDialog(this, Localizer.translate("Delete")+fullPath);
         display.pushScreen(dialog);
      } else if (label.equals(Localizer.translate("Open"))) {
         openEntry((byte) 4);
      } else if (label.equals(Localizer.translate("Edit"))) {
         editFile();
      } else if (label.equals(copyCmd.name)) {
         ScrollingTextItem item = (ScrollingTextItem) getFocusedItem();
         if (item == null || item.text.equals("..")) {
            return;
         }
         String text = item.text;
         if (text.endsWith("/")) {
            pasteCmd.enabled = false;
            return;
         }
         clipboardPath = currentPath + text;
         pasteCmd.enabled = true;
         clipboardMode = 0;
      } else if (label.equals(cutCmd.name)) {
         ScrollingTextItem item = (ScrollingTextItem) getFocusedItem();
         if (item == null || item.text.equals("..")) {
            return;
         }
         String text = item.text;
         if (text.endsWith("/")) {
            pasteCmd.enabled = false;
            return;
         }
         clipboardPath = currentPath + text;
         pasteCmd.enabled = true;
         clipboardMode = 1;
      } else if (label.equals(pasteCmd.name)) {
         if (clipboardPath == null) {
            return;
         }
         // cut 和 copy
         int slashIndex = clipboardPath.lastIndexOf('/');
         if (slashIndex == -1) {
            return;
         }
         String srcDir = clipboardPath.substring(0, slashIndex + 1);
         String name = clipboardPath.substring(slashIndex + 1);
         if (srcDir.equals(currentPath)) {
            return;
         }
         FileFacade sourceFile = new FileFacade(clipboardPath);
         if (!sourceFile.exists() || sourceFile.getSize() == -1) {
            sourceFile.close();
            return;
         }
         // 可用空间须为文件大小的 1.20 倍
         long availableSize = sourceFile.getAvailableSize();
         if (availableSize != -1 && sourceFile.getSize() > 0
             && availableSize * 100 / sourceFile.getSize() < 120) {
            sourceFile.close();
            showError(Localizer.translate("not enough disk space"));
            return;
         }
         // 得到输出文件
         FileFacade targetFile = new FileFacade(
            currentPath + name, true);
         // success becomes true only when a new file is created, so an existing target is reported
         // as an error and is left unchanged.
         boolean success = false;
         if (!targetFile.exists()) {
            success = targetFile.create();
         }
         if (!success) {
            targetFile.close();
            sourceFile.close();
            showError(Localizer.translateWithArgs("can't create file %1", new String[]{currentPath + name}));
            return;
         }
         DataInputStream sourceStream = sourceFile.openDataInput();
         OutputStream targetStream = targetFile.openOutputStream();
         DataOutputStream dos = new DataOutputStream(targetStream);
         setPaused(true);
         try {
            // Copies in 8192-byte chunks until readBytes returns null or an empty array. If the
            // read position is still short of the size, the loop stopped early, and the thrown
            // exception clears success so a cut keeps its source.
            int bufferSize = 8192;
            byte[] data = null;
            while ((data = sourceFile.readBytes(bufferSize)) != null && data.length != 0) {
               dos.write(data);
            }
            if (sourceFile.getPosition() < sourceFile.getSize()) throw new Exception("read error"); // 读到一半失败
            dos.close();
            targetStream.close();
            sourceStream.close();
         } catch (Exception e) {
            success = false; // 复制失败, 剪切时保留源文件
            setPaused(false);
            showError(1080+e.toString());
         }
         targetFile.close();
         sourceFile.close();

         // The source of a cut is deleted only after a complete copy; the clipboard is then
         // emptied and Paste disabled.
         if (clipboardMode == 1 && success) { // cut
            FileFacade.deleteFile(clipboardPath);
            clipboardPath = null;
            pasteCmd.enabled = false;
         }
         setPaused(false);
         // A listing failure falls back to the roots; the same pattern follows every change below.
         try {
            reloadDirectory();
         } catch (Exception e) {
            reloadRoot();
         }
      } else if (label.equals(Localizer.translate("UTF-8"))) { // UTF-8 方式打开
         // The Open submenu maps to openFile modes: UTF-8 is 3, UNICODE is 2, and TXT and the
         // top-level Open are 4.
         openEntry((byte) 3);
      } else if (label.equals(Localizer.translate("UNICODE"))) { // UNICODE 方式打开
         openEntry((byte) 2);
      } else if (label.equals(Localizer.translate("TXT"))) { // TXT 方式打开
         openEntry((byte) 4);
      } else if (label.equals(Localizer.translate("New"))) { // 新建
         // The first call comes from the popup and only shows NewItemScreen. The screen reports
         // back through this method with its values, and that second call does the creation.
         if (panel instanceof PopupMenu) {
            display.pushScreenWithTransition(new NewItemScreen(this), 4);
            return;
         }
         try {
            String name = (String)result[0];
            boolean isdir = ((Boolean)result[1]).booleanValue();
            int type = ((Integer)result[2]).intValue();
            boolean success = false;
            // A folder is created with a trailing "/". A file is created, and types 1 and 2 also
            // get an empty write; any failure returns without a message.
            if (isdir) { // 创建目录
               success = FileFacade.makeDirectory(currentPath + name + "/");
            } else {
               success = FileFacade.createFile(currentPath + name);
               if (type == 1) {
                  success &= FileFacade.writeFile(
                     currentPath + name, new byte[] {});
               } else if (type == 2) {
                  success &= FileFacade.writeFile(
                     currentPath + name, new byte[] {});
               }
            }
            if (!success) {
               return;
            }
            // A new folder only refreshes the list, while a new file is then opened in TextEditor
            // with the chosen type.
            reloadDirectory();
            if (isdir) {
               return;
            }
            display.popScreen();
            TextEditor editor = 
               new TextEditor(currentPath + name, (byte)type);
            display.setScreen(editor);
         } catch (Exception e) {
            reloadRoot();
         }
      } else if (label.equals(Localizer.translate("Confirm"))) { // 删除
         ScrollingTextItem item = (ScrollingTextItem) getFocusedItem();
         if (item == null) {
            return;
         }
         String name = item.text;
         // Folders cannot be deleted here. A deleted file also loses its bookmark record, which is
         // first marked as not visited.
         if (name.endsWith("/")) {
            showError(Localizer.translate("can't delete folder"));
            return;
         }
         String fullPath = currentPath + name;
         boolean success = FileFacade.deleteFile(fullPath);
         if (success) { 
            FileRecord bookmark = BookmarkManager.getInstance().findBookmark(fullPath);
            if (bookmark != null) {
               bookmark.visited = false;
               BookmarkManager.getInstance().removeBookmark(bookmark);
            }
            
            try {
               reloadDirectory();
            } catch (Exception e) {
               reloadRoot();
            }
         }
      } else if (label.equals(Localizer.translate("Rename"))) { // 重命名
         // Only files can be renamed, because selectedFullPath returns null for folders and "..".
         // The InputScreen is given the full path, and its answer returns here as "Input".
         String path = selectedFullPath();
         if (path == null) {
            return;
         }
         InputScreen screen = new InputScreen(this, path);
         display.pushScreen(screen);         
      } else if (label.equals(Localizer.translate("Input"))) { // rename
         boolean success;
         success = FileFacade.rename(selectedFullPath(), (String)result[0]);
         if (success) {
            try {
               reloadDirectory();
            } catch (Exception e) {
               reloadRoot();
            }
         }   
      } else if (label.equals(Localizer.translate("Extract"))) { // 解压
         ScrollingTextItem item = (ScrollingTextItem) getFocusedItem();
         if (item == null) {
            return;
         }
         String name = item.text;
         String fullPath = currentPath + name;
         // Inside a zip every entry goes to extractZip, whatever its extension; outside a zip only
         // .zip and .umd names do anything.
         if (fullPath.toLowerCase().endsWith(".zip") || zipExtractor != null) { // 解压zip文件(或zip内的文件)
            extractZip(false);
         } else if (fullPath.toLowerCase().endsWith(".umd")) { // 抽取 txt 文件
            extractUmd();
         } 
      } else if (label.equals(Localizer.translate("Extract(2)"))) {
         ScrollingTextItem item = (ScrollingTextItem) getFocusedItem();
         if (item == null) {
            return;
         }
         String name = item.text;
         String fullPath = currentPath + name;
         // Same check as Extract but with renumbering on; .umd files have no second extraction.
         if (fullPath.toLowerCase().endsWith(".zip") || zipExtractor != null) { // 解压zip文件(或zip内的文件)
            extractZip(true);
         } else if (fullPath.toLowerCase().endsWith(".umd")) {
         }    
      } else if (label.equals(fileInfoCmd.name)) { // 文件属性
         ScrollingTextItem item = (ScrollingTextItem) getFocusedItem();
         if (item == null || item.text.equals("..")) {
            return;
         }
         StringBuffer buf = new StringBuffer();
         FileInfo info;
         // Inside a zip, shows the zip path, the entry name and the compressed and uncompressed
         // sizes from the archive directory, or "Failed" when the name is not found there.
         if (zipExtractor != null) {
            String name = item.text;
            buf.append("Zip: ").append(currentPath);
            buf.append("\n").append(name);
            if ((info = zipExtractor.findEntry(name)) != null) {
               buf.append("\n").append("Size: ")
                  .append(info.compressedSize);
               buf.append("\n").append(Localizer.translate("Extract")+": ")
                  .append(info.uncompressedSize);
            } else {
               buf.append("\n").append(Localizer.translate("Failed"));
            }
            showError(buf.toString());
            buf.delete(0, buf.length());
         } else {
            FileFacade inuse = null;
            // Outside a zip, the file the reader has open is refused; otherwise the path is shown,
            // plus the formatted size for anything that is not a folder.
            if (ReaderCanvas.view != null
                && (inuse = ReaderCanvas.view.file) != null) {
               String fullPath = currentPath + item.text;
               if (fullPath.equals(inuse.getPath())) {
                  showError(Localizer.translate("file in use!"));
                  return;
               }
            }
            FileFacade file = new FileFacade(currentPath + item.text);
            buf.append(file.getPath());
            if (!file.isDirectory()) {
               buf.append("\n").append("Size: ")
                  .append(Util.formatSize(file.getSize()));
            }
            file.close();
            showError(buf.toString());
            buf.delete(0, buf.length());
         }
      } else if (label.equals(Localizer.translate("System Path"))) {
         // pathFor gives null with no focus or at the roots; the setting then keeps its old value,
         // and the message shows it either way. The two branches below work the same way.
         String path = pathFor((ScrollingTextItem) getFocusedItem());
         if (path != null) {
            SettingsStore.systemPath = path;
         }
         showError(Localizer.translate("System Path")+": "+SettingsStore.systemPath);
      } else if (label.equals(Localizer.translate("Music Path"))) {
         String path = pathFor((ScrollingTextItem) getFocusedItem());
         if (path != null) {
            SettingsStore.musicPath = path;
         }
         showError(Localizer.translate("Music Path")+": "+SettingsStore.musicPath);
      } else if (label.equals(Localizer.translate("Download Path"))) {
         String path = pathFor((ScrollingTextItem) getFocusedItem());
         if (path != null) {
            SettingsStore.downloadPath = path;
         }
         showError(Localizer.translate("Download Path")+": "+SettingsStore.downloadPath);
      }
   }
   /**
    * A folder entry gives basePath plus its name, and a file or ".." gives basePath. With basePath
    * "e:/a/", "b/" gives "e:/a/b/" and "x.txt" gives "e:/a/".
    */
   private String pathFor(ScrollingTextItem item) {
      if (item == null || basePath == null) return null;
      String path = "";
      String text = item.text;
      if (!text.endsWith("/")) {
         path = basePath;
      } else {
         path = basePath + text;
      }
      return path;
   }
   /**
    * Reads the first 10 bytes and rejects short files and those whose byte 9 is 2, the value
    * openFile hands to UmdViewer. The output name replaces the last four characters with ".txt",
    * so "e:/b/book.umd" becomes "e:/b/book.txt". An existing output file is refused.
    */
   private void extractUmd() {
      ScrollingTextItem item = (ScrollingTextItem) getFocusedItem();
      if (item == null) {
         return;
      }
      // 我们只抽取.txt格式文件
      String name = item.text;
      String fullPath = currentPath + name;
      FileFacade inputFile = new FileFacade(fullPath);
      byte[] magic = inputFile.readBytes(10);
      inputFile.close();
      
      if (magic == null || magic.length != 10) {
         showError("invalid umd file!");
         return;
      }
      if (magic[9] == 2) {
         showError("need txt-format umd file!");
         return;
      }
      FileFacade outputFile = new FileFacade(
         fullPath.substring(0, fullPath.length()-4)+".txt", true);
      if (outputFile.exists()) {
         outputFile.close();
         showError("please delete "+fullPath.substring(0, fullPath.length()-4)+".txt first!");
         return;
      }
      boolean success = outputFile.create();
      outputFile.close();
      if (!success) {
         showError("create txt failed!");
         return;
      }
      // The list is paused while ChunkExtractor writes the text; it returns the size written, or
      // -1 on failure. Exceptions end the extraction without a message.
      setPaused(true);
      try {
         ChunkExtractor extractor = new ChunkExtractor();
         int fileSize = extractor.extract(fullPath,
            fullPath.substring(0, fullPath.length()-4)+".txt");
         if (fileSize == -1) {
            showError("extract umd failed!");
         } else {
            showError(Localizer.translateWithArgs("extract %1!", new String[]{Util.formatSize(fileSize)}));
         }
      } catch (Exception e) { }
      setPaused(false);
      try {
         reloadDirectory();
      } catch (Exception e) {
         reloadRoot();
      }
   }
   /**
    * Inside a zip, only the focused entry is extracted, into the folder holding the archive.
    * Otherwise the focused zip is opened, checked against free space, and fully extracted on a
    * separate thread.
    */
   private void extractZip(final boolean renumber) {
      ScrollingTextItem item = (ScrollingTextItem) getFocusedItem();
      if (item == null)
         return;
      final String name = item.text;
      final String fullPath = currentPath + name;
      if (zipExtractor != null) {
         // Cuts currentPath after its last '/', so "e:/d/x.zip" gives "e:/d/".
         String path = currentPath.substring(0, currentPath.lastIndexOf('/') + 1);
         try {
            zipExtractor.extractEntryByName(name, path, renumber);
            showError(Localizer.translate("Success"));
         } catch (Exception e) {
            showError("1081:"+e.toString());
         }
         return;
      }
      zipExtractor = new ZipExtractor(fullPath);

      // 判断空间是否足够
      long availableSize = zipExtractor.getAvailableSize();
      // Free space must be at least 120% of the archive's totalSize, using the same arithmetic as
      // Paste; -1 means the space is unknown and the check is skipped.
      if (availableSize != -1 && zipExtractor.totalSize > 0
          && availableSize * 100 / zipExtractor.totalSize < 120) {
         zipExtractor.close();
         zipExtractor = null;
         showError(Localizer.translate("not enough disk space"));
         return;
      }
      
      try {
         // extractAll returns the target folder that the worker writes into; any exception here is
         // shown as the disk-space message.
         zipFolder = zipExtractor.extractAll(currentPath, renumber, false);
      } catch (Exception e) {
         zipExtractor.close();
         zipExtractor = null;
         showError(Localizer.translate("not enough disk space"));
         return;         
      }
      zipRenumber = renumber;
      // 另开线程解压
      Thread worker = new Thread() {
         public final void run() {
            Enumeration files = zipExtractor.entries();
            String result = Localizer.translate("Success");
            setPaused(true);
            while (files.hasMoreElements()) {
               FileInfo info = (FileInfo)files.nextElement();
               try {
                  zipExtractor.extractEntry(info, zipFolder, zipRenumber);
               } catch (Exception e) {
                  result = "1081:"+e.toString();
                  break;
               }
            }
            zipExtractor.close(); // 解压完毕, 释放zip资源
            zipExtractor = null;
            setPaused(false);
            try {
               reloadDirectory();
            } catch (Exception e) {
               reloadRoot();
            }
            showError(result);
         }
      };
      worker.start();
   }
   /**
    * Returns currentPath plus the focused name for files only; no focus, folders and ".." give
    * null. Inside a zip the result has no "#" separator.
    */
   private String selectedFullPath() {
      ScrollingTextItem item = (ScrollingTextItem) getFocusedItem();
      if (item == null) {
         return null;
      }
      String name = item.text;
      if (name.endsWith("/") || name.equals("..")) { // 目录不理会
         return null;
      }
      String fullPath = currentPath + name;
      return fullPath;
   }

   /**
    * Returns early when the same path is already set with the same mode. Otherwise it stores the
    * path, switches the mode and queues StateAction 4 on the task queue.
    */
   public final void open(String path, byte mode) {
      if (path != null && path.equals(basePath) && FileManager.mode == mode) {
         return;
      }
      this.basePath = path;
      setMode(mode); // 读者界面直接调用 open, 命令也要跟着模式变
      taskQueue.enqueue(new StateAction(this, (byte) 4));
   }

   /**
    * Rebuilds the current folder, or falls back to the roots when listing fails.
    */
   public final void reloadCurrent() {
      try {
         reloadDirectory();
      } catch (Exception e) {
         reloadRoot();
      }      
   }
   /**
    * Clearing both paths marks the roots state that goUp, onSelect and the key handler check.
    * Errors from getRoots are shown and not rethrown, so the pause is lifted in every case.
    */
   public final void reloadRoot() {
      setPaused(true);
      setTitle(Localizer.translate("Phone Root"));
      
      basePath = null;
      currentPath = null;
      entries.clear();
      // reloadRoot 状态下无法操作
      openMenu.enabled = false;
      managementMenu.enabled = false;

      try {
         String[] roots = FileFacade.getRoots();
         for (int i = 0; i < roots.length; i++) {
            ScrollingTextItem item = new ScrollingTextItem(roots[i], folderIcon);
            entries.addItem(item);
         }
         layout();
         repaintDisplay();
      } catch (Exception e) {
         showError("1082:"+e.toString());
      }
      setPaused(false);
   }

   // 更新当前目录
   public final void reloadDirectory() throws Exception {
      setPaused(true);

      setTitle(basePath);
      currentPath = basePath;
      entries.clear();
      // 可以操作了
      openMenu.enabled = true;
      managementMenu.enabled = true;
      
      cache.clear();
      // ".." is always the first entry, so openEntry can go up from any folder or zip.
      ScrollingTextItem item = new ScrollingTextItem("..", folderIcon); // 上级目录
      entries.addItem(item);

      // A basePath ending in ".zip" is listed from the archive directory through a new
      // ZipExtractor; any other path clears the extractor and lists the file system with the
      // current mode and hidden-file setting.
      if (basePath.toLowerCase().endsWith(".zip")) {
         zipExtractor = new ZipExtractor(currentPath);
         Enumeration it = zipExtractor.entries();
         while (it.hasMoreElements()) {
            FileInfo info = (FileInfo)it.nextElement();
            addEntry(info.name);
         }
      } else {
         zipExtractor = null; // 历史记录打开的 zip 留给它的阅读器, 这里不再当作 zip 内
         Enumeration it = FileFacade.listDirectory(currentPath, null, mode, SettingsStore.showHiddenFiles);
         while (it.hasMoreElements()) {
            String name = (String)it.nextElement();
            addEntry(name);
         }
      }
      
      layout();
      setPaused(false);
      repaintDisplay();
   }

   /**
    * Strips a leading currentPath, so "e:/a/x.txt" under "e:/a/" shows as "x.txt". The type is
    * taken from the unstripped lowercase name, and only the ending matters.
    */
   private void addEntry(String name) {
      String lowercase = name.toLowerCase();
      if (name.startsWith(currentPath)) {
         name = name.substring(currentPath.length());
      }
      String header = "";
      if (zipExtractor != null) {
         header = "#";
      }
      // A trailing "/" marks a folder, which is shown but not cached.
      if (lowercase.endsWith("/")) {
         entries.addItem(new ScrollingTextItem(name, folderIcon));
      } else {
         if (lowercase.endsWith(".txt")) { // txt 文件
            // Cached paths add "#" between the archive and the entry when inside a zip, e.g.
            // "e:/d/x.zip#a.txt", the same form openEntry builds.
            cache.add(basePath+header+name);
            entries.addItem(new ScrollingTextItem(name, txtIcon));
         } else if ((lowercase.endsWith(".jpg")
                    || lowercase.endsWith(".jpeg")
                    || lowercase.endsWith(".png")
                    || lowercase.endsWith(".gif"))) { // image文件               
            cache.add(basePath+header+name);
            entries.addItem(new ScrollingTextItem(name, imageIcon));
         } else if (lowercase.endsWith(".htm")
                    || lowercase.endsWith(".html")) { // htm 文件
            cache.add(basePath+header+name);
            entries.addItem(new ScrollingTextItem(name, htmlIcon));
         } else if (lowercase.endsWith(".umd")) {
            cache.add(basePath+header+name);
            entries.addItem(new ScrollingTextItem(name, umdIcon));
         } else if (lowercase.endsWith(".pdb")) {
            cache.add(basePath+header+name);
            entries.addItem(new ScrollingTextItem(name, pdbIcon));
         } else if (lowercase.endsWith(".lrc")) {
            cache.add(basePath+header+name);
            entries.addItem(new ScrollingTextItem(name, lrcIcon));
         } else if (lowercase.endsWith(".mp3")
                    || lowercase.endsWith(".mid")
                    || lowercase.endsWith(".wav")) {
            cache.add(basePath+header+name);
            entries.addItem(new ScrollingTextItem(name, musicIcon));
         } else {
            // Zip files are listed only outside a zip and are never cached, so the viewers do not
            // step onto them.
            if (lowercase.endsWith(".zip")) { // zip文件
               if (zipExtractor == null) // 不在zip内
                  entries.addItem(new ScrollingTextItem(name, zipIcon));
            } else { // 其它文件
               cache.add(basePath+header+name);
               entries.addItem(new ScrollingTextItem(name, unknownIcon));
            }
         }
      }
   }

   /**
    * Editing is refused inside a zip and for folders or ".."; a file is opened in TextEditor with
    * type 0 after this screen is popped.
    */
   private void editFile() {
      if (zipExtractor != null) {
         showError(Localizer.translate("can't edit in zip!"));
         return;
      }
      
      if (getFocusedItem() instanceof ScrollingTextItem) {
         ScrollingTextItem item = (ScrollingTextItem) getFocusedItem();
         String name = item.text;
         if (selectedFullPath() == null) return; // 目录不能编辑
         String fullPath = currentPath + name;
         display.popScreen();
         TextEditor editor = new TextEditor(fullPath, (byte)0);
         display.setScreen(editor);
      }
   }
   /**
    * A folder or zip name is appended to basePath, or becomes basePath at the roots, and is then
    * listed. ".." goes up. A file saves currentPath as lastPath and opens through openFile, using
    * "#" between archive and entry inside a zip.
    */
   public final void openEntry(byte mode) {
      if (getFocusedItem() instanceof ScrollingTextItem) {
         ScrollingTextItem item = (ScrollingTextItem) getFocusedItem();
         String name = item.text;
         if (name.endsWith("/") // folder或zip文件
             || name.toLowerCase().endsWith(".zip")) {
            if (basePath == null) {
               basePath = name;
            } else {
               basePath += name;
            }
            try {
               reloadDirectory();
            } catch (Exception e) {
               reloadRoot();
            }
         } else {
            if (name.equals("..")) { // 上一级目录
               goUp();
            } else {
               SettingsStore.lastPath = currentPath;
               String fullPath = currentPath + name;
               if (zipExtractor != null) {
                  fullPath = currentPath + "#" + name; // zip文件路径
               }
               openFile(cache, fullPath, mode);
            }
         }
      }
   }
   /**
    * Releases the reader's resources first. A non-zero mode forces a text view without the cache:
    * mode 4 opens it with mode 0, and other modes first drop the path's bookmark record and pass
    * the mode through. Mode 0 picks a viewer by extension.
    */
   final void openFile(FileList cache, String fullPath, byte mode) {
      String extension = Util.extensionOf(fullPath);
      if (ReaderCanvas.view != null) {
         ReaderCanvas.view.releaseResources();
      }

      if (mode != 0) {
         if (mode == 4) {
            System.out.println(fullPath);
            display.popScreen();
            TextPageViewer tr = new TextPageViewer(null, fullPath, (byte)0);
            display.setScreen(tr);
            return;
         }
         // 删除书签记录
         FileRecord fr = BookmarkManager.getInstance().findBookmark(fullPath);
         if (fr != null) {
            BookmarkManager.getInstance().removeBookmark(fr);
         }
         display.popScreen();
         TextPageViewer tr = new TextPageViewer(null, fullPath, mode);
         display.setScreen(tr);
         return;
      }
         
      if (extension.equals(".txt")) { // txt 文件
         display.popScreen();
         TextPageViewer tr = new TextPageViewer(cache, fullPath, mode);
         display.setScreen(tr);         
      } else if (extension.equals(".png")) { // png 文件
         display.popScreen();
         ImageViewer viewer = new ImageViewer(cache, fullPath, mode);
         display.setScreen(viewer);
      } else if (extension.equals(".jpg")
                 || extension.equals(".jpeg")) { // jpg imag文件
         display.popScreen();
         ImageViewer viewer = new ImageViewer(cache, fullPath, mode);
         display.setScreen(viewer);
      } else if (extension.equals(".gif")) { // gif imag文件
         display.popScreen();
         ImageViewer viewer = new ImageViewer(cache, fullPath, mode);
         display.setScreen(viewer);
      } else if (extension.equals(".htm")
                 || extension.equals(".html")) { // htm 文件
         display.popScreen();
         display.setScreen(HelpBrowser.getInstance());
         HelpBrowser.getInstance().navigateTo("file://" + fullPath);
      } else if (extension.equals(".umd")) {
         // Byte 9 of the header picks the viewer: 1 opens UmdTextViewer and loads it, 2 opens
         // UmdViewer, and other values or a header shorter than 10 bytes give an error after this
         // screen has already been popped.
         display.popScreen();
         FileFacade inputFile = new FileFacade(fullPath);
         byte[] magic = inputFile.readBytes(10);
         inputFile.close();
         if (magic == null || magic.length != 10) {
            showError("invalid umd file!");
            return;
         }
         if (magic[9] == 1) {
            UmdTextViewer viewer = new UmdTextViewer(cache, fullPath, mode);
            display.setScreen(viewer);
            viewer.load();
         } else if (magic[9] == 2) {
            UmdViewer viewer = new UmdViewer(cache, fullPath, mode);
            display.setScreen(viewer);
         } else {
            showError("unknow umd file!");
         }
      } else if (extension.equals(".pdb")) {
         display.popScreen();
         display.setScreen(new PdbTextView(cache, fullPath, mode));
      } else { // 按 txt 格式打开好了
         display.popScreen();
         TextPageViewer tr = new TextPageViewer(cache, fullPath, mode);
         display.setScreen(tr);
      }
   }
   /**
    * Leaving a zip first closes the archive and releases the reader's resources. The parent is
    * found by dropping the last character and cutting after the previous '/'. "e:/a/b/" gives
    * "e:/a/", "e:/d/x.zip" gives "e:/d/", and "e:/" gives "", which shows the roots.
    */
   private void goUp() {
      if (zipExtractor != null) { // 释放zip资源
         if (ReaderCanvas.view != null) {
            ReaderCanvas.view.releaseResources();
         }
         zipExtractor.close();
         zipExtractor = null;
      }
      String parent = null;
      String current = this.currentPath;
      if (current.startsWith("file://")) {
         current = current.substring(7); // 移掉 file:// 前缀
      }
      String pathToContract = current;
      pathToContract = pathToContract.substring(0, pathToContract.length() - 1);
      int lastIndex = pathToContract.lastIndexOf('/');
      // A '/' at index 0 or no '/' at all also means the roots, e.g. "/x/" gives "/x", whose only
      // slash is at index 0.
      if (lastIndex > 0) {
         pathToContract = pathToContract.substring(0, lastIndex + 1);
      } else {
         pathToContract = "";
      }
      parent = pathToContract;
      if (parent == null || "".equals(parent)) {
         reloadRoot();
         return;
      }
      basePath = parent;
      try {
         reloadDirectory();
      } catch (Exception e) {
         reloadRoot();
      }
   }
   /**
    * Always requests a repaint so the clock in the soft key label stays current.
    */
   public final boolean needsRepaint() {
      super.needsRepaint();

      return true;
   }

   /**
    * Returns false, so nothing is repainted, while the shown label already equals the current
    * time; otherwise it stores the new label text and returns true.
    */
   public final boolean tick() {
      boolean handled = super.tick();
      if (handled) { 
         return handled;
      }
      String rightText = null;
      if (rightCommand != null) {
         if (menuCycle++ < 50) {
            rightText = rightCommand.getLabel();
         } else {
            rightText = Anyview.getTime();
         }
      } else {
         rightText = Anyview.getTime();
      }
      if (rightLabel.equals(Anyview.getTime())) {
         return false;
      }
      rightLabel = rightText;
      if (menuCycle > 100) menuCycle = 0;
      return true;
   }

   public final boolean handleKeyPress(int keyCode) {
      // The key0 key moves up one level when a folder or zip is listed; at the roots, and for
      // other keys, the panel's default handling runs.
      if (keyCode == SettingsStore.key0) {
         if (currentPath != null) {
            goUp();
            return true;
         }
      } else if (keyCode == SettingsStore.key0) {
         if (currentPath != null) {
            goUp();
            return true;            
         }
      }
      
      return super.handleKeyPress(keyCode);
   }
   /**
    * Inside a folder or zip this goes up and consumes the event; at the roots it returns false so
    * the caller handles it.
    */
   public final boolean onSelect() {
      if (currentPath != null) { // 目录/zip文件退回上级
         goUp();
         return true;
      }
      return false;
   }
   public final boolean onAlternate() {
      return false;
   }

   /**
    * Does nothing when the mode is unchanged. Otherwise it makes sure the instance exists, stores
    * the mode and rebuilds the Open and Management menus; here the Open order is TXT, UNICODE,
    * UTF-8. Mode 1 attaches the Menu popup, mode 2 sets Close and Setup commands, and a refresh is
    * queued as StateAction 4.
    */
   public static void setMode(byte newMode) {
      if (mode == newMode) return;
      FileManager.create(null, null);
      mode = newMode;

      MenuEntry[][] menuItems = {
         {txtEntry, unicodeEntry, utf8Entry},
         {newCmd, deleteCmd, renameCmd, extractCmd, extractTwoCmd
            , copyCmd, cutCmd, pasteCmd, fileInfoCmd},
      };
      openMenu = new MenuEntry(Localizer.translate("Open"), menuItems[0]);
      managementMenu = new MenuEntry(Localizer.translate("Management"), menuItems[1]);
      MenuEntry[] topMenus = new MenuEntry[] {
         openMenu, managementMenu, setupMenu, editMenu, MainScreen.closeItem
      };
      PopupMenu popupMenu = new PopupMenu(instance, topMenus);
      if (newMode == 1) {
         instance.setCommandWithMenu(new Command(Localizer.translate("Menu"), Command.OK, 1), popupMenu);
      } else if (newMode == 2) {
         instance.setCommand(new Command(Localizer.translate("Close"), Command.EXIT, 1));
         instance.setCommand(new Command(Localizer.translate("Setup"), Command.OK, 1));
      }
      if (instance != null) {
         instance.taskQueue.enqueue(new StateAction(instance, (byte) 4));
      }
   }
   /**
    * The single shared panel, built and returned by create.
    */
   private static FileManager instance = null;
}
