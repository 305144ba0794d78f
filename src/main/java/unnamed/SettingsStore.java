/*
 * Keeps every setting in static fields and persists them in one RecordStore. loadSettings reads
 * record 1 into the global fields and keeps each later record as raw bytes in profiles. The
 * current profile's fields go back into its slot only through profileBytes, which is called by
 * saveSettings, loadProfile with keep, and saveNewProfile. writeStore deletes the store and
 * rewrites the globals and then every slot in order. The write and read methods of each record
 * must list the same fields in the same order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The program's settings, held in static fields and persisted in the RecordStore "avsettings": record 1
 * holds the global settings and the 29 key codes, each later record one profile (name, theme, colours,
 * scrolling and light values).
 */
public final class SettingsStore {

    private static final String STORE_NAME = "avsettings";

    /** One byte[] a profile slot, as written by writeProfile. */
    private static Vector profiles = new Vector();

    /**
     * This marks the start of the interval not yet added to usageSeconds; loadSettings and
     * saveSettings reset it.
     */
    private static long sessionStart = System.currentTimeMillis();

    public static final String version = "3.2.24";

    // paths: the system folder (ends with "/"), the last folder, the music and download folders
    public static String systemPath = "";
    public static String lastPath = "";
    public static String musicPath = "";
    public static String downloadPath = "";
    public static String password = "";
    public static String timeZone = TimeZone.getDefault().getID();
    /** The language file under /language/. */
    public static String languageFile = "en.rc";
    public static String keymapPath = "";
    /** The bitmap font file under the system folder's font/. */
    public static String fontFile = "";
    /** "null" until the user statistics form is filled in. */
    public static String homeScreen = "null";
    public static String anyviewId = "";

    // the key codes
    public static int keyRelease = -99999;
    /**
     * Like keyRelease above, every key code stays -99999 until readGlobals fills it in from record
     * 1.
     */
    public static int keyNone = -99999;
    public static int keyUp = -99999;
    public static int keyDown = -99999;
    public static int keyLeft = -99999;
    public static int keyRight = -99999;
    public static int keyFire = -99999;
    public static int keySoftLeft = -99999;
    public static int keySoftRight = -99999;
    public static int keyReturn = -99999;
    public static int keyDelete = -99999;
    public static int key0 = -99999;
    public static int key1 = -99999;
    public static int key2 = -99999;
    public static int key3 = -99999;
    public static int key4 = -99999;
    public static int key5 = -99999;
    public static int key6 = -99999;
    public static int key7 = -99999;
    public static int key8 = -99999;
    public static int key9 = -99999;
    public static int keyStar = -99999;
    public static int keyHash = -99999;
    public static int keyCustomA = -99999;
    public static int keyCustomB = -99999;
    public static int keyCustomC = -99999;
    public static int keyCustomD = -99999;
    public static int keyCustomE = -99999;
    public static int keyCustomF = -99999;

    /** Screen rotation 0..3 (0, 90, 180, 270 degrees). */
    public static byte screenRotation = 0;
    /** Network mode: 0 disabled, 1 CMWAP, 2 CMNET. */
    public static byte networkMode = 0;
    /** Sensitivity (3..200): the period of the screen loop in ms. */
    public static int sensitivity = 50;
    /** Image move step in pixels. */
    public static int imageMoveStep = 10;
    /**
     * This is an index into profiles. It is stored among the globals, not in a profile, and
     * loadSettings resets it to 0 when it is past the last slot.
     */
    public static byte currentProfile = 0;
    /** Statistics: starts, reading time, books read and bytes read. */
    public static int sessionCount = 0;
    public static long usageSeconds = 0L;
    public static int booksRead = 0;
    public static long bytesRead = 0L;
    /** How many history entries the main screen shows. */
    public static byte historyCount = 3;
    /** Milliseconds without input before the program exits; 0 never. */
    public static long idleExitTime = 0L;
    /** 0 the dot font, 1..3 the phone's small, medium and large fonts. */
    public static byte fontIndex = 0;
    /** Page padding: left margin << 8 | right margin. */
    public static int margins = 0x0202;
    /** Auto-scroll mode 1..4: by pixel, line, page, wave. */
    public static int autoScrollMode = 1;
    /** 1 shows the background image in the reader. */
    public static int backgroundMode = 0;
    /**
     * writeGlobals stores these fourteen flags, up to backgroundPlay, in this declaration order.
     */
    public static boolean useTraditional = false;
    public static boolean smartBreakLine = false;
    public static boolean showPercent = true;
    public static boolean deleteBlankLines = false;
    public static boolean wrapLists = true;
    public static boolean showHiddenFiles = false;
    public static boolean hideUnknown = false;
    public static boolean autoOpenLast = false;
    public static boolean autoGc = false;
    public static boolean showMemory = false;
    public static boolean serviceRepaints = false;
    public static boolean useStarPound = true;
    public static boolean animateScreens = true;
    public static boolean backgroundPlay = false;

    // the current profile
    public static String profileName = "Default";
    /**
     * These profile values are the defaults that become the first slot when no store exists yet.
     */
    public static String backgroundPath = Theme.themeNames[0];
    public static int foregroundColor = 0x000000;
    public static int foreground2Color = 0x000000;
    public static int backgroundColor = 0xFFFFFF;
    public static int highlightColor = 0xC0C0C0;
    public static int indicatorColor = 0x0000FF;
    public static boolean shadowStyle = false;
    /** Line space. */
    public static int padding = 4;
    /** Slip menu distance. */
    public static int slipMenuDistance = 150;
    /** Scroll by pixel, line, page and wave. */
    public static int pixelScrollDelay = 1;
    public static int lineScrollDelay = 10;
    public static int pageScrollDelay = 50;
    public static int waveScrollDelay = 10;
    public static boolean complexStyle = false;
    public static boolean reserveLine = false;
    public static boolean showUnderline = false;
    public static boolean dottedUnderline = false;
    /** Reader indicator: 0 none, 1 up, 2 down, 3 left, 4 right. */
    public static byte readerIndicator = 0;
    /** Flash the backlight. */
    public static boolean flashBacklight = false;
    /** Light value 0..100. */
    public static byte backlightLevel = 100;

    /**
     * The class has only static members, so it is never instantiated.
     */
    private SettingsStore() {
    }

    public static void collectGarbage() {
        if (autoGc) {
            System.gc();
        }
    }

    /**
     * Reads the global settings and the profile slots; a first start keeps the defaults and makes one
     * profile of them.
     */
    public static void loadSettings() {
        // Clearing the slots first keeps a repeated call from appending duplicates.
        profiles.removeAllElements();
        RecordStoreHelper store = new RecordStoreHelper(STORE_NAME);
        // If the store can't be opened, the default field values stay in place.
        if (store.open()) {
            int count = store.getRecordCount();
            try {
                if (count > 0) {
                    // If reading fails partway, fields read before the failure keep their new
                    // values and the rest keep their old ones.
                    readGlobals(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
                }
            } catch (IOException e) {
            }
            // Record i becomes slot i - 2, so a store with 3 records yields slots 0 and 1.
            for (int i = 2; i <= count; i++) {
                profiles.addElement(store.getRecord(i));
            }
            store.close();
        }
        if (profiles.size() == 0) {
            // On a first start, or with no profile records, the default field values become the
            // only slot.
            profiles.addElement(profileBytes());
        }
        if (currentProfile >= profiles.size()) {
            currentProfile = 0;
        }
        // sessionStart is reset here, so time spent before loading is not counted as usage.
        sessionCount++;
        sessionStart = System.currentTimeMillis();
    }

    /**
     * Writes the global settings and every profile, the current one with its values now.
     */
    public static void saveSettings() {
        long now = System.currentTimeMillis();
        // Only whole seconds are added; for example, 90 500 ms elapsed adds 90. Because
        // sessionStart then moves to now, the leftover 500 ms is dropped.
        usageSeconds += (now - sessionStart) / 1000L;
        sessionStart = now;
        // The current fields are serialised into their slot first, so edits made since the last
        // load are written.
        profiles.setElementAt(profileBytes(), currentProfile);
        writeStore();
    }

    /**
     * Makes the profile at index current; with keep, the outgoing profile's values are kept in its slot first.
     */
    public static void loadProfile(int index, boolean keep) {
        if (keep) {
            // This must happen while currentProfile still names the outgoing slot, or its values
            // would land in the new profile's slot.
            profiles.setElementAt(profileBytes(), currentProfile);
        }
        if (index < 0 || index >= profiles.size()) {
            // An out-of-range index falls back to slot 0 and does not fail.
            index = 0;
        }
        currentProfile = (byte) index;
        try {
            // If reading fails partway, fields read before the failure change and the rest keep
            // the outgoing profile's values.
            readProfile(new DataInputStream(new ByteArrayInputStream((byte[]) profiles.elementAt(index))));
        } catch (IOException e) {
        }
    }

    public static void switchProfile(int index) {
        loadProfile(index, true);
    }

    public static String[] loadProfileNames() {
        String[] names = new String[profiles.size()];
        for (int i = 0; i < names.length; i++) {
            try {
                // Only the first UTF string is read, which profileBytes always writes as
                // profileName.
                names[i] = new DataInputStream(new ByteArrayInputStream((byte[]) profiles.elementAt(i))).readUTF();
            } catch (IOException e) {
                names[i] = "";
            }
        }
        return names;
    }

    /**
     * Adds a profile slot holding the current values under the given name.
     */
    public static void saveNewProfile(String name) {
        String current = profileName;
        // profileName is swapped only while serialising, so the new slot carries the given name.
        // The current profile keeps its name and its index.
        profileName = name;
        profiles.addElement(profileBytes());
        profileName = current;
        writeStore();
    }

    /**
     * Removes a profile slot; the last one stays.
     */
    public static void deleteProfile(int index) {
        // Nothing happens when a single slot remains or when the index is out of range.
        if (profiles.size() < 2 || index < 0 || index >= profiles.size()) {
            return;
        }
        profiles.removeElementAt(index);
        if (index == currentProfile || currentProfile >= profiles.size()) {
            // When the current slot is removed, the slot that now holds its index is loaded, or
            // the last one if it was the last. For example, 3 slots with current 2, after deleting
            // 2, load slot 1. Keep is false because the outgoing slot no longer exists.
            loadProfile(index < profiles.size() ? index : profiles.size() - 1, false);
        } else if (index < currentProfile) {
            // Removing an earlier slot shifts every later slot down by one, so the index follows
            // its profile.
            currentProfile--;
        }
        writeStore();
    }

    private static void writeStore() {
        // The whole store is dropped, so the new records get ids from 1 in add order. That matches
        // loadSettings, which reads globals at 1 and slots at 2 onward.
        RecordStoreHelper.deleteStore(STORE_NAME);
        RecordStoreHelper store = new RecordStoreHelper(STORE_NAME);
        if (!store.open()) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Globals are added first so they become record 1.
            writeGlobals(new DataOutputStream(bytes));
            store.addRecord(bytes.toByteArray());
            // Slot order becomes record order, so slot i is saved as record i + 2.
            for (int i = 0; i < profiles.size(); i++) {
                store.addRecord((byte[]) profiles.elementAt(i));
            }
        } catch (IOException e) {
        }
        store.close();
    }

    private static void writeGlobals(DataOutputStream out) throws IOException {
        out.writeUTF(systemPath);
        out.writeUTF(lastPath);
        out.writeUTF(musicPath);
        out.writeUTF(downloadPath);
        out.writeUTF(password);
        out.writeUTF(timeZone);
        out.writeUTF(languageFile);
        out.writeUTF(keymapPath);
        out.writeUTF(fontFile);
        out.writeUTF(homeScreen);
        out.writeUTF(anyviewId);
        // All 29 key codes are written in declaration order, and readGlobals reads them back in
        // the same order. Adding a key means changing this array, the reads and the comment about
        // the count.
        int[] keys = {keyRelease, keyNone, keyUp, keyDown, keyLeft, keyRight, keyFire, keySoftLeft, keySoftRight,
            keyReturn, keyDelete, key0, key1, key2, key3, key4, key5, key6, key7, key8, key9, keyStar, keyHash,
            keyCustomA, keyCustomB, keyCustomC, keyCustomD, keyCustomE, keyCustomF};
        for (int i = 0; i < keys.length; i++) {
            out.writeInt(keys[i]);
        }
        out.writeByte(screenRotation);
        out.writeByte(networkMode);
        out.writeInt(sensitivity);
        out.writeInt(imageMoveStep);
        // currentProfile is saved as one byte, so indices above 127 would read back negative.
        out.writeByte(currentProfile);
        out.writeInt(sessionCount);
        out.writeLong(usageSeconds);
        out.writeInt(booksRead);
        out.writeLong(bytesRead);
        out.writeByte(historyCount);
        out.writeLong(idleExitTime);
        out.writeByte(fontIndex);
        out.writeInt(margins);
        out.writeInt(autoScrollMode);
        out.writeInt(backgroundMode);
        boolean[] flags = {useTraditional, smartBreakLine, showPercent, deleteBlankLines, wrapLists, showHiddenFiles, hideUnknown, autoOpenLast,
            autoGc, showMemory, serviceRepaints, useStarPound, animateScreens, backgroundPlay};
        for (int i = 0; i < flags.length; i++) {
            out.writeBoolean(flags[i]);
        }
    }

    private static void readGlobals(DataInputStream in) throws IOException {
        // Every read mirrors writeGlobals field for field. A missing or reordered read shifts
        // every value after it.
        systemPath = in.readUTF();
        lastPath = in.readUTF();
        musicPath = in.readUTF();
        downloadPath = in.readUTF();
        password = in.readUTF();
        timeZone = in.readUTF();
        languageFile = in.readUTF();
        keymapPath = in.readUTF();
        fontFile = in.readUTF();
        homeScreen = in.readUTF();
        anyviewId = in.readUTF();
        keyRelease = in.readInt();
        keyNone = in.readInt();
        keyUp = in.readInt();
        keyDown = in.readInt();
        keyLeft = in.readInt();
        keyRight = in.readInt();
        keyFire = in.readInt();
        keySoftLeft = in.readInt();
        keySoftRight = in.readInt();
        keyReturn = in.readInt();
        keyDelete = in.readInt();
        key0 = in.readInt();
        key1 = in.readInt();
        key2 = in.readInt();
        key3 = in.readInt();
        key4 = in.readInt();
        key5 = in.readInt();
        key6 = in.readInt();
        key7 = in.readInt();
        key8 = in.readInt();
        key9 = in.readInt();
        keyStar = in.readInt();
        keyHash = in.readInt();
        keyCustomA = in.readInt();
        keyCustomB = in.readInt();
        keyCustomC = in.readInt();
        keyCustomD = in.readInt();
        keyCustomE = in.readInt();
        keyCustomF = in.readInt();
        screenRotation = in.readByte();
        networkMode = in.readByte();
        sensitivity = in.readInt();
        imageMoveStep = in.readInt();
        currentProfile = in.readByte();
        sessionCount = in.readInt();
        usageSeconds = in.readLong();
        booksRead = in.readInt();
        bytesRead = in.readLong();
        historyCount = in.readByte();
        idleExitTime = in.readLong();
        fontIndex = in.readByte();
        margins = in.readInt();
        autoScrollMode = in.readInt();
        backgroundMode = in.readInt();
        useTraditional = in.readBoolean();
        smartBreakLine = in.readBoolean();
        showPercent = in.readBoolean();
        deleteBlankLines = in.readBoolean();
        wrapLists = in.readBoolean();
        showHiddenFiles = in.readBoolean();
        hideUnknown = in.readBoolean();
        autoOpenLast = in.readBoolean();
        autoGc = in.readBoolean();
        showMemory = in.readBoolean();
        serviceRepaints = in.readBoolean();
        useStarPound = in.readBoolean();
        animateScreens = in.readBoolean();
        backgroundPlay = in.readBoolean();
    }

    /**
     * The layout is name, background path, 11 ints, 6 booleans and 2 bytes. The name must stay
     * first because loadProfileNames reads only it. On an IOException the bytes written so far are
     * returned.
     */
    private static byte[] profileBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeUTF(profileName);
            out.writeUTF(backgroundPath);
            // The ints are written as the five colours, then padding, slipMenuDistance and the
            // four scroll delays; readProfile reads them in this order.
            int[] values = {foregroundColor, foreground2Color, backgroundColor, highlightColor, indicatorColor, padding,
                slipMenuDistance, pixelScrollDelay, lineScrollDelay, pageScrollDelay, waveScrollDelay};
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
            boolean[] flags = {shadowStyle, complexStyle, reserveLine, showUnderline, dottedUnderline, flashBacklight};
            for (int i = 0; i < flags.length; i++) {
                out.writeBoolean(flags[i]);
            }
            out.writeByte(readerIndicator);
            // backlightLevel is 0..100, so it fits in the signed byte that readProfile reads back.
            out.writeByte(backlightLevel);
        } catch (IOException e) {
        }
        return bytes.toByteArray();
    }

    /**
     * readProfile must read exactly what profileBytes writes, in the same order.
     */
    private static void readProfile(DataInputStream in) throws IOException {
        profileName = in.readUTF();
        backgroundPath = in.readUTF();
        foregroundColor = in.readInt();
        foreground2Color = in.readInt();
        backgroundColor = in.readInt();
        highlightColor = in.readInt();
        indicatorColor = in.readInt();
        padding = in.readInt();
        slipMenuDistance = in.readInt();
        pixelScrollDelay = in.readInt();
        lineScrollDelay = in.readInt();
        pageScrollDelay = in.readInt();
        waveScrollDelay = in.readInt();
        shadowStyle = in.readBoolean();
        complexStyle = in.readBoolean();
        reserveLine = in.readBoolean();
        showUnderline = in.readBoolean();
        dottedUnderline = in.readBoolean();
        flashBacklight = in.readBoolean();
        readerIndicator = in.readByte();
        backlightLevel = in.readByte();
    }
}
