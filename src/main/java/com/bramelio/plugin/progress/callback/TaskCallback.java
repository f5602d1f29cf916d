/*
 * One-method listener handed a TaskResult, so a lambda can implement it.
 */
package com.bramelio.plugin.progress.callback;

import com.bramelio.plugin.permission.model.task.TaskResult;

/**
 * 任务完成回调
 */
public interface TaskCallback {

    void onResult(TaskResult result);
}
