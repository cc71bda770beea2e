/*
 * Starts the game on the first startApp by building a DetonatorCanvas, running it on its own
 * thread and showing it, and exposes a static exit that ends the MIDlet.
 */
package velveria;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DetonatorAPP extends MIDlet{
    private DetonatorCanvas screen;
    private boolean started;
    public static DetonatorAPP instance;
    private Thread thread;
    
    public DetonatorAPP() {started = false;}

    protected final void destroyApp(boolean unconditional){}
    protected final void pauseApp() {}

    /**
     * Needs instance to have been set by startApp, and leaves it null afterwards.
     */
    public static final void exit() {
        DetonatorAPP.instance.notifyDestroyed();
        DetonatorAPP.instance = null;
    }
    
    protected final void startApp() {
          // The started flag stops a resume after a pause from building a second canvas and
          // thread.
          if (!started) {
            started = true;
            screen = new DetonatorCanvas();
            DetonatorAPP.instance = this;
            if(thread == null){
                thread = new Thread(screen);
                thread.start();
            }
          Display.getDisplay(this).setCurrent(screen);
        }
    }
}
