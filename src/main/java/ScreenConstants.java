/**
 * Holds a default size of 160 in a public static field that any code can reassign.
 */
final class ScreenConstants {
    public static int defaultSize = 160;
}
