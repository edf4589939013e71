package com.seldetia.platform.commons.threading;

import com.seldetia.platform.commons.log.ILogger;
import com.seldetia.platform.commons.log.Log;

import java.lang.ref.Cleaner;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Implementation of {@link AsyncInvoker} interface that is based on a single thread invoker queue.
 * The queue of this invoker is processed by one daemon thread
 * in order of placing targets to the queue.
 * <p>
 * The thread associated with this invoker is started when a target is enqueued
 * and no thread is running. The thread stops when the invoker is released or disposed,
 * when the invoker object is no longer strongly referenced, or when the invoker
 * is marked unused and stays idle.
 */
public class SingleThreadInvoker implements AsyncInvoker, InvokerInfo {
    private static final long STOP_DELAY = 500L;
    
    private static final ILogger log = Log.getLogger(SingleThreadInvoker.class);

    /**
     * This marker is compared by identity only. It is never run; it wakes an idle worker so the
     * stop conditions are re-checked at once.
     */
    private static final Runnable releaseMarker = new Runnable() {
        public void run() {
        }
    };
    
    private static final AtomicInteger liveInvokerCount = new AtomicInteger();
    /**
     * This list and the counter change together only while holding the lock on listeners. The
     * counter stays atomic so getLiveInvokerCount can read it without that lock.
     */
    private static final ArrayList<String> liveInvokers = new ArrayList<String>();
    private static final ArrayList<Worker> activeWorkers = new ArrayList<Worker>();
    private static final ArrayList<Runnable> listeners = new ArrayList<Runnable>();
    /**
     * Releases the worker of a collected invoker, which its own thread cannot notice while no
     * thread runs.
     */
    private static final Cleaner cleaner = Cleaner.create();
    
    private final String name;
    private final BlockingQueue<Runnable> queue;
    private final int maxQueueSize;
    private final Worker worker;
    private final AtomicLong invokesCount = new AtomicLong();
    private final AtomicLong invokesRejected = new AtomicLong();

    /**
     * Creates SingleThreadInvoker object.
     */
    public SingleThreadInvoker() {
        this(null, null);
    }

    /**
     * Creates SingleThreadInvoker with the name.
     *
     * @param name the invoker name
     */
    public SingleThreadInvoker(String name) {
        this(name, Integer.MAX_VALUE, null);
    }

    SingleThreadInvoker(String name, InvokerEventHandler handler) {
        this(name, Integer.MAX_VALUE, handler);
    }

    /**
     * Creates SingleThreadInvoker with the name and the queue size limit.
     *
     * @param name the invoker name
     * @param queueSize the maximum allowed size for invokations queue
     */
    public SingleThreadInvoker(String name, int queueSize) {
        this(name, queueSize, null);
    }

    SingleThreadInvoker(String name, int queueSize, InvokerEventHandler handler) {
        this.name = name;
        this.maxQueueSize = queueSize;
        // A queueSize of Integer.MAX_VALUE makes the queue effectively unbounded. Zero or a
        // negative value makes the LinkedBlockingQueue constructor throw.
        this.queue = new LinkedBlockingQueue<Runnable>(queueSize);
        this.worker = new Worker(name, this, handler);
        cleaner.register(this, worker::release);
    }

    /**
     * Get the name of the invoker. It can be used for debugging and logging purposes.
     *
     * @return the name of the invoker
     */
    public String getName() {
        return this.name;
    }

    /**
     * Given object method should be executed from separate threading flow.
     *
     * @param target target method
     */
    public void invoke(Runnable target) {
        worker.invoke(target);
    }

    /**
     * Release worker thread related to the invoker. The thread stops once the queue is drained.
     */
    public void release() {
        worker.release();
    }

    /**
     * Dispose worker thread related to the invoker
     */
    public void dispose() {
        worker.dispose();
    }
    
    Thread thread() {
        return worker.thread;
    }

    /**
     * Mark invoker as used, so it is considered live and its thread is kept while the queue is empty.
     */
    public void used() {
        worker.used();
    }

    /**
     * Mark invoker as unused, so it is not considered live and its thread stops
     * after STOP_DELAY without invokations.
     */
    public void unused() {
        worker.unused();
    }
    
    /**
     * Get the maximum size of underlying invokations queue.
     */
    public int getQueueMaxSize() {
        return maxQueueSize;
    }

    /**
     * Get current size of underlying invokations queue.
     */
    public int getQueueSize() {
        return queue.size();
    }

    /**
     * Get total number of invokations accepted.
     */
    public long getInvokesCount() {
        return invokesCount.get();
    }

    /**
     * Get total number of invokations rejected.
     */
    public long getInvokesRejected() {
        return invokesRejected.get();
    }

    /**
     * Worker keeps the invoker only through a weak reference, so an unreferenced invoker can be
     * collected and its thread can notice and stop.
     */
    static class Worker implements Runnable {
        private final String name;
        private volatile InvokerEventHandler handler;
        private final BlockingQueue<Runnable> queue;
        private final AtomicLong invokesCount;
        private final AtomicLong invokesRejected;
        private volatile Thread thread;
        private volatile boolean used;
        /**
         * unusedTime, released, disposed and live are only read or written while holding the
         * Worker lock.
         */
        private long unusedTime;
        private boolean released;
        private boolean disposed;
        private ReferenceQueue<AsyncInvoker> invokerRefQueue;
        private WeakReference<AsyncInvoker> invokerRef;
        private boolean live;

        public Worker(String name, SingleThreadInvoker invoker, InvokerEventHandler handler) {
            this.name = name;
            this.handler = handler;
            this.queue = invoker.queue;
            this.invokesCount = invoker.invokesCount;
            this.invokesRejected = invoker.invokesRejected;
            // Every worker starts out used and live, and the constructor counts it in the global
            // live total. The cleaner registered by the invoker takes it out again on collection.
            this.used = true;
            this.unusedTime = System.currentTimeMillis();
            this.released = false;
            this.disposed = false;
            this.invokerRefQueue = new ReferenceQueue<AsyncInvoker>();
            this.invokerRef = new WeakReference<AsyncInvoker>(invoker, invokerRefQueue);
            this.live = true;
            
            increaseLiveInvokerCount(name);
        }

        public void invoke(Runnable task) {
            try {
                synchronized (this) {
                    if (disposed) {
                        // The release marker is dropped silently when the worker is disposed, so
                        // awaitTermination never throws for a worker that is already stopping.
                        if (task == releaseMarker) {
                            return;
                        }
                        throw new IllegalStateException("Invoker is not active (has been stopped)");
                    }
                    if ((thread == null)
                            || !thread.isAlive()) {
                        // A release marker must not start a thread just to stop it again.
                        if (task == releaseMarker) {
                            return;
                        }
                        startThread();
                    }
                    // With a zero timeout, offer never blocks, so a full queue rejects the task
                    // and only increments the rejection counter; the caller gets no exception.
                    // A release marker is not counted either way.
                    if (!queue.offer(task, 0, TimeUnit.MILLISECONDS)) {
                        if (task != releaseMarker) {
                            log.warn("Invoker is overloaded!");
                            invokesRejected.incrementAndGet();
                        }
                    } else if (task != releaseMarker) {
                        invokesCount.incrementAndGet();                        
                    }
                }
            } catch (InterruptedException e) {
                if (task != releaseMarker) {
                    invokesRejected.incrementAndGet();
                }
                Thread.currentThread().interrupt();
            }
        }

        private void startThread() {
            String threadName = "com.seldetia.PCT.invoker";
            if (name != null) {
                threadName += "." + name;
            }
            thread = new Thread(this, threadName);
            thread.setDaemon(true);
            thread.start();
        }

        public void release() {
            boolean justDead = false;
            synchronized (this) {
                if (!released) {
                    if (log.isDebug()) {
                        log.debug("release invoker: " + name);
                    }
                    released = true;
                    // The marker wakes a thread blocked in poll so it can see released without
                    // waiting out the timeout. On a full queue it is dropped, and the thread stops
                    // on a later empty poll.
                    if (!queue.offer(releaseMarker)) {
                        log.debug("failed to add release marker to invoker: " + name);
                    }
                    // The live flag guarantees that release, dispose, unused and weak-reference
                    // detection together decrement the global count at most once per live period.
                    if (live) {
                        live = false;
                        justDead = true;
                    }
                }
            }
            // The count is updated outside this worker's lock because increase and decrease take
            // the listeners lock and may run listener callbacks.
            if (justDead) {
                decreaseLiveInvokerCount(name);
            }
        }

        public void dispose() {
            boolean justDead = false;
            synchronized (this) {
                if (!disposed) {
                    if (log.isDebug()) {
                        log.debug("dispose invoker: " + name);
                    }
                    disposed = true;
                    if (thread != null) {
                        // The interrupt breaks a blocking poll so the loop sees disposed. Tasks
                        // already queued are not run.
                        thread.interrupt();
                    }
                    if (live) {
                        live = false;
                        justDead = true;
                    }
                }
            }
            if (justDead) {
                decreaseLiveInvokerCount(name);
            }
        }

        public void used() {
            boolean justLive = false;
            synchronized (this) {
                if (!used) {
                    if (log.isDebug()) {
                        log.debug("used invoker: " + name);
                    }
                    used = true;
                    if (!live) {
                        live = true;
                        justLive = true;
                    }
                }
            }
            if (justLive) {
                increaseLiveInvokerCount(name);
            }
        }

        public void unused() {
            boolean justDead = false;
            synchronized (this) {
                if (used) {
                    if (log.isDebug()) {
                        log.debug("unused invoker: " + name);
                    }
                    used = false;
                    unusedTime = System.currentTimeMillis();
                    if (live) {
                        live = false;
                        justDead = true;
                    }
                }
            }
            if (justDead) {
                decreaseLiveInvokerCount(name);
            }
        }

        public void run() {
            boolean justDead = false;
            try {
                // Registration takes the listeners lock because awaitTermination iterates
                // activeWorkers under that same lock.
                synchronized (listeners) {
                    activeWorkers.add(this);
                }
                String threadId = "SingleThreadInvoker" + (name == null ? "" : "('" + name + "')"); 
                if (log.isInfo()) {
                    log.info(threadId + " has started");
                }

                ThreadHeartbeatCounter monitor = null;
                try {
                    monitor = ThreadHeartbeatCounter.createThreadHeartbeatCounter(threadId, 1);
                    monitor.initialize();
                } catch (Exception e1) {
                    log.error("Exception while creating thread monitor", e1);
                }

                try {
                    while (!disposed) {
                        if (monitor != null) {
                            monitor.alive();
                        }

                        try {
                            long timeout = STOP_DELAY;
                            synchronized (this) {
                                if (!used) {
                                    // wait only for the rest of the idle period
                                    timeout = Math.max(1, timeout - (System.currentTimeMillis() - unusedTime));
                                }
                            }
                            Runnable task = queue.poll(timeout, TimeUnit.MILLISECONDS);
                            if (monitor != null) {
                                monitor.alive();
                            }
                            if ((task == null) || (task == releaseMarker)) {
                                boolean needStopApproval = false;
                                synchronized (this) {
                                    // The worker stops only on an empty queue, so tasks that are
                                    // queued but not yet run are never dropped by release, idle
                                    // timeout or collection.
                                    if (queue.isEmpty()) {
                                        if (!released) {
                                            // A non-null result from the reference queue, or a
                                            // cleared reference, both mean the owning invoker has
                                            // been garbage collected, so the worker disposes
                                            // itself.
                                            if (invokerRefQueue.poll() != null) {
                                                invokerRef.clear();
                                                if (log.isDebug()) {
                                                    log.debug("stopping invoker: " + name + " (no strong reference)");
                                                }
                                                if (live) {
                                                    live = false;
                                                    justDead = true;
                                                }
                                                disposed = true;
                                                break;
                                            } else if (invokerRef.get() == null) {
                                                if (log.isDebug()) {
                                                    log.debug("stopping invoker: " + name + " (no strong reference)");
                                                }
                                                if (live) {
                                                    live = false;
                                                    justDead = true;
                                                }
                                                disposed = true;
                                                break;
                                            }

                                        }

                                        if (!released) {
                                            boolean flagReleaseMarker = task == releaseMarker;
                                            // A release marker sent by awaitTermination stops an
                                            // unused invoker at once; otherwise it stops after
                                            // more than STOP_DELAY ms idle.
                                            if (!used && (flagReleaseMarker || System.currentTimeMillis() - unusedTime > STOP_DELAY)) {
                                                if (handler == null) {
                                                    if (log.isDebug()) {
                                                        if (flagReleaseMarker) {
                                                            log.debug("stopping invoker thread: " + name + " (shutdown)");
                                                        } else {
                                                            log.debug("stopping invoker thread: " + name + " (after inactivity)");
                                                        }
                                                    }
                                                    thread = null;
                                                    break;
                                                } else {
                                                    needStopApproval = true;
                                                }
                                            }
                                        }
                                        
                                        if (released) {
                                            if (log.isDebug()) {
                                                log.debug("stopping invoker thread: " + name + " (was released)");
                                            }
                                            thread = null;
                                            break;
                                        } 
                                    }
                                }
                                // If the handler agrees, it is cleared so later idle periods stop
                                // without asking again. The emptiness check is repeated because
                                // tasks may have arrived in between.
                                if (needStopApproval && handler.onUnusedInvokerQueueTimout(name)) {
                                    handler = null;
                                    synchronized (this) {
                                        if (queue.isEmpty()) {
                                            if (log.isDebug()) {
                                                log.debug("stopping invoker thread: " + name + " (after inactivity)");
                                            }
                                            thread = null;
                                            break;
                                        }
                                    }
                                }
                            } else {
                                task.run();
                            }
                        } catch (InterruptedException e) {
                            // An interrupt only re-checks the disposed condition in the while
                            // loop; a worker that is not disposed keeps running.
                            log.debug("Interrupted invoker: " + name);
                        } catch (Throwable e) {
                            // Catching Throwable keeps the thread alive after a failing task, so
                            // later tasks still run.
                            log.warn("Unhandled exception in AsyncInvoker", e);
                        }

                    }
                } finally {
                    if (monitor != null) {
                        monitor.unregister();
                    }
                }
            } finally {
                Object[] theListeners = null;
                synchronized (listeners) {
                    // justDead is set only when the weak reference is found cleared; the name and
                    // the counter are dropped here directly, under the lock already held.
                    if (justDead) {
                        liveInvokers.remove(name);
                        liveInvokerCount.decrementAndGet();
                    }
                    activeWorkers.remove(this);
                    // Listeners fire once, on the last transition to no active workers and no live
                    // invokers, and are then removed.
                    if (activeWorkers.size() == 0
                            && liveInvokerCount.get() == 0
                            && listeners.size() > 0) {
                        theListeners = listeners.toArray();
                        listeners.clear();
                    }
                }
                notifyAllStopped(theListeners);
            }
        }
    }
    
    private static void increaseLiveInvokerCount(String invokerName) {
        Object[] theListeners = null;
        synchronized (listeners) {
            liveInvokers.add(invokerName);
            // This test can only be true if the count was negative before the increment.
            if (liveInvokerCount.incrementAndGet() == 0
                    && activeWorkers.size() == 0
                    && listeners.size() > 0) {
                theListeners = listeners.toArray();
                listeners.clear();
            }
        }
        notifyAllStopped(theListeners);
    }
    
    private static void decreaseLiveInvokerCount(String invokerName) {
        Object[] theListeners = null;
        synchronized (listeners) {
            liveInvokers.remove(invokerName);
            if (liveInvokerCount.decrementAndGet() == 0
                    && activeWorkers.size() == 0
                    && listeners.size() > 0) {
                theListeners = listeners.toArray();
                listeners.clear();
            }
        }
        notifyAllStopped(theListeners);
    }
    
    private static void notifyAllStopped(Object[] listeners) {
        // A null array means no transition happened, so nothing is notified. Listeners run outside
        // the lock, and each failure is logged without stopping the others.
        if (listeners != null && listeners.length > 0) {
            if (log.isDebug()) {
                log.debug("All PSDK invokers were stopped");
            }
            for (int i = 0; i < listeners.length; i++) {
                Runnable listener = (Runnable)listeners[i];
                try {
                    listener.run();
                } catch (Throwable e) {
                    if (log.isError()) {
                        log.error("Error in PSDK invokers termination handler " + listener, e);
                    }
                }
            }
        }
    }

    /**
     * Get current number of live invokers.
     */
    public static int getLiveInvokerCount() {
        return liveInvokerCount.get();
    }
    
    /**
     * Register completionHandler that will be notified when all invokers are stopped
     * (all underlying threads are released). Running invokers are asked to stop.
     * <p>
     * If there are no running or live invokers, the handler is called immediately.
     */
    @Deprecated()
    public static void awaitTermination(Runnable completionHandler) {
        if (log.isDebug()) {
            log.debug("Wait for termination of PSDK invokers");
        }
        boolean notifyImmediately = false;
        synchronized (listeners) {
            int activeWorkersCount = activeWorkers.size();
            if (activeWorkersCount > 0) {
                if (log.isDebug()) {
                    log.debug("Notifies " + activeWorkersCount + " PSDK invoker(s) to stop ASAP");
                }
                // Every running worker gets a release marker. Only workers that are released or
                // unused actually stop from it; used ones keep running.
                for (Worker w : activeWorkers) {
                    w.invoke(releaseMarker);
                }
            }
            if (activeWorkersCount == 0 
                    && liveInvokerCount.get() == 0) {
                notifyImmediately = true;
            } else {
                listeners.add(completionHandler);
            }
        }
        if (notifyImmediately) {
            if (log.isDebug()) {
                log.debug("All PSDK Invokers were stopped");
            }
            completionHandler.run();
        }
    }

    /**
     * Information about currently live invokers that can be used for monitoring purposes.
     */
    @Deprecated()
    public static String getStateInfo() {
        // The snapshot is taken under the listeners lock that guards changes to liveInvokers.
        Object[] names;
        synchronized (listeners) {
            names = liveInvokers.toArray();
        }
        if (names != null && names.length > 0) {
            StringBuilder sb = new StringBuilder(1024);
            sb.append("   Live invokers: ");
            sb.append(names.length);
            sb.append("\n");
            for (Object name : names) {
                sb.append("      ");
                sb.append(name);
                sb.append("\n");
            }
            return sb.toString();
        }
        return "";
    }
    
}
