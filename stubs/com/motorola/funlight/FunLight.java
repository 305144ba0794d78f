/*
 * Stand-in for Motorola's FunLight API, a device that this machine lacks. It exists so that the program
 * compiles; it is not put on the phone's class path, as MicroEmulator's phone has no FunLight.
 */
package com.motorola.funlight;

public class FunLight {

    public static Region getRegion(int id) {
        return new Region();
    }

    public static void releaseControl() {
    }
}
