/*
 * Adds a final fifth element and its getter on top of SG4Pair, passing the first four values to
 * its constructor.
 */
package com.mivino.lang;

public class SG5Pair<E1, E2, E3, E4, E5> extends SG4Pair<E1, E2, E3, E4>
{
	protected final E5 five;
	
	public	SG5Pair(E1 one, E2 two, E3 three, E4 four, E5 five)
	{
		super(one, two, three, four);
		this.five = five;
	}
	
    public E5 getFive()
    {
        return this.five;
    }
}
