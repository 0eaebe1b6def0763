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
        throughTheResults();
        // With no name saved yet, the results end at the name entry of the career.
        assertEquals(21, GameCanvas.currentState);
    }

    @Test
    public void everyEventOfTheFirstChapterRacesToItsResultsOneAfterAnother() throws Exception {
        GameHarness.start();
        if (GameCanvas.currentState == 21) {
            GameHarness.press(MainMenuTest.BACK);
        }
        for (int event = 0; event < 5; event++) {
            GameHarness.waitFor(16, 30000);
            // The event the career would pick; the main menu's first item loads it.
            GameCanvas.tileTypes[1] = 0;
            GameCanvas.tileTypes[2] = (byte) event;
            int type = GameCanvas.sectionData[0][event][0];
            GameHarness.press(MainMenuTest.FIRE);
            GameHarness.waitFor(42, 30000);
            assertEquals("event " + event + " type", type, GameCanvas.gameMode);
            // The loop held, the player is put two segments before the line that ends the last lap.
            GameCanvas.isPaused = true;
            Thread.sleep(300);
            GameCanvas.player.place(0, (GameCanvas.lapCount + 1) * GameCanvas.mapWidth - 2, 0, GameCanvas.player.topSpeed);
            GameCanvas.isPaused = false;
            GameHarness.waitFor(35, 30000);
            throughTheResults();
            GameHarness.press(MainMenuTest.BACK);
        }
    }

    private static void throughTheResults() throws Exception {
        for (int i = 0; i < 40 && GameCanvas.currentState != 16 && GameCanvas.currentState != 21 && GameCanvas.currentState != 22; i++) {
            GameHarness.press(MainMenuTest.FIRE);
        }
    }
}
