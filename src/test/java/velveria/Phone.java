package velveria;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the built suite as MicroEmulator's Headless host does: the MIDlet is loaded from the jar by
 * MicroEmulator's MIDlet class loader, with an in-memory record store. Keys go in through the
 * canvas's keyPressed and keyReleased, the game's own thread paints the frames, and the state is
 * read from the canvas's fields.
 */
final class Phone {
  static final int UP = '1', RIGHT = '3', LEFT = '7', DOWN = '9', FIRE = '5', SAVE = '*',
      MAP = '#', SOFT_LEFT = -6, SOFT_RIGHT = -7;
  private static Common emulator;
  Object canvas;

  /** Starts the MIDlet, the first time in a new emulator, later again in the same one. */
  static Phone start() throws Exception {
    if(emulator == null) {
      Headless host = new Headless();
      Field f = Headless.class.getDeclaredField("emulator");
      f.setAccessible(true);
      emulator = (Common)f.get(host);
      List<String> args = new ArrayList<String>(Arrays.asList("--quiet", "--rms", "memory",
          "--appclasspath", System.getProperty("suite.jar", "target/detonator.jar"),
          "velveria.DetonatorAPP"));
      emulator.initParams(args, new DeviceEntry("Default device", null,
          "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }
    emulator.initMIDlet(true);
    Object midlet = MIDletBridge.getCurrentMIDlet();
    Phone phone = new Phone();
    phone.canvas = field(midlet.getClass(), "screen").get(midlet);
    return phone;
  }

  private static Field field(Class<?> c, String name) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  Object get(String name) throws Exception {
    return field(canvas.getClass(), name).get(canvas);
  }

  int num(String name) throws Exception {
    return ((Number)get(name)).intValue();
  }

  boolean is(String name) throws Exception {
    return ((Boolean)get(name)).booleanValue();
  }

  /** Element i of an array field, as an int. */
  int at(String name, int i) throws Exception {
    return java.lang.reflect.Array.getInt(get(name), i);
  }

  void set(String name, Object value) throws Exception {
    field(canvas.getClass(), name).set(canvas, value);
  }

  void setAt(String name, int i, int value) throws Exception {
    Object array = get(name);
    if(array instanceof byte[]) {
      ((byte[])array)[i] = (byte)value;
    } else {
      ((short[])array)[i] = (short)value;
    }
  }

  void press(int key) throws Exception {
    call("keyPressed", key);
  }

  void release(int key) throws Exception {
    call("keyReleased", key);
  }

  private void call(String name, int key) throws Exception {
    Method m = canvas.getClass().getDeclaredMethod(name, int.class);
    m.setAccessible(true);
    m.invoke(canvas, key);
  }

  /** Waits for n frames of the game's own loop, which bumps frameCounter once a frame. */
  void frames(int n) throws Exception {
    int last = num("frameCounter");
    long deadline = System.currentTimeMillis() + 1000L * n + 5000;
    while(n > 0 && is("running")) {
      if(System.currentTimeMillis() > deadline) {
        throw new AssertionError("the frame loop stopped");
      }
      Thread.sleep(5);
      int now = num("frameCounter");
      if(now != last) {
        last = now;
        --n;
      }
    }
  }

  /**
   * A tap so short that a single frame sees the key; returns once that frame is over and the next
   * one, which may still be settling what it did, too.
   */
  void tap(int key) throws Exception {
    once(key);
    frames(2);
  }

  /** Presses and releases a key before a frame, and waits until a frame has taken it. */
  private void once(int key) throws Exception {
    press(key);
    release(key);
    long deadline = System.currentTimeMillis() + 2000;
    while(num("lastKeyCode") != 0 && System.currentTimeMillis() < deadline) {
      Thread.sleep(2);
    }
  }

  /** Player state that a move or an action changes. */
  private String pose() throws Exception {
    return num("screenId") + "/" + num("curRoom") + "/" + at("spriteCol", 0) + "/"
        + at("spriteRow", 0) + "/" + at("spriteFacing", 0) + "/" + num("switchQueueCount");
  }

  /**
   * Taps a key in play, once a frame, until the player's state changes; each tap is seen by one
   * frame only, and the state is read once that frame is over. Then waits for the player to stand
   * still again.
   */
  void step(int key) throws Exception {
    String before = pose();
    for(int i = 0; i < 12 && pose().equals(before); ++i) {
      once(key);
    }
    settle();
  }

  void walk(int... keys) throws Exception {
    for(int key : keys) {
      step(key);
    }
  }

  /** Waits until the player stands and the camera rests, or another screen has come up. */
  void settle() throws Exception {
    for(int i = 0; i < 80; ++i) {
      frames(1);
      int screen = num("screenId");
      int facing = at("spriteFacing", 0);
      if(screen != 6 && screen != 10 && screen != 7 || screen == 6 && facing >= 4 && facing <= 7
          && num("cameraX") == num("targetX") && num("cameraY") == num("targetY")) {
        return;
      }
    }
  }

  /** Waits up to the given frames for a screen. */
  boolean waitScreen(int screen, int max) throws Exception {
    return until(max, () -> num("screenId") == screen);
  }

  /** Polls the check between and within frames, for up to the given number of frames. */
  boolean until(int frames, Check check) throws Exception {
    long deadline = System.currentTimeMillis() + 150L * frames + 2000;
    while(!check.ok() && System.currentTimeMillis() < deadline) {
      Thread.sleep(5);
    }
    return check.ok();
  }

  interface Check {
    boolean ok() throws Exception;
  }
}
