/*
 * Entry point of the MIDlet. The constructor stores the running instance, loads the saved settings
 * and profile, and applies the theme and fonts. When no key map is set, it picks one by platform.
 * It then shows a password prompt or the splash screen. The static helpers format the clock, save
 * state on exit and reapply the font choice, all through the shared SettingsStore fields and the
 * stored instance.
 */
package com.veltenia.anyview;

import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;

import unnamed.CommandHandler;
import unnamed.Component;
import unnamed.BitmapFont;
import unnamed.BookmarkManager;
import unnamed.DeviceHelper;
import unnamed.KeyMapper;
import unnamed.KeyMapScreen2;
import unnamed.PasswordForm;
import unnamed.SettingsStore;
import unnamed.SplashCanvas;
import unnamed.TextRenderer;
import unnamed.Theme;

/**
 * A Anyview MIDlet.
 */
public class Anyview extends MIDlet implements CommandHandler {

    public static boolean started = false;

    /**
     * Set by the constructor; exit() dereferences it, so exit must only be called once the MIDlet
     * has been constructed.
     */
    public static Anyview instance = null;

    /**
     * Reused by every getTime call instead of allocating a new buffer, so each call clears it
     * before appending.
     */
    private static StringBuffer timeBuffer = new StringBuffer(24);

    public static String status = "";

    public Anyview() {
        instance = this;
        DeviceHelper.initialize(this);

        SettingsStore.loadSettings();
        SettingsStore.loadProfile(SettingsStore.currentProfile, false);

        // 相关设置
        Theme.imageMode = SettingsStore.complexStyle;
        Theme.loadTheme(SettingsStore.backgroundPath);

        // 字体
        if (SettingsStore.fontIndex == 0) {
            TextRenderer.loadFontData();
        }

        TextRenderer.useTraditional = SettingsStore.useTraditional;

        // The bitmap font path is the systemPath prefix, then "font/", then fontFile; an empty
        // fontFile loads no bitmap font.
        if (!"".equals(SettingsStore.fontFile)) {// 点阵字体
            BitmapFont.load(SettingsStore.systemPath + "font/" + SettingsStore.fontFile);
        }

        // 未设置键盘映射时按机型选择默认映射
        if ("".equals(SettingsStore.keymapPath)) {
            // Platforms 1 and 2 share one key map. Any other id opens the key-mapping screen and
            // returns early, so neither the password form nor the splash screen is shown from
            // here.
            switch (DeviceHelper.platformId) {
                case 1:
                case 2:
                    SettingsStore.keymapPath = "/keymap/NOKIA.rc";
                    KeyMapper.loadKeyMap(SettingsStore.keymapPath);
                    break;

                case 3:
                    SettingsStore.keymapPath = "/keymap/E2.rc";
                    KeyMapper.loadKeyMap(SettingsStore.keymapPath);
                    break;

                case 4:
                    SettingsStore.keymapPath = "/keymap/E398.rc";
                    KeyMapper.loadKeyMap(SettingsStore.keymapPath);
                    break;

                default:
                    DeviceHelper.getDisplay().setCurrent(new KeyMapScreen2());
                    return;
            }
        }

        // A non-empty stored password routes start-up through the password form before the splash
        // screen.
        if (!"".equals(SettingsStore.password))
            DeviceHelper.getDisplay().setCurrent(new PasswordForm());
        else
            DeviceHelper.getDisplay().setCurrent(new SplashCanvas());
    }

    public static String getTime() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(SettingsStore.timeZone));
        int hour = cal.get(Calendar.HOUR);
        int minute = cal.get(Calendar.MINUTE);
        cal.get(Calendar.SECOND);
        int ampm = cal.get(Calendar.AM_PM);
        // HOUR runs 0–11, so adding 12 for PM yields a 24-hour value: 3 PM gives 3 + 12 = 15, noon
        // (HOUR 0, PM) gives 12, and midnight stays 0.
        hour = (ampm == Calendar.PM) ? (hour + 12) : hour;
        timeBuffer.delete(0, timeBuffer.length());
        // Pads both fields to two digits, so 9 hours and 5 minutes becomes "09:05".
        timeBuffer.append(hour < 10 ? "0" : "").append(hour).append(":").append(minute < 10 ? "0" : "").append(minute);

        return timeBuffer.toString();
    }

    public void startApp() {
    }

    public void pauseApp() {
        // Bookmarks are written on pause so the reading position survives if the MIDlet is never
        // resumed.
        BookmarkManager.getInstance().saveBookmarks();
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * 退出应用程序
     */
    public final static void exit() {
        // Settings and bookmarks are saved before notifyDestroyed, because the MIDlet must not
        // rely on running any code after that call.
        SettingsStore.saveSettings();
        BookmarkManager.getInstance().saveBookmarks();
        instance.destroyApp(false);
        instance.notifyDestroyed();
    }

    public final void handleCommand(Command cmd, Component screen) {
    }

    public final static void applySettings() {

        // Index 0 loads TextRenderer's own font data only if it is not already loaded. Indexes 1–3
        // unload that data and switch to the tiny, plain or large component font. Any other value
        // leaves the font unchanged.
        switch (SettingsStore.fontIndex) {
            case 0:
                if (!TextRenderer.isLoaded())
                    TextRenderer.loadFontData();
                break;
            case 1:
                TextRenderer.unload();
                TextRenderer.setFont(Component.tinyFont);
                break;
            case 2:
                TextRenderer.unload();
                TextRenderer.setFont(Component.plainFont);
                break;
            case 3:
                TextRenderer.unload();
                TextRenderer.setFont(Component.largeFont);
                break;
        }
        // The bitmap font loads only when fontFile is set and no bitmap font is already loaded.
        if (!"".equals(SettingsStore.fontFile) && !BitmapFont.isBitmap())
            BitmapFont.load(SettingsStore.systemPath + "font/" + SettingsStore.fontFile);
    }
}
