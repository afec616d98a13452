/*
 * AsyncFuture.registerPromiseCallback settles one of these with the future's outcome.
 */
package io.belriza;

/**
 * Receives the outcome of an {@link AsyncFuture}: exactly one of the two is called.
 */
public interface Promise {
    void resolve(Object result);

    void reject(Throwable throwable);
}
