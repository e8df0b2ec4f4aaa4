/*
 * How a task group handles errors: ignore and continue, or stop.
 */
package com.gartalix.tiledispatch.enums;

public enum TASKGROUP_ERROR_POLICY {
    ignore,   // 忽略错误，继续执行
    shutdown; //任何错误直接停止此任务组
}
