/*
 * Walks through the commons library in one main method: options with a plain and a branch value,
 * console logging, a GEnum subclass, a single-thread invoker, a scheduler with one-shot and
 * periodic actions, call-stack text and jar version rows. Each step prints a heading and then its
 * results. The threaded steps block on CountDownLatch objects, so the main thread moves on, and
 * releases the invoker or scheduler, only after the background work it waits for has run.
 */
import com.seldetia.platform.commons.GEnum;
import com.seldetia.platform.commons.PsdkCustomization;
import com.seldetia.platform.commons.PsdkCustomization.PsdkOption;
import com.seldetia.platform.commons.log.Log;
import com.seldetia.platform.commons.threading.SingleThreadInvoker;
import com.seldetia.platform.commons.timer.TimerActionTicket;
import com.seldetia.platform.commons.timer.impl.SchedulerImpl;
import com.seldetia.platform.commons.util.CallstackUtils;
import com.seldetia.platform.commons.util.PsdkVersionInfo;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Goes once through the jobs of the commons library. Run from the project root after the build:
 * java -cp target/commons-1.0.0.jar examples/CommonsExample.java
 */
public class CommonsExample {

    /**
     * Items pass their own class to the GEnum constructor, and the static valueOf and enumSize
     * lookups below are keyed on that class.
     */
    public static final class Color extends GEnum {
        public static final Color RED = new Color(1, "Red");
        public static final Color GREEN = new Color(2, "Green");

        private Color(int ordinal, String name) {
            super(ordinal, name, Color.class);
        }
    }

    public static void main(String[] args) throws Exception {
        System.out.println("== Options");
        PsdkCustomization.setOption(PsdkOption.WebMediaProtocolTargetXmlVersion, "1.0");
        // The three-argument setter stores a value for the "chat" branch beside the plain one. The
        // branch read below, with a null default, gets 2.0, while the plain read gives 1.0.
        PsdkCustomization.setOption(PsdkOption.WebMediaProtocolTargetXmlVersion, "chat", "2.0");
        System.out.println("plain: " + PsdkCustomization.getOption(PsdkOption.WebMediaProtocolTargetXmlVersion));
        System.out.println("branch chat: " + PsdkCustomization.getOption(PsdkOption.WebMediaProtocolTargetXmlVersion, "chat", null));
        System.out.println(PsdkCustomization.toStringDump());

        System.out.println("== Logging to the console");
        // Set before any logger exists, because the console backend reads this level when it
        // creates a logger.
        PsdkCustomization.setOption(PsdkOption.PsdkLoggerConsoleLevel, "info");
        Log.setLoggerFactory(Log.LOG_FACTORY_CONSOLE);
        Log.getLogger("example").infoFormat("formatted: {0} and {1}", "one", 2);

        System.out.println("== GEnum");
        System.out.println("by name \"GREEN\": " + GEnum.valueOf(Color.class, "GREEN").ordinal());
        System.out.println("by ordinal 1: " + GEnum.valueOf(Color.class, 1));
        System.out.println("items: " + GEnum.enumSize(Color.class));

        System.out.println("== SingleThreadInvoker");
        SingleThreadInvoker invoker = new SingleThreadInvoker("example");
        CountDownLatch tasks = new CountDownLatch(2);
        // Each of the two tasks counts the latch down once, so await returns only after both have
        // run on the invoker's thread, and release follows.
        for (int i = 1; i <= 2; i++) {
            final int n = i;
            invoker.invoke(() -> {
                System.out.println("task " + n + " on " + Thread.currentThread().getName());
                tasks.countDown();
            });
        }
        tasks.await();
        invoker.release();

        System.out.println("== SchedulerImpl");
        SchedulerImpl scheduler = new SchedulerImpl("example-timer");
        CountDownLatch ticks = new CountDownLatch(3);
        AtomicInteger tickCount = new AtomicInteger();
        scheduler.schedule(30, () -> System.out.println("one-shot on " + Thread.currentThread().getName()));
        // The first tick comes after 10 ms and then one every 20 ms, so the third tick, which
        // opens the latch, comes at about 50 ms. Cancel then stops further ticks.
        TimerActionTicket periodic = scheduler.schedule(10, 20, () -> {
            System.out.println("periodic tick " + tickCount.incrementAndGet());
            ticks.countDown();
        });
        ticks.await();
        periodic.cancel();
        CountDownLatch done = new CountDownLatch(1);
        scheduler.awaitTermination(done::countDown);
        done.await();
        System.out.println("scheduler terminated");

        System.out.println("== Call stack");
        System.out.print(CallstackUtils.getCallstackInfo(new IllegalStateException("example", new RuntimeException("cause"))));

        System.out.println("== Versions");
        for (String[] row : PsdkVersionInfo.getJarsVersions()) {
            System.out.println(Arrays.toString(row));
        }
        for (String[] row : PsdkVersionInfo.get3rdPartiesJarsVersions()) {
            System.out.println(Arrays.toString(row));
        }
    }
}
