import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {
    @Test
    public void quickRaceLoadsRunsAndPauses() throws Exception {
        GameHarness.start();
        GameHarness.press(MainMenuTest.FIRE);
        GameHarness.waitFor(42, 30000);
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
