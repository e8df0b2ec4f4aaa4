/*
 * Two message kinds: a state change or a log record.
 */
package com.gartalix.tiledispatch.enums;

public enum CUT_MESSAGE_TYPE {
    statechange,    //状态改变
    log             //日志记录
}
