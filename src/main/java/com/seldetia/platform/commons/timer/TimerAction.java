package com.seldetia.platform.commons.timer;

/**
 * An action run by a {@link Scheduler}.
 */
public interface TimerAction {
    /**
     * Called each time the action's timer fires.
     */
    void onTimer();
}
