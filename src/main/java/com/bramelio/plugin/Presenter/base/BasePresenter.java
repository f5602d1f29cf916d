/*
 * Contract by which a presenter is handed a finished TaskResult.
 */
package com.bramelio.plugin.Presenter.base;

import com.bramelio.plugin.permission.model.task.TaskResult;

/**
 * 接收任务结果的Presenter
 */
public interface BasePresenter {

    void onTaskResult(TaskResult result);
}
