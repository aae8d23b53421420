/*
 * Decodes incoming ADPCM packets into 16-bit PCM and plays them on an 8 kHz mono AudioTrack from a
 * worker thread. handleAudioStream fills a concurrent queue, and the worker polls it and writes
 * each chunk to the track. The worker also records each chunk in a short history list and marks
 * entries played as the track head advances. getPlayData hands played chunks back to callers or
 * prunes them. start must run before any data arrives, because it creates the decoder, and packets
 * are dropped while the decoder is null.
 */
package com.mivino.monitor.center.audiomgr;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.mivino.monitor.center.audiomgr.CMAudioConstants.CompressType;
import com.mivino.soundadpcm.Adpcm;
import com.mivino.util.SGMultipleThread;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CMAudioPlayer extends SGMultipleThread {

	private final Queue<short[]> mQueuePlayer = new ConcurrentLinkedQueue<short[]>();
	private Adpcm adpcm = null;
	private CompressType compressType = CompressType.ADPCM;
	public Boolean m_running = false;
	/**
	 * Recently written chunks in write order, at most six, guarded by mlockerPlaylst and shared by
	 * the worker and getPlayData.
	 */
	private final LinkedList<PlayData> mlstPlayData = new LinkedList<CMAudioPlayer.PlayData>();
	private final byte[] mlockerPlaylst = new byte[0];
	private final byte[] mlocker = new byte[0];
	/**
	 * Id for the next history entry; it wraps to 0 at Long.MAX_VALUE and resets whenever the
	 * history is cleared.
	 */
	private long mId = 0;
	/**
	 * Last head position seen. A smaller reading clears the history.
	 */
	private long lastPlaybackHeadPosition = (long) 0;
	private final int AUDIO_PLAYER = 1001;
	private AudioTrack maudioTrack = null;

	public void start() {
		adpcm = new Adpcm();
		synchronized (m_running) {
			m_running = true;
		}
		beginOneThread(AUDIO_PLAYER, "audio_player_thread", null, 0);
		Log.i("AudioTest", "start player ");

	}

	public void stop() {
		try {
			synchronized (mlocker) {
				mQueuePlayer.clear();
			}
			synchronized (m_running) {
				m_running = false;
			}
			Thread.sleep(1);
			endSomeThread(AUDIO_PLAYER);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return the compressType
	 */
	public CompressType getCompressType() {
		return compressType;
	}

	/**
	 * @param compressType
	 *            the compressType to set
	 */
	public void setCompressType(CompressType compressType) {
		this.compressType = compressType;
	}

	/**
	 * Only the ADPCM path decodes. A packet whose length is not a multiple of SUB_AUDIO_COUNT is
	 * dropped. For example, len 250 gives five 50-byte slices, each decoded into one array at the
	 * running sample total.
	 */
	public void handleAudioStream(byte[] buffer, int offset, int len,
			long nFrameSeq, long nTimeStamp, short nFlag) {
		if (adpcm != null) {
			int subCount = CMAudioConstants.SUB_AUDIO_COUNT;
			if (compressType == CompressType.ADPCM) {
				if (len % subCount == 0) {
					int lenperframe = len / subCount;
					// Sized once for the whole packet, so all slices append into a single array.
					int decodeSz = adpcm.getDecodeOutSize(len, subCount);
					int total = 0;
					short[] decodeData = new short[decodeSz];		
					for (int i = 0; i < subCount; i++) {
						int getSize = adpcm.Decode(buffer, offset + i
								* lenperframe, lenperframe, decodeData, total);
						total += getSize;
					}
					synchronized (mlocker) {
						mQueuePlayer.offer(decodeData);				
					}
				}
			} else if (compressType == CompressType.GSM) {

			}
		}
	}

	/**
	 * With captime 1, removes the played entries at the front and returns null. Otherwise it
	 * removes and returns the oldest entry's PCM only if that entry is marked played. An empty
	 * history, or an unplayed first entry, gives null.
	 */
	public short[] getPlayData(long captime) {
		short[] ss = null;
		synchronized (mlockerPlaylst) {
			if (!mlstPlayData.isEmpty()) {
				if (captime == 1) {
					ListIterator<CMAudioPlayer.PlayData> iter = mlstPlayData.listIterator();
					while (iter.hasNext()) {
						CMAudioPlayer.PlayData dataItem = iter.next();
						if (!dataItem.mIsPlayed) {
							break;
						}
						iter.remove();
					}
				} else {
					CMAudioPlayer.PlayData dataItem = mlstPlayData.getFirst();
					if (dataItem.mIsPlayed) {
						CMAudioPlayer.PlayData playData = mlstPlayData
								.removeFirst();
						ss = playData.mQueuePcmData;
					}
				}
			}
		}
		return ss;
	}

	/**
	 * Callers hold mlockerPlaylst; both call sites do.
	 */
	private void clearPlaybackData() {
		mId = 0;
		lastPlaybackHeadPosition = (long) 0;
		mlstPlayData.clear();
	}

	/**
	 * Marks entries played up to the head position. For example, head 2400 gives seq 3, so ids 0,
	 * 1 and 2 are marked and id 3 stops the scan.
	 */
	private void processPlaybackData(int headposition) {
		int seq = (int) (headposition / CMAudioConstants.CAPTURE_SIZE);
		ListIterator<CMAudioPlayer.PlayData> iter = mlstPlayData.listIterator();
		while (iter.hasNext()) {
			CMAudioPlayer.PlayData dataItem = iter.next();
			if (dataItem.mId + 1 > seq) {
				break;
			}
			dataItem.mIsPlayed = true;
		}
	}

	/**
	 * Adds the shorter array into the longer one in place, clamping each sum to the 16-bit range,
	 * and returns the longer array. For example, 30000 plus 10000 gives 32767.
	 */
	private short[] mixAudio(short[] dstData, short[] srcData) {
		short[] dstData1;
		if (dstData.length >= srcData.length) {
			dstData1 = dstData;
		} else {
			dstData1 = srcData;
		}

		short[] srcData1;
		if (dstData.length >= srcData.length) {
			srcData1 = srcData;
		} else {
			srcData1 = dstData;
		}

		for (int i = 0; i < srcData1.length; i++) {
			int temp = (int) (dstData1[i] + srcData1[i]);
			if (temp > 32767) {
				temp = 32767;
			}
			if (temp < -32768) {
				temp = -32768;
			}
			dstData1[i] = (short) temp;
		}
		return dstData1;
	}

	/**
	 * One written chunk: its sequence id, write time in milliseconds, its samples, and whether the
	 * track head has passed it.
	 */
	private class PlayData {
		long mId;
		long mTime;
		short[] mQueuePcmData;
		boolean mIsPlayed;
	}

	@Override
	protected boolean isCanInterruptByEnd(int arg0) {
		return true;
	}

	@Override
	protected int threadRun(Thread thread, int threadType, Object oParam,
			long lParam) {
		if (threadType == AUDIO_PLAYER) {
			// The buffer is 1600 bytes when the minimum is smaller, or twice the minimum
			// otherwise. 1600 bytes holds 800 16-bit samples, which is 100 ms at 8 kHz.
			int audioTrackBufferSizeInBytes = AudioTrack.getMinBufferSize(
					8000/* sampleRateInHz */, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT);

			if (audioTrackBufferSizeInBytes < 1600) {
				audioTrackBufferSizeInBytes = 1600;
			} else {
				audioTrackBufferSizeInBytes = audioTrackBufferSizeInBytes * 2;
			}

			maudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					audioTrackBufferSizeInBytes, AudioTrack.MODE_STREAM);

			if (null == maudioTrack) {
				return -1;
			}

			if (maudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {

			} else {
				maudioTrack.play();
			}

			// the track is released on every way out of the loop
			try {
				while (true) {
					try {
						if (isThreadStop(thread)) {
							break;
						}

						// Returning here still runs the finally block below.
						if (!m_running) {
							return -1;
						}

						int headposition = maudioTrack
								.getPlaybackHeadPosition();
						// A forward move updates the played flags. A backward move drops the
						// history and restarts ids at 0.
						if ((headposition - lastPlaybackHeadPosition) >= 0) {
							synchronized (mlockerPlaylst) {
								processPlaybackData(headposition);
								lastPlaybackHeadPosition = headposition;
							}
						} else if ((headposition - lastPlaybackHeadPosition) < 0) {
							synchronized (mlockerPlaylst) {
								clearPlaybackData();
								lastPlaybackHeadPosition = headposition;
							}
						}

						short[] dstData = null;
						synchronized (mlocker) {
							if (mQueuePlayer.size() > 0)
								dstData = mQueuePlayer.poll();
						}

						// With nothing queued, the loop repeats at once, skipping the 1 ms sleep.
						if (dstData == null) {
							continue;
						}

						synchronized (mlockerPlaylst) {
							// Drops the oldest entry when more than five are held, which caps the
							// list at six.
							if (mlstPlayData.size() > 5) {
								mlstPlayData.poll();
							}
							PlayData pldata = new PlayData();
							if (mId == Long.MAX_VALUE)
								mId = 0;
							pldata.mId = mId;
							mId++;
							pldata.mTime = System.currentTimeMillis();
							pldata.mQueuePcmData = dstData;
							mlstPlayData.offer(pldata);
						}
						// A stream-mode write can block until the track has room, which paces the
						// loop.
						maudioTrack.write(dstData, 0, dstData.length);
						Thread.sleep(1);
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
				}
			} finally {
				// Stopping, releasing and clearing the history happen only while the track reports
				// it is playing.
				if (maudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					maudioTrack.stop();
					maudioTrack.release();
					maudioTrack = null;
					synchronized (mlockerPlaylst) {
						clearPlaybackData();
					}
				}
			}

		}
		return 0;
	}
}
