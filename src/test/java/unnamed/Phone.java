package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * The phone for tests: MicroEmulator started headless in this JVM (one test class a JVM), with its file
 * system in a folder of its own; the MIDlet's classes are the test's (system class loader).
 */
final class Phone {

    static File fs;

    /** The MIDlet as the host starts it, with an empty phone; returns when its first screen shows. */
    static synchronized void startMidlet() {
        // nanoTime gives a new folder on each start, so no files remain from an earlier run.
        File home = new File("target/phone-" + System.nanoTime()).getAbsoluteFile();
        // user.home is set before Headless.main, and fs assumes the emulator keeps its files under
        // it.
        System.setProperty("user.home", home.getPath());
        fs = new File(home, ".microemulator/filesystem");
        // "c" is the root that the tests' paths start with.
        new File(fs, "c").mkdirs();
        Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem",
            "com.veltenia.anyview.Anyview"});
        waitFor(() -> current() != null);
    }

    /** Chooses a phone family in the first start's key map list, then waits for the main screen. */
    static void toMainScreen() {
        KeyMapScreen2 list = (KeyMapScreen2) current();
        // The key codes the tests press (-1 to -8) are the Nokia ones: arrows, Fire, soft keys and
        // C.
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals("Nokia")) {
                list.setSelectedIndex(i, true);
            }
        }
        command(list, "Load");
        waitFor(() -> top() instanceof MainScreen);
    }

    static Displayable current() {
        return DeviceHelper.getDisplay() == null ? null : DeviceHelper.getDisplay().getCurrent();
    }

    /** Gives an lcdui screen the command it shows with this (translated) label, as a user choosing it. */
    static void command(Displayable screen, String label) {
        try {
            // getCommands isn't public, so it is called by reflection.
            Method commands = Displayable.class.getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            for (Object c : (Vector) commands.invoke(screen)) {
                // Labels are compared after translation, as the screen shows them. The screen must
                // be its own CommandListener.
                if (((Command) c).getLabel().equals(Localizer.translate(label))) {
                    ((CommandListener) screen).commandAction((Command) c, screen);
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no command " + label);
    }

    /** The panel on top of MainCanvas's stack, else its root. */
    static Panel top() {
        try {
            MainCanvas canvas = MainCanvas.getInstance();
            // screenStack and rootScreen are private to MainCanvas.
            Vector stack = (Vector) field("screenStack").get(canvas);
            return stack.size() > 0 ? (Panel) stack.lastElement() : (Panel) field("rootScreen").get(canvas);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field f = MainCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Presses and releases keys, given as the key map's codes, on MainCanvas, in the phone's event thread (as
     * the host delivers them, one after another with the paints); returns when they have been handled.
     */
    static void keys(int... codes) {
        serially(() -> {
            for (int code : codes) {
                // Each key is released before the next one is pressed.
                MainCanvas.getInstance().keyPressed(code);
                MainCanvas.getInstance().keyReleased(code);
            }
        });
    }

    /** Runs input in the phone's event thread and waits for it; what it throws is thrown here. */
    static void serially(Runnable input) {
        CountDownLatch handled = new CountDownLatch(1);
        // An array is used because the lambda can't assign a local. The await below orders this
        // read after the write.
        Throwable[] thrown = new Throwable[1];
        DeviceHelper.getDisplay().callSerially(() -> {
            try {
                input.run();
            } catch (Throwable t) {
                thrown[0] = t;
            } finally {
                handled.countDown();
            }
        });
        try {
            // A handler that blocks fails the test after ten seconds instead of hanging it.
            if (!handled.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("input not handled");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (thrown[0] instanceof Error) {
            throw (Error) thrown[0];
        }
        if (thrown[0] instanceof RuntimeException) {
            throw (RuntimeException) thrown[0];
        }
    }

    static void waitFor(BooleanSupplier done) {
        // Polls every 20 ms for up to 10 seconds. done runs in the test thread while the phone's
        // threads change what it reads.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Writes a file into the phone's file system, e.g. write("c/books/a.txt", bytes). */
    static File write(String path, byte[] data) throws IOException {
        File f = new File(fs, path);
        // Parent folders are made as needed, and an existing file is overwritten.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }
}
