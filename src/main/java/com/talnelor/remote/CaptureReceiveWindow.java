/*
 * Tracks arriving capture receipts against nanosecond timestamps and answers whether to keep
 * waiting. The constructor fixes three things: a deadline for the first receipt, a hard deadline
 * 12 s after it, and an allowed gap between receipts. The caller reports each arrival through
 * received and polls shouldWait with the same clock.
 */
package com.talnelor.remote;

/** Decides how long to keep waiting for capture receipts. */
public final class CaptureReceiveWindow {
    private final long firstDeadline;
    private final long hardDeadline;
    private final int expected;
    private final long gapNanos;
    private int received;
    private long lastReceipt;

    public CaptureReceiveWindow(long startedNanos, int timerSeconds, boolean bracketTimerUnknown,
                                int expectedFrames, boolean shortBurst) {
        if (timerSeconds < 0 || timerSeconds > 10 || expectedFrames < 0 || expectedFrames > 9) {
            throw new IllegalArgumentException("Invalid capture receipt timing");
        }
        int delay = bracketTimerUnknown ? Math.max(10, timerSeconds) : timerSeconds;
        // Example: a 5 s timer allows 3,000 + 5,000 = 8,000 ms for the first receipt, and no timer
        // allows 1,100 ms. With bracketTimerUnknown, a 2 s timer is raised to 10 s, giving 13,000
        // ms.
        long firstMillis = delay > 0 ? 3_000L + delay * 1_000L : 1_100L;
        firstDeadline = startedNanos + firstMillis * 1_000_000L;
        hardDeadline = firstDeadline + 12_000_000_000L;
        expected = expectedFrames;
        // More than one expected frame allows 2 s between receipts. A single frame stops waiting
        // after its receipt unless shortBurst is set. An unknown count (0) allows 900 ms gaps.
        long gapMillis = expectedFrames > 1 ? 2_000L : (shortBurst || expectedFrames == 0 ? 900L : 0L);
        gapNanos = gapMillis * 1_000_000L;
    }

    public void received(long nowNanos) {
        received++;
        lastReceipt = nowNanos;
    }

    public boolean shouldWait(long nowNanos) {
        if (nowNanos >= hardDeadline) return false;
        if (received == 0) return nowNanos < firstDeadline;
        if (expected > 0 && received >= expected) return false;
        // Waiting continues only while the latest receipt is younger than the gap; a zero gap
        // stops at once.
        return gapNanos > 0L && nowNanos - lastReceipt < gapNanos;
    }

    public int receivedCount() {
        return received;
    }
}
