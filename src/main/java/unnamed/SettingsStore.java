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

    private static long sessionStart = System.currentTimeMillis();

    public static final String version = "3.2.24";

    // paths: the system folder (ends with "/"), the last folder, the music and download folders
    public static String nickname = "";
    public static String gateway = "";
    public static String region = "";
    public static String provider = "";
    public static String password = "";
    public static String timeZone = TimeZone.getDefault().getID();
    /** The language file under /language/. */
    public static String defaultKeymap = "en.rc";
    public static String keymapPath = "";
    /** The bitmap font file under the system folder's font/. */
    public static String hintText = "";
    /** "null" until the user statistics form is filled in. */
    public static String homeScreen = "null";
    public static String anyviewId = "";

    // the key codes
    public static int unsetKey = -99999;
    public static int keyNone = -99999;
    public static int keyUp = -99999;
    public static int keyDown = -99999;
    public static int keyLeft = -99999;
    public static int keyRight = -99999;
    public static int keyFire = -99999;
    public static int keySoftLeft = -99999;
    public static int keySoftRight = -99999;
    public static int keyClear = -99999;
    public static int keyBack = -99999;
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
    public static byte scrollMode = 0;
    /** Network mode: 0 disabled, 1 CMWAP, 2 CMNET. */
    public static byte startupMode = 0;
    /** Sensitivity (3..200): the period of the screen loop in ms. */
    public static int keyMaxLimit = 50;
    /** Image move step in pixels. */
    public static int maxItems = 10;
    public static byte currentProfile = 0;
    /** Statistics: starts, reading time, books read and bytes read. */
    public static int sessionCount = 0;
    public static long usageSeconds = 0L;
    public static int launchCount = 0;
    public static long lastUsed = 0L;
    /** How many history entries the main screen shows. */
    public static byte languageId = 3;
    /** Milliseconds without input before the program exits; 0 never. */
    public static long lastAccessTime = 0L;
    /** 0 the dot font, 1..3 the phone's small, medium and large fonts. */
    public static byte fontIndex = 0;
    /** Page padding: left margin << 8 | right margin. */
    public static int margins = 0x0202;
    /** Auto-scroll mode 1..4: by pixel, line, page, wave. */
    public static int spacing = 1;
    /** 1 shows the background image in the reader. */
    public static int brightness = 0;
    public static boolean compact = false;
    public static boolean invertColors = false;
    public static boolean animate = true;
    public static boolean showNetwork = false;
    public static boolean wrapText = true;
    public static boolean showHints = false;
    public static boolean hideUnknown = false;
    public static boolean vibrate = false;
    public static boolean autoGc = false;
    public static boolean showMemory = false;
    public static boolean showClock = false;
    public static boolean showBattery = true;
    public static boolean fullScreen = true;
    public static boolean backgroundPlay = false;

    // the current profile
    public static String profileName = "Default";
    public static String backgroundPath = Theme.themeNames[0];
    public static int paddingTop = 0x000000;
    public static int paddingBottom = 0x000000;
    public static int backgroundColor = 0xFFFFFF;
    public static int highlightColor = 0xC0C0C0;
    public static int textColor = 0x0000FF;
    public static boolean flashCursor = false;
    /** Line space. */
    public static int padding = 4;
    /** Slip menu distance. */
    public static int alphaLevel = 150;
    /** Scroll by pixel, line, page and wave. */
    public static int borderWidth = 1;
    public static int itemHeight = 10;
    public static int scrollDelay = 50;
    public static int cursorSize = 10;
    public static boolean vibrateOnKey = false;
    public static boolean doubleBuffer = false;
    public static boolean showBorder = false;
    public static boolean showIcons = false;
    /** Reader indicator: 0 none, 1 up, 2 down, 3 left, 4 right. */
    public static byte keyRepeat = 0;
    /** Flash the backlight. */
    public static boolean lowMemory = false;
    /** Light value 0..100. */
    public static byte backlightLevel = 100;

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
        profiles.removeAllElements();
        RecordStoreHelper store = new RecordStoreHelper(STORE_NAME);
        if (store.open()) {
            int count = store.getRecordCount();
            try {
                if (count > 0) {
                    readGlobals(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
                }
            } catch (IOException e) {
            }
            for (int i = 2; i <= count; i++) {
                profiles.addElement(store.getRecord(i));
            }
            store.close();
        }
        if (profiles.size() == 0) {
            profiles.addElement(profileBytes());
        }
        if (currentProfile >= profiles.size()) {
            currentProfile = 0;
        }
        sessionCount++;
        sessionStart = System.currentTimeMillis();
    }

    /**
     * Writes the global settings and every profile, the current one with its values now.
     */
    public static void saveSettings() {
        long now = System.currentTimeMillis();
        usageSeconds += (now - sessionStart) / 1000L;
        sessionStart = now;
        profiles.setElementAt(profileBytes(), currentProfile);
        writeStore();
    }

    /**
     * Makes the profile at index current; with keep, the outgoing profile's values are kept in its slot first.
     */
    public static void loadProfile(int index, boolean keep) {
        if (keep) {
            profiles.setElementAt(profileBytes(), currentProfile);
        }
        if (index < 0 || index >= profiles.size()) {
            index = 0;
        }
        currentProfile = (byte) index;
        try {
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
        profileName = name;
        profiles.addElement(profileBytes());
        profileName = current;
        writeStore();
    }

    /**
     * Removes a profile slot; the last one stays.
     */
    public static void deleteProfile(int index) {
        if (profiles.size() < 2 || index < 0 || index >= profiles.size()) {
            return;
        }
        profiles.removeElementAt(index);
        if (index == currentProfile || currentProfile >= profiles.size()) {
            loadProfile(index < profiles.size() ? index : profiles.size() - 1, false);
        } else if (index < currentProfile) {
            currentProfile--;
        }
        writeStore();
    }

    private static void writeStore() {
        RecordStoreHelper.deleteStore(STORE_NAME);
        RecordStoreHelper store = new RecordStoreHelper(STORE_NAME);
        if (!store.open()) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            writeGlobals(new DataOutputStream(bytes));
            store.addRecord(bytes.toByteArray());
            for (int i = 0; i < profiles.size(); i++) {
                store.addRecord((byte[]) profiles.elementAt(i));
            }
        } catch (IOException e) {
        }
        store.close();
    }

    private static void writeGlobals(DataOutputStream out) throws IOException {
        out.writeUTF(nickname);
        out.writeUTF(gateway);
        out.writeUTF(region);
        out.writeUTF(provider);
        out.writeUTF(password);
        out.writeUTF(timeZone);
        out.writeUTF(defaultKeymap);
        out.writeUTF(keymapPath);
        out.writeUTF(hintText);
        out.writeUTF(homeScreen);
        out.writeUTF(anyviewId);
        int[] keys = {unsetKey, keyNone, keyUp, keyDown, keyLeft, keyRight, keyFire, keySoftLeft, keySoftRight,
            keyClear, keyBack, key0, key1, key2, key3, key4, key5, key6, key7, key8, key9, keyStar, keyHash,
            keyCustomA, keyCustomB, keyCustomC, keyCustomD, keyCustomE, keyCustomF};
        for (int i = 0; i < keys.length; i++) {
            out.writeInt(keys[i]);
        }
        out.writeByte(scrollMode);
        out.writeByte(startupMode);
        out.writeInt(keyMaxLimit);
        out.writeInt(maxItems);
        out.writeByte(currentProfile);
        out.writeInt(sessionCount);
        out.writeLong(usageSeconds);
        out.writeInt(launchCount);
        out.writeLong(lastUsed);
        out.writeByte(languageId);
        out.writeLong(lastAccessTime);
        out.writeByte(fontIndex);
        out.writeInt(margins);
        out.writeInt(spacing);
        out.writeInt(brightness);
        boolean[] flags = {compact, invertColors, animate, showNetwork, wrapText, showHints, hideUnknown, vibrate,
            autoGc, showMemory, showClock, showBattery, fullScreen, backgroundPlay};
        for (int i = 0; i < flags.length; i++) {
            out.writeBoolean(flags[i]);
        }
    }

    private static void readGlobals(DataInputStream in) throws IOException {
        nickname = in.readUTF();
        gateway = in.readUTF();
        region = in.readUTF();
        provider = in.readUTF();
        password = in.readUTF();
        timeZone = in.readUTF();
        defaultKeymap = in.readUTF();
        keymapPath = in.readUTF();
        hintText = in.readUTF();
        homeScreen = in.readUTF();
        anyviewId = in.readUTF();
        unsetKey = in.readInt();
        keyNone = in.readInt();
        keyUp = in.readInt();
        keyDown = in.readInt();
        keyLeft = in.readInt();
        keyRight = in.readInt();
        keyFire = in.readInt();
        keySoftLeft = in.readInt();
        keySoftRight = in.readInt();
        keyClear = in.readInt();
        keyBack = in.readInt();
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
        scrollMode = in.readByte();
        startupMode = in.readByte();
        keyMaxLimit = in.readInt();
        maxItems = in.readInt();
        currentProfile = in.readByte();
        sessionCount = in.readInt();
        usageSeconds = in.readLong();
        launchCount = in.readInt();
        lastUsed = in.readLong();
        languageId = in.readByte();
        lastAccessTime = in.readLong();
        fontIndex = in.readByte();
        margins = in.readInt();
        spacing = in.readInt();
        brightness = in.readInt();
        compact = in.readBoolean();
        invertColors = in.readBoolean();
        animate = in.readBoolean();
        showNetwork = in.readBoolean();
        wrapText = in.readBoolean();
        showHints = in.readBoolean();
        hideUnknown = in.readBoolean();
        vibrate = in.readBoolean();
        autoGc = in.readBoolean();
        showMemory = in.readBoolean();
        showClock = in.readBoolean();
        showBattery = in.readBoolean();
        fullScreen = in.readBoolean();
        backgroundPlay = in.readBoolean();
    }

    private static byte[] profileBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeUTF(profileName);
            out.writeUTF(backgroundPath);
            int[] values = {paddingTop, paddingBottom, backgroundColor, highlightColor, textColor, padding,
                alphaLevel, borderWidth, itemHeight, scrollDelay, cursorSize};
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
            boolean[] flags = {flashCursor, vibrateOnKey, doubleBuffer, showBorder, showIcons, lowMemory};
            for (int i = 0; i < flags.length; i++) {
                out.writeBoolean(flags[i]);
            }
            out.writeByte(keyRepeat);
            out.writeByte(backlightLevel);
        } catch (IOException e) {
        }
        return bytes.toByteArray();
    }

    private static void readProfile(DataInputStream in) throws IOException {
        profileName = in.readUTF();
        backgroundPath = in.readUTF();
        paddingTop = in.readInt();
        paddingBottom = in.readInt();
        backgroundColor = in.readInt();
        highlightColor = in.readInt();
        textColor = in.readInt();
        padding = in.readInt();
        alphaLevel = in.readInt();
        borderWidth = in.readInt();
        itemHeight = in.readInt();
        scrollDelay = in.readInt();
        cursorSize = in.readInt();
        flashCursor = in.readBoolean();
        vibrateOnKey = in.readBoolean();
        doubleBuffer = in.readBoolean();
        showBorder = in.readBoolean();
        showIcons = in.readBoolean();
        lowMemory = in.readBoolean();
        keyRepeat = in.readByte();
        backlightLevel = in.readByte();
    }
}
