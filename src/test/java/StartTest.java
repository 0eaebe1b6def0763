/*
 * Starts the game through the harness, waits for it, then checks that the render loop keeps
 * painting frames.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsLoadsAndReachesTheMainMenu() throws Exception {
        GameHarness.start();
        GameHarness.waitFor(16, 30000);
        // Counter sampled before a 500 ms sleep; the assertion needs at least four more frames
        // painted in that time.
        int frames = GameCanvas.renderedFrames;
        Thread.sleep(500);
        assertTrue("the loop paints frames", GameCanvas.renderedFrames > frames + 3);
    }
}
