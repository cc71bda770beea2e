/*
 * Stand-in for the phone's Nokia UI API: the backlight is the phone's device, so this does nothing.
 */
package com.nokia.mid.ui;

public final class DeviceControl {
  private DeviceControl() {
  }

  public static void setLights(int light, int level) {
  }
}
