// Stand-in for the client's telemetry service: records are kept on this machine, in memory, and
// sent nowhere.
package com.callerio.jeb.client.telemetry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Telemetry {
    /**
     * One recorded event with its properties.
     */
    public static class Record {
        public final String event;
        public final Map<String, String> properties;

        Record(String event, Map<String, String> properties) {
            this.event = event;
            this.properties = properties;
        }
    }

    private final List<Record> records = new ArrayList<>();

    public void record(String event, String key, String value) {
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put(key, value);
        record(event, properties);
    }

    public synchronized void record(String event, Map<String, String> properties) {
        records.add(new Record(event, new LinkedHashMap<>(properties)));
    }

    public synchronized List<Record> getRecords() {
        return new ArrayList<>(records);
    }
}
