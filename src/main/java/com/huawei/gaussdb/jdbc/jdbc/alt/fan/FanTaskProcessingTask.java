package com.huawei.gaussdb.jdbc.jdbc.alt.fan;

import com.huawei.gaussdb.jdbc.jdbc.alt.cluster.ALTContext;
import com.huawei.gaussdb.jdbc.jdbc.alt.cluster.ALTThreadPool;
import com.huawei.gaussdb.jdbc.jdbc.alt.connection.GnsConnectionMonitor;
import com.huawei.gaussdb.jdbc.jdbc.alt.enums.FanEventType;
import com.huawei.gaussdb.jdbc.jdbc.alt.tac.TacTaskProcessingTask;
import com.huawei.gaussdb.jdbc.jdbc.alt.tac.TacTracker;
import com.huawei.gaussdb.jdbc.jdbc.alt.util.LoggerUtil;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;

import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * FanTask processing thread.
 ************************************************************************************
 * 1.All tac tasks are processed in {@link FanTaskProcessingTask}, which creates a
 * {@link TacTaskProcessingTask} and hands it to {@link ALTThreadPool}, but won't wait.
 * 2.{@link TacTracker} is used to skip tac events while a tac process is running.
 ************************************************************************************
 * 3.{@link FanTaskProcessingTask} will also process non tac FAN events, and delegate
 * {@link DBConnectionTracker} to perform db connection related activities.
 */
public class FanTaskProcessingTask implements Runnable {
    private static final Log LOGGER = Logger.getLogger(FanTaskProcessingTask.class.getName());
    private final LinkedBlockingQueue<FanTask> linkedBlockingQueue;
    private final ALTContext context;

    /**
     * Constructor.
     * @param linkedBlockingQueue A blocking queue for keeping all FAN events.
     */
    public FanTaskProcessingTask(LinkedBlockingQueue<FanTask> linkedBlockingQueue, ALTContext context) {
        this.linkedBlockingQueue = linkedBlockingQueue;
        this.context = context;
    }

    @Override
    public void run() {
        // Tasks are handled one at a time in queue order until an EXIT task arrives or the thread
        // is interrupted.
        while (true) {
            FanTask task;
            try {
                // Blocks until a task is queued.
                task = linkedBlockingQueue.take();
            }
            catch (InterruptedException e) {
                // interruption stops the fan task processing task, no log needed
                return;
            }

            // exit fan task process task if exit event received
            if (task.getFanEventType() == FanEventType.EXIT) {
                LoggerUtil.debug(LOGGER, "Exit fanTask process task.");
                return;
            }

            dealWithFanTask(task);
        }
    }

    /**
     * Deal with fan task, and decide how to process these message based on FAN event type.
     * @param task 当前的任务，本类根据任务的类型以及对应的数据决定下一个状态.
     */
    private void dealWithFanTask(FanTask task) {
        DBConnectionTracker dbConnectionTracker = context.getDBConnectionTracker();
        TacTracker tacTracker = context.getTacTracker();
        ALTThreadPool threadPool = context.getALTThreadPool();
        GnsConnectionMonitor gnsConnectionMonitor = context.getGnsConnectionMonitor();
        switch (task.getFanEventType()) {
            // tac event (except time out event)
            case TAC_SHUT_DOWN_ALL:
            case TAC_SHUT_DOWN_NODE:
            case TAC_SHUT_DOWN_DN:
            case TAC_SWITCHER_OVER: {
                String altClusterId = task.getAltClusterId();
                // The TAC task runs on the pool without being awaited, so this tracker check is
                // the only thing that stops a second TAC run for the same cluster from starting.
                if (tacTracker.isInTacProcess(altClusterId)) {
                    LoggerUtil.warn(LOGGER, "In tac process, the tac fan event will be skipped.");
                    break;
                }
                TacTaskProcessingTask tacTaskProcessingTask = new TacTaskProcessingTask(task, context);
                // Not awaited, so the queue keeps draining while the TAC task runs.
                threadPool.executeTask(tacTaskProcessingTask);
                break;
            }
            case NODE_DOWN:
                // For clusters where isAltDist is true, NODE_DOWN is ignored. For all others it is
                // handled exactly like FAN_CN_DOWN.
                if (dbConnectionTracker.isAltDist(task.getAltClusterId())) {
                    break;
                }
                // falls through
            case FAN_CN_DOWN:
                dbConnectionTracker.nodeDown(task);
                break;
            case NODE_UP:
                // Same rule as NODE_DOWN: ignored when isAltDist is true, otherwise handled like
                // FAN_CN_UP.
                if (dbConnectionTracker.isAltDist(task.getAltClusterId())) {
                    break;
                }
                // falls through
            case FAN_CN_UP:
                dbConnectionTracker.nodeUp(task);
                break;
            case TAC_TIMEOUT: {
                LoggerUtil.warn(LOGGER, "Timeout when deal with planned FanTask, "
                        + "all db connections will be removed, gns will be disconnected.");
                String altClusterId = task.getAltClusterId();
                // The tracker is updated first. Then the cluster's connection info is cleaned, and
                // only after that is GNS unregistered for the cluster.
                tacTracker.startStopTac(altClusterId);

                dbConnectionTracker.cleanAltClusterInfo(altClusterId);
                gnsConnectionMonitor.unRegister(altClusterId);
                break;
            }
            // Unknown types are logged and dropped, and the loop keeps running.
            default:
                // no idea how to process fan task message, just print a warn log
                LoggerUtil.warn(LOGGER, "Unknown type of FanTask : " + task.getFanEventType() + ".");
                break;
        }
    }

    @Override
    public String toString() {
        return "FanTaskProcessingTask{"
                + "linkedBlockingQueueSize=" + linkedBlockingQueue.size()
                + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FanTaskProcessingTask)) return false;
        FanTaskProcessingTask that = (FanTaskProcessingTask) o;
        // Equality uses only the queue, so two tasks sharing a queue are equal even with different
        // contexts.
        return Objects.equals(linkedBlockingQueue, that.linkedBlockingQueue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(linkedBlockingQueue);
    }
}
