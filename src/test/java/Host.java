/*
 * Runs the game inside MicroEmulator with no window, so tests can step it by hand. start() builds
 * the emulator context once per JVM, then creates a fresh MIDlet, starts it and pauses it.
 * frames() then advances the game with a fixed 50 ms tick and paints each frame into an off-screen
 * 128 x 160 image. aim() and key() build on frames(): they hover an actor or press a key, then let
 * one frame react.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// Test helper: MicroEmulator without a window, the game started through its MIDlet, frames run one by one.
final class Host {
	private static Common common;
	static GloftGATP midlet;
	static Image screen;

	static synchronized void start() {
		// The emulator is set up only once because common stays set across test classes; every
		// call still replaces the MIDlet.
		if (common == null) {
			EmulatorContext context = new EmulatorContext() {
				final DisplayComponent component = new NoUiDisplayComponent();
				final InputMethod input = new J2SEInputMethod();
				final DeviceDisplay display = new J2SEDeviceDisplay(this);
				final FontManager fonts = new J2SEFontManager();

				public DisplayComponent getDisplayComponent() {
					return component;
				}

				public InputMethod getDeviceInputMethod() {
					return input;
				}

				public DeviceDisplay getDeviceDisplay() {
					return display;
				}

				public FontManager getDeviceFontManager() {
					return fonts;
				}

				public java.io.InputStream getResourceAsStream(String name) {
					return Host.class.getResourceAsStream(name);
				}

				// Requests to open outside URLs are always refused.
				public boolean platformRequest(String url) {
					return false;
				}
			};
			common = new Common(context);
			Vector args = new Vector();
			// Keeps record stores in memory, so saves are held only by this process, and clearSave
			// can wipe them.
			args.add("--rms");
			args.add("memory");
			common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		}
		midlet = new GloftGATP();
		midlet.startApp();
		// Pausing right after the start leaves the game for frames() to drive; StartTest shows
		// that frameCount stops rising while paused.
		midlet.pauseApp();
		screen = Image.createImage(128, 160);
	}

	// Runs n frames of 50 ms and draws each.
	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			// Set before each tick so every frame counts as exactly 50 ms.
			BaseCanvas.frameTime = 50;
			new GameTickTask().run();
			GameScreen.instance.paint(screen.getGraphics());
		}
	}

	// Puts the cursor on the middle of the actor and runs a frame; returns what is marked.
	static Actor aim(Actor a) {
		a.getBounds(GameScreen.bounds, false);
		// The + binds tighter than >>, so each coordinate is the midpoint of the bounds; for
		// example, x bounds 10 and 30 give 20.
		GameScreen.centerOn(GameScreen.bounds[0] + GameScreen.bounds[2] >> 1, GameScreen.bounds[1] + GameScreen.bounds[3] >> 1);
		frames(1);
		return GameScreen.hoveredActor;
	}

	// Ends the opening script and its messages.
	static void skipOpening() {
		CinematicScript.updateAll();
		GameScreen.clearMessage();
		GameScreen.closeHelp();
		frames(1);
	}

	static void key(int code) {
		// Press and release come back to back before the frame runs, so the game handles a full
		// keystroke within one frame.
		GameScreen.instance.keyPressed(code);
		GameScreen.instance.keyReleased(code);
		frames(1);
	}

	static void clearSave() {
		MIDletBridge.getRecordStoreManager().deleteStores();
	}
}
