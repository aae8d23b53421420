/*
 * HashMap written as a count followed by key, value pairs. Reading creates each key and value from
 * the stored classes and puts them into the map.
 */
package com.mivino.lang;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SGSerializableMap<K extends SGStreamObject, V extends SGStreamObject>
		extends HashMap<K, V> implements SGStreamObject {

	private static final long serialVersionUID = 776895450261025139L;

	private Class<?> kCls = null;

	private Class<?> vCls = null;

	public SGSerializableMap(Class<? extends SGStreamObject> kCls,
			Class<? extends SGStreamObject> vCls) {
		this.kCls = kCls;
		this.vCls = vCls;
	}

	@Override
	public void serializeFrom(SGByteStream is) {
		// Unless both classes are set, nothing is read and the stream position does not move.
		if (kCls == null || vCls == null) {
			return;
		}
		try {
			int count = is.readLength();
			for (int index = 0; index < count; index++) {
				K key = (K) kCls.newInstance();
				V value = (V) vCls.newInstance();
				is.readStreamObject(key);
				is.readStreamObject(value);
				// An equal key replaces the earlier value, so the map can end up with fewer
				// entries than count; equality comes from K's equals and hashCode.
				this.put(key, value);
			}
		} catch (InstantiationException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	@Override
	public void serializeTo(SGByteStream os) {
		int count = this.size();
		os.writeLength(count);
		Set<Map.Entry<K, V>> entries = this.entrySet();
		Iterator<Map.Entry<K, V>> iter = entries.iterator();
		// Entries are written in HashMap iteration order.
		while (iter.hasNext()) {
			Map.Entry<K, V> entry = iter.next();
			K key = entry.getKey();
			V value = entry.getValue();
			os.writeStreamObject(key);
			os.writeStreamObject(value);
		}
	}

}
