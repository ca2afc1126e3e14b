package com.shiji.core.sensor.query.builder;

import java.util.Map;

/**
 * A key and a value, as the total and the rows of a table query.
 */
public class EntryImpl<K, V> implements Map.Entry<K, V> {
    private K key;
    private V value;

    @Override
    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    @Override
    public V getValue() {
        return value;
    }

    @Override
    public V setValue(V value) {
        V old = this.value;
        this.value = value;
        return old;
    }
}
