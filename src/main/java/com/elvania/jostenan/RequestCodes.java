package com.elvania.jostenan;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that are distinct within the process, so pending intents keep their own extras.
 */
public final class RequestCodes {
    /**
     * The first code handed out is 101; the atomic increment keeps codes distinct across threads.
     */
    private static final AtomicInteger LAST = new AtomicInteger(100);

    private RequestCodes() {
    }

    /** @return a request code that no earlier call returned */
    static int next() {
        return LAST.incrementAndGet();
    }
}
