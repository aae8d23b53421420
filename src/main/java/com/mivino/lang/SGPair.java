/*
 * Holds two values of independent types; the references are fixed at construction.
 */
package com.mivino.lang;

public class SGPair<E1 extends Object, E2 extends Object> {
	
	protected final E1 first;
	protected final E2 second;
	
	public SGPair(E1 v1, E2 v2) {
		first = v1;
		second = v2;
	}

	public E1 getFirst() {
		return first;
	}

	public E2 getSecond() {
		return second;
	}
	
}
