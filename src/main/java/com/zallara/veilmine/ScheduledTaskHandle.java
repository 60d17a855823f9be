package com.zallara.veilmine;

/**
 * Returned by scheduler calls so callers can cancel work without knowing which scheduler ran it.
 */
public interface ScheduledTaskHandle {
    void cancel();

    /** Sentinel handle for call sites that have nothing to cancel. */
    ScheduledTaskHandle NOOP = () -> {};
}
