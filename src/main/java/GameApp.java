import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas and starts it, and pauses and resumes it with the phone.
 * Also serves the game's texts (/texts.txt) by number.
 */
public class GameApp extends MIDlet {
    private static StringTable texts;

    public SaveManager saveManager = new SaveManager();

    private BattleCanvas canvas;

    public static String getResourceString(int id) {
        // Loaded on the first request and kept for the rest of the run.
        if (texts == null) {
            texts = new StringTable("/texts.txt");
        }
        return texts.getString(id);
    }

    protected void startApp() {
        // Only the first startApp builds the canvas; a later one, after pauseApp, restarts its
        // loop.
        if (canvas == null) {
            canvas = new BattleCanvas();
            try {
                canvas.initGame(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Started even when initGame failed.
            canvas.startGame();
        } else {
            canvas.resume();
        }
    }

    protected void pauseApp() {
        canvas.stop();
    }

    /** Leaving the game saves it. */
    protected void destroyApp(boolean unconditional) {
        // Skipped once the canvas is exiting, so saveAndExit runs at most once.
        if (!canvas.isBusy()) {
            canvas.saveAndExit();
        }
    }
}
