/*
 * Builds sprites from a line-based text resource and draws their frames as outlined coloured
 * rectangles. loadAll splits the text into words, creates a Sprite for each id on a sprite line,
 * and passes every following line to parse for all of those sprites. parse appends to growable
 * lists. finish then turns those lists into arrays and precomputes each frame's bounding box; the
 * query and drawing methods rely on these arrays. Frames can nest other frames, and measuring and
 * drawing follow those references, mirroring horizontally when flags & 1 is set.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class Sprite {
	// per module: width, height, colour index (-1 = invisible)
	private int[][] modules;
	// per frame: module id, x, y, type (0 image, 16 nested frame) for each entry
	private int[][] frames;
	// per frame: footprint points x, y, ... or null
	private int[][] feet;
	// per animation: frame, duration in ms for each step
	private int[][] anims;
	/**
	 * per palette: colours read as hex, chosen by a module's colour index modulo the palette size
	 */
	private int[][] palettes;
	// per frame: left, top, right, bottom relative to the anchor
	private int[] boxes;
	private int palette;
	// modules, frames, footprints, animations, palettes while loading
	private Vector[] parts = { new Vector(), new Vector(), new Vector(), new Vector(), new Vector() };

	// reads the sprite text resource (format described in sprites.txt)
	static Sprite[] loadAll(String resource) {
		String text = new String(BaseCanvas.readResource(resource));
		Vector all = new Vector();
		Vector current = new Vector();
		for (int pos = 0; pos < text.length();) {
			int end = text.indexOf('\n', pos);
			if (end < 0)
				end = text.length();
			Vector words = words(text, pos, end);
			pos = end + 1;
			if (words.size() == 0)
				continue;
			// Several ids can share one group, so later data lines apply to each of them. Gaps
			// stay null, a repeated id replaces the earlier sprite, and lines before the first
			// sprite line go to an empty group.
			if ("sprite".equals(words.elementAt(0))) {
				current = new Vector();
				for (int i = 1; i < words.size(); i++) {
					int id = Integer.parseInt((String) words.elementAt(i));
					if (all.size() <= id)
						all.setSize(id + 1);
					Sprite s = new Sprite();
					all.setElementAt(s, id);
					current.addElement(s);
				}
			} else {
				for (int i = 0; i < current.size(); i++)
					((Sprite) current.elementAt(i)).parse(words);
			}
		}
		Sprite[] out = new Sprite[all.size()];
		all.copyInto(out);
		for (int i = 0; i < out.length; i++)
			if (out[i] != null)
				out[i].finish();
		return out;
	}

	// whitespace separated words of text[from, to), up to a '#'
	private static Vector words(String text, int from, int to) {
		Vector out = new Vector();
		// The loop runs to i == to so that the last word is closed; a '#' moves to back, ending
		// the line there.
		for (int i = from, start = -1; i <= to; i++) {
			if (i < to && text.charAt(i) == '#')
				to = i;
			boolean blank = i == to || text.charAt(i) <= ' ';
			if (!blank && start < 0)
				start = i;
			else if (blank && start >= 0) {
				out.addElement(text.substring(start, i));
				start = -1;
			}
		}
		return out;
	}

	// applies one data line to this sprite
	private void parse(Vector words) {
		String key = (String) words.elementAt(0);
		boolean many = key.equals("frames") || key.equals("anims");
		int first = many ? 2 : 1;
		// For frames and anims, the second word is a repeat count, and the rest of the line is
		// applied that many times.
		int copies = many ? Integer.parseInt((String) words.elementAt(1)) : 1;
		// Counts are taken before the loop, so the frames this line adds do not change how '+'
		// values wrap.
		int moduleCount = parts[0].size();
		int frameCount = parts[1].size();
		for (int i = 0; i < copies; i++) {
			int[] v = new int[words.size() - first];
			int[] types = new int[v.length];
			for (int j = 0; j < v.length; j++) {
				String w = (String) words.elementAt(first + j);
				if (key.equals("palette")) {
					v[j] = Integer.parseInt(w, 16);
					continue;
				}
				types[j] = w.startsWith("@") ? 16 : 0;
				boolean plus = w.endsWith("+");
				v[j] = Integer.parseInt(w.substring(types[j] == 16 ? 1 : 0, w.length() - (plus ? 1 : 0)));
				// The copy index is added and wrapped by the frame count for '@' references and
				// anim lines, otherwise by the module count: "frames 3 0+ 0 0" with 4 modules uses
				// modules 0, 1 and 2.
				if (plus)
					v[j] = (v[j] + i) % (types[j] == 16 || key.startsWith("anim") ? frameCount : moduleCount);
			}
			// A foot line replaces the null placeholder of the most recently added frame, so it
			// must follow a frame line.
			if (key.equals("palette"))
				parts[4].addElement(v);
			else if (key.equals("module"))
				parts[0].addElement(v);
			else if (key.equals("foot"))
				parts[2].setElementAt(v, parts[2].size() - 1);
			else if (key.startsWith("anim"))
				parts[3].addElement(v);
			else if (key.startsWith("frame")) {
				// Each id, x, y triple becomes id, x, y, type, with the type taken from the '@' on
				// the id word; words beyond a multiple of 3 are dropped.
				int[] e = new int[v.length / 3 * 4];
				for (int j = 0; j < v.length / 3; j++) {
					e[j * 4] = v[j * 3];
					e[j * 4 + 1] = v[j * 3 + 1];
					e[j * 4 + 2] = v[j * 3 + 2];
					e[j * 4 + 3] = types[j * 3];
				}
				parts[1].addElement(e);
				parts[2].addElement(null);
			}
		}
	}

	private void finish() {
		modules = table(parts[0]);
		frames = table(parts[1]);
		feet = table(parts[2]);
		anims = table(parts[3]);
		palettes = table(parts[4]);
		parts = null;
		boxes = new int[frames.length * 4];
		int[] b = new int[4];
		for (int f = 0; f < frames.length; f++) {
			measure(f, b);
			System.arraycopy(b, 0, boxes, f * 4, 4);
		}
	}

	private static int[][] table(Vector v) {
		int[][] out = new int[v.size()][];
		v.copyInto(out);
		return out;
	}

	// bounding box of a frame (nested frames included) into b
	private void measure(int frame, int[] b) {
		int[] e = frames[frame];
		int l = 0, t = 0, r = 0, btm = 0;
		for (int i = 0; i < e.length; i += 4) {
			int x = e[i + 1], y = e[i + 2], x2, y2;
			if (e[i + 3] == 16) {
				// The recursive call overwrites b with the nested box, which is then shifted by
				// the entry's offset; b is written for this frame only after the loop.
				measure(e[i], b);
				x2 = x + b[2];
				y2 = y + b[3];
				x += b[0];
				y += b[1];
			} else {
				x2 = x + modules[e[i]][0];
				y2 = y + modules[e[i]][1];
			}
			// The first entry seeds the box, so an empty frame measures 0, 0, 0, 0.
			l = i == 0 || x < l ? x : l;
			t = i == 0 || y < t ? y : t;
			r = i == 0 || x2 > r ? x2 : r;
			btm = i == 0 || y2 > btm ? y2 : btm;
		}
		b[0] = l;
		b[1] = t;
		b[2] = r;
		b[3] = btm;
	}

	int animLength(int anim) {
		return anims[anim].length / 2;
	}

	int frameAt(int anim, int animFrame) {
		return anims[anim][animFrame * 2];
	}

	// duration in ms of an animation step (used by SoundManager)
	int stepTime(int anim, int animFrame) {
		return anims[anim][animFrame * 2 + 1];
	}

	void drawAnim(Graphics g, int anim, int animFrame, int x, int y, int flags) {
		drawFrame(g, frameAt(anim, animFrame), x, y, flags, 0, 0);
	}

	// plain rectangles with a darker 1px outline; flags & 1 flips around the anchor
	void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
		int[] e = frames[frame];
		int[] colours = palettes[palette];
		boolean flip = (flags & 1) != 0;
		x += dx;
		y += dy;
		for (int i = 0; i < e.length; i += 4) {
			int mx = e[i + 1], my = y + e[i + 2];
			if (e[i + 3] == 16) {
				// Nested frames inherit the flags, so their anchor is mirrored too; vertical
				// positions are never mirrored.
				drawFrame(g, e[i], flip ? x - mx : x + mx, my, flags, 0, 0);
				continue;
			}
			int[] m = modules[e[i]];
			// Modules with a negative colour or no area draw nothing.
			if (m[2] < 0 || m[0] <= 0 || m[1] <= 0)
				continue;
			// A flipped module ends at the mirrored offset, so its left edge is x - mx - width.
			int px = flip ? x - mx - m[0] : x + mx;
			int c = colours[m[2] % colours.length];
			g.setColor(c);
			g.fillRect(px, my, m[0], m[1]);
			// Halving each channel gives the outline colour: 0xFF8040 becomes 0x7F4020.
			g.setColor(c >> 1 & 0x7f7f7f);
			g.drawRect(px, my, m[0] - 1, m[1] - 1);
		}
	}

	int frameLeft(int frame) {
		return boxes[frame * 4];
	}

	int frameWidth(int frame) {
		return boxes[frame * 4 + 2] - boxes[frame * 4];
	}

	int frameHeight(int frame) {
		return boxes[frame * 4 + 3] - boxes[frame * 4 + 1];
	}

	void getFrameBounds(int[] out, int frame, int x, int y, int flags) {
		int k = frame * 4;
		boolean flip = (flags & 1) != 0;
		// When flipped, left and right swap and change sign: a box spanning -4..6 drawn at x = 100
		// covers 94..104.
		out[0] = flip ? x - boxes[k + 2] : x + boxes[k];
		out[1] = y + boxes[k + 1];
		out[2] = flip ? x - boxes[k] : x + boxes[k + 2];
		out[3] = y + boxes[k + 3];
	}

	void getAnimBounds(int[] out, int anim, int animFrame, int x, int y, int flags) {
		getFrameBounds(out, frameAt(anim, animFrame), x, y, flags);
	}

	int[] getFootprint(int frame, int[] out) {
		// Returns the stored array itself, or null when the frame has no footprint, in which case
		// out is left untouched; only as many values as out can hold are copied.
		int[] p = feet[frame];
		if (p != null)
			System.arraycopy(p, 0, out, 0, Math.min(p.length, out.length));
		return p;
	}

	int[] getFootprint(int anim, int animFrame, int[] out) {
		return getFootprint(frameAt(anim, animFrame), out);
	}

	// placeholder font: frames for chars 32..126, anything else shows '?'
	int glyphIndex(char c) {
		// A space maps to 0 and '~' to 94; any other character maps to 31.
		return c >= 32 && c <= 126 ? c - 32 : '?' - 32;
	}

	int lineHeight() {
		int h = 0;
		// Recomputed from every frame's box on each call.
		for (int f = 0; f < frames.length; f++)
			h = Math.max(h, frameHeight(f));
		return h;
	}

	int imageWidth(int module) {
		return modules[module][0];
	}

	int imageHeight(int module) {
		return modules[module][1];
	}

	int moduleCount(int frame) {
		return frames[frame].length / 4;
	}

	int moduleId(int frame, int i) {
		return frames[frame][i * 4];
	}

	int moduleX(int frame, int i) {
		return frames[frame][i * 4 + 1];
	}

	int moduleY(int frame, int i) {
		return frames[frame][i * 4 + 2];
	}

	int moduleType(int frame, int i) {
		return frames[frame][i * 4 + 3];
	}

	void setPalette(int p) {
		// Out-of-range values fall back to palette 0.
		palette = p < 0 || p >= palettes.length ? 0 : p;
	}
}
