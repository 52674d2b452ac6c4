package com.calnetor.confluence.plugins.confiforms.model;

/**
 * Counts the IFTTT rules run on the current thread, so that rules triggering each other stop.
 */
public class RuleExecutingCounterThreadLocal {
    private static final ThreadLocal<Integer> COUNTER = ThreadLocal.withInitial(() -> 0);

    /** Starts counting again for the next action. */
    public static void reset() {
        COUNTER.set(0);
    }

    /** The rules run on this thread since the last reset. */
    public static int get() {
        return COUNTER.get();
    }

    /** Counts one more rule run; gives the new count. */
    public static int increment() {
        COUNTER.set(COUNTER.get() + 1);
        return COUNTER.get();
    }
}
