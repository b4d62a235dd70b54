/*
 * Holds shared helpers for a canvas: the Graphics that drawing code reads from the static field,
 * an id-to-text table filled from a resource, and 8.8 fixed-point maths backed by a 256-step
 * cosine table. readResource feeds loadTexts, which fills the table that getText reads. startFrame
 * sets frameTime from the gap since its previous call.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The canvas base: current graphics, drawing helpers, texts, random numbers, 8.8 fixed point and frame timing.
abstract class BaseCanvas extends Canvas {
	static Graphics graphics;
	static int frameTime;
	private static long lastFrame;
	private static final Random rnd = new Random();
	private static final Hashtable texts = new Hashtable();
	// cos of the 256 angle steps, 8.8
	private static final int[] cosTable = new int[256];

	static {
		// Entry a is cos(a * pi / 128) scaled by 256 and rounded: a = 0 gives 256, a = 64 gives 0
		// and a = 128 gives -256.
		for (int a = 0; a < 256; a++)
			cosTable[a] = (int) Math.floor(Math.cos(a * Math.PI / 128) * 256 + 0.5);
	}

	// Reads "id=text" lines (UTF-8) into the text table.
	static void loadTexts(String resource) {
		byte[] data = readResource(resource);
		String all;
		try {
			// Falls back to the platform default charset if UTF-8 decoding is unsupported.
			all = new String(data, "UTF-8");
		} catch (Exception e) {
			all = new String(data);
		}
		int start = 0;
		while (start < all.length()) {
			int end = all.indexOf('\n', start);
			if (end < 0)
				end = all.length();
			// trim also strips a trailing carriage return, so CRLF files parse the same.
			String line = all.substring(start, end).trim();
			int eq = line.indexOf('=');
			// Lines without '=', with '=' first, or starting with '#' are skipped. The id must
			// parse as an int or Integer.valueOf throws, and a repeated id overwrites the earlier
			// text.
			if (eq > 0 && line.charAt(0) != '#')
				texts.put(Integer.valueOf(line.substring(0, eq).trim()), line.substring(eq + 1).replace('|', '\n'));
			start = end + 1;
		}
	}

	static byte[] readResource(String resource) {
		try {
			// A missing resource gives a null stream; that exception, like any read failure,
			// becomes the RuntimeException below.
			InputStream in = BaseCanvas.class.getResourceAsStream(resource);
			byte[] buf = new byte[4096];
			int n = 0;
			for (int r; (r = in.read(buf, n, buf.length - n)) > 0;) {
				n += r;
				// The buffer doubles whenever it fills, so the next read always has room; the
				// final copy trims it to the n bytes read.
				if (n == buf.length) {
					byte[] more = new byte[buf.length * 2];
					System.arraycopy(buf, 0, more, 0, n);
					buf = more;
				}
			}
			in.close();
			byte[] out = new byte[n];
			System.arraycopy(buf, 0, out, 0, n);
			return out;
		} catch (Exception e) {
			throw new RuntimeException("missing resource " + resource);
		}
	}

	static String getText(int id) {
		String s = (String) texts.get(new Integer(id));
		return s != null ? s : "";
	}

	// Puts arg where the text has %s.
	static String replaceArg(String text, String arg) {
		// Only the first %s is replaced; without one the text comes back unchanged.
		int i = text.indexOf("%s");
		return i < 0 ? text : text.substring(0, i) + arg + text.substring(i + 2);
	}

	// Groups thousands: "," in English (language 0), "." in the others.
	static String formatNumber(int n, int lang) {
		String digits = String.valueOf(Math.abs(n));
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < digits.length(); i++) {
			// A separator goes before each digit whose remaining digit count is a multiple of 3:
			// 1234567 gives 1,234,567.
			if (i > 0 && (digits.length() - i) % 3 == 0)
				sb.append(lang == 0 ? ',' : '.');
			sb.append(digits.charAt(i));
		}
		return n < 0 ? "-" + sb : sb.toString();
	}

	static boolean isValid(String s) {
		return s != null && s.length() > 0;
	}

	static void reportError() {
		new Throwable().printStackTrace();
	}

	static void flush() {
		System.out.flush();
	}

	// Measures the last frame's length in ms (at most 100).
	static void startFrame() {
		long now = System.currentTimeMillis();
		// The first call yields 0, and the cap keeps a long pause from producing one huge step.
		frameTime = lastFrame == 0 ? 0 : (int) Math.min(100, now - lastFrame);
		lastFrame = now;
	}

	// A random int from min up to max - 1.
	static int random(int min, int max) {
		// An empty or reversed range returns min instead of calling nextInt with a non-positive
		// bound.
		return max <= min ? min : min + rnd.nextInt(max - min);
	}

	static int mulFixed(int a, int b) {
		// Widened to long to avoid overflow: 1.5 (384) times 2.0 (512) is 196608, and shifting
		// right by 8 gives 768, which is 3.0.
		return (int) ((long) a * b >> 8);
	}

	static int divideBy(int a, int b) {
		// The dividend is shifted up 8 bits first so the quotient stays 8.8: 768 / 512 gives 384,
		// which is 1.5.
		return (int) (((long) a << 8) / b);
	}

	static int cos(int angle) {
		// Masking wraps any angle, negative ones included, into 0..255: -64 reads entry 192.
		return cosTable[angle & 0xff];
	}

	// Angle of (dx, dy) in 256 steps, 64 = 90 degrees (y down).
	static int angleOf(int dx, int dy) {
		int best = 0;
		long bestDot = Long.MIN_VALUE;
		for (int a = 0; a < 256; a++) {
			// cos(64 - a) equals sin a, so this is the dot product with the unit vector at step a.
			// (0, 5) peaks at a = 64, and (0, 0) returns 0 because no later dot exceeds the first.
			long dot = (long) dx * cosTable[a] + (long) dy * cosTable[(64 - a) & 0xff];
			if (dot > bestDot) {
				bestDot = dot;
				best = a;
			}
		}
		return best;
	}

	static int sqrt(int n) {
		return (int) Math.sqrt(n);
	}

	static int clipX(Graphics g) {
		return g.getClipX();
	}

	static int clipY(Graphics g) {
		return g.getClipY();
	}

	static int clipWidth(Graphics g) {
		return g.getClipWidth();
	}

	static int clipHeight(Graphics g) {
		return g.getClipHeight();
	}

	static void setClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	static void drawLine(Graphics g, int x0, int y0, int x1, int y1) {
		g.drawLine(x0, y0, x1, y1);
	}

	static void fillRect(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}
}
