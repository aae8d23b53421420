/*
 * List written as a length and then each element in order. Reading creates every element from cls
 * and appends it after the existing ones.
 */
package com.mivino.lang;

import java.io.IOException;
import java.util.ArrayList;

public class SGSerializableList<E extends SGStreamObject> extends
		ArrayList<E> implements SGStreamObject {
	
	private static final long serialVersionUID = 3563894552762726849L;
	
	private Class<?> cls = null;
	
	public SGSerializableList(Class<? extends SGStreamObject> cls) {
		this.cls = cls;
	}

	@Override
	public void serializeFrom(SGByteStream is) {
		if (this.cls == null) return ;
		try {
			int count = is.readLength();
			for (int index = 0; index < count; index++) {
				// cls needs an accessible no-argument constructor. An instantiation failure prints
				// a stack trace and ends the loop, and elements added so far stay in the list.
				E e = (E) this.cls.newInstance();
				is.readStreamObject(e);
				this.add(e);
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
		for (int index = 0; index < count; index++) {
			os.writeStreamObject((SGStreamObject) this.get(index));
		}
	}

}
