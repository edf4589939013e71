/*
 * Tracks whether one thread is still alive. initialize binds the counter to the calling thread,
 * counts a first heartbeat and registers the counter as an MBean. The thread then calls alive
 * regularly, and JMX readers on other threads see the count and whether the last beat falls within
 * the period. The registration is dropped by unregister from the bound thread, or by
 * forceUnregister from any thread.
 */
package com.seldetia.platform.commons.threading;

import com.seldetia.platform.commons.log.ILogger;
import com.seldetia.platform.commons.log.Log;
import com.seldetia.platform.commons.management.ThreadHeartbeatCounterMXBean;

import javax.management.ObjectName;
import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Thread monitor: counts the heartbeats of one thread and shows them over JMX while it runs.
 * None of its methods throws.
 */
public final class ThreadHeartbeatCounter implements ThreadHeartbeatCounterMXBean {
    private static final ILogger log = Log.getLogger(ThreadHeartbeatCounter.class);

    private final String name;
    private final long periodMillis;
    private final AtomicLong heartbeatCount = new AtomicLong();
    /**
     * Holds the registered name only after registration succeeded, so a failed initialize leaves
     * nothing to unregister.
     */
    private final AtomicReference<ObjectName> objectName = new AtomicReference<>();
    /**
     * Volatile because the watched thread writes these fields and JMX calls read them from other
     * threads.
     */
    private volatile long lastHeartbeat;
    private volatile Thread thread;

    private ThreadHeartbeatCounter(String name, int periodSeconds) {
        this.name = name;
        // The long literal keeps the product in long arithmetic; 30 seconds gives 30000 ms.
        this.periodMillis = periodSeconds * 1000L;
    }

    public static ThreadHeartbeatCounter createThreadHeartbeatCounter(String name, int periodSeconds) {
        return new ThreadHeartbeatCounter(name, periodSeconds);
    }

    /**
     * Binds the counter to the calling thread and registers it on the platform MBean server.
     */
    public void initialize() {
        thread = Thread.currentThread();
        alive();
        try {
            ObjectName on = new ObjectName("com.seldetia.platform:type=ThreadHeartbeatCounter,name="
                    + ObjectName.quote(name) + ",id=" + thread.getId());
            ManagementFactory.getPlatformMBeanServer().registerMBean(this, on);
            objectName.set(on);
        } catch (Exception e) {
            log.warn("Failed to register thread monitor " + name, e);
        }
    }

    public void alive() {
        heartbeatCount.incrementAndGet();
        lastHeartbeat = System.currentTimeMillis();
    }

    /**
     * Removes the registration when called from the bound thread.
     */
    public void unregister() {
        if (Thread.currentThread() == thread) {
            forceUnregister();
        }
    }

    public void forceUnregister() {
        // getAndSet clears the name atomically, so of two racing calls only one reaches
        // unregisterMBean.
        ObjectName on = objectName.getAndSet(null);
        if (on != null) {
            try {
                ManagementFactory.getPlatformMBeanServer().unregisterMBean(on);
            } catch (Exception e) {
                log.warn("Failed to unregister thread monitor " + name, e);
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getHeartbeatCount() {
        return heartbeatCount.get();
    }

    @Override
    public boolean isResponding() {
        // With a 30 s period, a beat 31 s ago gives 31000 > 30000, so the result is false. Before
        // initialize, lastHeartbeat is 0, so the result is false as well.
        return System.currentTimeMillis() - lastHeartbeat <= periodMillis;
    }
}
