/*
 * Callback for a click on a text span, receiving only an int position.
 */
package com.bribenor.kindergarten.circle.spannable;

public interface ISpanClick {
	void onClick(int position);
}
