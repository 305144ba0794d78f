/*
 * Checks FileFacade on both API levels of the com.motorola.io file systems, each registered as the
 * "file" connection over a fresh temporary folder named by the motorola.fs.root property. The same
 * steps run for each level: list the roots and a folder, read a 10000-byte file in chunks, then
 * make a folder and create, write, rename and delete a file. Every change is compared with the
 * real folder on disk; level 2 paths start with "/", level 3 paths do not.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.microemu.microedition.ImplFactory;

/** FileFacade on the Motorola file APIs (levels 2 and 3), over their stand-ins in a temporary folder. */
public class MotorolaFileTest {

    @Test
    public void theMotorolaBackEndsListReadMakeRenameAndDelete() throws Exception {
        File root = Files.createTempDirectory("motorola").toFile();
        System.setProperty("motorola.fs.root", root.getPath());
        byte[] text = new byte[10000];
        Arrays.fill(text, (byte) 'm');
        new File(root, "a/books/sub").mkdirs();
        Files.write(new File(root, "a/books/t.txt").toPath(), text);
        for (byte level = 2; level <= 3; level++) {
            FileFacade.apiLevel = level;
            ImplFactory.registerGCF("file", level == 2 ? new com.motorola.io.FolderFileSystem()
                : new com.motorola.io.file.FolderFileSystem());
            String dir = level == 2 ? "/a/books/" : "a/books/";
            assertTrue(Arrays.asList(FileFacade.getRoots()).contains(level == 2 ? "/a/" : "a/"));
            // Folders are listed before files, so t.txt comes after sub/ and is last.
            List<?> names = Collections.list(FileFacade.listDirectory(dir, null, (byte) 1, false));
            assertTrue(names.contains("sub/"));
            assertEquals("folders first", "t.txt", names.get(names.size() - 1));

            FileFacade f = new FileFacade(dir + "t.txt");
            assertTrue(f.exists());
            assertEquals(text.length, f.getSize());
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            // Reads 4096 bytes at a time until null or an empty array: 4096, 4096, then 1808 for
            // the 10000 bytes.
            for (byte[] b; (b = f.readBytes(4096)) != null && b.length > 0; ) {
                read.write(b);
            }
            f.close();
            assertArrayEquals(text, read.toByteArray());
            // A missing file reads as an empty array, not null.
            assertEquals(0, new FileFacade(dir + "none.txt").readBytes(10).length);

            assertTrue(FileFacade.makeDirectory(dir + "new" + level + "/"));
            assertTrue(new File(root, "a/books/new" + level).isDirectory());
            assertTrue(FileFacade.createFile(dir + "n.txt"));
            // level 3 can't write
            assertEquals(level == 2, FileFacade.writeFile(dir + "n.txt", "ab".getBytes()));
            // The second write appends, giving "abcd" at level 2; at level 3 the created file
            // stays empty.
            assertEquals(level == 2, FileFacade.writeFile(dir + "n.txt", "cd".getBytes()));
            assertEquals(level == 2 ? "abcd" : "", new String(Files.readAllBytes(new File(root, "a/books/n.txt").toPath())));
            // rename takes the new name alone, and the file stays in the same folder.
            assertTrue(FileFacade.rename(dir + "n.txt", "m.txt"));
            assertTrue(new File(root, "a/books/m.txt").exists());
            assertTrue(FileFacade.deleteFile(dir + "m.txt"));
            assertFalse(new File(root, "a/books/m.txt").exists());
        }
    }
}
