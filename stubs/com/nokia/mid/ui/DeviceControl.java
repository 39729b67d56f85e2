// Stand-in for the Nokia UI API's DeviceControl, which no registry serves: vibration is a device, left plain here.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int freq, long duration) {
    }
}
