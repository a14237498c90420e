/*
 * Starts every test at a friendly's kickoff, places the ball and players through reflection in
 * fine units of 1/128 pixel (x << 7), then steps the tick in 50 ms frames. Player indices 3 to 5
 * are the away side, as the ballCarrier >= 3 checks assume. matchState follows the tests'
 * messages: 0 play, 3 kickoff, 4 half time, 5 full time, 1 and 2 the tie's fight, 6 a player
 * carried off.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A friendly's match, from its kickoff, driven by the game's tick and keys. */
public class MatchTest extends GameDriver {
    @Before
    public void start() throws Exception {
        cleanStore();
        boot();
        startFriendly(0, 0);
    }

    @After
    public void leave() throws Exception {
        shutdown();
    }

    private static int clock() {
        // Seconds left in the half; 90 is 1 minute 30.
        return geti("clockMinutes") * 60 + geti("clockSeconds");
    }

    /**
     * All four fine coordinates get the same point; x << 7 turns 70 pixels into 8960.
     */
    private static void ballAt(int x, int y) {
        set("ballHeld", Boolean.FALSE);
        set("ballXFine", Integer.valueOf(x << 7));
        set("ballYFine", Integer.valueOf(y << 7));
        set("origNextXFine", Integer.valueOf(x << 7));
        set("origNextYFine", Integer.valueOf(y << 7));
    }

    /** The ball, loose at x, y, flies off at speed dx, dy for a second. */
    private static void kick(int x, int y, int dx, int dy) {
        ballAt(x, y);
        set("ballSpeedX", Integer.valueOf(dx));
        set("ballSpeedY", Integer.valueOf(dy));
        set("ballMaxSpeed", Integer.valueOf(3000));
        set("flightTimer", Integer.valueOf(1000));
        set("flightDuration", Integer.valueOf(1000));
    }

    private static void playerAt(int n, int x, int y) {
        ints("playerXFine")[n] = x << 7;
        ints("playerYFine")[n] = y << 7;
    }

    @Test
    public void clockRunsAndAGoalRestartsFromKickoff() {
        assertEquals(90, clock());
        run(2000);
        // Two seconds before the kickoff fire leave the clock at 90; two seconds after it take it
        // to 88.
        assertEquals("the clock waits for the kickoff", 90, clock());
        fire();
        run(2000);
        assertEquals(0, geti("matchState"));
        assertEquals(88, clock());

        // Loose at y 44 and flying up at 3000, the ball must be a home goal within three 50 ms
        // frames.
        kick(70, 44, 0, -3000);
        run(150);
        assertEquals(1, ints("goals")[0]);
        assertEquals(1, geti("goalScored"));
        assertEquals(100, geti("goalPoints"));
        int stopped = clock();
        run(2500);
        // The clock stays frozen for 2.5 s, and 3.5 s after the goal play is back at kickoff.
        assertEquals("no clock while celebrating", stopped, clock());
        run(1000);
        assertEquals(3, geti("matchState"));
        assertEquals(0, geti("goalScored"));
        assertTrue("the side that conceded kicks off", geti("ballCarrier") >= 3);
        assertTrue((Boolean) get("ballHeld"));
    }

    @Test
    public void ballBouncesOffTheWalls() {
        fire();
        run(50);
        // At x 16 flying left at 3000, the ball must be moving right again 100 ms later and not
        // below x 12.
        kick(16, 200, -3000, 0);
        run(100);
        assertTrue("back off the left wall", geti("ballSpeedX") > 0);
        assertTrue(geti("ballXFine") >> 7 >= 12);
    }

    @Test
    public void bothTeamsPlayTheBall() {
        fire();
        int[] x0 = (int[]) ints("playerXFine").clone(), y0 = (int[]) ints("playerYFine").clone();
        boolean[] moved = new boolean[6];
        fire();
        boolean awayKicked = false;
        // Up to 1200 frames (60 s), stopping once an away kick has been seen and 400 frames (20 s)
        // have passed.
        for (int i = 0; i < 1200 && !(awayKicked && i > 400); i++) {
            run(50);
            // A lastKicker of 3 or more with flightTimer at 1400 or more counts as an away pass or
            // shot just made.
            awayKicked |= geti("lastKicker") >= 3 && geti("flightTimer") >= 1400;
            for (int n = 0; n < 6; n++)
                moved[n] |= ints("playerXFine")[n] != x0[n] || ints("playerYFine")[n] != y0[n];
        }
        assertTrue("an away player passed or shot", awayKicked);
        // Players 0 and 3 are not required to move.
        for (int n = 1; n < 6; n++)
            assertTrue("player " + n + " moved", n == 3 || moved[n]);
    }

    @Test
    public void passAndShot() {
        fire();
        run(50);
        int me = geti("activePlayer");
        assertEquals(me, geti("ballCarrier"));
        // The mate 60 px above the carrier, who faces up (direction 0), is a target straight
        // ahead.
        playerAt(me, 80, 250);
        playerAt(me == 1 ? 2 : 1, 84, 190);
        ints("directions")[me] = 0;
        run(50);
        // Press and release in the same frame count as a tap, which passes instead of charging a
        // shot.
        tap(Canvas.KEY_NUM5);
        run(50);
        assertFalse("a tap passes", (Boolean) get("ballHeld"));
        assertEquals("a pass flies at full charge", 3000, geti("flightTimer"));
        assertTrue("towards the mate in front", geti("ballSpeedY") < 0);

        fire();
        ballAt(0, 0);
        set("ballHeld", Boolean.TRUE);
        set("ballCarrier", Integer.valueOf(me));
        set("shotForce", Integer.valueOf(0));
        playerAt(me, 80, 250);
        // The mate is moved behind and to the left, so nobody is in front and the release must
        // shoot.
        playerAt(me == 1 ? 2 : 1, 20, 300);
        ints("directions")[me] = 0;
        press(Canvas.KEY_NUM5);
        // Holding fire 1300 ms is a full charge, so the shot leaves at -5120, straight up.
        run(1300);
        release(Canvas.KEY_NUM5);
        run(50);
        assertFalse((Boolean) get("ballHeld"));
        assertEquals("a full charge shoots at full speed", -5120, geti("ballSpeedY"));
        int y0 = geti("ballYFine") >> 7;
        run(200);
        assertTrue("the ball flies up the pitch", (geti("ballYFine") >> 7) < y0 - 20);
        assertTrue("and swerves", geti("ballSpeedX") != 0);
    }

    @Test
    public void dashTacklesTheBallCarrier() {
        fire();
        run(50);
        int me = geti("activePlayer");
        set("ballCarrier", Integer.valueOf(4));
        set("ballHeld", Boolean.TRUE);
        playerAt(me, 80, 200);
        // The carrier stands 6 px above the human player, who faces him, so the tapped dash
        // reaches him in one frame.
        playerAt(4, 80, 194);
        ints("directions")[me] = 0;
        int hp = ints("health")[4];
        tap(Canvas.KEY_NUM5);
        run(50);
        assertTrue("the opponent is down", ints("knockdownTimers")[4] > 0);
        assertEquals(hp - 20, ints("health")[4]);
        assertFalse("the ball is loose", (Boolean) get("ballHeld"));
        // After 1400 ms the dash must be over and the target speed back to runSpeedY for direction
        // 0.
        run(1400);
        assertEquals("the dash is over", 0, ints("dashTimers")[me]);
        assertEquals("back to the normal speed", canvas.runSpeedY(0, me), ints("targetSpeedY")[me]);
    }

    @Test
    public void itemsArePickedUp() {
        fire();
        run(50);
        int me = geti("activePlayer");
        BattleCanvas c = canvas;
        ints("health")[me] = 40;
        ((boolean[]) get("itemOnPitch"))[2] = true;
        ints("itemX")[2] = c.getCenterX(me);
        ints("itemY")[2] = c.getCenterY(me);
        run(50);
        assertFalse(((boolean[]) get("itemOnPitch"))[2]);
        // Health 40 plus the heart gives 90, so a heart heals 50.
        assertEquals("a heart heals", 90, ints("health")[me]);
        assertEquals(10, geti("itemPoints"));

        ((boolean[]) get("itemOnPitch"))[0] = true;
        ints("itemX")[0] = c.getCenterX(me);
        ints("itemY")[0] = c.getCenterY(me);
        run(50);
        assertTrue("lightning speeds up", ints("speedTimers")[me] > 0);
        // With lightning, runSpeedX(2, me) must equal 3 * d / 2 in integer arithmetic, where d is
        // dirXOffset(2).
        assertEquals(3 * c.dirXOffset(2) / 2, c.runSpeedX(2, me));
    }

    @Test
    public void halfTimeAndFullTime() {
        fire();
        run(100);
        endHalf();
        // Running out the first half gives half time; fire must start the second half at kickoff
        // with the clock back at 90.
        assertEquals(4, geti("matchState"));
        fire();
        run(50);
        assertEquals(3, geti("matchState"));
        assertEquals(1, geti("halfIndex"));
        assertEquals(90, clock());
        assertTrue("the away side kicks off the second half", geti("ballCarrier") >= 3);
        fire();
        run(100);
        ints("goals")[1] = 1;
        endHalf();
        assertEquals(5, geti("matchState"));
        assertTrue((Boolean) get("awayWon"));
        fire();
        run(100);
        assertTrue(runUntilScreen(7, 3000));
    }

    @Test
    public void tieStartsTheFightToAKnockOut() {
        fire();
        run(100);
        set("halfIndex", Integer.valueOf(1));
        // halfIndex 1 and a 0-0 score make the end of this half a tie.
        endHalf();
        assertEquals("a tie starts the fight", 1, geti("matchState"));
        run(4100);
        assertEquals(2, geti("matchState"));
        tap(Canvas.KEY_NUM8);
        run(50);
        assertEquals("8 scrolls the fight's instructions", geti("linesPerPage"), geti("topLine"));
        int me = ints("fighters")[0], rival = ints("fighters")[1];
        fire();
        assertEquals(1, geti("fightStage"));
        // Rival health 12 against 500 lets the charged hits knock the rival out within 20 rounds
        // of a 1600 ms charge and 500 ms rest.
        ints("health")[rival] = 12;
        ints("health")[me] = 500;
        for (int i = 0; i < 20 && geti("fightStage") == 1; i++) {
            press(Canvas.KEY_NUM5);
            run(1600);
            release(Canvas.KEY_NUM5);
            run(500);
        }
        assertEquals(2, geti("fightStage"));
        // Health must end at exactly 0, not below.
        assertEquals(0, ints("health")[rival]);
        assertTrue("the human's captain wins", (Boolean) get("homeWon"));
        assertFalse((Boolean) get("awayWon"));
    }

    @Test
    public void knockedOutPlayerIsCarriedOff() {
        fire();
        run(100);
        // Zero health on away player 4 must stop play for the cart within one frame.
        ints("health")[4] = 0;
        run(50);
        assertEquals(6, geti("matchState"));
        assertEquals(4, geti("carriedPlayer"));
        int farthest = 0;
        // Up to 200 frames (10 s); the largest x reached shows how far the player was carried.
        for (int i = 0; i < 200 && geti("matchState") == 6; i++) {
            run(50);
            farthest = Math.max(farthest, ints("playerXFine")[4] >> 7);
        }
        assertTrue("the cart took the player to the edge", farthest > 150);
        assertFalse("off the pitch", ((boolean[]) get("onPitch"))[4]);
        assertEquals("play restarts from kickoff", 3, geti("matchState"));
    }
}
