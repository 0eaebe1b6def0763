import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it shows the game canvas and runs its loop on a thread of its own.
 * GameCanvas.run() calls destroyApp when the loop ends.
 */
public final class GloftASP4 extends MIDlet {
    static GloftASP4 instance;

    protected void startApp() {
        if (instance == null) {
            instance = this;
            GameCanvas canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
