import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FinishTest {
    @Test
    public void aFinishedRaceReachesTheResultsAndTheMenu() throws Exception {
        toMainMenu();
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
        toMainMenu();
        for (int event = 0; event < 5; event++) {
            raceEvent(0, event, null);
            throughTheResults();
            GameHarness.press(MainMenuTest.BACK);
        }
    }

    @Test
    public void aPursuitPassesAndIsRecordedOnlyWhenItsTargetIsDowned() throws Exception {
        toMainMenu();
        int gold = GameCanvas.gold;
        int car = GameCanvas.chapterCars[1] + 1;
        // the second chapter's last event is a pursuit; the hard hit on the target is event 20
        raceEvent(1, 4, () -> GameCanvas.onCollision(GameCanvas.rivalActor, 0));
        assertEquals("pursuit", 4, GameCanvas.gameMode);
        assertTrue("the target downed, the event is passed", GameCanvas.eventPassed);
        assertEquals("the chapter's silver rate", GameCanvas.silverRates[1][1], GameCanvas.resultRows[0][1]);
        assertEquals("the money rises by the total", gold + GameCanvas.earnings, GameCanvas.gold);
        assertEquals("its place is recorded", 0, GameCanvas.recordPlaces[1][4]);
        assertEquals("its car opens", 1, GameCanvas.carStates[car]);
        throughTheResults();
        GameHarness.press(MainMenuTest.BACK);
        GameCanvas.recordPlaces[1][4] = -1;
        GameCanvas.cellScores[1][4] = -1;
        GameCanvas.carStates[car] = 0;
        raceEvent(1, 4, null);
        assertFalse("the next pursuit, its target not downed, fails", GameCanvas.eventPassed);
        assertEquals("no place", -1, GameCanvas.recordPlaces[1][4]);
        assertEquals("no best time", -1, GameCanvas.cellScores[1][4]);
        assertEquals("no car", 0, GameCanvas.carStates[car]);
    }

    @Test
    public void aWonDuelStartedWithoutThePriceSelectPaysNoWager() throws Exception {
        toMainMenu();
        // the stake that a duel raced from the price select leaves
        GameCanvas.wager = 5000;
        // the main menu's first item, Quick Race, races the first chapter's duel with no price select
        raceEvent(0, 1, null);
        assertEquals("duel", 5, GameCanvas.gameMode);
        assertTrue("won", GameCanvas.eventPassed);
        assertEquals("no wager", 0, GameCanvas.resultRows[9][1]);
    }

    @Test
    public void aRollingStartRunsAt60AndTheCarGetsItsTopSpeedOnTheLine() throws Exception {
        toMainMenu();
        // the place an eighth-placed race leaves in difficulty
        GameCanvas.difficulty = 7;
        load(0, 3);
        assertEquals("checkpoint run", 2, GameCanvas.gameMode);
        Actor p = GameCanvas.player;
        assertEquals("60 km/h before the line", 68266, p.topSpeed);
        GameCanvas.isPaused = true;
        Thread.sleep(300);
        p.place(0, GameCanvas.segmentCount - 1, 900, 68266);
        p.lap = -1;
        GameCanvas.isPaused = false;
        long end = System.currentTimeMillis() + 20000;
        while (p.speed <= 68266 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("over the line", 0, p.lap);
        assertTrue("the car's own top speed, " + p.topSpeed, p.topSpeed > 68266);
        assertTrue("faster than the rolling start, " + p.speed, p.speed > 68266);
        finish(null);
    }

    @Test
    public void aFailedEventAfterAPassedOnePaysNoPrize() throws Exception {
        toMainMenu();
        raceEvent(0, 0, null);
        assertTrue("the quick race is won", GameCanvas.eventPassed);
        throughTheResults();
        GameHarness.press(MainMenuTest.BACK);
        int gold = GameCanvas.gold;
        // a time attack that runs past its slowest goal
        raceEvent(0, 4, () -> GameCanvas.raceTime = GameCanvas.scores[2]);
        assertEquals("time attack", 3, GameCanvas.gameMode);
        assertFalse("failed", GameCanvas.eventPassed);
        assertEquals("no prize", 0, GameCanvas.resultRows[0][1]);
        assertEquals("the money rises by the total alone", gold + GameCanvas.earnings, GameCanvas.gold);
    }

    private static void toMainMenu() throws Exception {
        GameHarness.start();
        throughTheResults();
        if (GameCanvas.currentState != 16) {
            GameHarness.press(MainMenuTest.BACK);
        }
    }

    /** Loads the event the career would pick; the main menu's first item loads it. */
    private static void load(int chapter, int event) throws Exception {
        GameHarness.waitFor(16, 30000);
        GameCanvas.playerSetup[1] = (byte) chapter;
        GameCanvas.playerSetup[2] = (byte) event;
        int type = GameCanvas.sectionData[chapter][event][0];
        GameHarness.press(MainMenuTest.FIRE);
        GameHarness.waitFor(42, 30000);
        assertEquals("event " + event + " type", type, GameCanvas.gameMode);
    }

    /**
     * Races an event to its results: with the loop held, `during` runs and the player is put two
     * segments before the line that ends the last lap.
     */
    private static void raceEvent(int chapter, int event, Runnable during) throws Exception {
        load(chapter, event);
        finish(during);
    }

    private static void finish(Runnable during) throws Exception {
        GameCanvas.isPaused = true;
        Thread.sleep(300);
        if (during != null) {
            during.run();
        }
        GameCanvas.player.place(0, (GameCanvas.lapCount + 1) * GameCanvas.segmentCount - 2, 0, GameCanvas.player.topSpeed);
        GameCanvas.isPaused = false;
        GameHarness.waitFor(35, 30000);
        // the results' first frame pays the event
        Thread.sleep(500);
    }

    private static void throughTheResults() throws Exception {
        for (int i = 0; i < 40 && GameCanvas.currentState != 16 && GameCanvas.currentState != 21 && GameCanvas.currentState != 22; i++) {
            GameHarness.press(MainMenuTest.FIRE);
        }
    }
}
