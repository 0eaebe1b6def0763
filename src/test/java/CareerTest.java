import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The career rules: buying with money, the saved record, the level table and what a won race
 * gives. The tests that need the game loop running come first (names sort them); the later
 * ones pause it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
    static final int DOWN = -2, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
    }

    /** Calls one of the game's own private static methods. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Stops renderFrame from running updateScreen and lets a frame in progress finish. */
    static void pauseLoop() throws Exception {
        GameCanvas.isPaused = true;
        int frames;
        do {
            frames = GameCanvas.renderedFrames;
            Thread.sleep(200);
        } while (frames != GameCanvas.renderedFrames);
    }

    /** True when the game loop paints at least one more frame within the time given. */
    static boolean framesAdvance(long millis) throws Exception {
        int frames = GameCanvas.renderedFrames;
        long end = System.currentTimeMillis() + millis;
        while (GameCanvas.renderedFrames == frames) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    static byte[][] copy(byte[][] rows) {
        byte[][] out = new byte[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            out[i] = rows[i].clone();
        }
        return out;
    }

    @Test
    public void aPurchaseSpendsMoneyAndOutlastsARestart() throws Exception {
        GameHarness.waitFor(16, 5000);
        assertTrue("the game loop paints frames", framesAdvance(2000));
        // The main menu's cheat: the key slots of cheatKeys (keys 2, 1, 6, 8), then key 3 for gold.
        for (int key : new int[] {50, 49, 54, 56}) {
            GameHarness.press(key);
        }
        assertTrue("the key sequence turns cheat mode on", GameCanvas.cheatMode);
        GameHarness.press(51);
        assertEquals(99999999, GameCanvas.gold);

        // CAREER, a one-letter name if none is saved, then the hub's TUNING.
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        if (GameCanvas.currentState == 21) {
            GameHarness.press(50);
            GameHarness.press(LEFT_SOFT);
        }
        GameHarness.waitFor(22, 5000);
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        GameHarness.waitFor(29, 5000);
        // Category 2, the first upgrade that costs money; its level 1 is unlocked by the cheat's money.
        GameHarness.press(RIGHT);
        GameHarness.press(RIGHT);
        GameHarness.press(FIRE);
        GameHarness.waitFor(30, 5000);
        assertEquals(2, field("category"));
        assertEquals("level 1 is for sale", 1, GameCanvas.upgradeStates[2][1]);
        int price = GameCanvas.bonusTable[2][1][0] * 1000;
        assertTrue(price > 0);
        int gold = GameCanvas.gold;
        int spent = GameCanvas.spent;
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        assertTrue("the buy dialog opens", GameCanvas.dialogActive);
        GameHarness.press(FIRE);
        assertEquals("the upgrade is owned", 2, GameCanvas.upgradeStates[2][1]);
        assertEquals("gold goes down by the price", gold - price, GameCanvas.gold);
        assertEquals(spent + price, GameCanvas.spent);

        // A restart: the fields lose their values and are read back from the store. The tuning
        // screen left open only reads these fields while no key is pressed.
        byte[] cars = GameCanvas.carStates.clone();
        byte[][] upgrades = copy(GameCanvas.upgradeStates);
        GameCanvas.gold = 0;
        GameCanvas.spent = 0;
        for (byte[] row : GameCanvas.upgradeStates) {
            java.util.Arrays.fill(row, (byte) 0);
        }
        java.util.Arrays.fill(GameCanvas.carStates, (byte) 0);
        assertEquals(Boolean.TRUE, call("loadRecords"));
        assertEquals(gold - price, GameCanvas.gold);
        assertEquals(spent + price, GameCanvas.spent);
        assertEquals(2, GameCanvas.upgradeStates[2][1]);
        for (int i = 0; i < upgrades.length; i++) {
            assertArrayEquals("upgrade row " + i, upgrades[i], GameCanvas.upgradeStates[i]);
        }
        assertArrayEquals(cars, GameCanvas.carStates);
    }

    @Test
    public void aResumedGameKeepsRunning() throws Exception {
        assertTrue("the game is running (state " + GameCanvas.currentState + ")", GameCanvas.currentState >= 0);
        assertTrue("the game loop paints frames before the pause", framesAdvance(2000));
        // Hidden for two seconds, as during a call, then shown again.
        GameHarness.canvas.hideNotify();
        Thread.sleep(2000);
        GameHarness.canvas.showNotify();
        assertTrue("the game loop paints frames again after showNotify", framesAdvance(3000));
    }

    @Test
    public void wrongSizedRecordIsReplacedByDefaults() throws Exception {
        pauseLoop();
        try {
            // Values that differ from the defaults, so the reset shows.
            GameCanvas.recordPlaces[1][2] = 0;
            GameCanvas.cellScores[1][2] = 5000;
            GameCanvas.carStates[3] = 2;
            GameCanvas.bonusFlags[1] = 2;
            GameCanvas.cellFlags[2][3] = 2;
            GameCanvas.upgradeStates[4][2] = 1;
            RecordStore store = RecordStore.openRecordStore("Asphalt4", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(new byte[10], 0, 10);
            } else {
                store.setRecord(1, new byte[10], 0, 10);
            }

            assertEquals(Boolean.FALSE, call("loadRecords"));

            for (int i = 0; i < GameCanvas.recordPlaces.length; i++) {
                for (int j = 0; j < GameCanvas.recordPlaces[i].length; j++) {
                    assertEquals("place " + i + "," + j, -1, GameCanvas.recordPlaces[i][j]);
                    assertEquals("time " + i + "," + j, -1, GameCanvas.cellScores[i][j]);
                }
            }
            for (int i = 0; i < GameCanvas.carStates.length; i++) {
                assertEquals("car " + i, GameCanvas.unitStats[i][6], GameCanvas.carStates[i]);
            }
            for (int i = 0; i < GameCanvas.bonusFlags.length; i++) {
                assertEquals("bonus item " + i, 0, GameCanvas.bonusFlags[i]);
            }
            for (int i = 0; i < GameCanvas.cellFlags.length; i++) {
                for (int j = 0; j < GameCanvas.cellFlags[i].length; j++) {
                    assertEquals("event " + i + "," + j, i == 0 && j == 0 ? 1 : 0, GameCanvas.cellFlags[i][j]);
                }
            }
            for (int i = 0; i < GameCanvas.upgradeStates.length; i++) {
                for (int j = 0; j < GameCanvas.upgradeStates[i].length; j++) {
                    assertEquals("upgrade " + i + "," + j, i < 2 || j == 0 ? 2 : 0, GameCanvas.upgradeStates[i][j]);
                }
            }
            // loadRecords closed the store it opened.
            store = RecordStore.openRecordStore("Asphalt4", false);
            assertEquals(1, store.getNumRecords());
            byte[] data = store.getRecord(1);
            assertEquals("the store holds a whole record again", SaveLayout.recordSize, data.length);
            assertEquals("version", 1, data[0]);
        } finally {
            GameCanvas.isPaused = false;
        }
    }

    @Test
    public void levelFollowsTheThresholds() throws Exception {
        int[] scores = GameCanvas.levelScores;
        assertEquals(1, call("levelFromScore", 0));
        assertEquals(1, call("levelFromScore", scores[1] - 1));
        for (int i = 1; i < 30; i++) {
            assertEquals("just below threshold " + i, i, call("levelFromScore", scores[i] - 1));
            assertEquals("at threshold " + i, i + 1, call("levelFromScore", scores[i]));
        }
        assertEquals(30, call("levelFromScore", scores[29]));
        assertEquals(30, call("levelFromScore", scores[29] + 100000));
    }

    @Test
    public void resultHeaderFollowsThePass() throws Exception {
        pauseLoop();
        try {
            // {mode, place, passed}: a first place, a won duel, the last of eight places.
            for (int[] race : new int[][] {{0, 0, 1}, {5, 0, 1}, {0, 7, 0}}) {
                GameCanvas.playerSetup[1] = 0;
                GameCanvas.gameMode = race[0];
                GameCanvas.difficulty = race[1];
                // State 35 takes the result before drawRankings picks its header and wager row.
                call("updateIncome");
                assertEquals("mode " + race[0] + ", place " + race[1], race[2] == 1, GameCanvas.eventPassed);
            }
        } finally {
            GameCanvas.isPaused = false;
        }
    }

    @Test
    public void skippedBarEndsInTheLevelItFills() throws Exception {
        pauseLoop();
        try {
            int[] scores = GameCanvas.levelScores;
            // Level 11, one point short of level 12: the bar's target, 236, is a step from its end.
            GameCanvas.currentLevel = 11;
            GameCanvas.experience = scores[11] - 1;
            GameCanvas.progressWidth = 0;
            GameCanvas.levelUp = false;
            // The OK key on the level progress screen.
            call("finishBarAnimation");
            call("advanceBar");
            assertEquals(11, GameCanvas.currentLevel);
            assertEquals("no level-up banner", false, GameCanvas.levelUp);
            assertEquals(240 * (scores[11] - 1 - scores[10]) / (scores[11] - scores[10]), GameCanvas.progressWidth);
        } finally {
            GameCanvas.isPaused = false;
        }
    }

    @Test
    public void wonRaceUnlocksItsCarAndPaysItsIncome() throws Exception {
        pauseLoop();
        try {
            int checked = 0;
            for (int chapter = 0; chapter < GameCanvas.sectionData.length; chapter++) {
                int mode = GameCanvas.sectionData[chapter][4][0];
                if (mode >= 4) {
                    continue;
                }
                int car = GameCanvas.chapterCars[chapter] + 1;
                // As a finished race leaves it: won (place 0) the chapter's last event, no bonus
                // item equipped, no race earnings, experience below the cap.
                GameCanvas.playerSetup[1] = (byte) chapter;
                GameCanvas.playerSetup[2] = 4;
                GameCanvas.playerSetup[4] = -1;
                GameCanvas.difficulty = 0;
                GameCanvas.gameMode = mode;
                GameCanvas.earnings = 0;
                GameCanvas.raceTime = 60000;
                GameCanvas.experience = 0;
                GameCanvas.gold = 1000;
                GameCanvas.carStates[car] = 0;
                GameCanvas.recordPlaces[chapter][4] = -1;

                // updateScreen: state 35 adds income, records the passed result, then progress.
                call("updateIncome");
                call("recordResult");
                call("updateProgress");

                String event = "chapter " + chapter + " (mode " + mode + ")";
                assertEquals(event + ": gold", 1000 + GameCanvas.growthGains[mode][0], GameCanvas.gold);
                assertEquals(event + ": experience", GameCanvas.baseGains[mode][0], GameCanvas.experience);
                assertEquals(event + ": car " + car, 1, GameCanvas.carStates[car]);
                assertEquals(event + ": place", 0, GameCanvas.recordPlaces[chapter][4]);
                checked++;
            }
            assertTrue("some chapter ends with an event of mode below 4", checked > 0);
        } finally {
            GameCanvas.isPaused = false;
        }
    }
}
