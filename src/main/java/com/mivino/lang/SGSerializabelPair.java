/*
 * Pair whose two parts serialize in order, first and then second.
 */
package com.mivino.lang;

public class SGSerializabelPair<E1 extends SGStreamObject, E2 extends SGStreamObject> 
	extends SGPair<E1, E2> 
	implements SGStreamObject {

	public SGSerializabelPair() {
		super(null, null);
	}
	
	public SGSerializabelPair(Class<? extends SGStreamObject> e1Class, Class<? extends SGStreamObject> e2Class) throws InstantiationException, IllegalAccessException {
		// Each class needs an accessible no-argument constructor for newInstance.
		super((E1)e1Class.newInstance(), (E2)e2Class.newInstance());
	}

	@Override
	public void serializeFrom(SGByteStream is) {
		 // Reads into the existing objects, since the fields are final and cannot be replaced.
		 is.readStreamObject(this.first);
		 is.readStreamObject(this.second);
	}

	@Override
	public void serializeTo(SGByteStream os) {
		os.writeStreamObject(this.first);
		os.writeStreamObject(this.second);
	}

}
