// Stand-in for the engine's performance counters: named counters of references, kept in memory.
package com.callerio.jeb.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Perflog {
    private static final Map<String, Counter> counters = new LinkedHashMap<>();

    /**
     * A counter of references: how many times each reference was counted.
     */
    public static class Counter {
        private final Map<String, Long> refs = new LinkedHashMap<>();

        void count(String ref, long n) {
            refs.merge(ref, n, Long::sum);
        }

        public String formatTopReferences(int max) {
            List<Map.Entry<String, Long>> list = new ArrayList<>(refs.entrySet());
            list.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
            return format(list.subList(0, Math.min(max, list.size())));
        }

        public String formatAllReferences() {
            return format(refs.entrySet());
        }

        private static String format(Collection<Map.Entry<String, Long>> entries) {
            StringBuilder sb = new StringBuilder();
            for(Map.Entry<String, Long> e : entries) {
                sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
            }
            return sb.toString();
        }
    }

    /**
     * Counts a reference under a named counter; the global counters count it under that name.
     */
    public static synchronized void count(String name, String ref) {
        counters.computeIfAbsent(name, k -> new Counter()).count(ref, 1);
    }

    public static synchronized boolean isEmpty() {
        return counters.isEmpty();
    }

    public static synchronized List<String> getCounterNames() {
        return new ArrayList<>(counters.keySet());
    }

    public static synchronized Counter getFineGrainedCounter(String name) {
        return counters.get(name);
    }

    /** Each counter's name, with the count of all its references. */
    public static synchronized Counter getGlobalCounters() {
        Counter global = new Counter();
        counters.forEach((name, c) -> c.refs.values().forEach(n -> global.count(name, n)));
        return global;
    }

    public static synchronized void reset() {
        counters.clear();
    }
}
