/*
 * Service methods on the task record model: getJob finds or creates a task's record by name,
 * startTask marks records pending, and cancelTask marks them cancelled and stops their timer-wheel
 * entries through the shared TaskUtil.taskMap, keyed by record ID.
 */
package com.lanrilor.iiot.apps.taskscheduler.model.task;

import com.lanrilor.iiot.apps.taskscheduler.common.TaskUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import io.netty.util.Timeout;

import java.util.HashMap;

/**
 * 任务信息模型：每个调度任务一条记录（name、model_name、service_name、status 等）
 */
@SDK.Model(name = "iiot_task_info", type = SDK.Model.ModelType.Data, displayName = "任务信息模型")
public class TaskInfo extends Model {

    /**
     * 按任务名获取任务记录，不存在时创建
     */
    @SDK.MethodService(name = "getJob", description = "获取任务记录")
    public synchronized RecordSet getJob(RecordSet rs, String jobName, String modelName, String serviceName) {
        // Find and create run under this model object's lock, so two concurrent calls for one name
        // on it cannot both create a record. An existing record is returned unchanged, even when
        // its model_name or service_name differ from the arguments.
        RecordSet job = rs.find(Filter.equal("name", jobName), 1, 0, "");
        if (job.any()) {
            return job;
        }
        return rs.create(new HashMap<String, Object>() {{
            put("name", jobName);
            put("model_name", modelName);
            put("service_name", serviceName);
        }});
    }

    /**
     * 任务进入待执行状态
     */
    @SDK.MethodService(name = "startTask", description = "开始任务")
    public void startTask(RecordSet rs) {
        rs.set("status", "pending");
    }

    /**
     * 取消任务：标记为已取消，并取消时间轮上待执行的任务
     */
    @SDK.MethodService(name = "cancelTask", description = "取消任务")
    public void cancelTask(RecordSet rs) {
        rs.set("status", "cancelled");
        // Each entry is removed before it is cancelled, so a repeated cancel finds nothing; an ID
        // with no pending entry is only marked cancelled.
        for (String id : rs.getIds()) {
            Timeout timeout = TaskUtil.taskMap.remove(id);
            if (timeout != null) {
                timeout.cancel();
            }
        }
    }
}
