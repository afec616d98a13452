/*
 * Stores listener objects under increasing integer ids and hands each stored object to a
 * caller-supplied Listener during notification. Each addListener call returns a Subscription that
 * removes its own entry.
 */
package io.belriza;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListenerRegistry {
    public interface Listener {
        void onItem(Object o);
    }

    /**
     * Ids start at 1 and are never reused, so a stale Subscription cannot remove a newer listener.
     */
    public int nextListenerId = 1;
    public final Map<Integer, Object> listeners = new HashMap<>();

    private void removeListener(int listenerId) {
        synchronized (this) {
            listeners.remove(listenerId);
        }
    }

    public synchronized Subscription addListener(Object listener) {
        final int id = nextListenerId;
        nextListenerId++;
        listeners.put(id, listener);
        // Removing an id that is already gone leaves the map unchanged.
        return () -> removeListener(id);
    }

    public void notifyListeners(Listener listener) {
        List<Object> snapshot;
        // Copy under the lock so callbacks run without holding it
        synchronized (this) {
            snapshot = new ArrayList<>(listeners.values());
        }
        for (Object item : snapshot) {
            listener.onItem(item);
        }
    }
}
