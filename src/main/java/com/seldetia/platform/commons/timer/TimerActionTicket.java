package com.seldetia.platform.commons.timer;

/**
 * Handle of a scheduled action.
 */
public interface TimerActionTicket {
    /**
     * schedule returns no other handle, so keep the ticket to cancel the action later.
     */
    void cancel();
}
