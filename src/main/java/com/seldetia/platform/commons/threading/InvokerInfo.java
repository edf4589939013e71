package com.seldetia.platform.commons.threading;

/**
 * Queue figures of an invoker, for monitoring.
 */
public interface InvokerInfo {
    /**
     * Figures for monitoring only. Nothing here changes the queue.
     */
    int getQueueMaxSize();

    int getQueueSize();

    long getInvokesCount();

    long getInvokesRejected();
}
