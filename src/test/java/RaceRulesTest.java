import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a race rests on, checked on the real game: a quick race is loaded by the game itself
 * (track, actors, car tables), then its loop is paused (renderFrame does nothing while
 * GameCanvas.isPaused) and the player and rivals are set up by hand and stepped through the Actor
 * and GameCanvas methods the loop would call.
 */
public class RaceRulesTest {
    private static final int SEG = 1024;
    private static int loadedLapCount;

    @BeforeClass
    public static void enterQuickRace() throws Exception {
        GameHarness.start();
        GameHarness.press(MainMenuTest.FIRE);
        GameHarness.waitFor(42, 30000);
        loadedLapCount = GameCanvas.lapCount;
        GameCanvas.isPaused = true;
        // let a frame already under way finish
        Thread.sleep(300);
    }

    @Before
    public void quietRace() {
        GameCanvas.isPaused = true;
        GameCanvas.currentState = 42;
        GameCanvas.raceFinished = false;
        GameCanvas.lapCount = loadedLapCount;
        GameCanvas.messageTimer = 0;
        Arrays.fill(GameCanvas.keyStates, (byte) 0);
        for (Actor a : new Actor[] {GameCanvas.rivalActor, GameCanvas.trafficActor, GameCanvas.policeActor,
                GameCanvas.roadblockActor, GameCanvas.helicopterActor}) {
            a.active = a.visible = false;
        }
        for (Actor a : GameCanvas.entities) {
            a.active = a.visible = false;
        }
        Actor.leaderIndex = -1;
        Actor p = GameCanvas.player;
        p.place(0, 10, 0, 0);
        p.mode = 0;
        p.state = 2;
        p.active = true;
    }

    /** Puts the player on lap `lap` at units into segment `segment`, as a race in progress has it. */
    private static Actor playerAt(int lap, int segment, int units, int speed) {
        Actor p = GameCanvas.player;
        p.place(0, lap * GameCanvas.segmentCount + segment, units, speed);
        p.progress = segment;
        p.state = 2;
        return p;
    }

    private static int positionOf(Actor a) {
        return (a.lap * GameCanvas.segmentCount + a.segment) * SEG + a.segmentPos;
    }

    // one 15 fps frame, in the s * 4096 unit of the update methods
    private static final int FRAME = 4096 / 15;

    @Test
    public void aLapCountsAtTheWrapToSegmentZero() {
        int last = GameCanvas.segmentCount - 1;
        Actor p = playerAt(1, 10, 1000, GameCanvas.player.topSpeed);
        p.move(FRAME);
        assertEquals("segment passed inside the lap", 11, p.segment);
        assertEquals("no lap inside the lap", 1, p.lap);
        assertEquals("progress counts the segment", 11, p.progress);

        p = playerAt(1, last, 1000, GameCanvas.player.topSpeed);
        p.move(FRAME);
        assertEquals("segment after the wrap", 0, p.segment);
        assertEquals("lap after the wrap", 2, p.lap);
        assertEquals("progress after the wrap", 0, p.progress);
        assertFalse("lap 2 of " + GameCanvas.lapCount + " does not finish", GameCanvas.raceFinished);
    }

    @Test
    public void theRaceFinishesOnCompletingTheLastLapAndNotBefore() {
        int laps = GameCanvas.lapCount;
        assertTrue("the quick race has laps", laps >= 1);
        int last = GameCanvas.segmentCount - 1;
        int v = GameCanvas.player.topSpeed;

        // starting the last lap does not finish
        Actor p = playerAt(laps - 1, last, 1000, v);
        p.move(FRAME);
        assertEquals(laps, p.lap);
        assertFalse("finished on starting lap " + laps, GameCanvas.raceFinished);
        assertEquals(42, GameCanvas.currentState);

        // nor does the last segment before the line
        p = playerAt(laps, last - 1, 1000, v);
        p.move(FRAME);
        assertEquals(last, p.segment);
        assertFalse("finished before the line", GameCanvas.raceFinished);
        assertEquals(42, GameCanvas.currentState);

        // crossing the line at the end of lap lapCount does
        p.move(FRAME * 3);
        assertEquals(laps + 1, p.lap);
        assertTrue("finishRace ran", GameCanvas.raceFinished);
        assertEquals("finish state", 48, GameCanvas.currentState);
        assertEquals("player finished", 3, p.state);
        assertEquals("player drives itself after the finish", 1, p.mode);
    }

    @Test
    public void rearEndingTheRivalRaisesItsHitEventAndCostsSpeed() {
        assertEquals("quick race mode", 0, GameCanvas.gameMode);
        int v = GameCanvas.player.topSpeed;
        Actor p = playerAt(1, 30, 100, v);
        Actor rival = GameCanvas.rivalActor;
        rival.follow(p, 200); // just ahead, same lane, in the race
        rival.visible = true;
        rival.lateral = p.lateral;
        rival.speed = rival.targetSpeed = v / 2;
        int combos = GameCanvas.comboCount;
        int health = p.health;

        // as GameCanvas.update does it: the player and the rival are prepared, then collide
        p.prepare();
        rival.prepare();
        rival.collide();

        // a hard hit (closing speed v/2) on the rival is onCollision kind 0 -> handleEvent(16)
        assertEquals("message of event 16", 16 + 74, GameCanvas.messageId);
        assertEquals("event 16 is a combo reward", combos + 1, GameCanvas.comboCount);
        assertTrue("the player loses speed: " + p.speed, p.speed < v);
        assertTrue("the player is not left faster than the rival", p.speed <= rival.speed);
        assertTrue("the player takes damage", p.health < health);
        assertTrue("the rival is pushed clear", rival.distanceTo(p) >= 440);
    }

    @Test
    public void aHardHitOnTrafficInAPursuitDoesNotDownTheTarget() {
        Actor traffic = GameCanvas.trafficActor;
        GameCanvas.gameMode = 4;
        GameCanvas.forceNext = false;
        try {
            for (int i = 0; i < 20; i++) {
                // spawns ahead of the player with a model picked at random
                traffic.active = false;
                traffic.updateTraffic(4 * 4096);
                GameCanvas.onCollision(traffic, 0);
                assertFalse("traffic model " + traffic.subType + " taken for the target", GameCanvas.forceNext);
            }
        } finally {
            GameCanvas.gameMode = 0;
        }
    }

    @Test
    public void theHudRankFollowsTheCarsAheadOfThePlayer() throws Exception {
        assertEquals("quick race mode (the HUD shows difficulty + 1)", 0, GameCanvas.gameMode);
        Actor p = playerAt(1, 40, 0, 0);
        Actor rival = GameCanvas.rivalActor;
        int w = GameCanvas.segmentCount;

        // distanceTo counts laps: just past the line on lap 2 is ahead of the end of lap 1
        Actor q = playerAt(1, w - 1, 1000, 0);
        rival.follow(q, 0);
        rival.lap = 2;
        rival.segment = 0;
        rival.segmentPos = 0;
        assertTrue("a car over the line is ahead", rival.distanceTo(q) > 0);
        assertTrue("the player is behind it", q.distanceTo(rival) < 0);
        rival.active = false;
        p = playerAt(1, 40, 0, 0);
        int pos = positionOf(p);

        // the opponents are placed out of the stand-in's pick-up window, so all are virtual
        int[][] ahead3 = {{10, 11, 12}, {5, 6, 7, 8}};
        setOpponents(pos, ahead3[0], ahead3[1]);
        runUpdate();
        assertFalse(rival.active);
        assertEquals("opponents ahead (Actor.rank)", 3, rival.rank);
        assertEquals("HUD rank with 3 opponents ahead", 4, GameCanvas.difficulty + 1);

        setOpponents(pos, new int[0], new int[] {5, 6, 7, 8, 9, 10, 11});
        runUpdate();
        assertEquals("opponents ahead (Actor.rank)", 0, rival.rank);
        assertEquals("HUD rank leading", 1, GameCanvas.difficulty + 1);
        assertEquals("HUD field after the rank: the player and the opponents", 8, GameCanvas.rivalsLeft + 1);

        // one opponent 3 segments ahead is taken over by the rival car; it still counts
        setOpponents(pos, new int[] {3, 10, 11}, new int[] {5, 6, 7, 8});
        runUpdate();
        assertTrue("the rival stands in", rival.active);
        assertTrue("the rival is ahead", rival.distanceTo(p) > 0);
        assertEquals("others ahead (Actor.rank leaves out the stand-in)", 2, rival.rank);
        assertEquals("HUD rank with 2 opponents and the rival ahead", 4, GameCanvas.difficulty + 1);
    }

    // Opponent k gets the k-th listed offset in segments, ahead then behind the player position.
    private static void setOpponents(int playerPos, int[] aheadSegs, int[] behindSegs) {
        assertEquals(7, aheadSegs.length + behindSegs.length);
        int k = 0;
        for (int s : aheadSegs) {
            Actor.opponentMotion[k++] = new int[] {playerPos + s * SEG, 0};
        }
        for (int s : behindSegs) {
            Actor.opponentMotion[k++] = new int[] {playerPos - s * SEG, 0};
        }
        GameCanvas.rivalActor.active = GameCanvas.rivalActor.visible = false;
        Actor.leaderIndex = -1;
    }

    // One GameCanvas.update of no time: the rival pass, collisions and the HUD rank.
    private static void runUpdate() throws Exception {
        call("update", 0);
    }

    @Test
    public void theGearStaysInRangeWithDistinctBoundsAtEverySpeed() throws Exception {
        Actor p = playerAt(1, 10, 0, 0);
        int[] g = p.gearSpeeds;
        assertTrue("car data loaded", p.topSpeed > 0 && g != null && g.length == 4);
        // the brake held (key state 12, DOWN) and no time passing keep the speed exactly at v
        GameCanvas.keyStates[12] = 1;
        for (int v = 0; v <= p.topSpeed; v++) {
            p.speed = p.targetSpeed = v;
            p.updateDriver(0);
            assertEquals("speed held", v, p.speed);
            int gear = Actor.gear;
            assertTrue("gear " + gear + " at speed " + p.speed, gear >= 1 && gear <= 3);
            assertTrue("gear " + gear + " bounds " + Arrays.toString(g) + " at speed " + p.speed,
                    g[gear] != g[gear - 1]);
            call("updateAngle", 0); // the speedometer divides by the bound difference
        }
    }

    private static void call(String name, int arg) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        try {
            m.invoke(null, arg);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof Exception) throw (Exception) t;
            throw (Error) t;
        }
    }
}
