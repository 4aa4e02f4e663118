package daemon.android;

import java.util.Iterator;

/**
 * Answers one request of the adb host protocol: M is the raw request, S the state, R a reply.
 */
public interface ADBPolicy<M, S, R> {
    /**
     * Replies are returned in order. An empty iterator means nothing is sent back.
     */
    Iterator<R> execute(M rawMessage, S state);
}
