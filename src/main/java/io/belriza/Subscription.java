/*
 * Handed back by each of BelriZaSdk's three register methods.
 */
package io.belriza;

/**
 * Handed out for each registered listener; unsubscribe removes that listener.
 */
public interface Subscription {
    void unsubscribe();
}
