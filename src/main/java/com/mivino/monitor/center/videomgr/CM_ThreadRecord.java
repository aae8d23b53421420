/*
 * Records one channel to MP4 in two stages on separate threads, which meet through the channel's
 * CM_VideoInfos queues. threadRecordEncode takes raw frames from queueRecorderEncode, encodes them
 * with H264Encoder and offers the results, tagged with size and key flag, to queueRecorder.
 * threadRecord drains queueRecorder and opens a file in recorderDir at the first key frame,
 * reading profile and level from an SPS when that frame starts with one. It writes that frame and
 * each later one from its start code on. Both stages sleep 1 ms when their queue is empty and run
 * until the work thread reports them stopped.
 */
package com.mivino.monitor.center.videomgr;

import android.util.Log;

import com.mivino.confcenter.videomgr.H264Encoder;
import com.mivino.mp4.Mp4Util;

public class CM_ThreadRecord {

    private String tag = "CM_ThreadRecord";
    private String updateFileName = null;

    private CM_VideoService videoService;

    private final int INVALID_H264Data = -1;


    /**
     * Returns the offset of the first H.264 start code, or -1 if there is none; at each offset 00
     * 00 00 01 is tried before 00 00 01. The scan stops before the last four bytes, so a 4-byte
     * buffer gives -1. Example: 00 00 00 01 67 gives 0.
     */
    int isValidH264Data(byte[] pBuf, int sz) {
        int pos = -1;

        if (sz < 4) { // 最小尺寸(一般情况4不应该这么短)
            return pos;
        }

        for (int i = 0; i < sz - 4; ++i) {
            if ((pBuf[i] == 0x00 && pBuf[i + 1] == 0x00 && pBuf[i + 2] == 0x00 && pBuf[i + 3] == 0x01)) {
                pos = i;
                break;
            } else if (pBuf[i + 0] == 0x00 && pBuf[i + 1] == 0x00 && pBuf[i + 2] == 0x01) {
                pos = i;
                break;
            }
        }

        return pos;
    }

    private String recorderDir = null;

    public CM_ThreadRecord(CM_VideoService videoService, String path) {
        recorderDir = path;
        this.videoService = videoService;

    }

    /**
     * Size the encoder is open with; only threadRecordEncode writes these.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    private final int mFrameInterval = 100;
    private final int mQP = 38;
    private final int mFps = 10;

    public Thread threadRecorder = null;

    /**
     * 录像编码线程
     */
    public void threadRecordEncode(Thread thread, Object oParam, long lParam) {
        CM_MultipleThread workThread = videoService.getWorkThrad();
        VideoData param = null;
        H264Encoder encoder = new H264Encoder();
        byte[] outData = null;
        long key = lParam;
        CM_VideoInfos infos = videoService.getVideoInfos(key);
        if (infos == null) {
            return;
        }
        try {
            while (!workThread.isThreadStop(thread)) {
                param = infos.queueRecorderEncode.poll();
                if (param == null || param.data == null) {
                    Thread.sleep(1);
                    continue;
                }
                byte[] data = param.data;
                if (encoder.isOpen() == false) {
                    mWidth = param.width;
                    mHeight = param.height;
                    encoder.open(mWidth, mHeight, mFrameInterval, mQP, mFps);
                    // One encoded frame goes into width * height + 100 bytes.
                    outData = new byte[mWidth * mHeight + 100];
                } else {
                    //判断是否变化
                    if (param.width != encoder.getmWidth() || param.height != encoder.getmHeight()
                            || mFrameInterval != encoder.getmFrameInterval() || mQP != encoder.getmQP()
                            || mFps != encoder.getmFps()) {
                        mWidth = param.width;
                        mHeight = param.height;
                        encoder.close();
                        encoder.open(mWidth, mHeight, mFrameInterval, mQP, mFps);
                        outData = new byte[mWidth * mHeight + 100];
                        // A size change reopens the encoder, and this continue skips the frame
                        // that showed the change.
                        continue;
                    }
                }
                boolean isKeyFrame = false;
                int len = 0;
                int ret = encoder.encode(data, outData);

                if (ret > 0) {
                    // A nonzero top byte marks a key frame and the low 24 bits give the length.
                    // Example: 0x01000ABC is a key frame of 2748 bytes.
                    if ((ret >>> 24) > 0) {
                        isKeyFrame = true;
                    } else {
                        isKeyFrame = false;
                    }
                    len = ret & 0x00FFFFFF;
                } else {
                    Log.e(tag, "encode error ret = " + ret);
                }

                // After a failed encode len is 0 and an empty frame is still queued; threadRecord
                // finds no start code in it and logs it.
                byte[] recorderData = new byte[len];
                System.arraycopy(outData, 0, recorderData, 0, len);
                VideoData waitWrite = new VideoData();
                waitWrite.data = recorderData;
                waitWrite.width = mWidth;
                waitWrite.height = mHeight;
                waitWrite.isKey = isKeyFrame;
                waitWrite.data = recorderData;
                infos.queueRecorder.offer(waitWrite);
                Thread.sleep(1);
            }


        } catch (Exception e) {
            Log.e(tag, "record encode thread exception", e);
        } finally {
            // The encoder is closed on every exit, including an exception, which ends the loop.
            if (encoder.isOpen()) {
                encoder.close();
            }
        }
    }

    /**
     * 录像线程
     */
    public void threadRecord(Thread thread, Object oParam, long lParam) {
        // Set before the loop, so stopRecordThread can end this thread.
        threadRecorder = thread;
        CM_MultipleThread workThread = videoService.getWorkThrad();

        long key = lParam;
        String filePath = (String) oParam;
        // filePath is only checked for null; the file itself is created in recorderDir.
        if (filePath == null) {
            return;
        }

        // Used when the key frame that opens the file does not begin with an SPS; values read from
        // an SPS stay for all later writes.
        short profile = 100;
        short profile_compat = 0;
        short level = 0;

        CM_VideoInfos infos = videoService.getVideoInfos(key);
        if (infos == null) {
            return;
        }
        int h264Index = 0;
        Mp4Util mp4File = new Mp4Util();
        long fileHandler = 0;
        try {
            while (!workThread.isThreadStop(thread)) {
                VideoData param = infos.queueRecorder.poll(); // 从录像Recorder缓存队列中读取数据
                if (param == null || param.data == null) {
                    Thread.sleep(1);
                    continue;
                }

                h264Index = isValidH264Data(param.data, param.data.length);
                if (INVALID_H264Data != h264Index) {
                    fileHandler = mp4File.getFileHandler(param.width, param.height);
                    // A zero handle leads to a new file being created; until then each frame with
                    // a start code reaches this check.
                    if (fileHandler == 0) {
                        if (!param.isKey) {
                            // Frames before the first key frame are dropped, and this path skips
                            // the 1 ms sleep.
                            continue; // 略过没有关键帧前的视频数据
                        }
                        byte[] realH264Data = new byte[param.data.length - h264Index - 1];
                        System.arraycopy(param.data, h264Index, realH264Data, 0, realH264Data.length);
                        BitStream bitStream = new BitStream(realH264Data, realH264Data.length);
                        // GetBits(32) skips four bytes, the length of a 00 00 00 01 start code;
                        // the next 1 and 2 bits are skipped to reach the 5-bit unit type.
                        bitStream.GetBits(32);
                        bitStream.GetBits(1);
                        bitStream.GetBits(2);
                        int nal_unit_type = bitStream.GetBits(5);    /* Unit type */
                        if (nal_unit_type == 7) { // SPS
                            // After the NAL header, profile, constraint flags and level are the
                            // first three bytes of an SPS.
                            profile = (short) bitStream.GetBits(8);    /* Sequence parameter set profile idc */
                            bitStream.GetBits(8);    /* Sequence parameter set constraint flags */
                            level = (short) bitStream.GetBits(8);    /* Sequence parameter set level idc*/
                        }

                        fileHandler = mp4File.createMp4File(recorderDir);
                        // A negative handle ends the thread; the finally block still closes the
                        // MP4 object.
                        if (fileHandler < 0) {
                            Log.e(tag, "open file failed error code = " + fileHandler, new RuntimeException());
                            return;
                        }
                        updateFileName = mp4File.getFilePath(fileHandler);
                    }


                    // The key frame that opened the file falls through and is written here too,
                    // from its start code to the end.
                    int realLen = param.data.length - h264Index;
                    byte[] realH264Data = new byte[realLen];
                    System.arraycopy(param.data, h264Index, realH264Data, 0, realLen);
                    mp4File.writeDataToMp4File(fileHandler, 90000, 10, param.width, param.height, profile, profile_compat, level, realH264Data, realLen);
                } else {
                    Log.e(tag, "is inValid H264 Data! bufer is:");
                }
                Thread.sleep(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mp4File.closeMp4File();
        }
    }
}
