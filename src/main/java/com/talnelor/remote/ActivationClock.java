/*
 * Decides whether a server expiry is still ahead by measuring elapsed time since the server
 * timestamp, within one boot identity.
 */
package com.talnelor.remote;

final class ActivationClock {
    private final long serverSeconds;
    private final long elapsedMillis;
    private final String bootIdentity;

    ActivationClock(long serverSeconds, long elapsedMillis, String bootIdentity) {
        this.serverSeconds = serverSeconds;
        this.elapsedMillis = elapsedMillis;
        this.bootIdentity = bootIdentity;
    }

    boolean isBefore(long expiresAt, long nowElapsed, String nowBoot) {
        // A missing anchor, an elapsed counter that went backwards, or a changed boot all count as
        // expired.
        if (serverSeconds <= 0 || expiresAt <= serverSeconds || elapsedMillis < 0 || nowElapsed < elapsedMillis || bootIdentity == null || !bootIdentity.equals(nowBoot)) return false;
        long lifetime = expiresAt - serverSeconds;
        if (lifetime > 604_800) return false;
        // Example: server 1000, expiry 1090 gives 90,000 ms of allowed elapsed time.
        return nowElapsed - elapsedMillis < lifetime * 1_000L;
    }
}
