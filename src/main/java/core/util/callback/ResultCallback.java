package core.util.callback;

/**
 * Receives the result of a request.
 */
public interface ResultCallback<T> {
    void onResult(T result);
}
