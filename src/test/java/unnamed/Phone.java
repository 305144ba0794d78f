package unnamed;

import org.microemu.app.Headless;

/** Starts MicroEmulator's phone headless in this JVM, once, so that lcdui images and displays work. */
final class Phone {

    private static boolean started;

    static synchronized void start() {
        if (!started) {
            Headless.main(new String[0]);
            started = true;
        }
    }
}
