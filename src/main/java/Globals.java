// Global values shared by the game parts.
final class Globals {
	static int value;
}
