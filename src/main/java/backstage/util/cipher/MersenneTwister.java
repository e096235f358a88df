/*
 * Produces a repeatable stream of pseudo-random bytes from a string seed, so any two instances
 * built from the same seed give the same bytes. The constructor hashes the seed and fills the
 * 624-word state, and nextBits rebuilds the whole state once all words have been used, then
 * tempers one word and returns its top bits.
 */
package backstage.util.cipher;

class MersenneTwister {
    private final int[] state;
    private int index;

    /* Period parameters */  
    private static final int N = 624;
    private static final int M = 397;
    private static final int MATRIX_A = 0x9908b0df;   /* constant vector a */
    private static final int UPPER_MASK = 0x80000000; /* most significant w-r bits */
    private static final int LOWER_MASK = 0x7fffffff; /* least significant r bits */

    /* Tempering parameters */   
    private static final int TEMPERING_MASK_B = 0x9d2c5680;
    private static final int TEMPERING_MASK_C = 0xefc60000;

    private final int[] mag01;

    MersenneTwister(final String seed) {
        // generate hash code as initial seed
        long h = 0;
        // The seed is folded as in String.hashCode but in a long, then cut to int: for "ab", h =
        // 97 * 31 + 98 = 3105, so state[0] is 3105.
        for (int i = 0; i < seed.length(); i++) {
            h = h * 31 + seed.charAt(i);
        }

        // initialize state
        state = new int[N];
        state[0] = (int)h;
        index = 1;
        // The loop leaves index equal to N, so the first nextBits call rebuilds the state before
        // any word is returned.
        for (; index < N; index++) {
            state[index] = (69069 * state[index - 1]);
        }

        mag01 = new int[2];
        mag01[0] = 0x0;
        mag01[1] = MATRIX_A;
    }

    int nextByte() {
        return nextBits(8);
    }

    private int nextBits(final int bits) {
        int y;

        if (index >= N) { /* generate N words at one time */
            int k;

            for (k = 0; k < N - M; k++) {
                y = (state[k] & UPPER_MASK) | (state[k + 1] & LOWER_MASK);
                // mag01[y & 0x1] adds MATRIX_A only when the low bit of y is 1. The second loop
                // and the last word wrap their source index around to the start of the array.
                state[k] = state[k + M] ^ (y >>> 1) ^ mag01[y & 0x1];
            }

            for (; k < N - 1; k++) {
                y = (state[k] & UPPER_MASK) | (state[k + 1] & LOWER_MASK);
                state[k] = state[k + M - N] ^ (y >>> 1) ^ mag01[y & 0x1];
            }
            y = (state[N - 1] & UPPER_MASK) | (state[0] & LOWER_MASK);
            state[N - 1] = state[M - 1] ^ (y >>> 1) ^ mag01[y & 0x1];

            index = 0;
        }

        y = state[index++];

        /* Tempering */
        y ^= (y >>> 11);
        y ^= ((y << 7) & TEMPERING_MASK_B);
        y ^= ((y << 15) & TEMPERING_MASK_C);
        y ^= (y >>> 18);

        // For bits = 8 this keeps bits 31 to 24, so nextByte always returns 0 to 255.
        return (y >>> (32 - bits));
    }

}
