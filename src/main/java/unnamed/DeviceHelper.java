/*
 * Gathers device facts for the rest of the program and drives the phone's lights. initialize must
 * run first: it stores the MIDlet and Display, then probes for vendor classes and reads the
 * microedition.platform property. From these it sets platformId, seDevice, isDC, enabledLight and
 * lightMode. Later checks overwrite earlier ones, so the last matching probe decides. flashLights
 * and setLights then act on the stored lightMode and isDC. Until initialize runs, openUrl and
 * getAppProperty do nothing, and mode 5 has no Display to flash.
 */
package unnamed;

import com.motorola.funlight.FunLight;
import com.motorola.funlight.Region;
import com.motorola.multimedia.Lighting;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Device specific method wrappers.
 */
public final class DeviceHelper {

    /** 主类引用 */
    private static MIDlet midlet;

    /** 显示引用 */
    private static Display display;

    /** 点灯模式 */
    private static byte lightMode = 0;

 /** 索爱设备 */
 public static boolean seDevice = false;

 /** 厂商平台类型 */
 public static String platform = "";

 /** 厂商平台类型标记 */
 public static byte platformId = 0;

 /** 是否支持设备背光控制模式 */
 private static boolean isDC = false;

 /** 成功启用灯光 */
 public static boolean enabledLight = false;

    /**
     * Prevent instantiation.
     */
    private DeviceHelper() {
    }

    /**
     * Initialise device support.
     * @param midlet application main class
     */
    public static void initialize(MIDlet midlet) {
        DeviceHelper.midlet = midlet;
        DeviceHelper.display = Display.getDisplay(midlet);

        // 是否支持设备背光控制模式
        try {
            // Finding the class is enough to set isDC and enabledLight; nothing on DeviceControl
            // is called here.
            Class.forName("com.nokia.mid.ui.DeviceControl");
            DeviceHelper.isDC = true;
      DeviceHelper.enabledLight = true;
        } catch (ClassNotFoundException e) {
            DeviceHelper.isDC = false;
        }

        // 确定设备性能.
        try {
            // A null property throws on toLowerCase; the catch below swallows it, so platform
            // keeps its old value.
            platform = System.getProperty("microedition.platform").toLowerCase();
            if (platform.indexOf("sony") > -1) {
                platformId = 1;
                seDevice = detectSony(platform);
            }
            // This runs after the sony test, so a string holding both words ends with platformId
            // 2.
            if (platform.indexOf("nokia") > -1) platformId = 2;
        } catch (Exception e1) {
        }

        // 摩托罗拉
        if (classExists("com.motorola.phonebook.PhoneBookRecord") ||
            classExists("com.motorola.io.ConnectorEvent") ||
            classExists("com.motorola.extensions.ScalableJPGImage") ||
            classExists("com.motorola.phone.Dialer")) {
            // Any of the four class probes overrides the id set from the platform string; the
            // Dialer case drops to 3 only when the batterylevel property is missing.
            platformId = 4;
            if (classExists("com.motorola.phone.Dialer") &&
              System.getProperty("batterylevel") == null) {
                platformId = 3;
            }
        }

        // fall back to backlight flashing without device control
        try {
          if (! DeviceHelper.isDC) {
            if (platformId == 1) {
                  // With platformId 1 and no DeviceControl, lightMode 5 is set and the return
                  // skips the FunLight and Nokia probes below.
                  lightMode = 5;
                  return;
            }
          }
        } catch (Exception e2) {
        }

  // 尝试加载摩托罗拉灯光控制类
  try {
   // Only ClassNotFoundException leads on to the Nokia probe; if the class exists, platformId
   // becomes 4 even when the string said sony or nokia.
   Class.forName("com.motorola.funlight.FunLight");
   platformId = 4;
   lightMode = 1;
   Region r = FunLight.getRegion(2);
   r.setColor(0);
   r.getControl();
   DeviceHelper.enabledLight = true;
        } catch (ClassNotFoundException e1) {

   // 诺基亚
   try {
    Class.forName("com.nokia.mid.ui.DeviceControl");
    lightMode = 2;
    DeviceHelper.enabledLight = true;
   } catch (ClassNotFoundException e2) {
    // Neither light API was found, so mode 5 falls back to Display.flashBacklight.
    platformId = 10;
    lightMode = 5;
   }
        }
    }

    /**
     * @return main MIDlet instance
     */
    public static MIDlet getMidlet() {
        return midlet;
    }

    /**
     * @return main display instance
     */
    public static Display getDisplay() {
        return display;
    }

    /**
     * Passes a platform request to the MIDlet.
     * @param url web site address
     */
    public static void openUrl(String url) {
       if (DeviceHelper.midlet == null) return;
       try {
            DeviceHelper.midlet.platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads an application property from the MIDlet.
     * @param key property name
     * @return value
     */
    public static String getAppProperty(String key) {
       // Returns "" when initialize has not run or the call throws; a key the MIDlet does not
       // define can still yield null.
       if (DeviceHelper.midlet == null) return "";
       try {
            return DeviceHelper.midlet.getAppProperty(key);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void flashLights(int duration, int level) {
    // Mode 1 ignores duration and level: it releases FunLight control and sets regions 1 and 2 to
    // colour 0. Mode 2 also flashes the backlight when level > 0 on a matched Sony model, then
    // sets light 0 to level.
    switch (lightMode) {
          // Motorola
    case 1: {
            FunLight.releaseControl();
      Region r = FunLight.getRegion(1);
      r.setColor(0);
      r = FunLight.getRegion(2);
      r.setColor(0);
      break;
          }

          // Nokia
    case 2: {
      if (level > 0) {
       if (DeviceHelper.seDevice) {
        DeviceHelper.getDisplay().flashBacklight(duration);
       }
      }

      // turn on off
      DeviceControl.setLights(0, level);
      break;
    }

       // Sony
    case 3: {
      Lighting.backlightOn();
      break;
    }

       // 自行闪烁
    case 4: {
      break;
    }

    case 5: {
        DeviceHelper.getDisplay().flashBacklight(duration);
      break;
    }

          // Unsupported
          default: {
          }
       }
    }

 public static void setLights(int level) {
  // Acts only when DeviceControl was found, and not in lightMode 2.
  if (isDC && lightMode != 2) {
     DeviceControl.setLights(0, level);
  }
 }

 public static boolean isDeviceControlAvailable() {
  return isDC;
 }

 /**
  * 是否为索爱手机系列.
  * @param model 手机型号
  * @return 是否匹配已知型号
  */
 private static boolean detectSony(String model) {
  if (model == null) return false;
  if (model.length() < 1) return false;

  // check model codename
  String[] keys = new String[] {
            "k608",
      "k750",
      "w800",
      "k600",
      "v600",
      "z520",
      "w700",
      "z525",
      };

  for (int i = 0; i < keys.length; i++) {
   // Matches a case-insensitive substring, e.g. "sonyericssonk750i" hits "k750". On a match it
   // also sets seDevice as a side effect.
   if (model.toLowerCase().indexOf(keys[i].toLowerCase()) >= 0) {
    seDevice = true;
    return true;
   }
  }

  return false;
 }

 private static final boolean classExists(String clz) {
  try {
   Class.forName(clz);
   return true;
  } catch (Exception e) {
  }
  return false;
 }
}
