import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest {
    static final int UP = -1, PAUSE = -6;

    static void openPause() throws Exception {
        GameHarness.press(PAUSE);
        GameHarness.waitFor(43, 3000);
    }

    @Test
    public void eachEntryDoesWhatItsTextSays() throws Exception {
        GameHarness.start();
        GameHarness.press(MainMenuTest.FIRE);
        GameHarness.waitFor(42, 30000);
        // The phone hiding the game pauses it; coming back shows the pause menu. Resume returns.
        GameHarness.canvas.hideNotify();
        Thread.sleep(300);
        GameHarness.canvas.showNotify();
        GameHarness.waitFor(43, 3000);
        GameHarness.choose(0);
        GameHarness.waitFor(42, 3000);
        // Sound (item 2) and units (item 3) toggle in place.
        openPause();
        boolean sound = GameCanvas.soundEnabled;
        GameHarness.choose(2);
        assertEquals(!sound, GameCanvas.soundEnabled);
        boolean metric = GameCanvas.metric;
        GameHarness.choose(1);
        assertEquals(!metric, GameCanvas.metric);
        // Restart (item 1) puts the car back on the start line.
        GameHarness.press(UP);
        GameHarness.press(UP);
        GameCanvas.player.segment = GameCanvas.segmentCount / 2;
        GameHarness.press(MainMenuTest.FIRE);
        GameHarness.waitFor(42, 3000);
        assertTrue("back at the start", GameCanvas.player.segment < 5 || GameCanvas.player.segment == GameCanvas.segmentCount - 1);
        // Main menu (item 5) leaves the race through the menu loader.
        openPause();
        GameHarness.choose(5);
        GameHarness.waitFor(16, 30000);
    }
}
