/*
 * Gives sequential, position-tracked access to one file through a Motorola FileConnection opened
 * in the constructor. Static helpers open their own short-lived connections to list, create,
 * rename, delete and append. Reads go through one DataInputStream, and position counts the bytes
 * consumed, so readBytes, skipBytes and seek move forward through that stream. Going back means
 * close, reopen and skip from the start. A trailing '/' marks a directory, which never gets an
 * input stream. Errors mostly end in null, false or a printed trace rather than an exception.
 */
package unnamed;

import com.motorola.io.FileConnection;
import com.motorola.io.FileSystemRegistry;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

public final class FileStream implements ByteSource {
   /**
    * Null after close, or when open failed before the connection was made.
    */
   private FileConnection connection;
   /**
    * Stays null for a directory or a file that does not exist.
    */
   private DataInputStream input;
   private String path;
   /**
    * Bytes consumed from input so far; readBytes, skipBytes and discard must keep it equal to the
    * stream's real offset.
    */
   private int position;
   private String url;
   /**
    * Stays -1 until a connection finds an existing file.
    */
   public long size;
   /**
    * Guards open so a second call does nothing until close resets it.
    */
   private boolean opened;

   public FileStream(String path, boolean writable) {
      this.path = null;
      this.position = 0;
      this.url = "";
      this.size = -1L;
      this.opened = false;
      this.path = path;
      this.position = 0;
      this.opened = false;
      // READ_WRITE is what lets openOutputStream and create work on this connection later.
      if (writable) {
         // An existing file always gets an input stream, whichever mode is used.
         this.open(Connector.READ_WRITE);
      } else {
         this.open(Connector.READ);
      }

   }
   public FileStream(String path){
     this(path,false);
   }
   private void open(int mode) {
      if (!this.opened) {
         try {
            this.url = (new StringBuffer("file://")).append(this.path).toString();
            this.connection = (FileConnection)Connector.open(this.url, mode);
            // Input and size are set only for an existing file; a new file keeps size -1 and no
            // input.
            if (this.connection.exists() && !this.isDirectory()) {
               this.input = this.connection.openDataInputStream();
               this.size = this.connection.fileSize();
            }

            // Set even when the file does not exist, so the same connection can still be used to
            // create it.
            this.opened = true;
         } catch (Exception e) {
            System.out.println((new StringBuffer("Open connection  to '")).append(this.path).append("' failed: ").append(e.getMessage()).toString());
            e.printStackTrace();
         }

      }
   }

   /**
    * Returns null when the stream cannot be opened, including when there is no connection.
    */
   public final OutputStream openOutputStream() {
      try {
         return this.connection.openOutputStream();
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Reads up to length bytes from position. Returns null for a directory, when nothing is left,
    * when the buffer cannot be allocated or when a read fails.
    */
   public final byte[] readBytes(int length) {
      // A directory has nothing to read.
      if (this.isDirectory()) {
         return null;
      } else {
         long total;
         // Clamps the request to what is left: size 100, position 90 and length 20 read 10 bytes.
         // With size -1 the length becomes non-positive and null follows.
         if (this.position + length > (int)(total = this.size)) {
            length = (int)(total - this.position);
         }

         if (length <= 0) {
            return null;
         } else {
            byte[] result;
            try {
               result = new byte[length];
            } catch (OutOfMemoryError e) {
               return null;
            }

            // A 40000-byte request reads two 16384-byte chunks, then the 7232-byte rest.
            if (16384 <= length) {
               // large reads go through 16 KB chunks
               int chunks = length / 16384;
               int offset = 0;

               for(int chunk = 0; chunk < chunks; ++chunk) {
                  byte[] buffer = new byte[16384];

                  try {
                     // readFully fills the whole chunk before position moves by it.
                     this.input.readFully(buffer);
                     System.arraycopy(buffer, 0, result, offset, 16384);
                     offset += 16384;
                     this.position += 16384;
                  } catch (IOException e) {
                     return null;
                  }
               }

               int rest;
               if ((rest = length - offset) > 0) {
                  byte[] tail = new byte[rest];

                  try {
                     this.input.readFully(tail);
                     System.arraycopy(tail, 0, result, offset, rest);
                     this.position += rest;
                  } catch (IOException e) {
                  }
               }
            } else {
               try {
                  this.input.readFully(result);
                  this.position += length;
               } catch (IOException e) {
                  return null;
               }
            }

            // Asks for garbage collection, since the chunk buffers were only temporary.
            SettingsStore.collectGarbage();
            return result;
         }
      }
   }

   /**
    * Moves the logical position by count, forward by discarding bytes or backward by reopening.
    */
   public final void skipBytes(int count) {
      if (!this.isDirectory()) {
         // Updated before either branch, so the backward branch skips to the new absolute
         // position.
         this.position += count;
         if (count < 0) {
            // going backwards: reopen and skip from the start
            this.close();
            // From position 5000, skipBytes(-1000) reopens and discards 4000 bytes from the start.
            // The reopened connection is read-only whatever mode the constructor used.
            this.open(Connector.READ);
            this.discard(this.position);
         } else {
            this.discard(count);
         }

      }
   }

   /**
    * Reads and throws away count bytes in 16 KB chunks without touching position; zero or negative
    * counts do nothing.
    */
   private void discard(int count) {
      if (count > 0) {
         int chunks;
         if (16384 <= count) {
            chunks = count / 16384;

            for(int chunk = 0; chunk < chunks; ++chunk) {
               byte[] buffer = new byte[16384];

               try {
                  this.input.readFully(buffer);
               } catch (IOException e) {
               }
            }

            if ((count -= 16384 * chunks) > 0) {
               byte[] tail = new byte[count];

               try {
                  this.input.readFully(tail);
               } catch (IOException e) {
               }
            }
         } else {
            byte[] buffer = new byte[count];

            try {
               this.input.readFully(buffer);
            } catch (IOException e) {
            }
         }

         SettingsStore.collectGarbage();
      }
   }

   public final void seek(int target) {
      // Targets outside 0..size-1 are ignored, so with size -1 no seek moves.
      if (target >= 0 && target <= this.size - 1L) {
         this.skipBytes(target - this.position);
      }
   }

   public final long getSize() {
      return this.size;
   }
   /**
    * False when there is no connection.
    */
   public final boolean exists() {
      boolean result = false;
      if (this.connection != null) {
         result = this.connection.exists();
      }

      return result;
   }

   /**
    * True for a directory path: the method only tests for a trailing slash.
    */
   public final boolean isDirectory() {
      return this.path.endsWith("/");
   }

   /**
    * Resets opened so open can run again, as skipBytes needs for going backward.
    */
   public final void close() {
      try {
         if (!this.isDirectory() && this.input != null) {
            this.input.close();
         }

         this.connection.close();
         this.input = null;
         this.connection = null;
         this.opened = false;
      } catch (Exception e) {
         System.out.println((new StringBuffer("Close connection failed: ")).append(e.getMessage()).toString());
         e.printStackTrace();
      }
   }

   public static String[] getRoots() {
      // The Motorola registry returns the root names as a plain array.
      return FileSystemRegistry.listRoots();
   }

   // filter: 1 = directories and files, 2 = directories only, 3 = files only; directories come first
   public final Enumeration list(String[] suffixes, byte filter, boolean showHidden) {
      Vector names = new Vector();
      if (this.connection != null) {
         try {
            String[] listed = this.connection.list();

            // Listed names may carry the directory path in front; it is cut off so only the
            // relative name remains.
            for(int i = 0; i < listed.length; ++i) {
               if (listed[i].startsWith(this.path)) {
                  names.addElement(listed[i].substring(this.path.length()));
               } else {
                  names.addElement(listed[i]);
               }
            }

            Enumeration all = names.elements();
            Vector directories = new Vector();
            Vector files = new Vector();

            while(all.hasMoreElements()) {
               String name = (String)all.nextElement();
               // Each hidden check opens one more connection per entry, so listing with showHidden
               // false costs more.
               if (!showHidden && isHidden((new StringBuffer(String.valueOf(this.path))).append("/").append(name).toString())) {
                  continue;
               }

               // Names ending in '/' count as directories. Everything else must pass the filter
               // and, when suffixes is not null, FileFacade.matchesSuffix.
               if (filter != 1 && filter != 2 || !name.endsWith("/")) {
                  if (filter != 1 && filter != 3 || suffixes != null && !FileFacade.matchesSuffix(suffixes, name)) {
                     continue;
                  }

                  files.addElement(name);
               } else {
                  directories.addElement(name);
               }
            }

            // Files are appended after the directories, keeping the listing order within each
            // group.
            Enumeration fileNames = files.elements();

            while(fileNames.hasMoreElements()) {
               directories.addElement(fileNames.nextElement());
            }

            return directories.elements();
         } catch (IOException e) {
         }
      }

      // Empty without a connection. After an IOException it holds the names collected before it,
      // unfiltered.
      return names.elements();
   }

   /**
    * False when the path cannot be opened.
    */
   private static boolean isHidden(String filePath) {
      boolean hidden = false;

      try {
         FileConnection target = (FileConnection)Connector.open((new StringBuffer("file://")).append(filePath).toString(), Connector.READ);
         hidden = target.isHidden();
         target.close();
      } catch (Exception e) {
      }

      return hidden;
   }

   /**
    * Same filtering as list, but for any directory path. Returns null, not an empty
    * enumeration, on any error.
    */
   public static Enumeration listPathEntries(String directory, String[] suffixes, byte filter, boolean showHidden) {
      try {
         FileConnection target = (FileConnection)Connector.open((new StringBuffer("file://")).append(directory).toString(), Connector.READ);
         Vector names = new Vector();
         String[] listed = target.list();

         for(int i = 0; i < listed.length; ++i) {
            if (listed[i].startsWith(directory)) {
               names.addElement(listed[i].substring(directory.length()));
            } else {
               names.addElement(listed[i]);
            }
         }

         // Closed before the hidden checks, which each open their own connection.
         target.close();
         Enumeration all = names.elements();
         Vector directories = new Vector();
         Vector files = new Vector();

         while(all.hasMoreElements()) {
            String name = (String)all.nextElement();
            if (!showHidden && isHidden((new StringBuffer(String.valueOf(directory))).append("/").append(name).toString())) {
               continue;
            }

            if (filter != 1 && filter != 2 || !name.endsWith("/")) {
               if (filter != 1 && filter != 3 || suffixes != null && !FileFacade.matchesSuffix(suffixes, name)) {
                  continue;
               }

               files.addElement(name);
            } else {
               directories.addElement(name);
            }
         }

         // The enumeration variable is reused to append the files after the directories.
         all = files.elements();

         while(all.hasMoreElements()) {
            directories.addElement(all.nextElement());
         }

         return directories.elements();
      } catch (Exception e) {
         return null;
      }
   }
   /**
    * Returns false when create throws; without a connection it returns true and does nothing.
    */
   public final boolean create() {
      boolean result = true;
      if (this.connection != null) {
         try {
            this.connection.create();
         } catch (Exception e) {
            result = false;
         }
      }

      return result;
   }

   /**
    * True when the directory already exists; otherwise the result of mkdir, or false on
    * IOException.
    */
   public static boolean makeDirectory(String directory) {
      boolean result = true;

      try {
         FileConnection target;
         if (!(target = (FileConnection)Connector.open((new StringBuffer("file://")).append(directory).toString(), Connector.READ_WRITE)).exists()) {
            result = target.mkdir();
         }

         target.close();
      } catch (IOException e) {
         result = false;
      }

      return result;
   }

   public static boolean rename(String oldPath, String newPath) {
      boolean result = true;

      try {
         String oldUrl = (new StringBuffer("file://")).append(oldPath).toString();
         oldPath = oldPath.substring(0, oldPath.lastIndexOf('/'));
         newPath = newPath.substring(newPath.lastIndexOf('/') + 1);
         FileConnection target = (FileConnection)Connector.open(oldUrl, Connector.READ_WRITE);
         oldUrl = (new StringBuffer("file://")).append(oldPath).append("/").append(newPath).toString();
         target.rename(oldUrl);
         target.close();
      } catch (IOException e) {
         result = false;
      }

      return result;
   }

   /**
    * True when the file already exists; otherwise the result of create.
    */
   public static boolean createFile(String filePath) {
      boolean result = true;

      try {
         FileConnection target;
         if (!(target = (FileConnection)Connector.open((new StringBuffer("file://")).append(filePath).toString(), Connector.READ_WRITE)).exists()) {
            result = target.create();
         }

         target.close();
      } catch (IOException e) {
         result = false;
      }

      return result;
   }

   /**
    * Opened without a mode argument; any IOException from open or delete gives false.
    */
   public static boolean deleteFile(String filePath) {
      boolean result = false;

      try {
         FileConnection target = (FileConnection)Connector.open((new StringBuffer("file://")).append(filePath).toString());
         target.delete();
         target.close();
         result = true;
      } catch (IOException e) {
      }

      return result;
   }

   /**
    * Appends data to the file, creating it first if needed. Existing bytes are preserved by
    * renaming the file to a timestamped name in the same directory, recreating the original and
    * copying them back before writing data.
    */
   public static boolean writeFile(String filePath, byte[] data) {
      FileConnection target = null;
      FileConnection temp = null;
      InputStream in = null;

      try {
         if (!(target = (FileConnection)Connector.open((new StringBuffer("file://")).append(filePath).toString(), Connector.READ_WRITE)).exists()) {
            target.create();
         }

         String directory = target.getPath();
         long fileSize;
         OutputStream out;
         if ((fileSize = target.fileSize()) != 0L) {
            // existing content: move it to a temporary file, copy it back, then append the new data
            String originalUrl = target.getURL();
            String stamp = (new StringBuffer()).append(System.currentTimeMillis()).toString();
            // getPath gives the directory of the file, so the temporary copy sits beside it.
            String tempUrl = (new StringBuffer()).append("file://").append(directory).append(stamp).toString();
            target.rename(tempUrl);
            target.close();
            temp = (FileConnection)Connector.open(tempUrl, Connector.READ_WRITE);
            (target = (FileConnection)Connector.open(originalUrl, Connector.READ_WRITE)).create();
            in = temp.openInputStream();
            out = target.openOutputStream();
            byte[] buffer = new byte[2000];
            int bufferSize = 2000;
            int copied = 0;

            // read starts at 0 so the first pass only reads. Copying stops at end of stream or
            // once fileSize bytes are copied.
            for(int read = 0; read >= 0 && copied != fileSize; read = in.read(buffer)) {
               if (read > 0) {
                  copied += read;
                  out.write(buffer, 0, read);
               }

               // less than one buffer left: copy byte by byte
               if (bufferSize > 1 && fileSize - copied < bufferSize) {
                  buffer = new byte[1];
                  bufferSize = 1;
               }
            }

            in.close();
            // The temporary copy is deleted after the copy, so the original content then exists
            // only in the recreated file.
            temp.delete();
            out.flush();
         } else {
            out = target.openOutputStream();
         }

         // The new data lands after the copied bytes, or at the start of an empty file.
         out.write(data);
         out.flush();
         out.close();
      } catch (IOException e) {
         e.printStackTrace();
         return false;
      } finally {
         // The connections and input are closed here on both the success and failure paths.
         try {
            if (target != null) {
               target.close();
            }
            if (in != null) {
               in.close();
            }
            if (temp != null) {
               temp.close();
            }
         } catch (IOException e) {
            e.printStackTrace();
         }

      }

      return true;
   }

   /**
    * Counts bytes consumed through this object, not through the stream returned by openDataInput.
    */
   public final int getPosition() {
      return this.position;
   }

   /**
    * Returns the shared stream itself. Reading from it directly does not update position, which
    * breaks later skipBytes and seek.
    */
   public final DataInputStream openDataInput() {
      return this.input;
   }

   /**
    * Returns the free space reported by availableSize(), or -1 without a
    * connection.
    */
   public final long getAvailableSize() {
      return this.connection != null ? this.connection.availableSize() : -1L;
   }

   public final String getPath() {
      return this.path;
   }
}
