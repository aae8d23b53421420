/*
 * Wraps one object so it can be compared and hashed through the wrapper. hashCode is the wrapped
 * object's hash. equals treats two wrappers as equal when their wrapped objects' hash codes match,
 * rather than calling equals on those objects.
 */
package com.mivino.net.p2p.structs;

public class SGUnion<Cls> {
	protected final Cls this_cls;
	
	public Cls getClassHandle() {
		return this_cls;
	}	
	
	public SGUnion(Cls cls) {
		this_cls = cls;	
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SGUnion<?>) {			
			@SuppressWarnings("unchecked") 
			SGUnion<Object> other = (SGUnion<Object>)obj;
			
			// other.hashCode() is the other wrapper's wrapped-object hash, so two distinct objects
			// with equal hash codes make equal unions.
			return (this_cls.hashCode() == ((Object) other).hashCode());  
		}
		
		return false;
	}
	
	public int hashCode() {
		return ((Object) this_cls).hashCode();
	}
}
