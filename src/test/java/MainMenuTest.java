import org.junit.Test;

public class MainMenuTest {
    static final int DOWN = -2, FIRE = -5, BACK = -7;

    @Test
    public void eachEntryOpensItsScreenAndBackReturns() throws Exception {
        GameHarness.start();
        int[] screens = {0, 0, 18, 23, 19, 20};
        for (int item = 2; item < screens.length; item++) {
            GameHarness.choose(item);
            GameHarness.waitFor(screens[item], 5000);
            GameHarness.press(BACK);
            GameHarness.waitFor(16, 5000);
        }
    }
}
