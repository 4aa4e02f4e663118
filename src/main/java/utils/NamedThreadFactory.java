/*
 * Thread factory producing daemon threads named from a fixed prefix and a counter.
 */
package utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Daemon threads named after the prefix and a running number.
 */
public class NamedThreadFactory implements ThreadFactory {
    private final String namePrefix;
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        // Numbering starts at 1: with prefix "rdb-" the names are "rdb-1", then "rdb-2". The
        // AtomicInteger keeps numbers unique across calling threads.
        Thread t = new Thread(r, namePrefix + count.incrementAndGet());
        // Daemon threads do not keep the JVM running once other threads end.
        t.setDaemon(true);
        return t;
    }
}
