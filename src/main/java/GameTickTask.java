/**
 * Runnable that runs GameScreen idle work, then clears hover when the title is valid.
 */
final class GameTickTask implements Runnable {
    public final void run() {
        GameScreen.idle();
        if (BaseCanvas.isValid(GameScreen.title)) {
            GameScreen.clearHover();
        }
    }
}
