/**
 * Holds one constant, computed once by GameScreen.shiftLeft8 from 175, for every implementing
 * class.
 */
interface LayoutConstants {
    public static final int scaledValue = GameScreen.shiftLeft8(175);
}
