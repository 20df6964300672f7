// Stand-in for the engine's library: a map whose keys are compared by identity and held weakly.
package com.callerio.jeb.util.collect;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Keys are compared with ==; an entry goes away once its key is no longer used elsewhere. Not
 * thread-safe.
 */
public class WeakIdentityHashMap<K, V> {
    private final Map<IdentityWeakReference<K>, V> map = new HashMap<>();
    private final ReferenceQueue<K> queue = new ReferenceQueue<>();

    public V get(K key) {
        expunge();
        return map.get(new IdentityWeakReference<>(key, null));
    }

    public V put(K key, V value) {
        expunge();
        return map.put(new IdentityWeakReference<>(key, queue), value);
    }

    public V remove(K key) {
        expunge();
        return map.remove(new IdentityWeakReference<>(key, null));
    }

    public void clear() {
        map.clear();
        expunge();
    }

    private void expunge() {
        Reference<? extends K> ref;
        while((ref = queue.poll()) != null) {
            map.remove(ref);
        }
    }

    private static class IdentityWeakReference<T> extends WeakReference<T> {
        private final int hash;

        IdentityWeakReference(T referent, ReferenceQueue<T> queue) {
            super(referent, queue);
            hash = System.identityHashCode(referent);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if(this == obj) {
                return true;
            }
            if(!(obj instanceof IdentityWeakReference)) {
                return false;
            }
            Object a = get();
            // a cleared reference equals only itself
            return a != null && a == ((IdentityWeakReference<?>)obj).get();
        }
    }
}
