import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoadersTest {
    @Test
    public void everyChapterLoadsItsRaceAndReturnsToTheMenu() throws Exception {
        // Starting runs the menu loader (runLoadStep) through every menu pack.
        GameHarness.start();
        for (int c = 0; c < 6; c++) {
            // The chapter and event the career screens would pick; item 0 (FIRE) opens loader 38.
            GameCanvas.playerSetup[1] = (byte) c;
            GameCanvas.playerSetup[2] = 0;
            int[] event = GameCanvas.sectionData[c][0];
            GameHarness.press(MainMenuTest.FIRE);
            GameHarness.waitFor(42, 30000);
            assertEquals("chapter " + c + " game mode", event[0], GameCanvas.gameMode);
            assertEquals("chapter " + c + " laps", event[3], GameCanvas.lapCount);
            // Pause, "QUIT RACE?" (item 4), yes: the race is released and the menu loader runs again.
            GameHarness.press(-6);
            GameHarness.waitFor(43, 3000);
            GameHarness.choose(4);
            GameHarness.waitFor(46, 3000);
            GameHarness.choose(1);
            GameHarness.waitFor(16, 30000);
        }
    }
}
