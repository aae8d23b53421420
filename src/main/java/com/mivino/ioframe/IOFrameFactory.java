/*
 * Gives callers the IOService instance to use.
 */
package com.mivino.ioframe;

public interface IOFrameFactory {

	IOService getIoService();

}
