package com.nokia.mid.ui;

/**
 * Stand-in for Nokia's device API, which no registry serves: there is no backlight or vibrator
 * here, so each call prints one line with its values.
 */
public class DeviceControl {

    public static void setLights(int num, int level) {
        System.out.println("DeviceControl.setLights " + num + " " + level);
    }

    public static void startVibra(int freq, long duration) {
        System.out.println("DeviceControl.startVibra " + freq + " " + duration);
    }
}
