/*
 * Tests for SingleThreadInvoker, which runs submitted tasks one after another on a daemon worker
 * thread, and for DefaultInvoker. Most tests use runAndGetThread to capture the worker and to wait
 * until every earlier task has run. The tests cover task order and thread naming, the bounded
 * queue's rejection counting, how release and unused stop the worker, the static awaitTermination
 * handler and the live-invoker count. The last test checks the JMX heartbeat bean that is
 * registered for each running worker. The live count and the termination handler are static, so
 * they also reflect invokers made in other tests.
 */
package com.seldetia.platform.commons.threading;

import org.junit.jupiter.api.Test;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

class SingleThreadInvokerTest {

    /**
     * Submits a marker task and waits up to 5 seconds for it to run. Tasks run in submission
     * order, so on return every earlier task has also run, and the captured thread is the
     * invoker's worker.
     */
    private static Thread runAndGetThread(SingleThreadInvoker invoker) throws InterruptedException {
        AtomicReference<Thread> thread = new AtomicReference<>();
        CountDownLatch ran = new CountDownLatch(1);
        invoker.invoke(() -> {
            thread.set(Thread.currentThread());
            ran.countDown();
        });
        // A timeout fails the test here rather than returning a null thread to the caller.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        return thread.get();
    }

    @Test
    void tasksRunInOrderOnTheInvokersDaemonThread() throws InterruptedException {
        SingleThreadInvoker invoker = new SingleThreadInvoker("order");
        List<Integer> order = new CopyOnWriteArrayList<>();
        for (int i = 1; i <= 3; i++) {
            // The lambda needs an effectively final copy of the loop counter.
            int n = i;
            invoker.invoke(() -> order.add(n));
        }
        // The marker runs after the three numbered tasks, so the order list is complete once this
        // returns.
        Thread thread = runAndGetThread(invoker);
        invoker.dispose();
        assertEquals(List.of(1, 2, 3), order);
        assertTrue(thread.isDaemon());
        // The worker's name is a fixed prefix followed by the name given to the constructor.
        assertEquals("com.seldetia.PCT.invoker.order", thread.getName());
    }

    @Test
    void fullBoundedQueueCountsARejection() throws InterruptedException {
        // The second argument bounds the queue. With the first task blocked, the next invoke takes
        // the only slot and the one after it is refused.
        SingleThreadInvoker invoker = new SingleThreadInvoker("bounded", 1);
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch go = new CountDownLatch(1);
        invoker.invoke(() -> {
            started.countDown();
            try {
                go.await();
            } catch (InterruptedException ignored) {
            }
        });
        // Waiting for the task to start ensures it has left the queue, so the queue is empty
        // before the next two invokes.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        invoker.invoke(() -> { });
        invoker.invoke(() -> { });
        assertEquals(1, invoker.getQueueSize());
        // Three invoke calls give 2 counted invokes and 1 rejection.
        assertEquals(2, invoker.getInvokesCount());
        assertEquals(1, invoker.getInvokesRejected());
        // Unblocks the running task before dispose so the worker can finish it.
        go.countDown();
        invoker.dispose();
        // A disposed invoker refuses new work with IllegalStateException rather than restarting.
        assertThrows(IllegalStateException.class, () -> invoker.invoke(() -> { }));
    }

    @Test
    void releasedInvokerStopsWhenDrainedAndRestartsOnInvoke() throws InterruptedException {
        SingleThreadInvoker invoker = new SingleThreadInvoker("released");
        Thread first = runAndGetThread(invoker);
        // Release lets the worker end once its queue is drained. A later invoke starts a new
        // thread.
        invoker.release();
        first.join(5000);
        assertFalse(first.isAlive());
        Thread second = runAndGetThread(invoker);
        assertNotSame(first, second);
        // No second release call is made, yet the restarted worker also stops after draining.
        second.join(5000);
        assertFalse(second.isAlive());
    }

    @Test
    void unusedInvokerStopsAfterIdleDelayOnceItsHandlerAgrees() throws InterruptedException {
        SingleThreadInvoker plain = new SingleThreadInvoker("idle");
        Thread plainThread = runAndGetThread(plain);
        // With no idle handler, unused alone lets the worker stop after the idle delay. The join
        // caps the wait at 5 seconds.
        plain.unused();
        plainThread.join(5000);
        assertFalse(plainThread.isAlive());

        AtomicInteger asked = new AtomicInteger();
        // The handler agrees only on its third call, so the worker survives two refusals. The
        // final count of exactly 3 shows the handler is not asked again after it agrees.
        SingleThreadInvoker handled = new SingleThreadInvoker("handled", name -> asked.incrementAndGet() == 3);
        Thread handledThread = runAndGetThread(handled);
        handled.unused();
        handledThread.join(5000);
        assertFalse(handledThread.isAlive());
        assertEquals(3, asked.get());
    }

    @Test
    void awaitTerminationCallsItsHandlerOnceAllInvokersStopped() throws InterruptedException {
        SingleThreadInvoker invoker = new SingleThreadInvoker("await");
        Thread thread = runAndGetThread(invoker);
        AtomicInteger calls = new AtomicInteger();
        // The handler must not fire while the "await" invoker still has a live worker. The sleep
        // gives it time to fire wrongly.
        SingleThreadInvoker.awaitTermination(calls::incrementAndGet);
        Thread.sleep(100);
        assertEquals(0, calls.get());
        invoker.unused();
        thread.join(5000);
        // Gives the handler time to run after the worker ends. The assert expects exactly one
        // call.
        Thread.sleep(100);
        assertEquals(1, calls.get());
    }

    @Test
    void collectedInvokerLeavesCountAndStateInfo() throws InterruptedException {
        // The count is static and includes invokers from other tests, so only the change from this
        // baseline is checked.
        int before = SingleThreadInvoker.getLiveInvokerCount();
        SingleThreadInvoker invoker = new SingleThreadInvoker("gcme");
        // This invoker never receives a task, which checks that one without a worker thread is
        // also dropped from the count.
        SingleThreadInvoker neverRun = new SingleThreadInvoker("neverRun");
        runAndGetThread(invoker);
        assertTrue(SingleThreadInvoker.getStateInfo().contains("gcme"));
        assertEquals(before + 2, SingleThreadInvoker.getLiveInvokerCount());
        // Clearing both references lets them be collected. The loop below gives up after 100
        // rounds of GC and a 100 ms sleep, about 10 seconds.
        invoker = null;
        neverRun = null;
        for (int i = 0; i < 100 && SingleThreadInvoker.getLiveInvokerCount() != before; i++) {
            System.gc();
            Thread.sleep(100);
        }
        assertEquals(before, SingleThreadInvoker.getLiveInvokerCount());
        assertFalse(SingleThreadInvoker.getStateInfo().contains("gcme"));
        assertFalse(SingleThreadInvoker.getStateInfo().contains("neverRun"));
    }

    @Test
    void defaultInvokerRunsTasks() throws InterruptedException {
        // The count is 2 so that both the new instance and the singleton must run their task.
        CountDownLatch ran = new CountDownLatch(2);
        new DefaultInvoker("test").invoke(ran::countDown);
        DefaultInvoker.getSingletonInstance().invoke(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    void runningThreadIsWatchedOverJmx() throws Exception {
        SingleThreadInvoker invoker = new SingleThreadInvoker("watched");
        Thread thread = runAndGetThread(invoker);
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // The bean name combines the quoted invoker label with the worker's thread id.
        ObjectName name = new ObjectName("com.seldetia.platform:type=ThreadHeartbeatCounter,name="
                + ObjectName.quote("SingleThreadInvoker('watched')") + ",id=" + thread.getId());
        long count = (Long) server.getAttribute(name, "HeartbeatCount");
        // Over 1.2 seconds the worker's heartbeat count is expected to grow.
        Thread.sleep(1200);
        assertTrue((Long) server.getAttribute(name, "HeartbeatCount") > count);
        assertEquals(Boolean.TRUE, server.getAttribute(name, "Responding"));
        invoker.release();
        thread.join(5000);
        // The bean is gone once the released worker has ended.
        assertFalse(server.isRegistered(name));
    }
}
