/*
 * Shows the start-up splash and then hands over to MainCanvas. Its thread animates a logo reveal
 * over 31 short steps, builds the date line stored in Anyview.status, and loads a keymap file if
 * one exists. Only then does it create MainCanvas and set a MainScreen. paint records the canvas
 * size into MainCanvas.baseWidth and baseHeight, which MainCanvas reads when it is built. When
 * FileFacade.apiLevel is -1, no thread starts, a message is drawn, and any key release exits.
 */
package unnamed;

import com.veltenia.anyview.Anyview;

import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable {

    private Image logoImage;

    /**
     * Half-height in pixels of the revealed logo band, counted from 0 to 31 by run.
     */
    private int progress;

    private int centerX;

    private int centerY;

    private boolean unsupported;

    public SplashCanvas() {
        logoImage = null;
        progress = 0;
        unsupported = false;
        setFullScreenMode(true);
        unsupported = FileFacade.apiLevel == -1;
        if (!unsupported) {
            try {
                logoImage = Image.createImage("/res/logo.png");
            } catch (Exception e) {
            }
            (new Thread(this)).start();
        }
    }

    public final void paint(Graphics g) {
        if (!unsupported) {
            MainCanvas.baseWidth = getWidth();
            MainCanvas.baseHeight = getHeight();
            centerX = getWidth() >> 1;
            centerY = getHeight() >> 1;
            if (logoImage != null) {
                // The top-left 100x16 pixels of the logo are tiled over the whole screen as a
                // background.
                for (int i = 0; i < getHeight(); i += 16)
                    for (int j = 0; j < getWidth(); j += 100) {
                        g.setClip(j, i, 100, 16);
                        g.drawImage(logoImage, j, i, Graphics.TOP | Graphics.LEFT);
                    }

                // The centred logo is then revealed through a band 2 * progress pixels high around
                // the centre, 62 pixels once progress reaches 31.
                g.setClip(0, centerY - progress, getWidth(), 2 * progress);
                g.drawImage(logoImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                g.setClip(0, 0, getWidth(), getHeight());
            } else {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        } else {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            g.drawString("unsupport device!", 3, 5, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void run() {
        repaint();
        do {
            // The reveal takes 31 steps, each a 3 ms sleep followed by a repaint.
            if (progress >= 31) {
                break;
            }
            try {
                Thread.sleep(3L);
                repaint();
                progress++;
            } catch (Exception e) {
            }
        } while (true);
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(SettingsStore.timeZone));
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so dow is 0 to 6 and indexes dowName directly.
        int dow = c.get(Calendar.DAY_OF_WEEK) - 1;
        if (dow < 0) {
            dow = 0;
        }
        String dowName[] = {
                Localizer.translate("Sun"), Localizer.translate("Mon"), Localizer.translate("Tue"), Localizer.translate("Wed"), Localizer.translate("Thu"), Localizer.translate("Fri"), Localizer.translate("Sat")
        };
        StringBuffer sb = new StringBuffer();
        // The month is zero-padded but the day is not: 5 March gives "03", the translated month
        // word, "5", the translated day word, then the weekday and the formatted time.
        sb.append(month < 10 ? "0" : "").append(month);
        sb.append(Localizer.translate("Month")).append(day).append(Localizer.translate("Day")).append(" ").append(dowName[dow % dowName.length]).append(" ");
        sb.append(new DateFormatter(c).toString());
        Anyview.status = sb.toString();
        try {
            Thread.sleep(100L);
        } catch (Exception e1) {
        }
        if (!"".equals(SettingsStore.systemPath)) {
            String keymapPath = (new StringBuffer(String.valueOf(SettingsStore.systemPath))).append("keymap.rc").toString();
            FileFacade keymapFile;
            // The keymap file is the systemPath followed by "keymap.rc". It is read only when the
            // systemPath is not empty.
            if (!(keymapFile = new FileFacade(keymapPath)).exists()) {
                keymapFile.close();
            } else {
                byte rawData[] = keymapFile.readBytes((int) keymapFile.getSize());
                keymapFile.close();
                KeyMapper.loadKeyMapFromString(new String(rawData));
            }
        }
        // The logo is dropped and memory is collected before the file manager, the main canvas and
        // its first screen are created.
        logoImage = null;
        SettingsStore.collectGarbage();
        FileManager.create(null, null);
        MainCanvas canvas = MainCanvas.getInstance();
        DeviceHelper.getDisplay().setCurrent(canvas);
        canvas.setScreen(new MainScreen());
    }

    /**
     * A key release exits only on the unsupported-device screen; otherwise keys are ignored here.
     */
    public final void keyReleased(int keyCode) {
        if (unsupported) {
            Anyview.exit();
        }
    }
}
