import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator headless, as the phone would, and drives its canvas with key
 * codes. GameCanvas keeps its state in statics, so each test class runs in a JVM of its own.
 */
final class GameHarness {
    static GameCanvas canvas;

    /** Starts the game once for the JVM and waits for its main menu. */
    static void start() throws Exception {
        if (canvas == null) {
            // MicroEmulator keeps the record store in a file under user.home: a fresh folder makes
            // each test JVM begin as a first start and leaves the player's own save untouched.
            File target = new File("target");
            target.mkdirs();
            System.setProperty("user.home", Files.createTempDirectory(target.toPath(), "home").toFile().getAbsolutePath());
            Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "GloftASP4"});
            waitFor(16, 30000);
            canvas = (GameCanvas) Display.getDisplay(GloftASP4.instance).getCurrent();
        }
    }

    /** Waits until the game is in the state, failing after the time given. */
    static void waitFor(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (GameCanvas.currentState != state) {
            if (GameCanvas.currentState < 0 || System.currentTimeMillis() > end) {
                throw new AssertionError("state " + GameCanvas.currentState + ", expected " + state);
            }
            Thread.sleep(20);
        }
    }

    /** Moves the cursor down to the item of a list and confirms it. */
    static void choose(int item) throws Exception {
        for (int i = 0; i < item; i++) {
            press(-2);
        }
        press(-5);
    }

    /** Presses and releases a key, leaving the game a few frames to see each. */
    static void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        Thread.sleep(150);
        canvas.keyReleased(keyCode);
        Thread.sleep(250);
    }
}
