package com.gartalix.tiledispatch.enums;

/**
 * Cut task state: waiting, processing, then error or success.
 */
public enum CUT_TASK_STATE {
    waiting,      //待运行
    processing,   //正在处理
    error,        //报错
    success       //裁剪完成
}
