/*
 * An ArrayList that carries its own ReentrantLock, which callers take and release explicitly
 * through Lock, TryLock and UnLock around their list access; the inherited list methods do not
 * take the lock themselves.
 */
package com.mivino.net.p2p.rudp;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class SGLckList <E> extends ArrayList<E>{
	private Class<?> cls = null;

	private ReentrantLock mLocker = null;
	public SGLckList (Class<?> cls)
	{
		this.cls = cls;
		mLocker = new ReentrantLock();
	}

	private static final long serialVersionUID = 903378451250L;

	public void Lock(){
		mLocker.lock();
	}
	public boolean TryLock(){
		return mLocker.tryLock();
	}
	public void UnLock(){
		 mLocker.unlock();
	}
}
