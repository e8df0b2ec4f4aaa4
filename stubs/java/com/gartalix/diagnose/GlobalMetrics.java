// Stand-in for the maker's diagnose module (com.gartalix.diagnose): process-wide task counters.
package com.gartalix.diagnose;

import java.util.concurrent.atomic.AtomicLong;

public class GlobalMetrics {
    public static final GlobalMetrics Current = new GlobalMetrics();

    private final AtomicLong nTaskStartCalled = new AtomicLong();
    private final AtomicLong nTaskCancelCalled = new AtomicLong();
    private final AtomicLong nTaskPoolRebuilt = new AtomicLong();

    public AtomicLong getnTaskStartCalled() {
        return nTaskStartCalled;
    }

    public AtomicLong getnTaskCancelCalled() {
        return nTaskCancelCalled;
    }

    public AtomicLong getnTaskPoolRebuilt() {
        return nTaskPoolRebuilt;
    }
}
