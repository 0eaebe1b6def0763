import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {
    @Test
    public void quickRaceLoadsRunsAndPauses() throws Exception {
        GameHarness.start();
        GameHarness.press(MainMenuTest.FIRE);
        GameHarness.waitFor(42, 30000);
        // The car's head frame, built with the driver overlay that lies inside it, is placed at the
        // car's own top-left, as the body's full-size frame is.
        assertArrayEquals(new byte[] {GameCanvas.frameOffsets[0][6], GameCanvas.frameOffsets[0][7]}, GameCanvas.frameOffsets[1]);
        int segment = GameCanvas.player.segment;
        GameHarness.canvas.keyPressed(-1);
        Thread.sleep(3000);
        GameHarness.canvas.keyReleased(-1);
        assertTrue("the car moves", GameCanvas.player.segment != segment || GameCanvas.player.speed > 0);
        GameHarness.press(-6);
        GameHarness.waitFor(43, 3000);
        GameHarness.press(MainMenuTest.BACK);
        GameHarness.waitFor(42, 3000);
    }
}
