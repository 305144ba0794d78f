/*
 * Stand-in for a region of Motorola's FunLight API, a device that this machine lacks (see FunLight).
 */
package com.motorola.funlight;

public class Region {

    public void setColor(int color) {
    }

    public int getControl() {
        return 0;
    }
}
