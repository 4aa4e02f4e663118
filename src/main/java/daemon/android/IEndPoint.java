package daemon.android;

/**
 * One side of a forward, such as "tcp:5555": its type and its value.
 */
public interface IEndPoint<T, V> {
    T getType();

    V getValue();
}
