/*
 * List of serializable pairs written as a length and then each pair in index order. Reading builds
 * each pair from the two stored classes and appends it.
 */
package com.mivino.lang;

import java.io.IOException;
import java.util.ArrayList;

public class SGSerializabelPairList<E1 extends SGStreamObject, E2 extends SGStreamObject> 
	extends ArrayList<SGSerializabelPair<E1, E2>> implements SGStreamObject {

	private static final long serialVersionUID = -7134287991357124846L;

	private Class<? extends SGStreamObject> e1Class = null;
	private Class<? extends SGStreamObject> e2Class = null;

	public SGSerializabelPairList(Class<? extends SGStreamObject> e1Class, Class<? extends SGStreamObject> e2Class) {
		this.e1Class = e1Class;
		this.e2Class = e2Class;
	}

	@Override
	public void serializeFrom(SGByteStream is) {
		// Unless both classes are set, nothing is read, so the stream position does not move.
		if (this.e1Class == null || this.e2Class == null) {
			return;
		}
		try {
			int count = is.readLength();
			for (int index = 0; index < count; index++) {
				try {
					// When a class cannot be instantiated, the stack trace is printed and that
					// element is neither read from the stream nor added.
					SGSerializabelPair<E1, E2> pair = new SGSerializabelPair<E1, E2>(
							(Class<? extends SGStreamObject>) e1Class,
							(Class<? extends SGStreamObject>) e2Class);
					is.readStreamObject(pair);
					// Appends, so entries already in the list are kept.
					this.add(pair);
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	@Override
	public void serializeTo(SGByteStream os) {
		int count = size();
		os.writeLength(count);
		for (int index = 0; index < count; index++) {
			SGSerializabelPair<E1, E2> temp = get(index);
			os.writeStreamObject((SGStreamObject) temp);
		}
	}

}
