/*
 * Stand-in for the Nokia UI API's DeviceControl, a device that this machine lacks. It exists so that the
 * program compiles; it is not put on the phone's class path, as MicroEmulator's phone has no Nokia UI API.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * Does nothing here, while Nokia's DeviceControl sets the light's level.
     */
    public static void setLights(int light, int level) {
    }
}
