// plays the animations of one Sprite (the name is historical)
final class SoundManager {
	// layout in pixels: tile width, tile height, horizontal margin (3 tiles),
	// half tile width, half tile height, vertical margin
	static int[] metrics = { 16, 8, 48, 8, 4, 48 };
	Sprite sprite;
	int animation = -1;
	// current step of the animation
	int frame;
	int x;
	int y;
	int flags;
	// state flag kept for callers (doors: 1 = open)
	int mode;
	// plays left, < 0 = forever, 0 = done
	int loops;
	// ms spent in the current step
	private int time;

	SoundManager() {
		this(null, 0, 0);
	}

	SoundManager(Sprite s, int x, int y) {
		sprite = s;
		this.x = x;
		this.y = y;
	}

	// a different sprite stops the animation
	void setSprite(Sprite s) {
		if (s != sprite) {
			sprite = s;
			animation = -1;
		}
	}

	void setAnimation(int anim, int loops) {
		animation = anim;
		this.loops = loops == 0 ? 1 : loops;
		frame = 0;
		time = 0;
	}

	void update(int ms) {
		if (sprite == null || animation < 0 || loops == 0)
			return;
		time += ms;
		for (int d; time >= (d = Math.max(1, sprite.stepTime(animation, frame)));) {
			time -= d;
			if (frame + 1 < sprite.animLength(animation))
				frame++;
			else if (loops < 0 || --loops > 0)
				frame = 0;
			else {
				time = 0;
				return;
			}
		}
	}

	void draw() {
		if (sprite != null && animation >= 0)
			sprite.drawAnim(BaseCanvas.graphics, animation, frame, x, y, flags);
	}

	// counted plays all done (or nothing to play); never while looping forever
	boolean isFinished() {
		return loops >= 0 && (loops == 0 || sprite == null || animation < 0);
	}
}
