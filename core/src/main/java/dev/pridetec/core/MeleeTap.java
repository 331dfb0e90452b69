package dev.pridetec.core;

public final class MeleeTap {
    private long started = -1;
    /**
     * Starts far enough back that the first tap is not blocked by the ten-tick gap.
     */
    private long lastTap = -100;

    public void start(long tick) { started = tick; }
    public void cancel() { started = -1; }

    // A tap is a press of at most two ticks, at least ten ticks after the previous tap
    public boolean release(long tick, boolean sameTarget, boolean enabled) {
        // A release without a start counts as an endless press and is rejected. The start is
        // cleared either way.
        long duration = started < 0 ? Long.MAX_VALUE : tick - started;
        started = -1;
        if (!enabled || !sameTarget || duration < 0 || duration > 2 || tick - lastTap < 10) return false;
        lastTap = tick;
        return true;
    }
}
