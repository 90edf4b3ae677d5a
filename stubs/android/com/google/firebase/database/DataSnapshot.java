// Stand-in for Firebase's com.google.firebase.database.DataSnapshot (part of the stand-in that
// talks to the replacement server in stubs/server). An immutable copy of the data at a location.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value; // plain value: null, String, Boolean, Long, Double, Map, List

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public String getKey() {
        return ref.getKey();
    }

    public boolean exists() {
        return value != null;
    }

    /** Map (String keys), List, Long, Double, String, Boolean or null; a fresh copy each call. */
    public Object getValue() {
        return Mapper.copy(value);
    }

    /** The value converted to the given class (a bean is filled from a Map). */
    public <T> T getValue(Class<T> valueType) {
        return Mapper.convert(value, valueType);
    }

    public DataSnapshot child(String path) {
        Object v = value;
        for (String seg : DatabaseReference.normalize(path).split("/")) {
            if (seg.isEmpty()) continue;
            v = childValue(v, seg);
        }
        return new DataSnapshot(ref.child(path), v);
    }

    /** The direct children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        for (Map.Entry<String, Object> e : Repo.children(value).entrySet()) {
            out.add(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
        }
        return out;
    }

    static Object childValue(Object v, String key) {
        if (v instanceof Map) return ((Map<?, ?>) v).get(key);
        if (v instanceof List) {
            try {
                int i = Integer.parseInt(key);
                List<?> l = (List<?>) v;
                return i >= 0 && i < l.size() ? l.get(i) : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + value + " }";
    }
}
