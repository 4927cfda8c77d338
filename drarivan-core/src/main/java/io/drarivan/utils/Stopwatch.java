package io.drarivan.utils;

import java.time.Duration;

/**
 * Measures how long something took, using {@link System#nanoTime()}.
 *
 * <p>Once stopped, an instance keeps its reading; use a fresh Stopwatch per measurement.
 */
public final class Stopwatch {

    private final long startNanos;

    /**
     * -1 means the stopwatch is still running.
     */
    private long stopNanos = -1;

    private Stopwatch() {
        this.startNanos = System.nanoTime();
    }

    /** Starts a new stopwatch. */
    public static Stopwatch start() {
        return new Stopwatch();
    }

    /** Stops the stopwatch and returns this instance for chaining. */
    public Stopwatch stop() {
        // Only the first stop records a reading; later calls keep it.
        if (stopNanos < 0) {
            stopNanos = System.nanoTime();
        }
        return this;
    }

    /** Returns the elapsed time as a {@link Duration}. */
    public Duration elapsed() {
        // While running, each call reads the clock again, so the result keeps growing.
        long end = stopNanos < 0 ? System.nanoTime() : stopNanos;
        // nanoTime readings only mean something as a difference between two of them.
        return Duration.ofNanos(end - startNanos);
    }

    /** Returns the elapsed time in whole milliseconds. */
    public long elapsedMillis() {
        return elapsed().toMillis();
    }

    /** Returns the elapsed time formatted for people to read. */
    public String format() {
        return HumanReadable.duration(elapsed());
    }

    @Override
    public String toString() {
        return format();
    }
}
