/**
 * The shared check table that the guard at the top of every method compares with. Slot i holds the
 * value that the class owning slot i declares: Player checkKey0..7 are slots 0-7, GameCanvas
 * checkToken8..13 are 8-13, GameState integrityCode14..17 are 14-17 and GraphicsCache
 * checkValue18..19 are 18-19. Each class reads the one table under its own name.
 */
public final class Integrity {
    static final int[] keys = { 15507, 31786, 10292, 1000, 15655, 22724, 23377, 15623,
            17531, 59787, 12073, 49541, 32258, 13614,
            2838, 60681, 49541, 48024,
            23611, 2242 };
    /**
     * tokens, codes and checkValues are the same array object as keys, so a write through any name
     * shows under all four.
     */
    static final int[] tokens = keys;
    static final int[] codes = keys;
    static final int[] checkValues = keys;
}
