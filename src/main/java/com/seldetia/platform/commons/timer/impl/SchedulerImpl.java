/*
 * Runs timer actions on one daemon java.util.Timer, tracking how many scheduled actions are still
 * outstanding and shutting the timer down by itself after a quiet period. doSchedule hands each
 * action to the timer wrapped in the inner TimerTask, which reports back through stopped() once it
 * runs to completion or is cancelled. The timer and heartbeat monitor are recreated on demand
 * after dispose(), and all changes to them happen under the instance lock. awaitTermination runs
 * pending one-shot shutdown actions at once and registers a callback that notifyAllStopped fires
 * once, after disposing the scheduler.
 */
package com.seldetia.platform.commons.timer.impl;

import com.seldetia.platform.commons.PsdkCustomization;
import com.seldetia.platform.commons.log.ILogger;
import com.seldetia.platform.commons.log.Log;
import com.seldetia.platform.commons.threading.SingleThreadInvoker;
import com.seldetia.platform.commons.threading.ThreadHeartbeatCounter;
import com.seldetia.platform.commons.timer.Scheduler;
import com.seldetia.platform.commons.timer.TimerAction;
import com.seldetia.platform.commons.timer.TimerActionTicket;

import java.util.ArrayList;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class SchedulerImpl implements Scheduler {

    /**
     * Negative configured values are clamped to 0; this is both the first delay of the idle check
     * and the minimum idle time in milliseconds.
     */
    private static final int AUTO_UNLOAD_TIME = Math.max(0, PsdkCustomization.getIntOption(PsdkCustomization.PsdkOption.PsdkTimerShutdownDelay, 0));

    private static final ILogger log = Log.getLogger(SchedulerImpl.class);

    private static final String DEFAULT_NAME = "PSDK.Timer";
    public static final String HEARTBEAT_COUNTER_THREAD_NAME_POSTFIX = "-HBC";

    private final ArrayList<Runnable> listeners = new ArrayList<Runnable>();

    /**
     * Read by awaitTermination to decide between running its callback now and registering it as a
     * listener.
     */
    private final AtomicInteger incompleteActionCount = new AtomicInteger();
    /**
     * Actions that are scheduled but not yet stopped, listed by getStateInfo.
     */
    private final Vector<TimerAction> incompleteTasks = new Vector<>();
    /**
     * One-shot tasks whose action implements ImmidiateExecutionOnShutdown; awaitTermination drains
     * and runs them directly.
     */
    private final ArrayList<TimerTask> immediateExecutionOnShutdown = new ArrayList<TimerTask>();

    private final String name;
    private Timer timer = null;
    private ThreadHeartbeatCounter monitor = null;
    /**
     * Outstanding scheduled tasks; the idle check shuts down only when this is 0.
     */
    private final AtomicInteger externalTaskCounter = new AtomicInteger();
    /**
     * Updated whenever a task stops; it starts at 0, so before any task stops the idle-time
     * condition is already met.
     */
    private volatile long lastExternalActivityTime;

    public SchedulerImpl() {
        this(DEFAULT_NAME);
    }

    public SchedulerImpl(String name) {
        this.name = name;
        initialize();
    }

    private synchronized void initialize() {

        // Calling again while a timer exists is a no-op, so doSchedule can call this whenever the
        // timer is missing.
        if (this.timer != null) {
            return;
        }

        if (log.isDebug()) {
            log.debug("Initialize " + this.name);
        }

        this.timer = new Timer(true);

        // Renames the timer thread after 1 ms; a failure to rename is ignored.
        this.timer.schedule(new java.util.TimerTask() {
            @Override
            public void run() {
                try {
                    Thread.currentThread().setName(name);
                } catch (Exception e) {
                }
            }
        }, 1);

        try {
            this.monitor = ThreadHeartbeatCounter
                    .createThreadHeartbeatCounter(name + HEARTBEAT_COUNTER_THREAD_NAME_POSTFIX, 1);
        } catch (Exception e) {
            log.error("Exception while creating thread monitor", e);
        }

        if (this.monitor != null) {
            this.timer.schedule(new java.util.TimerTask() {
                // The monitor is captured so that, under the lock, the task acts only while that
                // same monitor is still installed and not cleared by dispose().
                ThreadHeartbeatCounter monitorRef = monitor;

                @Override
                public void run() {
                    synchronized (SchedulerImpl.this) {
                        if (monitorRef == monitor) {
                            monitor.initialize();
                            // Heartbeats every 500 ms, starting 10 ms after the monitor is
                            // initialized.
                            timer.schedule(new java.util.TimerTask() {
                                @Override
                                public void run() {
                                    synchronized (SchedulerImpl.this) {
                                        if (monitorRef == monitor) {
                                            monitor.alive();
                                        }
                                    }
                                }
                            }, 10, 500);
                        }
                    }
                }
            }, 10);
        }

        this.timer.schedule(new java.util.TimerTask() {
            @Override
            public void run() {
                synchronized (SchedulerImpl.this) {
                    // Checked every second: no outstanding tasks, idle longer than
                    // AUTO_UNLOAD_TIME, and no live SingleThreadInvoker. Example: with
                    // AUTO_UNLOAD_TIME 5000 and a task stopping at t, the first check that can
                    // dispose is after t+5000.
                    if ((externalTaskCounter.get() == 0) && ((System.currentTimeMillis() - lastExternalActivityTime) > AUTO_UNLOAD_TIME)
                            && SingleThreadInvoker.getLiveInvokerCount() == 0) {
                        if (log.isDebug()) {
                            log.debugFormat("Query for automatic shutdown {0} due to inactivity", name);
                        }
                        dispose();
                    }
                }
            }
        }, AUTO_UNLOAD_TIME, 1000);
    }

    private void doSchedule(TimerTask task, long delay, long period, boolean retry) {
        boolean scheduled = false;
        synchronized (this) {
            // A retry is allowed only once, and not when the timer was just created, because a
            // fresh timer failing would fail again.
            boolean doRetry = retry;
            if (timer == null) {
                initialize();
                doRetry = false;
            }

            try {
                if (period > 0) {
                    this.timer.schedule(task, delay, period);
                } else {
                    this.timer.schedule(task, delay);
                    // Only one-shot tasks are listed for immediate execution on shutdown.
                    if (task.action instanceof ImmidiateExecutionOnShutdown) {
                        synchronized (immediateExecutionOnShutdown) {
                            immediateExecutionOnShutdown.add(task);
                        }
                    }
                }

                incompleteTasks.add(task.action);

                int counter = externalTaskCounter.incrementAndGet();
                if (log.isDebug()) {
                    if (period > 0) {
                        log.debugFormat("[{0}] Scheduled {1}; delay: {2}; period: {3}; queue: {4}", name, task.action, delay, period, counter);
                    } else {
                        log.debugFormat("[{0}] Scheduled {1}; delay: {2}; queue: {3}", name, task.action, delay, counter);
                    }
                }

                scheduled = true;
            } catch (IllegalStateException ise) {
                if (!doRetry) {
                    throw ise;
                }

                log.warn("Exception while task scheduling, recreating Timer", ise);

                dispose();
                initialize();
                doSchedule(task, delay, period, false);
            }
        }

        if (scheduled && incompleteActionCount.incrementAndGet() == 0) {
            notifyAllStopped(this);
        }
    }

    /**
     * Cancels the timer and unregisters the monitor, leaving both null so that the next schedule
     * call initializes new ones.
     */
    private synchronized void dispose() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        if (this.monitor != null) {
            this.monitor.forceUnregister();
            this.monitor = null;
        }

        if (log.isDebug()) {
            log.debugFormat("Stop {0}", this.name);
        }
    }

    @Override
    public TimerActionTicket schedule(final long delay, final TimerAction action) {
        TimerTask task = new TimerTask(action);
        TimerActionTicket ticket = new TimerTicketImpl(task);
        doSchedule(task, delay, 0, true);
        return ticket;
    }

    @Override
    public TimerActionTicket schedule(final long delay, final long period, final TimerAction action) {
        TimerTask task = new TimerTask(action, period);
        TimerActionTicket ticket = new TimerTicketImpl(task);
        doSchedule(task, delay, period, true);
        return ticket;
    }

    @Override
    public void shutdown() {
        dispose();
    }

    /**
     * Wraps a TimerAction and reports its completion or cancellation to the scheduler's counters
     * exactly once.
     */
    private class TimerTask extends java.util.TimerTask {
        private final TimerAction action;
        private final boolean singleExecution;
        private volatile boolean executed;
        private boolean taskStopped;
        private AtomicBoolean singleExecutionProtection = new AtomicBoolean();

        TimerTask(final TimerAction action) {
            this(action, 0);
        }

        TimerTask(final TimerAction action, final long period) {
            this.action = action;
            // A period of 0 or less marks a one-shot task, which is stopped after its first run.
            this.singleExecution = (period <= 0);
        }

        public void run() {
            try {
                // The flag lets a one-shot task run only once, even when awaitTermination runs it
                // directly and the timer also fires it.
                if (singleExecution && !singleExecutionProtection.compareAndSet(false, true)) {
                    // this timer task has already been completed
                    return;
                }
                this.executed = true;

                if (action != null) {
                    action.onTimer();
                }
            } catch (Throwable e) {
                // ignore client errors
                log.warn("Exception in TimerAction", e);
            }
            // Periodic tasks never stop here; they stop only through cancel().
            if (this.singleExecution) {
                stopped();
            }
        }

        @Override
        public boolean cancel() {
            boolean cancelResult = super.cancel();
            // stopped() runs even if super.cancel() returns false, but taskStopped keeps the
            // counters from being decremented twice.
            stopped();
            return cancelResult;
        }

        private void stopped() {
            boolean justStopped = false;
            synchronized (this) {
                // This guard makes stopped() idempotent across run(), cancel() and
                // awaitTermination.
                if (!taskStopped) {
                    taskStopped = true;
                    justStopped = true;
                    incompleteTasks.remove(this.action);
                    int counter = externalTaskCounter.decrementAndGet();
                    lastExternalActivityTime = System.currentTimeMillis();
                    if (log.isDebug()) {
                        if (this.executed) {
                            log.debugFormat("[{0}] Completed task: {1}; queue: {2}", name, action, counter);
                        } else {
                            log.debugFormat("[{0}] Canceled task: {1}; queue: {2}", name, action, counter);
                        }
                    }

                    if (singleExecution && action instanceof ImmidiateExecutionOnShutdown) {
                        synchronized (immediateExecutionOnShutdown) {
                            immediateExecutionOnShutdown.remove(this);
                        }
                    }
                }
            }

            // Listeners are notified outside the task lock.
            if (justStopped && incompleteActionCount.decrementAndGet() == 0) {
                notifyAllStopped(SchedulerImpl.this);
            }
        }
    }

    /**
     * Handle returned to callers; cancelling clears the reference, so a second cancel does
     * nothing.
     */
    private static class TimerTicketImpl implements TimerActionTicket {

        private TimerTask task;

        TimerTicketImpl(TimerTask task) {
            this.task = task;
        }

        @Override
        public void cancel() {
            if (this.task != null) {
                this.task.cancel();
                this.task = null;
            }
        }

    }


    private void notifyAllStopped(SchedulerImpl scheduler) {

        Object[] theListeners = null;
        // The listeners are copied and cleared under the lock, so each one runs at most once, even
        // if two threads get here together.
        synchronized (listeners) {
            if (listeners.size() > 0) {
                theListeners = listeners.toArray();
                listeners.clear();
            }
        }

        if (theListeners != null && theListeners.length > 0) {
            if (log.isDebug()) {
                log.debugFormat("All {0} actions were executed.", this.name);
            }

            // The scheduler is disposed before the listeners run; a listener that throws is logged
            // and the rest still run.
            if (scheduler != null) {
                scheduler.dispose();
            }

            for (int i = 0; i < theListeners.length; ++i) {
                Runnable listener = ((Runnable)theListeners[i]);
                try {
                    listener.run();
                } catch (Throwable e) {
                    if (log.isError()) {
                        log.errorFormat("Error in {0} actions completion handler {1}", name, listener, e);
                    }
                }
            }
        }
    }

    @Deprecated
    public void awaitTermination(final Runnable onCompleted) {
         if (log.isDebug()) {
             log.debugFormat("Wait for execution completion of {0} actions ({1} / {2})", this.name, incompleteActionCount.get(), immediateExecutionOnShutdown.size());
         }

        Object[] theTimerTasks = null;
        // The list is drained under its lock; each task is then run on the calling thread and
        // cancelled, and cancel also removes it from the counters.
        synchronized (immediateExecutionOnShutdown) {
            if (immediateExecutionOnShutdown.size() > 0) {
                theTimerTasks = immediateExecutionOnShutdown.toArray();
                immediateExecutionOnShutdown.clear();
            }
        }

         if (theTimerTasks != null && theTimerTasks.length > 0) {
             for (int i = 0; i < theTimerTasks.length; ++i) {
                 TimerTask task = (TimerTask)theTimerTasks[i];
                 if (log.isDebug()) {
                     log.debug("Immediate execution of timer action " + task.action);
                 }
                 try {
                     task.run();
                 } catch (Throwable e) {
                     if (log.isError()) {
                         log.error("Error in timer action " + task.action, e);
                     }
                 }

                 task.cancel();
             }
         }

        boolean notifyImmediately = false;
        synchronized (listeners) {
            // Registering under the listeners lock keeps this check and notifyAllStopped's drain
            // from missing each other.
            if (incompleteActionCount.get() == 0) {
                notifyImmediately = true;
            } else {
                listeners.add(onCompleted);
            }
        }

        if (notifyImmediately) {
            if (log.isDebug()) {
                log.debugFormat("All {0} actions were executed", this.name);
            }
            this.shutdown();
            onCompleted.run();
        }
    }

    @Deprecated
    public String getStateInfo() {
        // A snapshot of the Vector is taken, so concurrent changes don't break the iteration.
        Object[] actions = this.incompleteTasks.toArray();
        if (actions != null && actions.length > 0) {
            StringBuilder sb = new StringBuilder(1024);
            sb.append("   Incomplete tasks: ");
            sb.append(actions.length);
            sb.append("\n");
            for (Object action : actions) {
                sb.append("      ");
                sb.append(action);
                sb.append("\n");
            }
            return sb.toString();
        }
        return "";
    }

    public synchronized int purge() {
        if (this.timer != null) {
            // Returns how many cancelled tasks Timer.purge removed from the queue; after dispose
            // it returns 0.
            return timer.purge();
        }
        return 0;
    }

}
