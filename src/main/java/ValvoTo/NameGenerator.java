package ValvoTo;

import java.util.concurrent.atomic.AtomicLong;

/** Unique names for the aliases that the engine adds to rewritten queries. */
public final class NameGenerator {
    private static final AtomicLong COUNTER = new AtomicLong();

    private NameGenerator() {
    }

    /** The prefix followed by a number not given out before in this process. */
    public static String generate(String prefix) {
        return prefix + COUNTER.incrementAndGet();
    }
}
