package com.mivorio.dev614087.app1011986;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that differ on each call, so PendingIntents don't replace each other. */
public final class RequestCodes {
    /**
     * The counter is atomic, so concurrent calls get different codes. The first code handed out is
     * 101.
     */
    private static final AtomicInteger last = new AtomicInteger(100);

    public static int next() {
        return last.incrementAndGet();
    }
}
