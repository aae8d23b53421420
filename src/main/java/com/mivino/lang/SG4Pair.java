package com.mivino.lang;

/**
 * Four elements. The references are stored as given, so immutability is only shallow.
 */
public class SG4Pair<E1, E2, E3, E4>
{
	protected final E1 one;
	protected final E2 two;
	protected final E3 three;
	protected final E4 four;

	public	SG4Pair(E1 one, E2 two, E3 three, E4 four)
	{
		this.one = one;
		this.two = two;
		this.three = three;
		this.four = four;
	}
}
