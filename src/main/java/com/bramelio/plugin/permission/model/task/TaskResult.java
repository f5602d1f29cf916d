package com.bramelio.plugin.permission.model.task;

/**
 * 任务结果
 */
public class TaskResult {
}
