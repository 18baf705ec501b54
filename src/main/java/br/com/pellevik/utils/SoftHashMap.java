package br.com.pellevik.utils;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * A map whose values are softly held, so the garbage collector may drop them when memory runs
 * low. A dropped value reads as null. It is shared between threads, so every method is
 * synchronized.
 */
public class SoftHashMap<K, V> {

	private HashMap<K, SoftReference<V>> map = new HashMap<K, SoftReference<V>>();

	public synchronized V get(Object key) {
		SoftReference<V> ref = map.get(key);
		return ref == null ? null : ref.get();
	}

	public synchronized void put(K key, V value) {
		map.put(key, new SoftReference<V>(value));
	}

	public synchronized void remove(Object key) {
		map.remove(key);
	}

	public synchronized void clear() {
		map.clear();
	}
}
