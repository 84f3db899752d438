package ValvoTo;

import java.util.Random;

/**
 * Number arguments of the text-form functions: parsing with a success flag, the error for a value
 * that is not a number, and the random numbers of RAND.
 */
final class NumberParser {
    private static final Random RANDOM = new Random();

    private NumberParser() {
    }

    /** Parses text (blanks around it ignored) into out[0]; false when it is not a number. */
    static boolean tryParse(String text, double[] out) {
        if (text == null) return false;
        try {
            out[0] = Double.parseDouble(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Parses an integer into out[0]; false when text is not one. */
    static boolean tryParse(String text, int[] out) {
        if (text == null) return false;
        try {
            out[0] = Integer.parseInt(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Throws the error of a function argument that is not a number. */
    static void reportInvalid(String function, String value) throws SqlException {
        throw FunctionArgError.create(function, "The value is not a valid number. Provided [{0}].", value);
    }

    static void reportError(String function, String value) throws SqlException {
        reportInvalid(function, value);
    }

    static void invalidArgument(String function, String value) throws SqlException {
        reportInvalid(function, value);
    }

    /** A random number from 0 (inclusive) to 1 (exclusive). */
    static double nextRandom() {
        return RANDOM.nextDouble();
    }

    /** The first random number of the sequence of seed: the same seed gives the same number. */
    static double randomWithSeed(int seed) {
        return new Random(seed).nextDouble();
    }
}
