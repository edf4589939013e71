package com.seldetia.platform.commons.management;

/**
 * JMX view of a watched thread's heartbeats.
 */
public interface ThreadHeartbeatCounterMXBean {
    /**
     * Following MXBean naming, these getters show up as the attributes Name, HeartbeatCount and
     * Responding.
     */
    String getName();

    long getHeartbeatCount();

    /**
     * @return true when the last heartbeat is at most the counter's period old
     */
    boolean isResponding();
}
