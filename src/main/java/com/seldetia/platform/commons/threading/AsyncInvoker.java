package com.seldetia.platform.commons.threading;

/**
 * Runs the given targets apart from the caller's thread.
 */
public interface AsyncInvoker {
    /**
     * Queues the target to run apart from the caller's thread.
     */
    void invoke(Runnable target);

    void dispose();
}
