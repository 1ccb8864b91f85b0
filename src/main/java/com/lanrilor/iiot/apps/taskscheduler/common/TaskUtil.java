package com.lanrilor.iiot.apps.taskscheduler.common;

import io.netty.util.Timeout;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 任务调度工具
 */
public class TaskUtil {

    /**
     * 任务记录ID -> 时间轮上待执行的任务，由时间轮线程和线程池线程写入
     */
    public static final Map<String, Timeout> taskMap = new ConcurrentHashMap<>();
}
