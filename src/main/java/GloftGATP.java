/*
 * MIDlet entry point that creates one shared GameScreen on first start and forwards the lifecycle
 * calls to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftGATP
extends MIDlet {
    private static GameScreen game;

    public final void startApp() {
        // Only the first startApp builds and initialises the screen; later resumes reuse it.
        if (game == null) {
            game = new GameScreen(this, Display.getDisplay(this));
            game.init();
        }
        game.onResume();
    }

    public final void pauseApp() {
        game.onPause();
    }

    public final void destroyApp(boolean unconditional) {
        // Skips the shutdown steps if startApp never ran; actors are updated before the slot is
        // saved.
        if (game != null) {
            GameScreen.updateActors();
            GameScreen.saveCurrentSlot();
            GameScreen.clearHover();
        }
    }
}
