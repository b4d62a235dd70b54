/**
 * Runnable that clears GameScreen hover only when currentTitle passes BaseCanvas.isValid.
 */
final class GameUpdateTask implements Runnable {
    public final void run() {
        if (BaseCanvas.isValid(GameScreen.currentTitle)) {
            GameScreen.clearHover();
        }
    }
}
