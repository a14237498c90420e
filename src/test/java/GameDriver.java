import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the real game in MicroEmulator's headless phone (on this class loader) and drives it:
 * list choices and keys go to its canvas, time goes through the game's own loop step.
 */
public class GameDriver {
    public static BattleCanvas canvas;

    /**
     * Starts the MIDlet (again) and waits until its first screen has loaded: the mode list, or the
     * cup screen of a saved cup. The loop is then stepped by hand.
     */
    public static BattleCanvas boot() throws Exception {
        // Noted so that a second boot waits for the new MIDlet, not the one left from before.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        new Thread(new Runnable() {
            public void run() {
                // Runs on its own thread so that this one can poll for the MIDlet.
                Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "GameApp"});
            }
        }).start();
        // Polls every 50 ms for up to 200 rounds, 10 s in all.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(50);
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m != before && m.getClass() == GameApp.class) {
                Field f = GameApp.class.getDeclaredField("canvas");
                f.setAccessible(true);
                canvas = (BattleCanvas) f.get(m);
                // Waits past screen state 1 until a list or the canvas itself is on the display.
                if (canvas != null && !get("screenState").equals(Integer.valueOf(1))
                        && (current() instanceof List || current() == canvas)) {
                    // Stops the game's own loop. The 120 ms wait, longer than a 50 ms frame, lets
                    // that thread see it is no longer current and end.
                    canvas.stop();
                    Thread.sleep(120);
                    set("random", new Random(7));
                    return canvas;
                }
            }
        }
        throw new AssertionError("the game did not load its first screen");
    }

    public static Displayable current() {
        return javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** The list the game shows; the phone may take a moment to put it on screen. */
    public static List list() {
        // Waits up to 100 x 20 ms = 2 s for a list other than the one last chosen from, so a
        // choice never goes to the list just left.
        for (int i = 0; i < 100 && (!(current() instanceof List) || current() == used); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
        return (List) current();
    }

    /**
     * Runs the game's tick for ms milliseconds of game time in 50 ms frames, painting each frame
     * here (the loop's own repaint would paint the one-off parts of a screen elsewhere).
     */
    public static void run(int ms) {
        for (int t = 0; t < ms; t += 50) {
            // Ticks with the held key exactly as step() does, but draws into this class's image
            // instead of repainting.
            canvas.tick(50, canvas.key);
            paint();
        }
    }

    /** Steps until the screen state is reached or the time runs out; true if reached. */
    public static boolean runUntilScreen(int screen, int maxMs) {
        for (int t = 0; t < maxMs; t += 50) {
            // Checked before each step, so a screen already reached returns without stepping.
            if (get("screenState").equals(Integer.valueOf(screen)))
                return true;
            run(50);
        }
        return get("screenState").equals(Integer.valueOf(screen));
    }

    /** Paints a frame over the last one, as the phone's screen keeps what was drawn before. */
    public static Image paint() {
        // One 128 x 128 image is kept across calls.
        if (screen == null)
            screen = Image.createImage(128, 128);
        canvas.paint(screen.getGraphics());
        return screen;
    }

    public static Image screen;

    private static Displayable used;

    public static void choose(int index) {
        List l = list();
        used = l;
        l.setSelectedIndex(index, true);
        // Sends the select command to the canvas, as the phone does when a list item is picked.
        canvas.commandAction(List.SELECT_COMMAND, l);
    }

    public static void back() {
        used = list();
        canvas.commandAction(BattleCanvas.okCommand, used);
    }

    public static void press(int keyCode) {
        canvas.keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        canvas.keyReleased(keyCode);
    }

    /**
     * Press and release with no tick in between.
     */
    public static void tap(int keyCode) {
        press(keyCode);
        release(keyCode);
    }

    public static void fire() {
        tap(Canvas.KEY_NUM5);
    }

    public static Object get(String name) {
        try {
            // getDeclaredField sees only fields declared in BattleCanvas itself, not inherited
            // ones such as key.
            Field f = BattleCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(canvas);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int geti(String name) {
        return ((Integer) get(name)).intValue();
    }

    public static int[] ints(String name) {
        return (int[]) get(name);
    }

    public static void set(String name, Object value) {
        try {
            Field f = BattleCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(canvas, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Leaves the game as the phone does (destroyApp). */
    public static void shutdown() throws Exception {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m != null)
            MIDletBridge.getMIDletAccess(m).destroyApp(true);
    }

    /** Deletes the phone's record stores. */
    public static void cleanStore() {
        // With "--rms file", the record stores live under this directory.
        delete(new java.io.File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(java.io.File f) {
        java.io.File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
            delete(children[i]);
        // The directory itself goes after its contents.
        f.delete();
    }

    /** Sets the clock to its last second and runs it out. */
    public static void endHalf() {
        set("clockMinutes", Integer.valueOf(0));
        set("clockSeconds", Integer.valueOf(1));
        // 1100 ms is 22 frames of 50 ms, enough to run out the last second.
        run(1100);
    }

    /** Mode list -> team list -> briefing -> cup screen. */
    public static void startCup(int team) {
        // Screen states as the tests use them: 2 mode list, 3 team list, 4 opponent list, 5
        // briefing, 6 cup screen, 0 match.
        choose(1);
        runUntilScreen(3, 3000);
        choose(team);
        runUntilScreen(5, 3000);
        fire();
        // A little time for the tick to act on the fire key before waiting for the next screen.
        run(100);
        runUntilScreen(6, 8000);
    }

    /** Mode list -> team list -> opponent list -> briefing -> match at its kickoff. */
    public static void startFriendly(int team, int opponentIndex) {
        choose(0);
        runUntilScreen(3, 3000);
        choose(team);
        runUntilScreen(4, 3000);
        choose(opponentIndex);
        runUntilScreen(5, 3000);
        fire();
        run(100);
        runUntilScreen(0, 8000);
    }
}
