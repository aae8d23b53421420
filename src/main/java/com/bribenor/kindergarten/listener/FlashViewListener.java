/*
 * Callback interface whose one method receives the integer position of a clicked item.
 */
package com.bribenor.kindergarten.listener;

public interface FlashViewListener {

    public void onClick(int position);

}
