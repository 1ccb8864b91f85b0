package com.lanrilor.iiot.apps.taskscheduler.common;

/**
 * 任务调度常量，启动时赋值
 */
public class TaskSchedulerConstant {

    /**
     * 部署方式（engine.run.mode）
     */
    public static String DEPLOYMENT;

    /**
     * 当前服务名称，线程池配置项的前缀
     */
    public static String CURRENT_SERVICE_NAME;
}
