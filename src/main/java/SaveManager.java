/**
 * GameApp's save manager. The cup is the only thing the game saves, and BattleCanvas writes it to
 * the record store itself; flush() is called before that write and has nothing queued to hand on.
 */
public class SaveManager {
    /**
     * Has nothing to write, so it may be called at any time.
     */
    public void flush() {
    }
}
