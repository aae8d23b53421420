package com.mivino.monitor.center.videomgr;

/**
 * Where and how to reach a channel's video, as the start-stakeout response gives it: the video
 * server's address and port and the video session id (sent as the auth string). The user and
 * password it is given are not needed.
 */
public class VideoConnectInfo {
	private String ip;
	private int port;
	private String videoSessionId;

	public VideoConnectInfo(String ip, int port, String videoSessionId, String user, String pwd) {
		setVideoConnectInfo(ip, port, videoSessionId, user, pwd);
	}

	public void setVideoConnectInfo(String ip, int port, String videoSessionId, String user, String pwd) {
		this.ip = ip;
		this.port = port;
		this.videoSessionId = videoSessionId;
	}

	public String getAuthString() {
		return videoSessionId;
	}

	public String getAddrString() {
		return ip;
	}

	public int getPort() {
		return port;
	}
}
