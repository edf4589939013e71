/*
 * Tests for SchedulerImpl, which runs one-shot and periodic timer actions on a thread named after
 * the scheduler. The tests cover the delay and the thread name, cancelling a periodic action
 * through its ticket, and awaitTermination running pending shutdown-marked actions at once on the
 * caller's thread. They also check that scheduling after shutdown brings back a timer with one
 * heartbeat bean, and that an action that throws does not stop later ones.
 */
package com.seldetia.platform.commons.timer.impl;

import com.seldetia.platform.commons.timer.TimerAction;
import com.seldetia.platform.commons.timer.TimerActionTicket;
import org.junit.jupiter.api.Test;

import javax.management.ObjectName;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class SchedulerImplTest {

    /**
     * Marked with ImmidiateExecutionOnShutdown and records the thread it runs on. Its toString is
     * the text the state info shows for it.
     */
    private static class ShutdownAction implements TimerAction, ImmidiateExecutionOnShutdown {
        private final List<String> events;

        ShutdownAction(List<String> events) {
            this.events = events;
        }

        @Override
        public void onTimer() {
            events.add("action on " + Thread.currentThread().getName());
        }

        @Override
        public String toString() {
            return "shutdown-action";
        }
    }

    @Test
    void oneShotRunsOnceAfterItsDelayOnTheNamedThread() throws InterruptedException {
        SchedulerImpl scheduler = new SchedulerImpl("one-shot-timer");
        List<String> threads = new CopyOnWriteArrayList<>();
        CountDownLatch ran = new CountDownLatch(1);
        // The 95 ms lower bound checked below allows 5 ms of timer slack on the 100 ms delay.
        long start = System.nanoTime();
        scheduler.schedule(100, () -> {
            threads.add(Thread.currentThread().getName());
            ran.countDown();
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(95));
        // The extra 200 ms shows that a one-shot action does not repeat: the list keeps a single
        // entry.
        Thread.sleep(200);
        assertEquals(List.of("one-shot-timer"), threads);
        scheduler.shutdown();
    }

    @Test
    void periodicActionRepeatsUntilCancelled() throws InterruptedException {
        SchedulerImpl scheduler = new SchedulerImpl("periodic-timer");
        AtomicInteger runs = new AtomicInteger();
        CountDownLatch thrice = new CountDownLatch(3);
        // No initial delay, then a run every 20 ms.
        TimerActionTicket ticket = scheduler.schedule(0, 20, () -> {
            runs.incrementAndGet();
            thrice.countDown();
        });
        assertTrue(thrice.await(5, TimeUnit.SECONDS));
        ticket.cancel();
        // A second cancel on the same ticket must not throw.
        ticket.cancel();
        // The first sleep lets a run already in progress finish before the snapshot. The longer
        // second sleep then shows no further runs.
        Thread.sleep(50);
        int afterCancel = runs.get();
        Thread.sleep(150);
        assertEquals(afterCancel, runs.get());
        // A cancelled action leaves nothing in the state info.
        assertEquals("", scheduler.getStateInfo());
        scheduler.shutdown();
    }

    @Test
    void awaitTerminationRunsShutdownActionsAtOnceThenItsHandler() {
        SchedulerImpl scheduler = new SchedulerImpl("await-timer");
        List<String> events = new CopyOnWriteArrayList<>();
        // The 60-second delay keeps the action from firing on its own during the test.
        scheduler.schedule(60_000, new ShutdownAction(events));
        assertTrue(scheduler.getStateInfo().contains("Incomplete tasks: 1\n      shutdown-action\n"));
        // The event order shows that the action runs synchronously on the test thread, and the
        // completion handler only after it.
        scheduler.awaitTermination(() -> events.add("completed"));
        assertEquals(List.of("action on " + Thread.currentThread().getName(), "completed"), events);
        assertEquals("", scheduler.getStateInfo());
    }

    @Test
    void scheduleAfterShutdownStartsANewTimerAndHeartbeatCounter() throws Exception {
        SchedulerImpl scheduler = new SchedulerImpl("restart-timer");
        // The trailing ",*" matches any thread id, so the query counts every heartbeat bean for
        // this scheduler name.
        ObjectName counters = new ObjectName("com.seldetia.platform:type=ThreadHeartbeatCounter,name="
                + ObjectName.quote("restart-timer" + SchedulerImpl.HEARTBEAT_COUNTER_THREAD_NAME_POSTFIX) + ",*");
        for (int round = 0; round < 2; round++) {
            CountDownLatch ran = new CountDownLatch(1);
            // The first run comes after 50 ms, and the 60-second period prevents a second run
            // within the round.
            scheduler.schedule(50, 60_000, ran::countDown);
            assertTrue(ran.await(5, TimeUnit.SECONDS));
            assertEquals(1, ManagementFactory.getPlatformMBeanServer().queryNames(counters, null).size());
            scheduler.shutdown();
            // Shutdown removes the bean. The second round then checks that a new schedule call
            // starts a fresh timer and bean.
            assertEquals(0, ManagementFactory.getPlatformMBeanServer().queryNames(counters, null).size());
        }
    }

    @Test
    void throwingActionDoesNotStopTheNextOnes() throws InterruptedException {
        SchedulerImpl scheduler = new SchedulerImpl("throwing-timer");
        CountDownLatch ran = new CountDownLatch(1);
        // Fires first and throws. The action due at 50 ms must still run.
        scheduler.schedule(10, () -> {
            throw new IllegalStateException("expected in test");
        });
        scheduler.schedule(50, ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        scheduler.shutdown();
    }
}
