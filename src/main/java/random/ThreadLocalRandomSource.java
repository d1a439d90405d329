package random;

import rng.RandomSource;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * A {@link RandomSource} which uses {@link ThreadLocalRandom} for generating the random numbers.
 */
public final class ThreadLocalRandomSource extends RandomSource {
    @Override
    public Random getRandom() {
        // Bound to the calling thread, so call getRandom() on each thread that needs it.
        return ThreadLocalRandom.current();
    }
}
