import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        GameHarness.start();
        for (int i = 0; i < 6; i++) {
            GameHarness.press(MainMenuTest.DOWN);
        }
        GameHarness.press(MainMenuTest.FIRE);
        GameHarness.waitFor(17, 5000);
        GameHarness.press(MainMenuTest.DOWN);
        GameHarness.press(MainMenuTest.FIRE);
        Thread.sleep(1000);
        assertEquals(-1, GameCanvas.currentState);
    }
}
