package com.mivino.monitor.center.videomgr;

/**
 * Where and how to reach a channel's video, as the start-stakeout response gives it: the video
 * server's address and port, the video session id (sent as the auth string) and the user and
 * password.
 */
public class VideoConnectInfo {
	private String ip;
	private int port;
	private String videoSessionId;
	private String user;
	private String pwd;

	public VideoConnectInfo(String ip, int port, String videoSessionId, String user, String pwd) {
		setVideoConnectInfo(ip, port, videoSessionId, user, pwd);
	}

	public void setVideoConnectInfo(String ip, int port, String videoSessionId, String user, String pwd) {
		this.ip = ip;
		this.port = port;
		this.videoSessionId = videoSessionId;
		this.user = user;
		this.pwd = pwd;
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
