/*
 * Runs other models' services for callers, either at once on a worker pool or later through a
 * shared hashed wheel timer, and records each run's status and timing in an iiot_task_info job
 * record. Real-time calls go through realTimeTaskBase, which returns a CompletableFuture. Delayed
 * and periodic calls go through executeTask, whose timer expirations hand the work to a pool,
 * where doTask performs it. A failed run can call a failure callback and, when retry is enabled,
 * is scheduled again as a delayed task whose wait doubles each time. Pool sizes come from system
 * configuration in the constructor, and missing entries are created with defaults. The timer, both
 * pools and the rejection counters are static, so each construction replaces the timer and pools
 * for every instance.
 */
package com.lanrilor.iiot.apps.taskscheduler.model.main;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.lanrilor.iiot.apps.taskscheduler.common.TaskSchedulerConstant;
import com.lanrilor.iiot.apps.taskscheduler.common.TaskUtil;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import io.netty.util.HashedWheelTimer;
import io.netty.util.Timeout;
import io.netty.util.TimerTask;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IIOT任务调度模型
 */
@SDK.Model(name = "iiot_task_scheduler", type = SDK.Model.ModelType.Data, displayName = "任务调度模型")
public class TaskScheduler extends Model {

    static final Logger logger = LoggerFactory.getLogger(TaskScheduler.class);

    /**
     * 任务调度时间轮
     */
    static HashedWheelTimer wheel_timer = null;

    /**
     * 核心线程池的核心线程数
     */
    private static int core_corePoolSize;

    /**
     * 核心线程池的最大线程数
     */
    private static int core_maxPoolSize;

    /**
     * 普通线程池的核心线程数
     */
    private static int general_corePoolSize;

    /**
     * 普通线程池的最大线程数
     */
    private static int general_maxPoolSize;

    /**
     * 核心线程池丢弃策略统计
     */
    private static AtomicLong coreRejectedCount = new AtomicLong(0L);

    /**
     * 普通线程池丢弃策略统计
     */
    private static AtomicLong generalRejectedCount = new AtomicLong(0L);

    /**
     * 线程监视器
     */
    private static final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

    /**
     * 核心线程池
     */
    public static ThreadPoolExecutor coreThreadPool;

    /**
     * 普通线程池
     */
    public static ThreadPoolExecutor generalThreadPool;

    /**
     * 构造函数，用于初始化配置、时间轮定时器和线程池。
     */
    public TaskScheduler() {
        // 初始化配置信息
        initConfiguration();

        // 初始化时间轮定时器
        initWheelTimer();

        // 初始化线程池
        initThreadPool();
    }

    /**
     * 实时任务(基础模型)，支持参数和非参数任务。
     * @param rs 数据集。
     * @param modelName 模型名称。
     * @param serviceName 服务名称。
     * @param params 扩展参数。
     * @param hasArgs 是否包含参数。
     * @param argument 参数。
     * @return Object 返回异步执行结果。
     */
    public CompletableFuture<Object> realTimeTaskBase(RecordSet rs, String modelName, String serviceName, Map<String, Object> params, Boolean hasArgs, Object argument) {
        // Blank names throw IllegalArgumentException to the caller at once, before any future
        // exists, so these errors never arrive through the returned future.
        validateParameters(modelName, serviceName);

        // Only a jobRank of exactly Integer 1 selects the core pool. A missing key, a non-Integer
        // value such as the string "1", or any other number uses the general pool.
        int jobRank = getJobRankOrDefault(params, 2);
        // The worker thread completes this future on success or failure. The catch below completes
        // it when the pool refuses the task.
        CompletableFuture<Object> future = new CompletableFuture<>();

        Runnable task = () -> {
            // The job name joins model and service with a dot. For example, model "order" and
            // service "sync" give "order.sync". getJob receives this name together with both
            // parts.
            String jobName = String.format("%s.%s", modelName, serviceName);
            // The record is looked up on the worker thread through the caller's meta, not through
            // the separate meta that executeRealTimeTask opens for the service call.
            RecordSet jobRs = rs.getMeta().get("iiot_task_info").call("getJob", jobName, modelName, serviceName);

            try {
                // The executing status and start time are written before the service runs, so an
                // observer can see a run in progress.
                HashMap<String, Object> executingMap = new HashMap<String, Object>() {{
                    put("status", "executing");
                    put("start_time", System.currentTimeMillis());
                }};
                // input_args is written only for a non-null argument. A call made with hasArgs
                // true and a null argument leaves the field untouched.
                if(null !=argument){
                    executingMap.put("input_args", argument);
                }
                jobRs.update(executingMap);

                // executeRealTimeTask handles failures of the service call and then rethrows them,
                // so the catch below records error_msg and completes the future exceptionally.
                Object result = executeRealTimeTask(rs, modelName, serviceName, params, hasArgs, argument);

                // This step is reached only when the service call returned normally. end_time is
                // taken here, so it includes the call's whole duration.
                HashMap<String, Object> executedMap = new HashMap<String, Object>() {{
                    put("end_time", System.currentTimeMillis());
                    put("status", "executed");
                }};
                // A service returning null leaves return_value as it was, rather than writing
                // null.
                if(null !=result){
                    executedMap.put("return_value", result);
                }
                jobRs.update(executedMap);

                future.complete(result); // 异步执行完成后设置结果
            } catch (Exception e) {
                // A failure still sets status to "executed". The failure is marked only by
                // error_msg, which falls back to an empty string when the exception has no
                // message.
                jobRs.update(new HashMap<String, Object>() {{
                    put("end_time", System.currentTimeMillis());
                    put("status", "executed");
                    put("error_msg", e.getMessage() == null ? "" : e.getMessage());
                }});
                // The caller sees the exception that executeRealTimeTask rethrew: the original
                // RuntimeException, or an AppException carrying only the message of a checked
                // exception.
                future.completeExceptionally(e); // 异步执行失败后设置异常
            }
        };
        // If the pool rejects the task, the rejection is counted and logged, and the returned
        // future completes exceptionally.
        try {
            submitTaskToThreadPool(jobRank, task, modelName, serviceName);
        } catch (RejectedExecutionException e) {
            future.completeExceptionally(e);
        }
        //返回可完成未来对象，以便获取异步执行结果
        return future;
    }

    /**
     * 实时任务（有参数）
     *
     * @param rs          数据集
     * @param modelName   执行的模型名称
     * @param serviceName 执行的服务名称
     * @param params      扩展参数
     *                    jobRank-线程池级别：1.使用核心线程池；其他-->使用普通线程池，默认 2
     *                    browseIds-执行时获取数据视图对象，支持字符串、字符串数组和List对象
     *                    failedModelName + failedServiceName-异常时回调的模型名称和服务名称，选填；如果不配置则不进行异常时的回调
     *                    failedRetry-异常时是否进行重试,true|false,选填，默认 false
     *                    failedRetryCount-异常时重试次数，int 。 -1-无限重试；其他整数-->指定重试次数
     *                    alreadyRetryCount-已重试次数，默认 0
     *                    retryIntervalMillis-重试间隙毫秒数,初始值 2000，最大值 32000
     * @param argument    方法的实参
     * @return Object 异步任务结果
     */
    @SDK.MethodService(name = "realTimeTaskWithArgs", description = "实时任务（有参数）")
    public CompletableFuture<Object> realTimeTaskWithArgs(RecordSet rs, String modelName, String serviceName,
                                                          Map<String, Object> params, Object argument) {
        // hasArgs is fixed to true, so the service is always called with one argument, even when
        // that argument is null.
        return realTimeTaskBase(rs, modelName, serviceName, params, true, argument);
    }

    /**
     * 执行延时任务 - 有参数
     *
     * @param rs           数据集
     * @param job_name     任务名
     * @param model_name   执行的模型
     * @param service_name 执行的服务
     * @param argument     执行参数
     * @param delay_time   延迟时间 (毫秒)
     * @param extend_args  扩展参数
     *                     1、pre_execute_model + pre_execute_service=前置执行的模型和服务，选填；pre_execute_model=执行的模型名称，pre_execute_service=执行的服务名称
     *                     2、post_execute_model + post_execute_service=后置执行的模型和服务，选填
     *                     3、jobRank=线程池级别：1.使用核心线程池；其他-->使用普通线程池，默认 2
     *                     4、failedRetry-异常时是否进行重试,true|false,选填，默认 false
     *                     5、failedRetryCount-异常时重试次数，int 。 -1-无限重试；其他整数-->指定重试次数
     */
    @SDK.MethodService(name = "delay_with_args", description = "执行延时任务(有参数)")
    public void delay_with_args(RecordSet rs, String job_name, String model_name, String service_name, Object argument, long delay_time, Map<String, Object> extend_args) {
        // Passes isCycle false, so the task fires once after delay_time milliseconds and is not
        // re-armed.
        executeTask(rs, job_name, model_name, service_name, true, argument, delay_time, extend_args, false);
    }

    /**
     * 执行周期性任务 - 有参数
     *
     * @param rs           数据集
     * @param job_name     任务名
     * @param model_name   执行的模型
     * @param service_name 执行的服务
     * @param argument     执行参数
     * @param period_time  延迟时间 (毫秒)
     * @param extend_args  扩展参数
     */
    @SDK.MethodService(name = "cycle_with_args", description = "执行周期性任务(有参数)")
    public void cycle_with_args(RecordSet rs, String job_name, String model_name, String service_name, Object argument, long period_time, Map<String, Object> extend_args) {
        // period_time is used both as the first delay and as the gap before each re-arm. The
        // re-arm happens only after a run finishes, so with a 1000 ms period and a 300 ms run,
        // consecutive starts are about 1300 ms apart.
        executeTask(rs, job_name, model_name, service_name, true, argument, period_time, extend_args, true);
    }

    /**
     * 实时任务（无参数）
     *
     * @param rs          数据集
     * @param modelName   执行的模型名称
     * @param serviceName 执行的服务名称
     * @param params      扩展参数
     *                    jobRank-线程池级别：1.使用核心线程池；其他-->使用普通线程池，默认 2
     *                    browseIds-执行时获取数据视图对象，支持字符串、字符串数组和List对象
     *                    failedModelName + failedServiceName-异常时回调的模型名称和服务名称，选填；如果不配置则不进行异常时的回调
     *                    failedRetry-异常时是否进行重试,true|false,选填，默认 false
     *                    failedRetryCount-异常时重试次数，int 。 -1-无限重试；其他整数-->指定重试次数
     *                    alreadyRetryCount-已重试次数，默认 0
     *                    retryIntervalMillis-重试间隙毫秒数，初始值 2000，最大值 32000
     * @return Object 异步任务结果
     */
    @SDK.MethodService(name = "realTimeTask", description = "实时任务(无参数)")
    public CompletableFuture<Object> realTimeTask(RecordSet rs, String modelName, String serviceName, Map<String, Object> params) {
        // hasArgs false makes the target service get called with no argument at all. This differs
        // from passing a null argument.
        return realTimeTaskBase(rs, modelName, serviceName, params, false, null);
    }

    /**
     * 执行延时任务 - 无参数
     *
     * @param rs           数据集
     * @param job_name     任务名
     * @param model_name   执行的模型
     * @param service_name 执行的服务
     * @param delay_time   延迟时间 (毫秒)
     * @param extend_args  扩展参数
     *                     1、pre_execute_model + pre_execute_service=前置执行的模型和服务，选填；pre_execute_model=执行的模型名称，pre_execute_service=执行的服务名称
     *                     2、post_execute_model + post_execute_service=后置执行的模型和服务，选填
     *                     3、jobRank=线程池级别：1.使用核心线程池；其他-->使用普通线程池，默认 2
     *                     4、failedRetry-异常时是否进行重试,true|false,选填，默认 false
     *                     5、failedRetryCount-异常时重试次数，int 。 -1-无限重试；其他整数-->指定重试次数
     */
    @SDK.MethodService(name = "delay", description = "执行延时任务(无参数)")
    public void delay(RecordSet rs, String job_name, String model_name, String service_name, long delay_time, Map<String, Object> extend_args) {
        // Same one-shot path as delay_with_args, but the target service receives no argument.
        executeTask(rs, job_name, model_name, service_name, false, null, delay_time, extend_args, false);
    }

    /**
     * 执行周期性任务 - 无参数
     *
     * @param rs           数据集
     * @param job_name     任务名
     * @param model_name   执行的模型
     * @param service_name 执行的服务
     * @param period_time  延迟时间 (毫秒)
     * @param extend_args  扩展参数更多内容见延时任务
     */
    @SDK.MethodService(name = "cycle", description = "执行周期性任务(无参数)")
    public void cycle(RecordSet rs, String job_name, String model_name, String service_name, long period_time, Map<String, Object> extend_args) {
        // Same periodic path as cycle_with_args, with the target called without arguments.
        executeTask(rs, job_name, model_name, service_name, false, null, period_time, extend_args, true);
    }

    /**
     * 获取iiot线程池级别线程的cpu使用率监控信息
     *
     * @param sleepIntervalMillis 睡眠的时间间隔，用于捕获线程cpu时间。最小值200毫秒
     * @return 线程cpu使用率信息
     */
    public Map<String, Object> monitorThreads(RecordSet rs, long sleepIntervalMillis) {
        // 如果sleepIntervalMillis小于最小值200毫秒，则将其设置为200毫秒
        if (sleepIntervalMillis < 200) {
            // A 50 ms request becomes 200 ms. Percentages below are divided by this clamped value.
            sleepIntervalMillis = 200;
        }

        // Results are keyed by thread name, so the map has one entry per iiot pool thread present
        // in both samples.
        Map<String, Object> result = new HashMap<>();

        // 获取第一次采样的线程信息
        Map<Long, Map<String, Object>> firstSample = sampleAllThreads();

        // The calling thread blocks for the whole interval. If interrupted, it prints the stack
        // trace and goes on to take the second sample.
        try {
            // 等待指定的时间间隔，用于获取更准确的cpu时间
            Thread.sleep(sleepIntervalMillis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // 获取第二次采样的线程信息
        Map<Long, Map<String, Object>> secondSample = sampleAllThreads();

        // 计算cpu使用率
        for (Map.Entry<Long, Map<String, Object>> first : firstSample.entrySet()) {
            // Only threads seen in both samples are reported. A pool thread started or ended
            // between the samples is left out.
            Long threadId = first.getKey();
            if (secondSample.containsKey(threadId)) {
                Map<String, Object> secondMap = secondSample.get(threadId);

                Map<String, Object> firstMap = first.getValue();
                // The values are autoboxed Longs from sampleAllThreads. ThreadMXBean reports -1
                // when CPU time cannot be measured for a thread.
                long firstCpuTime = (long) firstMap.get("cpuTime");
                long secondCpuTime = (long) secondMap.get("cpuTime");
                // getThreadCpuTime reports nanoseconds, so dividing by 1,000,000 gives
                // milliseconds. For example, 50,000,000 ns becomes 50.0 ms.
                double cpuTimeDiff = (secondCpuTime - firstCpuTime) / 1_000_000.0; // 转换为毫秒

                // A -1 from either sample means no usable measurement, and that thread is omitted
                // from the result.
                if (firstCpuTime != -1 && secondCpuTime != -1) {
                    // CPU milliseconds used are divided by wall milliseconds waited. For example,
                    // 50 ms over a 200 ms interval gives 25.0.
                    double cpuUsagePercentage = (cpuTimeDiff / sleepIntervalMillis) * 100;
                    String threadName = (String) firstMap.get("threadName");
                    // The value is formatted text with two decimals and a percent sign, such as
                    // "25.00%", not a number.
                    result.put(threadName, String.format("%.2f%%", cpuUsagePercentage));
                }
            }
        }

        return result;
    }

    /**
     * 获取核心线程池监控信息
     *
     * @param rs 数据集
     * @return Map<String, Object> 核心线程池的监控信息
     */
    public Map<String, Object> getCoreThreadPoolMonitor(RecordSet rs) {
        // A LinkedHashMap keeps the keys in the order they are added, so the report lists its
        // fields in that order.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", "核心线程池");

        int corePoolSize = coreThreadPool.getCorePoolSize();
        map.put("当前核心线程数", corePoolSize);
        int maximumPoolSize = coreThreadPool.getMaximumPoolSize();
        map.put("当前最大线程数", maximumPoolSize);
        int activeCount = coreThreadPool.getActiveCount();
        map.put("当前活跃线程数", activeCount);
        // This is the configured core size minus the pool's current thread count, floored at zero.
        // Core 60 with 45 threads gives 15. With 70 threads it gives 0.
        int idleThreadCount = corePoolSize - coreThreadPool.getPoolSize();
        map.put("当前空闲线程数", idleThreadCount > 0 ? idleThreadCount : 0);
        // Tasks waiting for a thread. The queue was created with a capacity of 10000, and once it
        // is full, further submissions can be rejected.
        int queueSize = coreThreadPool.getQueue().size();
        map.put("任务队列长度", queueSize);
        long completedTaskCount = coreThreadPool.getCompletedTaskCount();
        map.put("已完成任务数", completedTaskCount);
        int largestPoolSize = coreThreadPool.getLargestPoolSize();
        map.put("线程池创建以来，线程数到达过的最大数量", largestPoolSize);
        // This counter grows in submitTaskToThreadPool and in executeTask's timer rejection
        // handler, for rank-1 work. Nothing in this class resets it.
        long rejectedCount = coreRejectedCount.get();
        map.put("线程池拒绝策略触发次数", rejectedCount);

        return map;
    }

    /**
     * 获取普通线程池监控信息
     *
     * @param rs 数据集
     * @return Map<String, Object> 普通线程池的监控信息
     */
    public Map<String, Object> getGeneralThreadPoolMonitor(RecordSet rs) {
        // Builds the same report as the core version, in the same key order, but reads the general
        // pool and generalRejectedCount.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", "普通线程池");

        int corePoolSize = generalThreadPool.getCorePoolSize();
        map.put("当前核心线程数", corePoolSize);
        int maximumPoolSize = generalThreadPool.getMaximumPoolSize();
        map.put("当前最大线程数", maximumPoolSize);
        int activeCount = generalThreadPool.getActiveCount();
        map.put("当前活跃线程数", activeCount);
        // Same floor-at-zero arithmetic as the core report. With 80 core threads and 30 running,
        // it shows 50.
        int idleThreadCount = corePoolSize - generalThreadPool.getPoolSize();
        map.put("当前空闲线程数", idleThreadCount > 0 ? idleThreadCount : 0);
        int queueSize = generalThreadPool.getQueue().size();
        map.put("任务队列长度", queueSize);
        long completedTaskCount = generalThreadPool.getCompletedTaskCount();
        map.put("已完成任务数", completedTaskCount);
        int largestPoolSize = generalThreadPool.getLargestPoolSize();
        map.put("线程池创建以来，线程数到达过的最大数量", largestPoolSize);
        long rejectedCount = generalRejectedCount.get();
        map.put("线程池拒绝策略触发次数", rejectedCount);

        return map;
    }

    /**
     * 根据任务名称取消指定任务
     *
     * @param rs       数据集
     * @param job_name 任务名称
     */
    public void cancelTask(RecordSet rs, String job_name) {
        // 通过任务名获取任务记录集
        RecordSet job = rs.getMeta().get("iiot_task_info").find(Filter.equal("name", job_name), 1, 0, "");
        // 检查任务是否存在
        if (Objects.isNull(job) || !job.any()) {
            // 警告：未找到指定任务，取消结束
            logger.warn(String.format("未找到【%s】的调度任务，取消结束", job_name));
            // A null or empty lookup only logs a warning and returns, with no exception. Otherwise
            // find is limited to one row, so only the first record with this name is asked to
            // cancel.
            return;
        }

        // 调用取消任务方法
        job.call("cancelTask");
    }

    /**
     * 延时任务/周期性任务 - 有参数/无参数
     *
     * @param rs           数据集
     * @param job_name     任务名
     * @param model_name   执行的模型
     * @param service_name 执行的服务
     * @param time         延迟时间 (毫秒)
     * @param extend_args  扩展参数
     * @param isCycle      是否为周期任务
     * @param hasArgs      是否有参数
     * @param argument     执行参数
     */
    private void executeTask(RecordSet rs, String job_name, String model_name, String service_name, Boolean hasArgs, Object argument, long time, Map<String, Object> extend_args, boolean isCycle) {
        // 验证任务名称不能为空
        if (StringUtils.isBlank(job_name)) {
            throw new IllegalArgumentException("任务名称不能为空");
        }
        // 验证模型名称不能为空
        if (StringUtils.isBlank(model_name)) {
            throw new IllegalArgumentException("执行模型名称不能为空");
        }
        // 验证服务名称不能为空
        if (StringUtils.isBlank(service_name)) {
            throw new IllegalArgumentException("执行服务名称不能为空");
        }
        // 验证时间不能小于0
        if (time < 0) {
            // Zero is allowed. The wheel then fires the task at its next tick, so with the default
            // 10 ms tick, a zero delay can still wait up to about one tick.
            throw new IllegalArgumentException("时间不能小于0");
        }

        // 根据任务名称、模型名称和服务名称获取任务记录
        RecordSet job = rs.getMeta().get("iiot_task_info").call("getJob", job_name, model_name, service_name);
        // 开始任务
        job.call("startTask");

        // 获取任务优先级
        Integer jobRank = MapUtils.getInteger(extend_args, "jobRank", 2);
        // 根据任务优先级选择执行线程池
        ThreadPoolExecutor executor = Integer.valueOf(1).equals(jobRank) ? coreThreadPool : generalThreadPool;

        // 定义时间轮任务
        TimerTask timerTask = new TimerTask() {
            // Re-arming passes `this`, so every later expiration reuses this same object, with the
            // captured job record, executor, arguments and period. A cycle keeps one pool for its
            // whole life.
            @Override
            public void run(Timeout timeout) {
                try {
                    // The timer thread only hands the work to a pool, so a slow task never holds
                    // up other timeouts on the wheel. If the pool rejects the work, it is counted
                    // and logged, and a cycle is re-armed for its next period.
                    executor.submit(() -> {
                        // Each run gets its own Meta, closed when the block ends, so doTask works
                        // in a fresh context obtained from the scheduler model of that meta.
                        try (Meta meta = rs.getMeta().createNewMeta()) {
                            // 获取数据集
                            RecordSet rs1 = meta.get("iiot_task_scheduler");
                            // 执行任务
                            doTask(rs1, job_name, model_name, service_name, hasArgs, argument, extend_args, isCycle);
                            // 是否需要重新调度任务
                            if (isCycle) {
                                // doTask catches its own exceptions, so a failed run still reaches
                                // this point and the cycle continues. The status checked here is
                                // read from the record captured at scheduling time.
                                String status = job.getStr("status");
                                if (!"cancelled".equals(status)) {
                                    // 将定时任务加入任务映射表
                                    TaskUtil.taskMap.put(job.getId(), wheel_timer.newTimeout(this, time, TimeUnit.MILLISECONDS));
                                }
                            }
                        } catch (Exception ex) {
                            // 记录异常信息
                            logger.error("时间戳执行异常，{},{},{},{},{},{},{},{},{},{},{}", job_name,model_name,service_name,hasArgs,argument,time,extend_args,isCycle,ex);
                        }
                    });
                } catch (RejectedExecutionException e) {
                    // 记录拒绝策略触发次数
                    if (Integer.valueOf(1).equals(jobRank)) {
                        // The counter is picked with the same rank test used to pick the executor,
                        // so rank-1 rejections count against the core pool.
                        coreRejectedCount.incrementAndGet();
                    } else {
                        generalRejectedCount.incrementAndGet();
                    }
                    logger.error("时间轮任务触发拒绝策略，{},{},{},{}", job_name, model_name, service_name, isCycle, e);
                    // A periodic job is re-armed for its next period even though this run was
                    // dropped. A one-shot delayed job is simply lost once the pool rejects it.
                    if (isCycle && !"cancelled".equals(job.getStr("status"))) {
                        TaskUtil.taskMap.put(job.getId(), wheel_timer.newTimeout(this, time, TimeUnit.MILLISECONDS));
                    }
                }
            }
        };
        // 将任务加入任务映射表
        TaskUtil.taskMap.put(job.getId(), wheel_timer.newTimeout(timerTask, time, TimeUnit.MILLISECONDS));
    }


    /**
     * 执行任务
     *
     * @param rs           数据集
     * @param job_name     任务名
     * @param model_name   执行的模型
     * @param service_name 执行的服务
     * @param argument     执行参数
     * @param extend_args  扩展参数
     * @param is_period    是否为周期任务
     * @param hasArgs      是否有参数
     */
    private void doTask(RecordSet rs, String job_name, String model_name, String service_name, Boolean hasArgs, Object argument, Map<String, Object> extend_args, Boolean is_period) {
        // The job is fetched again through the new meta, so the status checked next reflects any
        // cancellation made since the task was armed.
        RecordSet job = rs.getMeta().get("iiot_task_info").call("getJob", job_name, model_name, service_name);
        String status = job.getStr("status");
        if ("cancelled".equals(status)) {
            logger.info(String.format("%s任务【%s】已取消，调度结束", is_period ? "定时" : "延时", job_name));
            // A cancelled job returns before start_time is set or any service runs. For cycles,
            // whether to re-arm is decided separately in executeTask.
            return;
        }
        try {
            long startTime = System.currentTimeMillis();
            job.set("start_time", startTime);
            // 前置模型服务调用
            if (!Objects.isNull(extend_args) && extend_args.containsKey("pre_execute_model") && extend_args.containsKey("pre_execute_service")) {
                // The values are cast to String. The pre-step service is called with no arguments,
                // before the main service, whether or not the main call takes one.
                String pre_model_name = (String) extend_args.get("pre_execute_model");
                String pre_service_name = (String) extend_args.get("pre_execute_service");
                rs.getMeta().get(pre_model_name).call(pre_service_name);
            }
            // hasArgs decides whether the target gets the argument. A null argument with hasArgs
            // true is still passed as one argument.
            if(!hasArgs){
                // 无参调用
                rs.getMeta().get(model_name).call(service_name);
            }else{
                // 有参调用
                rs.getMeta().get(model_name).call(service_name,argument);
            }
            // 后置模型服务调用
            if (!Objects.isNull(extend_args) && extend_args.containsKey("post_execute_model") && extend_args.containsKey("post_execute_service")) {
                String post_model_name = (String) extend_args.get("post_execute_model");
                String post_service_name = (String) extend_args.get("post_execute_service");
                // The post-step also gets no arguments and runs only after the main call returned
                // normally.
                rs.getMeta().get(post_model_name).call(post_service_name);
            }

            // Commit happens only after the pre, main and post calls have all succeeded. An
            // exception in any of them skips the commit, and the job record is not marked
            // executed.
            rs.getMeta().commit();

            long endTime = System.currentTimeMillis();
            // The elapsed time covers the pre-step, the main call, the post-step and the commit.
            // Starting at 1000 and ending at 1450 stores 450.
            long milliseconds = endTime - startTime;
            job.update(new HashMap<String, Object>() {{
                put("end_time", endTime);
                put("last_execution_time", milliseconds);
                put("status", "executed");
            }});
            logger.debug("{}任务【{}】调度成功，模型【{}】,服务【{}】,执行总耗时{}毫秒", is_period ? "定时" : "延时", job_name, model_name, service_name, milliseconds);
            rs.getMeta().close();
        } catch (Exception ex) {
            // Only the message is logged here. The stack trace goes to standard error on the next
            // line.
            logger.error("{}任务【{}】调度失败，模型【{}】,服务【{}】,错误信息：{}", is_period ? "定时" : "延时", job_name, model_name, service_name, ex.getMessage());
            ex.printStackTrace();
            rs.getMeta().close();
            // Retry is decided from extend_args alone. A delayed or periodic task without
            // failedRetry true is not retried, and a periodic task still keeps its normal
            // schedule.
            if (shouldRetry(extend_args)) {
                // The retry runs as a separate delayed job named "retry_<model>_<service>",
                // carrying the same extend_args map, including any pre/post keys and the updated
                // retry counters.
                scheduleRetryTask(rs, model_name, service_name, extend_args, hasArgs, argument);
            }
        }
    }

    /**
     * 初始化配置信息
     */
    private void initConfiguration() {
        // The configuration model is reached through the thread's base context, since the
        // constructor has no RecordSet of its own.
        RecordSet configRs = BaseContextHandler.getMeta().get("iiot_system_configuration");

        // The run mode defaults to "SINGLE" when the engine setting is absent.
        TaskSchedulerConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");

        logger.info("任务调度服务-->当前部署方式：{}", TaskSchedulerConstant.DEPLOYMENT);
        // The match ignores case and looks for a substring, so a mode such as
        // "Distributed_Cluster" also counts as distributed.
        if (TaskSchedulerConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
            try {
                // Any failure here becomes a UserException, which aborts the constructor before
                // the timer or pools are built.
                TaskSchedulerConstant.CURRENT_SERVICE_NAME = (String) configRs.getMeta().get("ApiProxy").call("getCurServiceName");
                logger.info("当前服务名称：{}", TaskSchedulerConstant.CURRENT_SERVICE_NAME);
            } catch (Exception e) {
                throw new UserException("当前配置为分布式部署，请安装分布式适配应用apiadapt");
            }
        } else {
            // Outside distributed mode the prefix is "server", so the first key read below is
            // "server.core.corePoolSize".
            TaskSchedulerConstant.CURRENT_SERVICE_NAME = "server";
        }

        String corePoolSizeKey = TaskSchedulerConstant.CURRENT_SERVICE_NAME + ".core.corePoolSize";
        // A blank or missing value writes a new configuration record with the default, so later
        // startups read the stored value instead.
        String corePoolSizeValue = configRs.call("getByKey", corePoolSizeKey);

        if (StringUtils.isBlank(corePoolSizeValue)) {
            configRs.create(new HashMap<String, Object>() {{
                put("category", "iiot_task_scheduler");
                put("level", "20");
                put("key", corePoolSizeKey);
                put("value", 60);
                put("description", "服务" + TaskSchedulerConstant.CURRENT_SERVICE_NAME + "核心线程池的核心线程数，请根据实际情况配置");
            }});
            // 设置核心线程数
            core_corePoolSize = 60;
        } else {
            // A non-numeric stored value throws NumberFormatException out of the constructor.
            core_corePoolSize = Integer.parseInt(corePoolSizeValue);
        }

        String maxPoolSizeKey = TaskSchedulerConstant.CURRENT_SERVICE_NAME + ".core.maxPoolSize";
        String maxPoolSizeValue = configRs.call("getByKey", maxPoolSizeKey);

        if (StringUtils.isBlank(maxPoolSizeValue)) {
            configRs.create(new HashMap<String, Object>() {{
                put("category", "iiot_task_scheduler");
                put("level", "20");
                put("key", maxPoolSizeKey);
                put("value", 80);
                put("description", "服务" + TaskSchedulerConstant.CURRENT_SERVICE_NAME + "核心线程池的最大线程数，请根据实际情况配置");
            }});
            // 设置最大线程数
            core_maxPoolSize = 80;
        } else {
            core_maxPoolSize = Integer.parseInt(maxPoolSizeValue);
        }

        // 确保最大线程数不小于核心线程数
        if (core_maxPoolSize < core_corePoolSize) {
            // ThreadPoolExecutor rejects a maximum below the core size, so the maximum is raised.
            // Core 60 with a configured maximum of 40 yields 60 and 60.
            core_maxPoolSize = core_corePoolSize;
        }

        // The general pool follows the same read-or-create steps, with defaults of 80 core and 100
        // maximum threads.
        String generalCorePoolSizeKey = TaskSchedulerConstant.CURRENT_SERVICE_NAME + ".general.corePoolSize";
        String generalCorePoolSizeValue = configRs.call("getByKey", generalCorePoolSizeKey);

        if (StringUtils.isBlank(generalCorePoolSizeValue)) {
            configRs.create(new HashMap<String, Object>() {{
                put("category", "iiot_task_scheduler");
                put("level", "20");
                put("key", generalCorePoolSizeKey);
                put("value", 80);
                put("description", "服务" + TaskSchedulerConstant.CURRENT_SERVICE_NAME + "普通线程池的核心线程数，请根据实际情况配置");
            }});
            // 设置核心线程数
            general_corePoolSize = 80;
        } else {
            general_corePoolSize = Integer.parseInt(generalCorePoolSizeValue);
        }

        String generalMaxPoolSizeKey = TaskSchedulerConstant.CURRENT_SERVICE_NAME + ".general.maxPoolSize";
        String generalMaxPoolSizeValue = configRs.call("getByKey", generalMaxPoolSizeKey);
        if (StringUtils.isBlank(generalMaxPoolSizeValue)) {
            // 如果配置值为空，则创建新的配置项，并设置默认值为100
            configRs.create(new HashMap<String, Object>() {{
                put("category", "iiot_task_scheduler");
                put("level", "20");
                put("key", generalMaxPoolSizeKey);
                put("value", 100);
                put("description", "服务" + TaskSchedulerConstant.CURRENT_SERVICE_NAME + "普通线程池的最大线程数，请根据实际情况配置");
            }});
            // 设置最大线程数
            general_maxPoolSize = 100;
        } else {
            // 如果配置值不为空，则将配置值转换为整数，并设置为最大线程数
            general_maxPoolSize = Integer.parseInt(generalMaxPoolSizeValue);
        }
        // Same guard as for the core pool. General core 120 with maximum 100 gives a maximum of
        // 120.
        if (general_maxPoolSize < general_corePoolSize) {
            general_maxPoolSize = general_corePoolSize;
        }
    }

    /**
     * 初始化线程池
     */
    private void initThreadPool() {
        // 创建核心线程工厂
        ThreadFactory coreThreadFactory = new ThreadFactoryBuilder().setNameFormat("iiot_thread_core-%d").setPriority(10).setDaemon(true).build();
        // 初始化核心线程池，指定核心线程数、最大线程数、空闲线程存活时间、队列类型和线程工厂
        coreThreadPool = new ThreadPoolExecutor(core_corePoolSize, core_maxPoolSize, 60L, TimeUnit.SECONDS, new LinkedBlockingDeque<>(10000), coreThreadFactory);
        // 创建普通线程工厂
        ThreadFactory generalThreadFactory = new ThreadFactoryBuilder().setNameFormat("iiot_thread_general-%d").setPriority(7).setDaemon(true).build();
        // 初始化普通线程池，指定核心线程数、最大线程数、空闲线程存活时间、队列类型和线程工厂
        generalThreadPool = new ThreadPoolExecutor(general_corePoolSize, general_maxPoolSize, 60L, TimeUnit.SECONDS, new LinkedBlockingDeque<>(10000), generalThreadFactory);
    }

    /**
     * 初始化时间轮
     */
    private static void initWheelTimer() {
        // 默认时间轮时间间隔
        long tickDuration = 10;
        // 默认时间轮槽位数量
        int wheelSize = 20480;
        // Only NumberFormatException is caught. A bad tick value keeps the 10 ms default already
        // in place, and the wheel size is still read next.
        try {
            String duration = ConfigUtils.get("iiot_task_scheduler.wheeltimer.tickduration");
            // 如果配置了时间间隔，则使用配置的值
            if (StringUtils.isNotBlank(duration)) {
                // Zero or negative values parse successfully, and the HashedWheelTimer constructor
                // then rejects them with IllegalArgumentException.
                tickDuration = Long.parseLong(duration);
            }
            logger.info(String.format("时间轮时间间隔配置为%s毫秒", tickDuration));
        } catch (NumberFormatException ex) {
            logger.warn("时间轮时间间隔配置有误，已设置为默认值200毫秒");
        }
        try {
            // The wheel size is read independently, so a bad tick setting does not stop a valid
            // size from being used.
            String size = ConfigUtils.get("iiot_task_scheduler.wheeltimer.wheelsize");

            // 如果配置了槽位数量，则使用配置的值
            if (StringUtils.isNotBlank(size)) {
                // A non-numeric size leaves 20480 in place. A value of zero or less makes the
                // timer constructor throw.
                wheelSize = Integer.parseInt(size);
            }
            logger.info(String.format("每个时间轮的槽位数量配置为%s毫秒", wheelSize));
        } catch (NumberFormatException ex) {
            logger.warn("每个时间轮的槽位数量配置有误，已设置为默认值1024");
        }
        // 创建并启动时间轮
        wheel_timer = new HashedWheelTimer(tickDuration, TimeUnit.MILLISECONDS, wheelSize);
        // Starting now creates the timer's worker thread at construction, instead of at the first
        // newTimeout call.
        wheel_timer.start();
    }

    /**
     * 验证参数
     */
    private void validateParameters(String modelName, String serviceName) {
        // Only names are checked here. Params and argument may be null.
        if (StringUtils.isBlank(modelName)) {
            throw new IllegalArgumentException("模型名称不能为空");
        }
        if (StringUtils.isBlank(serviceName)) {
            throw new IllegalArgumentException("服务名称不能为空");
        }
    }

    /**
     * 获取任务排名或默认值
     */
    private int getJobRankOrDefault(Map<String, Object> params, int defaultValue) {
        // Only an Integer instance is accepted. A Long 1L falls back to the default and so selects
        // the general pool.
        if (!MapUtils.isEmpty(params) && params.containsKey("jobRank") && params.get("jobRank") instanceof Integer) {
            // 获取JobRank的值，并确保它在有效范围内（-1到正无穷）
            return Math.max(-1, (Integer) params.get("jobRank"));
        }
        return defaultValue;
    }

    /**
     * 执行实时任务
     */
    private Object executeRealTimeTask(RecordSet rs, String modelName, String serviceName, Map<String, Object> params, Boolean hasArgs, Object argument) {
        // 检查模型名称是否为空
        if (StringUtils.isBlank(modelName)) {
            // These checks throw AppException rather than IllegalArgumentException. A caller that
            // bypasses validateParameters gets a different exception type.
            throw new AppException("executeRealTimeTask modelName不能为空");
        }
        // 检查服务名称是否为空
        if (StringUtils.isBlank(serviceName)) {
            throw new AppException("executeRealTimeTask serviceName不能为空");
        }

        // Declared outside the try so the catch can hand it to handleTaskFailure. It stays null if
        // the meta or the model lookup fails first.
        RecordSet runRs = null;
        try (Meta meta = rs.getMeta().createNewMeta()) {
            // 获取任务调度记录
            runRs = meta.get("iiot_task_scheduler");

            List<String> browseIds = null;
            // When browseIds is absent or of an unsupported type, the service is called on the
            // model without browsing.
            Boolean useBrowse = false;
            // 检查参数中是否包含browseIds
            if (MapUtils.isNotEmpty(params) && params.containsKey("browseIds")) {
                // Three shapes are accepted: a String array, any List, or a single String wrapped
                // as a one-element list. Other types such as a Set are ignored.
                if (params.get("browseIds") instanceof String[]) {
                    // 将String[]转换为List<String>
                    browseIds = Arrays.asList((String[]) params.get("browseIds"));
                    // 设置useBrowse标志为true
                    useBrowse = true;
                } else if (params.get("browseIds") instanceof List) {
                    // 直接将params中的browseIds转换为List<String>
                    browseIds = (List<String>) params.get("browseIds");
                    // 设置useBrowse标志为true
                    useBrowse = true;
                } else if (params.get("browseIds") instanceof String) {
                    // 将String转换为List<String>
                    browseIds = Collections.singletonList((String) params.get("browseIds"));
                    // 设置useBrowse标志为true
                    useBrowse = true;
                }
            }
            // 获取执行任务的模型记录
            RecordSet modelRs = runRs.getMeta().get(modelName);
            // 如果需要浏览，则调用browse方法
            if (useBrowse) {
                // browse replaces the model RecordSet with one scoped to the given ids, so the
                // service runs against those records.
                modelRs = modelRs.browse(browseIds);
            }
            // 根据是否有参数调用服务
            if (!hasArgs) {
                // 无参调用
                return modelRs.call(serviceName);
            } else {
                // 有参调用
                return modelRs.call(serviceName, argument);
            }
        } catch (Exception e) {
            // 异常处理
            handleTaskFailure(runRs, modelName, serviceName, params, e, hasArgs, argument);
            // RuntimeExceptions are rethrown unchanged. Checked exceptions are wrapped in an
            // AppException with only their message, so their stack trace is not carried over.
            throw e instanceof RuntimeException ? (RuntimeException) e : new AppException(e.getMessage());
        }
    }


    /**
     * 处理任务失败
     */
    private void handleTaskFailure(RecordSet rs, String modelName, String serviceName, Map<String, Object> params, Exception e, Boolean hasArgs, Object argument) {
        // The exception is the final argument, so SLF4J logs its stack trace in addition to
        // filling the three placeholders.
        logger.error("任务调度-->实时任务执行失败：模型【{}】，服务【{}】，异常【{}】", modelName, serviceName, e.getMessage(), e);

        // A null params map gives null names. A non-String value under either key would fail the
        // cast here.
        String failedModelName = params == null ? null : (String) params.get("failedModelName");
        String failedServiceName = params == null ? null : (String) params.get("failedServiceName");

        // The callback runs only when both names are non-blank. It takes no arguments and gets no
        // details of the failure.
        if (StringUtils.isNotBlank(failedModelName) && StringUtils.isNotBlank(failedServiceName)) {
            performFailedCallback(rs, failedModelName, failedServiceName);
        }

        // Retry is decided independently of the callback. performFailedCallback swallows its own
        // errors, so a failing callback still lets the retry go ahead.
        if (shouldRetry(params)) {
            scheduleRetryTask(rs, modelName, serviceName, params, hasArgs, argument);
        }
    }

    /**
     * 安排重试任务
     */
    private void scheduleRetryTask(RecordSet rs, String modelName, String serviceName, Map<String, Object> params, Boolean hasArgs, Object argument) {
        // 获取当前重试次数，并加1
        int currentRetryCount = (int) params.getOrDefault("alreadyRetryCount", 0) + 1;
        // 获取当前重试间隔，如果小于32000，则加倍
        long retryIntervalMillis = ((Number) params.getOrDefault("retryIntervalMillis", 2000L)).longValue();
        // The interval doubles before use, so the default 2000 gives a first wait of 4000, then
        // 8000, 16000 and 32000, and stays at 32000 after that. A configured 20000 becomes 40000
        // once and then stays there.
        if (retryIntervalMillis < 32000) {
            retryIntervalMillis *= 2;
        }

        // 更新参数中的重试次数和重试间隔
        params.put("alreadyRetryCount", currentRetryCount);
        // The caller's params map is mutated in place, so the updated counters travel with the
        // same map into the delayed task and into later retry decisions.
        params.put("retryIntervalMillis", retryIntervalMillis);

        logger.info("任务调度-->实时任务【{}.{}】正在进行第【{}】次重试,重试间隔为【{}】毫秒", modelName, serviceName, currentRetryCount, retryIntervalMillis);

        // Model "order" and service "sync" give "retry_order_sync". A real-time retry runs through
        // the delayed-task path, so the later attempts use doTask rather than executeRealTimeTask.
        String jobName = String.format("retry_%s_%s", modelName, serviceName);

        // 根据是否有参数进行延时调用
        if (hasArgs) {
            // The retry keeps the argument and is called with arguments. The delayed path ignores
            // browseIds and never invokes failedModelName or failedServiceName again.
            delay_with_args(rs, jobName, modelName, serviceName, argument, retryIntervalMillis, params);
        } else {
            // The no-argument retry follows the same path and uses params as extend_args, so
            // jobRank in params still picks the pool.
            delay(rs, jobName, modelName, serviceName, retryIntervalMillis, params);
        }
    }


    /**
     * 判断是否应该重试
     */
    private boolean shouldRetry(Map<String, Object> params) {
        // 如果参数为空，则不重试
        if (MapUtils.isEmpty(params)) {
            // A null or empty map means no retry, since no failedRetry flag can be present.
            return false;
        }
        // The values must be a Boolean and Integers. Other types under these keys fail the cast.
        // When retry is on, the count defaults to 3.
        Boolean failedRetry = (Boolean) params.getOrDefault("failedRetry", false);
        Integer retryCount = (Integer) params.getOrDefault("failedRetryCount", 3);
        Integer alreadyRetryCount = (Integer) params.getOrDefault("alreadyRetryCount", 0);
        // 如果开启失败重试，并且重试次数小于0（无限重试）或已重试次数小于指定的重试次数，则需要重试
        return failedRetry && (retryCount < 0 || alreadyRetryCount < retryCount);
    }

    /**
     * 执行失败回调
     */
    private void performFailedCallback(RecordSet runRs, String failedModelName, String failedServiceName) {
        try {
            // 获取失败回调模型并调用失败服务
            runRs.getMeta().get(failedModelName).call(failedServiceName);
        } catch (Exception ex) {
            // 记录回调失败异常信息
            logger.error("任务调度-->实时任务失败回调执行失败，任务模型服务【{}.{}】，回调模型服务【{}.{}】", failedModelName, failedServiceName, failedModelName, failedServiceName);
        }
    }

    /**
     * 提交任务到线程池
     */
    private void submitTaskToThreadPool(int jobRank, Runnable task, String modelName, String serviceName) {
        try {
            // 根据任务等级选择合适的线程池
            ThreadPoolExecutor pool = jobRank == 1 ? coreThreadPool : generalThreadPool;
            // 执行任务
            pool.execute(task);
        } catch (RejectedExecutionException e) {
            // 根据任务等级统计拒绝策略触发次数
            if (jobRank == 1) {
                // Rejections are counted against the pool that refused the task, and the monitor
                // methods report these counts.
                coreRejectedCount.incrementAndGet();
            } else {
                generalRejectedCount.incrementAndGet();
            }
            // 记录拒绝策略触发的异常信息
            logger.error("任务调度-->实时任务触发拒绝策略：模型【{}】，服务【{}】，信息【{}】", modelName, serviceName, e);
            // Rethrowing after counting lets realTimeTaskBase complete its future exceptionally
            // instead of leaving it pending.
            throw e;
        }
    }

    /**
     * 对线程进行采样，获取线程的性能指标。
     *
     * @return Map<Long, Map < String, Object>> 一个嵌套Map，外部Map的键是线程的ID，值是一个内部Map，包含线程的CPU时间和线程名称。
     */
    private static Map<Long, Map<String, Object>> sampleAllThreads() {
        // 获取当前所有线程的信息
        ThreadInfo[] threads = threadMXBean.dumpAllThreads(true, true);
        // 初始化结果Map
        Map<Long, Map<String, Object>> result = new HashMap<>();
        // 遍历所有线程
        for (int i = 0; i < threads.length; i++) {
            // dumpAllThreads(true, true) also gathers lock details, which are not used here. Only
            // each thread's name and id are read.
            ThreadInfo thread = threads[i];
            // 只统计名称前缀为"iiot_thread"的线程
            if (!thread.getThreadName().startsWith("iiot_thread")) {
                // The prefix matches both name formats used by the pool thread factories,
                // iiot_thread_core-N and iiot_thread_general-N, and skips every other JVM thread.
                continue;
            }
            // 获取线程ID
            long threadId = thread.getThreadId();

            // The value is in nanoseconds. ThreadMXBean returns -1 when CPU time measurement is
            // unsupported or disabled, or the thread is no longer alive.
            long cpuTime = threadMXBean.getThreadCpuTime(threadId);

            // 将线程ID作为结果Map的键，CPU时间和线程名称作为值存入Map
            result.put(threadId, new HashMap<String, Object>() {{
                // Stored autoboxed as a Long, which is why monitorThreads casts it back to long
                // before subtracting.
                put("cpuTime", cpuTime);
                put("threadName", thread.getThreadName());
            }});
        }
        // 返回结果Map
        return result;
    }

}
