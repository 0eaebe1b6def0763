import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FinishTest {
    @Test
    public void aFinishedRaceReachesTheResultsAndTheMenu() throws Exception {
        GameHarness.start();
        GameHarness.press(MainMenuTest.FIRE);
        GameHarness.waitFor(42, 30000);
        // One lap keeps the test short; the race itself is driven by the keys.
        GameCanvas.lapCount = 1;
        GameHarness.canvas.keyPressed(-1);
        GameHarness.waitFor(35, 300000);
        GameHarness.canvas.keyReleased(-1);
        for (int i = 0; i < 40 && GameCanvas.currentState != 16 && GameCanvas.currentState != 21 && GameCanvas.currentState != 22; i++) {
            GameHarness.press(MainMenuTest.FIRE);
        }
        // With no name saved yet, the results end at the name entry of the career.
        assertEquals(21, GameCanvas.currentState);
    }
}
