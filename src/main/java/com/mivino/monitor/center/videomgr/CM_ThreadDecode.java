/*
 * Moves each channel's frames from videoDecoder.lstVideoDatas through the decoder into
 * queueWaitDraw on the decode thread. The render thread then takes them from queueWaitDraw to
 * videoService.onNotifyVideoData, pacing draws by the remote timestamps. The render loop anchors a
 * local clock time to a remote frame time, keeps a running average of draw time per channel, and
 * re-anchors every 50 counted draws. When undecoded plus decoded frames pass criticalFrameNum,
 * pacing stops and non-key frames at the head of the draw queue are dropped.
 * CM_MultipleThread.stop signals zeroTask and clears isRunning to end both loops.
 */
package com.mivino.monitor.center.videomgr;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One decode/render pair serving a set of channel keys. Each pass of either loop handles at most
 * one frame per channel, so channels are served in turn. Both loops hold locker while walking
 * channelKeysArrayList; the render loop walks a copy, as it lets go of locker while it paces.
 */
public class CM_ThreadDecode {
    /**
     * Once more than this many frames wait (undecoded plus decoded), videoControlEx stops sleeping
     * and calls beginLostFrame.
     */
    final int criticalFrameNum = 100; //紧急丢帧数量
    /**
     * Divisor for beginLostFrame, which drops up to total / 50 frames.
     */
    final int maxFrameNum = 50; //最大丢帧数量
    /**
     * minFrameNum and commonFrameNum bound the queue depths at which videoControl sleeps;
     * other_time is subtracted from its interval.
     */
    final int minFrameNum = 2; //最小丢帧数量
    final int commonFrameNum = 50;//期望缓存帧数
    private final long other_time = 2; //其它时间预估值

    final ReentrantLock locker = new ReentrantLock();
    final Condition zeroTask = locker.newCondition();

    private ArrayList<Long> channelKeysArrayList = new ArrayList<>();

    public boolean isRunning = false;

    private CM_VideoService videoService;

    public CM_ThreadDecode(CM_VideoService videoService) {
        this.videoService = videoService;
    }

    public void threadDecode(Thread thread, Object oParam, long lParam) {
        CM_MultipleThread workThread = videoService.getWorkThrad();
        while (!workThread.isThreadStop(thread) && isRunning) {
            locker.lock();
            try {
                if (channelKeysArrayList.size() <= 0) {
                    // await releases locker while parked; if it returns with the list still empty,
                    // the pass does nothing and the loop condition is checked again.
                    zeroTask.await();
                }
                for (Long channelKey : channelKeysArrayList) {
                    CM_VideoInfos infos = videoService.getVideoInfos(channelKey);
                    if (infos != null) {
                        VideoDecoder videoDecoder = infos.videoDecoder;
                        if (videoDecoder != null && videoDecoder.lstVideoDatas.size() > 0) {
                            VideoData vsHead;
                            // The compressed frame is removed before decoding, so a frame that
                            // fails to decode is lost.
                            vsHead = videoDecoder.lstVideoDatas.remove(0);
                            if (vsHead != null) {
                                byte[] rgbData;
                                synchronized (this) {
                                    // The output buffer holds two bytes per pixel.
                                    rgbData = new byte[videoDecoder.width * videoDecoder.height * 2];
                                }
                                boolean ok = videoDecoder.decoder.decode(vsHead.data, vsHead.data.length, rgbData, null);
                                if (ok) {
                                    VideoData decoderData = new VideoData();
                                    decoderData.data = rgbData;
                                    decoderData.width = vsHead.width;
                                    decoderData.height = vsHead.height;
                                    decoderData.time = vsHead.time;
                                    decoderData.isKey = vsHead.isKey;
                                    decoderData.datatype = vsHead.datatype;
                                    // Timestamp, key flag and type are copied from the input, so
                                    // the render loop can pace and drop by them.
                                    infos.queueWaitDraw.offer(decoderData);
                                }

                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                locker.unlock();
            }
            try {
                // Sleeping outside the lock gives the render loop a turn at locker.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void removeKey(long sk) {
        if (channelKeysArrayList.contains(sk)) {
            // sk is a long, which cannot narrow to remove(int), so the call boxes it and removes
            // by value.
            channelKeysArrayList.remove(sk);
        }
    }

    public boolean addKey(long sk) {
        boolean ret = false;
        // Duplicates are refused; the result is true only when the key was newly added.
        if (!channelKeysArrayList.contains(sk)) {
            channelKeysArrayList.add(sk);
            ret = true;
        }
        return ret;
    }

    public int getChannelKeysSize() {
        return channelKeysArrayList.size();
    }

    public void threadRander(Thread thread, Object iParam, long lParam) {
        CM_MultipleThread workThread = videoService.getWorkThrad();
        while (!workThread.isThreadStop(thread) && isRunning) {
            locker.lock();
            try {
                if (channelKeysArrayList.size() <= 0) {
                    zeroTask.await();
                }
                for (Long channelKey : new ArrayList<>(channelKeysArrayList)) {
                    CM_VideoInfos cmVideoInfos = videoService.getVideoInfos(channelKey);
                    if (cmVideoInfos != null) {
                        VideoDecoder vDecoder = cmVideoInfos.videoDecoder;
                        if (vDecoder != null && cmVideoInfos.queueWaitDraw.size() > 0) {
                            VideoData vdWaitData = cmVideoInfos.queueWaitDraw.poll();

                            // After a reset, the first frame with a nonzero time is drawn at once
                            // and becomes the new anchor. Its local draw time and remote time are
                            // stored and the flag is cleared, with no pacing and no update to the
                            // draw-time average.
                            if (cmVideoInfos.timescaleResetFlag && vdWaitData.time != 0) {
                                long a_time = System.currentTimeMillis();
                                videoService.onNotifyVideoData(cmVideoInfos.channel_key, vdWaitData);
                                cmVideoInfos.firstFrameLocalTime = a_time;
                                cmVideoInfos.firstFrameRemoteTime = vdWaitData.time;
                                cmVideoInfos.timescaleResetFlag = false;
                                continue;
                            }

                            // May release locker while it sleeps.
                            videoControlEx(cmVideoInfos, vdWaitData.time);
                            long a_time = System.currentTimeMillis();
                            videoService.onNotifyVideoData(cmVideoInfos.channel_key, vdWaitData);
                            //计算回执时间
                            if (cmVideoInfos.averageDrawTime == 0) {
                                // A draw shorter than 1 ms leaves the average at 0, so this branch
                                // runs again next time.
                                cmVideoInfos.averageDrawTime = System.currentTimeMillis() - a_time;
                                cmVideoInfos.drawFrameCount++;
                            } else {
                                long lastDrawTime = System.currentTimeMillis() - a_time;
                                // averageDrawTime * drawFrameCount + lastDrawTime would pass
                                // Long.MAX_VALUE once drawFrameCount reaches this; the count is
                                // then set to 1000 and the average kept. Otherwise the mean
                                // updates in integer arithmetic: an average of 4 over 3 frames
                                // plus an 8 ms draw gives (12 + 8) / 4 = 5.
                                long averageMax = (Long.MAX_VALUE - lastDrawTime) / cmVideoInfos.averageDrawTime;
                                if (cmVideoInfos.drawFrameCount >= averageMax) {
                                    cmVideoInfos.drawFrameCount = 1000;
                                } else {
                                    cmVideoInfos.averageDrawTime = (cmVideoInfos.averageDrawTime * cmVideoInfos.drawFrameCount + lastDrawTime) / (cmVideoInfos.drawFrameCount + 1);
                                    cmVideoInfos.drawFrameCount++;
                                }

                            }

                            //每循环50次重新要求一次时间戳
                            if (!cmVideoInfos.timescaleResetFlag && cmVideoInfos.drawFrameCount % 50 == 0) {
                                // The flag is raised at every multiple of 50, including the reset
                                // value 1000, so the next frame with a nonzero time re-anchors the
                                // clock.
                                cmVideoInfos.timescaleResetFlag = true;
                            }

                        }
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                locker.unlock();
            }
            try {
                // sleep(0) only yields, after the lock has been released.
                Thread.sleep(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void videoControlEx(CM_VideoInfos infos, long time) {
        List<VideoData> lstVideoDatas = infos.videoDecoder.lstVideoDatas;
        Queue<VideoData> queueWaitDraw = infos.queueWaitDraw;

        int totalWaitDataSize = lstVideoDatas.size() + queueWaitDraw.size();
        if (totalWaitDataSize <= 0) {
            try {
                Thread.sleep(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {

            // Pacing uses the frame waiting next (head of queueWaitDraw, else head of
            // lstVideoDatas), not the frame about to be drawn.
            VideoData fData = queueWaitDraw.peek();
            if (fData == null) {
                fData = lstVideoDatas.get(0);
            }

            if (fData != null && fData.index != 0xffff) {
                long currentTime = System.currentTimeMillis();
                long localInterval = currentTime - infos.firstFrameLocalTime;
                long remoteInterval = fData.time - infos.firstFrameRemoteTime;
                // Remote time elapsed since the anchor, minus the average draw time, minus local
                // time elapsed, clamped to 0..125 ms. Example: anchored at local 1000 and remote
                // 5000, now 1040, next frame at 5100, average draw 10: sleep 100 - 10 - 40 = 50
                // ms.
                long sleepTime = remoteInterval - infos.averageDrawTime - localInterval;
                if (sleepTime < 0) {
                    sleepTime = 0;
                } else if (sleepTime > 0x7D) {
                    sleepTime = 0x7D;
                }

                if (totalWaitDataSize > criticalFrameNum) {
                    sleepTime = 0;
                    beginLostFrame(queueWaitDraw, totalWaitDataSize);
                }
                // locker is let go while pacing, so the decode thread and channel changes go on.
                locker.unlock();
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // Taken again in finally, so the unlock in threadRander's own finally stays
                    // balanced.
                    locker.lock();
                }
            }
        }


    }

    /**
     * Paces by queue depth. Above criticalFrameNum it does not sleep and drops frames. From
     * minFrameNum + 1 to commonFrameNum it sleeps the timestamp gap less draw_time and other_time,
     * capped at 125 - draw_time. Every other depth, including empty, sleeps 0. It returns without
     * sleeping when the next frame's index is 0xFFFF.
     */
    private void videoControl(long cur_time, long draw_time, List<VideoData> lstVideoDatas, Queue<VideoData> queueWaitDraw) {
        long sleepTime = 0L;
        long interval = 0x7D;

        int totalWaitDataSize = lstVideoDatas.size() + queueWaitDraw.size();
        if (totalWaitDataSize > 0) {
            VideoData fData = queueWaitDraw.peek();
            if (fData == null) {
                fData = lstVideoDatas.get(0);
            }

            if (fData == null || fData.index == 0xFFFF) {
                return;
            }

            if (fData != null) {
                interval = (fData.time - cur_time) - draw_time - other_time;
                if (interval <= 0) {
                    interval = 0;
                }
            }

            if (totalWaitDataSize > criticalFrameNum) {
                sleepTime = 0L;
                beginLostFrame(queueWaitDraw, totalWaitDataSize);
            } else if (totalWaitDataSize <= commonFrameNum && totalWaitDataSize > minFrameNum) {
                sleepTime = interval;

                if (sleepTime > 0x7D - draw_time)
                    sleepTime = 0x7D - draw_time;
            } else if (totalWaitDataSize < minFrameNum) {
                sleepTime = 0;
            } else {
                sleepTime = 0;
            }
        }

        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    private boolean writeRawData = true;

    public void beginLostFrame(Queue<VideoData> queueWaitDraw, int total) {
        int size = total;
        if (size == 0) {
            return;
        }
        // Example: a total of 130 allows up to 2 drops; a total under 50 drops nothing. Only
        // queueWaitDraw is trimmed, although total also counts undecoded frames.
        int tem = size / maxFrameNum;
        if (tem == 0) {
            return;
        }
        // Takes frames from the head and stops at the first key frame, so that key frame and every
        // frame behind it stay. The bound is re-read after each poll while i grows, so a queue of
        // 2 with 2 to drop loses only 1.
        for (int i = 0; i < queueWaitDraw.size(); i++) {

            if (tem > 0 && !queueWaitDraw.peek().isKey) {
                if (tem > 0) {
                    tem--;
                    queueWaitDraw.poll();
                }
            } else {
                break;
            }
        }
    }
}
