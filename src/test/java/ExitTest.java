/*
 * Picks main menu item 6, waits for state 17, confirms item 1, then expects state -1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        GameHarness.start();
        GameHarness.choose(6);
        GameHarness.waitFor(17, 5000);
        GameHarness.choose(1);
        Thread.sleep(1000);
        assertEquals(-1, GameCanvas.currentState);
    }
}
