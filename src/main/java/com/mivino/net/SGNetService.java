/*
 * Contract of a network service: it opens listening sessions for TCP and reliable UDP, creates
 * TCP, UDP and RUDP channels, looks up and disposes sessions, starts and stops networking, and
 * runs timers. The overloads of each factory method differ only in how the local or remote address
 * is given and in whether fastProcess is passed. Events from these sessions reach the listener
 * installed with setListenter.
 */
package com.mivino.net;

import com.mivino.util.SGMultipleTimer;

import java.net.SocketAddress;

public interface SGNetService {
	/**
	 * Bounds of the event numbers accepted by setTimer and killTimer.
	 */
	int NETSERVICE_MIN_TIMER_EVENT = 0;
	int NETSERVICE_MAX_TIMER_EVENT = Integer.MAX_VALUE;
	
	SGNetSession accept(SocketAddress local);
	SGNetSession accept(String local, int port);
	SGNetSession accept(int local);
	SGNetSession accept(SocketAddress local, boolean fastProcess);
	SGNetSession accept(String local, int port, boolean fastProcess);
	SGNetSession accept(int local, boolean fastProcess);
	
	/**
	 * Takes an array because one RUDP acceptor listens on several UDP sockets at once and spreads
	 * its connections across them.
	 */
	SGNetSession acceptRudp(SocketAddress[] local);
	SGNetSession acceptRudp(String local, int port);
	SGNetSession acceptRudp(int local);
	SGNetSession acceptRudp(SocketAddress[] local, boolean fastProcess);
	SGNetSession acceptRudp(String local, int port, boolean fastProcess);
	SGNetSession acceptRudp(int local, boolean fastProcess);
	
	SGNetSession createChannel();
	SGNetSession createChannel(boolean fastProcess);
	
	SGNetSession createUdpChannel(SocketAddress local);
	SGNetSession createUdpChannel(String local, int port);
	SGNetSession createUdpChannel(int local);
	SGNetSession createUdpChannel();
	SGNetSession createUdpChannel(SocketAddress local, boolean fastProcess);
	SGNetSession createUdpChannel(String local, int port, boolean fastProcess);
	SGNetSession createUdpChannel(int local, boolean fastProcess);
	SGNetSession createUdpChannel(boolean fastProcess);
	
	SGNetSession createRudpChannel(int type);
	SGNetSession createRudpChannel(int type, int mask);
	SGNetSession createRudpChannel(int type, SocketAddress remote);
	SGNetSession createRudpChannel(int type, String host, int port);
	SGNetSession createRudpChannel(int type, boolean fastProcess);
	SGNetSession createRudpChannel(int type, int mask, boolean fastProcess);
	SGNetSession createRudpChannel(int type, SocketAddress remote, boolean fastProcess);
	SGNetSession createRudpChannel(int type, String host, int port, boolean fastProcess);
	
	SGNetSession getSession(int sessionId);
	
	/**
	 * Installs the object that receives every callback declared in SGNetServiceListenter.
	 */
	boolean setListenter(SGNetServiceListenter listenter);
    boolean dispose(SGNetSession session, boolean drop);
	boolean dispose(SGNetSession session);
	
	boolean isActive();
	
	boolean startNet(int processPriority, int receivePriority, int packageThreadCount, int checkTimeout, int checkTimeWheel);
	boolean startNet(int type, int checkTimeout, boolean fastProcess);
	boolean startNet(boolean fastProcess);
	boolean startNet();
	
	boolean stopNet();
	
	SGMultipleTimer getTimer();
	boolean setTimer(int event, int delay, Object data, boolean isStrictDelay);
	boolean killTimer(int event);
}
