/*
 * Drives the iiot_task_scheduler model against a small target model. Each target method records
 * its call in shared static state, and the tests poll that state. boot must run first: it builds
 * the host, registers Target under test_task_target and keeps the scheduler record set. Tasks run
 * off the test thread, so each test waits with waitFor or a fixed sleep before comparing the
 * recorded calls. Real-time, delayed, cyclic and monitor jobs are covered, including retries, the
 * failure callback, pre and post services, and cancellation.
 */
package com.lanrilor.iiot.apps.taskscheduler;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.SDK;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.host.Host;
import support.TestHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The jobs of iiot_task_scheduler, with a small target model. */
class TaskSchedulerJobsTest {
    /**
     * The target calls, in order. The list is synchronized because scheduler threads append to it
     * while the test thread reads and clears it.
     */
    private static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());
    /**
     * How many coming flaky calls still throw. Because of getAndDecrement, a value of 2 makes the
     * first two calls fail and lets the third pass.
     */
    private static final AtomicInteger FAILURES_LEFT = new AtomicInteger();
    /**
     * Counts tick runs apart from CALLS, so the cycle test does not depend on what other tasks
     * log.
     */
    private static final AtomicInteger TICKS = new AtomicInteger();

    private static Meta meta;
    private static RecordSet scheduler;

    /** The model the tasks run. */
    @SDK.Model(name = "test_task_target")
    public static class Target {
        /**
         * Each target method takes the RecordSet first, then the task argument if there is one.
         * echo's return value is what both the scheduler future and the job record report, so
         * argument 7 gives got 7.
         */
        public String echo(RecordSet rs, Object argument) {
            CALLS.add("echo:" + argument);
            return "got " + argument;
        }

        public String hello(RecordSet rs) {
            CALLS.add("hello");
            return "hi";
        }

        /**
         * The check reads FAILURES_LEFT before decrementing it. Set to 2, the calls see 2, 1 and
         * 0, so only the third call returns normally.
         */
        public void flaky(RecordSet rs, Object argument) {
            CALLS.add("flaky:" + argument);
            if (FAILURES_LEFT.getAndDecrement() > 0) {
                throw new IllegalStateException("not yet");
            }
        }

        public void onFailed(RecordSet rs) {
            CALLS.add("onFailed");
        }

        public void pre(RecordSet rs) {
            CALLS.add("pre");
        }

        public void post(RecordSet rs) {
            CALLS.add("post");
        }

        public void tick(RecordSet rs) {
            TICKS.incrementAndGet();
        }
    }

    @BeforeAll
    static void boot() {
        meta = TestHost.meta();
        // The model must be registered before any scheduler call names test_task_target.
        Host.register(Target.class);
        scheduler = meta.get("iiot_task_scheduler");
    }

    /**
     * Fetches the first iiot_task_info record with this name. The tests read a job's status,
     * arguments, result and error from it.
     */
    private static RecordSet job(String name) {
        return meta.get("iiot_task_info").find(Filter.equal("name", name), 1, 0, "");
    }

    private static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times, 10 ms apart, so for about three seconds, and stops early once the
        // condition holds. The final check fails the test with the given text if the condition
        // never held.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    @Test
    void realTimeTasksCompleteRetryAndCallBack() throws Exception {
        // The future completes with the value returned by the target method.
        CompletableFuture<Object> plain = scheduler.call("realTimeTask", "test_task_target", "hello", null);
        assertEquals("hi", plain.get(5, TimeUnit.SECONDS));
        CompletableFuture<Object> withArgs = scheduler.call("realTimeTaskWithArgs", "test_task_target", "echo", null, 7);
        assertEquals("got 7", withArgs.get(5, TimeUnit.SECONDS));
        // The job record is named after the model and method joined by a dot. It keeps the status
        // and the string forms of the arguments and the result.
        RecordSet job = job("test_task_target.echo");
        assertEquals("executed", job.getStr("status"));
        assertEquals("got 7", job.getStr("return_value"));
        assertEquals("7", job.getStr("input_args"));

        CALLS.clear();
        // With 2 failures queued, the first run and the first retry fail and the second retry
        // succeeds.
        FAILURES_LEFT.set(2);
        Map<String, Object> params = new HashMap<>();
        params.put("failedRetry", true);
        params.put("failedRetryCount", 2);
        params.put("retryIntervalMillis", 20);
        params.put("failedModelName", "test_task_target");
        params.put("failedServiceName", "onFailed");
        // The first run fails at once, and its future completes exceptionally with the thrown
        // exception as the cause. The retries then go on in the background.
        CompletableFuture<Object> flaky = scheduler.call("realTimeTaskWithArgs", "test_task_target", "flaky", params, "x");
        ExecutionException failed = assertThrows(ExecutionException.class, () -> flaky.get(5, TimeUnit.SECONDS));
        assertEquals("not yet", failed.getCause().getMessage());
        assertEquals("not yet", job("test_task_target.flaky").getStr("error_msg"));
        // Four calls are expected: the failed run, the onFailed callback, then the two retries.
        // The extra 300 ms sleep checks that no further retry or callback follows.
        waitFor("two retries", () -> CALLS.size() >= 4);
        Thread.sleep(300);
        assertEquals(List.of("flaky:x", "onFailed", "flaky:x", "flaky:x"), CALLS);
        // Retries run under their own job, named retry_ followed by the model and method joined by
        // underscores. That job ends executed after the successful retry.
        assertEquals("executed", job("retry_test_task_target_flaky").getStr("status"));
    }

    @Test
    void delayedTasksRunOnceWithPreAndPostServices() throws Exception {
        CALLS.clear();
        Map<String, Object> extend = new HashMap<>();
        extend.put("pre_execute_model", "test_task_target");
        extend.put("pre_execute_service", "pre");
        extend.put("post_execute_model", "test_task_target");
        extend.put("post_execute_service", "post");
        // start lets the test check that the run waited at least the 100 ms delay.
        long start = System.currentTimeMillis();
        scheduler.call("delay", "delayed", "test_task_target", "hello", 100L, extend);
        // The call only schedules the run, so the job is still pending right after it returns.
        assertEquals("pending", job("delayed").getStr("status"));
        waitFor("the delayed run", () -> CALLS.contains("post"));
        assertTrue(System.currentTimeMillis() - start >= 100);
        // The pre service runs before the task and the post service after it.
        assertEquals(List.of("pre", "hello", "post"), CALLS);
        assertEquals("executed", job("delayed").getStr("status"));

        CALLS.clear();
        scheduler.call("delay_with_args", "delayed-args", "test_task_target", "echo", "a", 50L, new HashMap<>());
        waitFor("the delayed run with arguments", () -> CALLS.contains("echo:a"));
        // Waiting past the first run checks that a delayed task runs only once.
        Thread.sleep(200);
        assertEquals(List.of("echo:a"), CALLS);
    }

    @Test
    void cyclesRunEveryPeriodUntilCancelled() throws Exception {
        TICKS.set(0);
        // Runs tick every 30 ms under the job name cycle until the job is cancelled.
        scheduler.call("cycle", "cycle", "test_task_target", "tick", 30L, new HashMap<>());
        waitFor("three ticks", () -> TICKS.get() >= 3);
        scheduler.call("cancelTask", "cycle");
        assertEquals("cancelled", job("cycle").getStr("status"));
        // The pause lets a run that was in flight at cancel time finish before the count is taken.
        // After that, the count must not move during the next 200 ms.
        Thread.sleep(100);
        int afterCancel = TICKS.get();
        Thread.sleep(200);
        assertEquals(afterCancel, TICKS.get());

        CALLS.clear();
        scheduler.call("cycle_with_args", "cycle-args", "test_task_target", "echo", "c", 30L, new HashMap<>());
        waitFor("two runs with arguments", () -> CALLS.size() >= 2);
        scheduler.call("cancelTask", "cycle-args");
        // Every run of a cycle with arguments passes the same argument, c.
        assertTrue(CALLS.stream().allMatch("echo:c"::equals));
    }

    @Test
    void threadPoolMonitors() throws Exception {
        // Completing a task first means at least one pool thread has run before monitorThreads is
        // asked.
        scheduler.<CompletableFuture<Object>>call("realTimeTask", "test_task_target", "hello", null).get(5, TimeUnit.SECONDS);
        // The core pool reports 60 core and 80 maximum threads, and the general pool 80 and 100,
        // under the Chinese-labelled keys.
        Map<String, Object> core = scheduler.call("getCoreThreadPoolMonitor");
        assertEquals("核心线程池", core.get("name"));
        assertEquals(60, core.get("当前核心线程数"));
        assertEquals(80, core.get("当前最大线程数"));
        Map<String, Object> general = scheduler.call("getGeneralThreadPoolMonitor");
        assertEquals(80, general.get("当前核心线程数"));
        assertEquals(100, general.get("当前最大线程数"));
        // monitorThreads maps each pool thread name, all starting with iiot_thread, to a usage
        // text ending in a percent sign.
        Map<String, Object> threads = scheduler.call("monitorThreads", 10L);
        assertFalse(threads.isEmpty());
        assertTrue(threads.keySet().stream().allMatch(name -> name.startsWith("iiot_thread")));
        assertTrue(threads.values().stream().allMatch(usage -> String.valueOf(usage).endsWith("%")));
    }
}
