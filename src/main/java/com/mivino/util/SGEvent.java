/*
 * A wait/notify signal: one thread blocks in waitTimeout until another calls setEvent or the
 * timeout passes. The volatile isWait flag tells setEvent whether a waiter is parked, and a second
 * waiter returns at once while one is already waiting.
 */
package com.mivino.util;

public class SGEvent {
	private volatile boolean isWait = false;

	public SGEvent() {
	}

	/**
	 * 等待
	 */
	public void waitTimeout() {
		if (!isWait) {
			synchronized (this) {
				try {
					isWait = true;
					this.wait();
					isWait = false;
				} catch (InterruptedException e) {
					isWait = false;
					// Restores the interrupt flag so the caller can still see that the wait was
					// cut short.
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * 等待
	 * 
	 * @param timeout
	 *            超时时间
	 */
	public void waitTimeout(long timeout) {
		if (!isWait) {
			synchronized (this) {
				try {
					isWait = true;
					this.wait(timeout);
					isWait = false;
				} catch (InterruptedException e) {
					isWait = false;
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * 设置等待(信号).
	 */
	public void setEvent() {
		if (isWait) {
			synchronized (this) {
				this.notify();
				isWait = false;
			}
		}
	}
}
