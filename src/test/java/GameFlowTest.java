/*
 * Drives the booted MIDlet through the GameDriver helpers: each test picks list entries or taps
 * keys, steps the tick by hand and reads BattleCanvas fields by reflection. Screen numbers follow
 * the driver's flow: 2 the mode list, 3 and 4 the team lists, 5 the briefing, 6 the cup screen, 7
 * the results, 0 the match.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Menus, lists, text screens, the cup and its save, driven through the real MIDlet. */
public class GameFlowTest extends GameDriver {
    @Before
    public void start() throws Exception {
        // The store is wiped first because boot stops at the cup screen whenever a saved cup
        // exists.
        cleanStore();
        boot();
    }

    @After
    public void leave() throws Exception {
        // shutdown goes through destroyApp, which calls saveAndExit, so the next boot starts a
        // fresh MIDlet.
        shutdown();
    }

    @Test
    public void startReachesTheModeList() {
        assertEquals(2, geti("screenState"));
        assertEquals("Game mode", list().getTitle());
        assertEquals("Friendly", list().getString(0));
        assertEquals("Cup", list().getString(1));
    }

    @Test
    public void teamAndOpponentChoice() {
        choose(0);
        runUntilScreen(3, 3000);
        assertEquals(8, list().size());
        choose(2);
        runUntilScreen(4, 3000);
        assertEquals("the own team is left out", 7, list().size());
        assertEquals("Greens", list().getString(2));
        // With own team 2 left out, opponent indices 0, 1, 2 map to teams 0, 1, 3, so index 2 must
        // give team 3.
        choose(2);
        assertTrue(runUntilScreen(5, 3000));
        assertEquals(2, geti("ownTeam"));
        assertEquals(3, geti("opponentTeam"));
    }

    @Test
    public void backWalksBackThroughTheListsAndLeaves() throws Exception {
        choose(0);
        runUntilScreen(3, 3000);
        choose(1);
        runUntilScreen(4, 3000);
        back();
        assertTrue(runUntilScreen(3, 3000));
        assertEquals("Your team", list().getTitle());
        back();
        assertTrue(runUntilScreen(2, 3000));
        assertEquals("Game mode", list().getTitle());
        // Back on the mode list asks to leave, but boot stopped the loop, so resume starts the
        // loop thread again; once it sees the exit request, run calls saveAndExit and isBusy turns
        // true, polled for up to 40 × 50 ms = 2 s.
        back();
        canvas.resume();
        for (int i = 0; i < 40 && !canvas.isBusy(); i++)
            Thread.sleep(50);
        assertTrue("the loop leaves the game", canvas.isBusy());
    }

    @Test
    public void briefingPanelWrapsAndScrolls() {
        choose(0);
        runUntilScreen(3, 3000);
        choose(0);
        runUntilScreen(4, 3000);
        choose(0);
        runUntilScreen(5, 3000);
        run(50);
        String[] lines = (String[]) get("wrappedLines");
        int count = geti("lineCount"), page = geti("linesPerPage");
        assertTrue(count > page);
        assertEquals("How to play", lines[0]);
        tap(Canvas.KEY_NUM8);
        run(50);
        assertEquals(page, geti("topLine"));
        // GameDriver paints each frame over the last, so matching a frame painted on a blank image
        // shows the second page covers everything the first page drew.
        Image fresh = Image.createImage(128, 128);
        canvas.paint(fresh.getGraphics());
        int[] shown = new int[128 * 128], alone = new int[128 * 128];
        screen.getRGB(shown, 0, 128, 0, 0, 128, 128);
        fresh.getRGB(alone, 0, 128, 0, 0, 128, 128);
        assertArrayEquals("the second page is drawn on its own", alone, shown);
        tap(Canvas.KEY_NUM2);
        run(50);
        assertEquals(0, geti("topLine"));
        fire();
        run(100);
        assertTrue("fire goes on to the match", runUntilScreen(0, 8000));
        assertEquals(3, geti("matchState"));
    }

    @Test
    public void cupScreenShowsTheFirstOpponent() {
        startCup(0);
        assertEquals(6, geti("screenState"));
        assertEquals(0, geti("cupRound"));
        assertEquals("team 0 is ours, so team 1 comes first", 1, geti("opponentTeam"));
        // Eight seconds of ticks let slideTimer run down to 0.
        run(8000);
        assertEquals("the other shirts have slid into place", 0, geti("slideTimer"));
        fire();
        run(100);
        assertTrue(runUntilScreen(0, 8000));
        assertEquals(0, geti("opponentStrength"));
    }

    /** Plays the cup's current match to a win or a loss and confirms full time. */
    private void finishCupMatch(boolean win) {
        // The first fire leaves the cup screen for the match, the second kicks off.
        fire();
        run(100);
        runUntilScreen(0, 8000);
        fire();
        run(100);
        set("halfIndex", Integer.valueOf(1));
        // The second half and a one-goal lead make the clock's end full time without a tie, which
        // would start the fight instead.
        ints("goals")[win ? 0 : 1] = 1;
        endHalf();
        assertEquals(5, geti("matchState"));
        fire();
        run(100);
        assertTrue(runUntilScreen(7, 3000));
        // After the results come up, one more fire leaves them.
        run(100);
        fire();
        run(100);
    }

    @Test
    public void wonRoundLeadsToTheNextAndIsContinuedAfterLeaving() throws Exception {
        startCup(3);
        finishCupMatch(true);
        assertTrue(runUntilScreen(6, 8000));
        assertEquals(1, geti("cupRound"));
        assertEquals(1, geti("opponentTeam"));
        int score = geti("score");
        // A won first round must leave a score of 1000, which the saved cup has to bring back
        // after the reboot.
        assertEquals(1000, score);

        // No cleanStore here, so the reboot reads the record store kept from the first run.
        shutdown();
        boot();
        assertEquals("the saved cup continues at the cup screen", 6, geti("screenState"));
        assertEquals(3, geti("ownTeam"));
        assertEquals(1, geti("cupRound"));
        assertEquals(score, geti("score"));
    }

    @Test
    public void lostRoundEndsTheCupAndClearsItsSave() throws Exception {
        startCup(0);
        finishCupMatch(true);
        runUntilScreen(6, 8000);
        finishCupMatch(false);
        assertTrue(runUntilScreen(2, 8000));
        shutdown();
        boot();
        assertEquals("no cup to continue", 2, geti("screenState"));
    }

    @Test
    public void lastRoundWonShowsTheCupWon() {
        startCup(0);
        set("cupRound", Integer.valueOf(6));
        // With cupRound forced to 6, winning this match must lead to the cup-won screen 8 instead
        // of another round.
        finishCupMatch(true);
        assertTrue(runUntilScreen(8, 8000));
        run(50);
        assertTrue(((String[]) get("wrappedLines"))[0].startsWith("You have won"));
        fire();
        run(100);
        assertTrue(runUntilScreen(2, 8000));
    }

    @Test
    public void resultRowsAddUpToTheTotal() {
        startFriendly(0, 0);
        fire();
        run(100);
        set("goalPoints", Integer.valueOf(100));
        set("itemPoints", Integer.valueOf(20));
        set("fightPoints", Integer.valueOf(15));
        set("halfIndex", Integer.valueOf(1));
        // Points set by hand give rows 100 + 20 + 15 = 135, which the total row and score must
        // both show.
        ints("goals")[0] = 1;
        endHalf();
        fire();
        run(100);
        assertTrue(runUntilScreen(7, 3000));
        String[] lines = (String[]) get("wrappedLines");
        assertEquals("1-0", lines[0]);
        assertEquals("Goals: 100 pts", lines[1]);
        assertEquals("Items: 20 pts", lines[2]);
        assertEquals("Fight: 15 pts", lines[3]);
        assertEquals("Total: 135 pts", lines[4]);
        assertEquals(135, geti("score"));
        fire();
        run(100);
        assertTrue("a friendly goes back to the mode list", runUntilScreen(2, 8000));
    }

    @Test
    public void hidingTheGamePausesTheMatch() throws Exception {
        startFriendly(0, 0);
        fire();
        run(100);
        assertEquals("play runs", 0, geti("matchState"));
        // resume starts the real loop thread, so from here time comes from the phone's clock, not
        // from run.
        canvas.resume();
        Thread.sleep(300);
        canvas.hideNotify();
        // The 150 ms wait lets a frame already under way finish before the timer is sampled.
        Thread.sleep(150);
        int t = geti("stateTimer"), clock = geti("clockMinutes") * 60 + geti("clockSeconds");
        Thread.sleep(300);
        assertEquals("no ticks while hidden", t, geti("stateTimer"));
        canvas.showNotify();
        Thread.sleep(1500);
        assertTrue("ticking again once shown", geti("stateTimer") > t);
        assertTrue("the clock counts down", geti("clockMinutes") * 60 + geti("clockSeconds") < clock);
        // stop ends the loop thread so it does not tick on after the test.
        canvas.stop();
    }
}
