package com.seldetia.platform.commons.timer;

/**
 * Runs timer actions once after a delay, or repeatedly with a period, in milliseconds.
 */
public interface Scheduler {
    TimerActionTicket schedule(long delay, TimerAction action);

    /**
     * The first run comes after delay, then one run per period, both in milliseconds.
     */
    TimerActionTicket schedule(long delay, long period, TimerAction action);

    void shutdown();
}
