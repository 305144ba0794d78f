/*
 * Stand-in for Motorola's Lighting API, a device that this machine lacks. It exists so that the program
 * compiles; it is not put on the phone's class path, as MicroEmulator's phone has no such API.
 */
package com.motorola.multimedia;

public class Lighting {

    public static void backlightOn() {
    }
}
