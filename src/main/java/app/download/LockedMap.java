/*
 * Wraps a LinkedHashMap behind a read-write lock so several threads can share it. Lookups and
 * copies take the read lock and may run together, while put, remove, removeFirstEntry and clear
 * take the write lock. Iteration follows insertion order, which removeFirstEntry relies on to take
 * the oldest key. The list-returning methods copy under the lock, so callers can iterate the
 * result without holding it.
 */
package app.download;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LockedMap<K, V> {
    public final LinkedHashMap<K, V> map;
    public final ReadWriteLock lock;

    public LockedMap() {
        map = new LinkedHashMap<K, V>();
        lock = new ReentrantReadWriteLock();
    }

    public List<V> values() {
        Lock l = lock.readLock();
        try {
            l.lock();
            return new ArrayList<V>(map.values());
        } finally {
            l.unlock();
        }
    }

    public List<K> keys() {
        Lock l = lock.readLock();
        try {
            l.lock();
            return new ArrayList<K>(map.keySet());
        } finally {
            l.unlock();
        }
    }

    /**
     * Replacing an existing key keeps that key's original place in the order.
     */
    public void put(K key, V value) {
        Lock l = lock.writeLock();

        try {
            l.lock();
            map.put(key, value);
        } finally {
            l.unlock();
        }
    }

    public V get(K key) {
        Lock l = lock.readLock();
        try {
            l.lock();
            return map.get(key);
        } finally {
            l.unlock();
        }
    }

    public int size() {
        Lock l = lock.readLock();
        try {
            l.lock();
            return map.size();
        } finally {
            l.unlock();
        }
    }

    /**
     * The visitor runs while the read lock is held, so it must not call put, remove or clear on
     * this map. A ReentrantReadWriteLock cannot upgrade a held read lock to the write lock, so the
     * thread would block. isStopped is checked before each value.
     */
    public void forEach(ValueVisitor<V> visitor) {
        Lock l = lock.readLock();
        try {
            l.lock();
            for (V value : map.values()) {
                if (visitor.isStopped()) return;
                visitor.visit(value);
            }
        } finally {
            l.unlock();
        }
    }

    public V remove(K key) {
        Lock l = lock.writeLock();
        try {
            l.lock();
            return map.remove(key);
        } finally {
            l.unlock();
        }
    }

    /**
     * Returns null when the map is empty; otherwise removes and returns the entry inserted
     * earliest.
     */
    public Map.Entry<K, V> removeFirstEntry() {
        Lock l = lock.writeLock();
        try {
            l.lock();
            Iterator<Map.Entry<K, V>> iterator = map.entrySet().iterator();
            if (!iterator.hasNext()) return null;
            Map.Entry<K, V> entry = iterator.next();
            iterator.remove();
            return entry;
        } finally {
            l.unlock();
        }
    }

    public boolean containsKey(K key) {
        Lock l = lock.readLock();
        try {
            l.lock();
            return map.containsKey(key);
        } finally {
            l.unlock();
        }
    }

    public void clear() {
        Lock l = lock.writeLock();
        try {
            l.lock();
            map.clear();
        } finally {
            l.unlock();
        }
    }

    public List<Map.Entry<K, V>> entryList() {
        Lock l = lock.readLock();
        try {
            l.lock();
            return new ArrayList<Map.Entry<K, V>>(map.entrySet());
        } finally {
            l.unlock();
        }
    }

    /**
     * Callback for forEach; because isStopped defaults to false, every value is visited unless an
     * implementation overrides it.
     */
    public interface ValueVisitor<V> {
        void visit(V value);

        default boolean isStopped() {
            return false;
        }
    }
}
