/*
 * Wraps a native MP4 writer loaded from the "mp4v2" library, keeping one open file at a time plus
 * a list of TrackInfo records that map a native file handle and frame size to a video track.
 * createMp4File opens a timestamped file, closes the previous one and resets the list to a single
 * record for the new handle. writeDataToMp4File then looks up or adds a track for the frame size
 * and hands H.264 data to the native writer. closeMp4File() closes every listed handle.
 */
package com.mivino.mp4;

import java.util.ArrayList;

public class Mp4Util {
	
	private long curFileHandler;
	private ArrayList<TrackInfo> trackList=new ArrayList<TrackInfo>();
	
	static {
		try{
			System.loadLibrary("mp4v2");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public Mp4Util(){
		curFileHandler=0;
	}
	
	/*视频*/
	public boolean writeDataToMp4File(long fileId, int timeScale,
			int fps, int width, int height, short profile, short profile_compat,
			short level, byte[] data, int sz){
		if(fileId<=0){
			return false;
		}
		// A track is matched by file handle and frame size. Example: for a new file 5, the record
		// has width and height 0, so the first 1280x720 frame finds no track, adds one and
		// overwrites that record with 1280x720; later frames of the same size reuse the track. A
		// switch to 640x480 adds another track and overwrites the same record again.
		long trackId=this.getTrackId(fileId, width, height);
		if(trackId==0){
			trackId=addVideoTrack(fileId,timeScale,fps,width,height,profile,profile_compat,level);
			// Updates the record created by createMp4File rather than adding one, so the list
			// holds one record per file; if no record exists for fileId, the track is still
			// written but not remembered.
			TrackInfo TemTrackInfo=getFileInfo(fileId);
			if(TemTrackInfo!=null){
				TemTrackInfo.setFileId(fileId);
				TemTrackInfo.setTrackId(trackId);
				TemTrackInfo.setTimeScale(timeScale);
				TemTrackInfo.setFps(fps);
				TemTrackInfo.setWidth(width);
				TemTrackInfo.setHeight(height);
				TemTrackInfo.setProfile(profile);
				TemTrackInfo.setProfile_compat(profile_compat);
				TemTrackInfo.setLevel(level);
			}
		}
		if(trackId>0){
			writeH264Data(fileId,trackId,data,sz);
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the last matching record's track id, or 0 when none matches, which the caller treats
	 * as no track yet.
	 */
	private long getTrackId(long fileHandler,int w,int h){
		long TrackId=0;
		for (TrackInfo trackInfo:trackList) {  
			if(trackInfo.fileId==fileHandler&&trackInfo.getWidth()==w&&trackInfo.getHeight()==h){
				TrackId=trackInfo.getTrackId();
			}
        }  
		return TrackId;
	}
	
	private TrackInfo getFileInfo(long fileHandler){
		TrackInfo fileInfo=null;
		for (TrackInfo trackInfo:trackList) {  
			if(trackInfo.fileId==fileHandler){
				fileInfo=trackInfo;
			}
        }  
		return fileInfo;
	}
	
	/**
	 * Returns the first file handle whose recorded frame size matches, or 0 if none does.
	 */
	public long getFileHandler(int w,int h){
		long FileHandler=0;
		for (TrackInfo trackInfo:trackList) {  
			if(trackInfo.getWidth()==w&&trackInfo.getHeight()==h){
				FileHandler=trackInfo.getFileId();
				break;
			}
        }  
		return FileHandler;
	}
	
	public long createMp4File(String recorderDir){
		// The timestamp is appended directly, so recorderDir must already end with a path
		// separator.
		String path=recorderDir+System.currentTimeMillis()+".mp4";
		long fileHandler=openMp4File(path);
		// On failure (handle 0 or less) the current file and track list are left untouched.
		if(fileHandler>0){
			if(curFileHandler!=0){
				closeMp4File(curFileHandler);
			}
			curFileHandler=fileHandler;
			trackList.clear();
			TrackInfo TemTrackInfo=new TrackInfo();
			TemTrackInfo.setFilePath(path);
			TemTrackInfo.setFileId(fileHandler);
			trackList.add(TemTrackInfo);
		}
		return fileHandler;
	}
	
	/**
	 * Resets the current handle but leaves trackList as is, so getFilePath still resolves the
	 * closed file's path.
	 */
	public void closeMp4File(){
		for (TrackInfo trackInfo:trackList) {  
			closeMp4File(trackInfo.fileId);
		}
		curFileHandler=0;
	}
	
	public String getFilePath(long fileHandler){
		TrackInfo fileInfo=getFileInfo(fileHandler);
		String filePath=null;
		if(fileInfo!=null){
			filePath=fileInfo.filePath;
		}
		return filePath;
	}
	
	public native long openMp4File(String filePath);
	
	public native long openMp4FileEx(String filePath,
		int timeScale,
		int videoFps,
		int videoWidth,
		int videoHeight,
		short profile,
		short profile_compat,
		short level);
	
	public native long addVideoTrack(long fileId, int timeScale,
			int fps, int width, int height, short profile, short profile_compat,
			short level);
	
	public native void writeH264Data(long fileId, long trackId, byte[] data,int sz);
	
	public native void closeMp4File(long fileId);
	
	
	class TrackInfo{
		private String filePath;
		private long fileId;
		private long trackId;
		private int timeScale;
		private int fps;
		private int width;
		private int height;
		private short profile;
		private short profile_compat;
		private short level;
		
		public String getFilePath() {
			return filePath;
		}
		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}
		public long getFileId() {
			return fileId;
		}
		public void setFileId(long fileId) {
			this.fileId = fileId;
		}		
		public long getTrackId() {
			return trackId;
		}
		public void setTrackId(long trackId) {
			this.trackId = trackId;
		}
		public int getTimeScale() {
			return timeScale;
		}
		public void setTimeScale(int timeScale) {
			this.timeScale = timeScale;
		}
		public int getFps() {
			return fps;
		}
		public void setFps(int fps) {
			this.fps = fps;
		}
		public int getWidth() {
			return width;
		}
		public void setWidth(int width) {
			this.width = width;
		}
		public int getHeight() {
			return height;
		}
		public void setHeight(int height) {
			this.height = height;
		}
		public short getProfile() {
			return profile;
		}
		public void setProfile(short profile) {
			this.profile = profile;
		}
		public short getProfile_compat() {
			return profile_compat;
		}
		public void setProfile_compat(short profile_compat) {
			this.profile_compat = profile_compat;
		}
		public short getLevel() {
			return level;
		}
		public void setLevel(short level) {
			this.level = level;
		}		
	}
}
