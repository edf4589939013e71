package com.seldetia.platform.commons.threading;

/**
 * Asked before the thread of an unused, idle invoker stops.
 */
public interface InvokerEventHandler {
    /**
     * @param invokerName name of the invoker
     * @return true to let the thread stop
     */
    boolean onUnusedInvokerQueueTimout(String invokerName);
}
