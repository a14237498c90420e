import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas: its MIDlet, its texts (/canvas.txt) and the loop thread that ticks the game and
 * repaints it about 20 times a second until the game asks to exit.
 */
public abstract class BaseCanvas extends Canvas implements CommandListener, Runnable {
    private static final int FRAME_MS = 50;

    protected GameApp app;

    protected StringTable stringTable;

    /** The game action of the key held down, 0 for none. */
    protected int key;

    private Thread loop;

    private boolean paused;

    private boolean exiting;

    public abstract void tick(int elapsedMs, int key);

    public abstract void paintScreen(Graphics g);

    public abstract boolean isExitRequested();

    public void initGame(Object obj) throws Exception {
        app = (GameApp) obj;
        stringTable = new StringTable("/canvas.txt");
        setFullScreenMode(true);
        setCommandListener(this);
    }

    public void startGame() {
        Display.getDisplay(app).setCurrent(this);
        resume();
    }

    public synchronized void stop() {
        loop = null;
    }

    public synchronized void resume() {
        paused = false;
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    public void run() {
        Thread me = Thread.currentThread();
        // Starting one frame back makes the first step report 50 ms rather than 0.
        long last = System.currentTimeMillis() - FRAME_MS;
        // stop() clears loop, so this thread ends at its next check. A thread started later by
        // resume() then runs alone.
        while (loop == me && !isExitRequested()) {
            long now = System.currentTimeMillis();
            // The elapsed time is capped at 4 frames, 200 ms, so a stall (for example a 3 s pause)
            // moves the game on by 200 ms at most.
            step((int) Math.min(now - last, 4 * FRAME_MS));
            last = now;
            try {
                // Sleeps out the rest of the 50 ms frame, but at least 5 ms: a 30 ms step sleeps
                // 20, an 80 ms step sleeps 5.
                Thread.sleep(Math.max(5, FRAME_MS - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
        // Only the loop still current leaves the game; a loop replaced or stopped just ends.
        if (loop == me) {
            saveAndExit();
        }
    }

    /** One pass of the loop: the game's tick, then a repaint. */
    public void step(int elapsedMs) {
        tick(elapsedMs, key);
        repaint();
        serviceRepaints();
    }

    /** The game draws 128 x 128; a larger screen is black around it. */
    public void paint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        // Fills the strip right of the 128 px game area and the one below it; on a screen no
        // larger than 128 these have no size.
        g.fillRect(128, 0, getWidth() - 128, getHeight());
        g.fillRect(0, 128, 128, getHeight() - 128);
        paintScreen(g);
    }

    public void saveAndExit() {
        // Set before stop() so that isBusy() reports the exit, and GameApp.destroyApp does not
        // save a second time.
        exiting = true;
        stop();
        app.notifyDestroyed();
    }

    public void commandAction(Command c, Displayable d) {
    }

    public void pauseGame() {
        paused = true;
    }

    public boolean isBusy() {
        return exiting;
    }

    protected void showNotify() {
        if (paused) {
            resume();
        }
    }

    protected void keyPressed(int keyCode) {
        try {
            // getGameAction throws for a key code it does not know; such a key counts as none
            // held.
            key = getGameAction(keyCode);
        } catch (Exception e) {
            key = 0;
        }
    }

    protected void keyReleased(int keyCode) {
        key = 0;
    }
}
