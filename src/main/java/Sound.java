import javax.microedition.media.Manager;

/**
 * The game's sounds as MMAPI tones (Manager.playTone). Each sound plays on a thread of its own so
 * the game loop never waits; a phone or machine without sound simply stays silent.
 */
public class Sound implements Runnable {
    /**
     * Each stop() bumps this, ending every sound created before it.
     */
    private static int generation = 0;

    private final int[] notes;
    private final int id;

    private Sound(int[] notes) {
        this.notes = notes;
        // The generation at creation; the sound plays only while it is unchanged.
        this.id = generation;
    }

    /** Pairs of MIDI note and duration in ms. */
    private static void play(int[] notes) {
        new Thread(new Sound(notes)).start();
    }

    public void run() {
        // Checked before each note, so stop() cuts a tune after the note that is playing. Even
        // entries are notes, odd ones durations.
        for (int i = 0; i < notes.length && id == generation; i += 2) {
            try {
                Manager.playTone(notes[i], notes[i + 1], 80);
                // playTone returns at once, so this sleep keeps the next note from overlapping.
                Thread.sleep(notes[i + 1]);
            } catch (Throwable t) {
                // Any failure, such as a phone with no audio, ends the tune silently.
                return;
            }
        }
    }

    public static void stop() {
        generation++;
    }

    public static void reset() {
        stop();
    }

    public static void playTitleMusic() {
        play(new int[] {72, 200, 76, 200, 79, 200, 84, 400, 79, 200, 84, 600});
    }

    public static void playWinJingle() {
        play(new int[] {72, 150, 76, 150, 79, 150, 84, 500});
    }

    public static void playLoseJingle() {
        play(new int[] {67, 250, 63, 250, 60, 600});
    }

    public static void playWhistle() {
        play(new int[] {96, 300, 96, 500});
    }

    public static void playGoal() {
        play(new int[] {79, 100, 84, 100, 88, 100, 91, 400});
    }

    public static void playBounce() {
        play(new int[] {55, 40});
    }

    public static void playDash() {
        play(new int[] {48, 60});
    }

    public static void playShot() {
        play(new int[] {60, 50, 67, 50});
    }

    public static void playHitSound() {
        play(new int[] {40, 80});
    }
}
