package com.mivino.lang;

/**
 * Four elements, the base of SG5Pair. Nothing reads the first four, so they are not kept.
 */
public class SG4Pair<E1, E2, E3, E4>
{
	public	SG4Pair(E1 one, E2 two, E3 three, E4 four)
	{
	}
}
