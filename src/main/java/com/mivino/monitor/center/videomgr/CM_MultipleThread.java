/*
 * Runs decode, render and record workers on threads supplied by SGMultipleThread. start creates
 * decoder objects and begins one decode thread and one render thread for each. threadRun routes
 * every thread by its method id to the matching worker loop. Decoders are found by list index and
 * recorders by the channel key passed as lParam, so each object is registered before its thread is
 * begun. stop wakes and halts the decoders, ends all threads and forgets every worker.
 */
package com.mivino.monitor.center.videomgr;

import com.mivino.util.SGMultipleThread;

import java.util.ArrayList;
import java.util.HashMap;

public class CM_MultipleThread extends SGMultipleThread {
    private final static int THREAD_RANDER = 101;
    private final static int THREAD_DECODE = 102;
    private final static int THREAD_RECORD_ENCODE = 103;
    private final static int THREAD_RECORD = 104;

    private ArrayList<CM_ThreadDecode> decodeThreadList = new ArrayList<>();
    /**
     * threadRun looks recorders up here by channel key; a key missing from the map makes the
     * record thread return at once.
     */
    private final HashMap<Long, CM_ThreadRecord> recordThreads = new HashMap<Long, CM_ThreadRecord>();
    private CM_VideoService videoService;

    public CM_MultipleThread(CM_VideoService cmVideoService) {
        super();
        videoService = cmVideoService;
    }


    public CM_MultipleThread() {
        super();
    }

    protected String tag = "CM_MultipleThread";

    public void startRecordThread(long sk, String path) {
        CM_ThreadRecord recordEncodeThread = new CM_ThreadRecord(videoService, path);
        // Registered before the thread begins, because threadRun fetches it by sk; a repeated sk
        // replaces the earlier entry. path goes to the recorder as its directory and to the thread
        // as oParam.
        recordThreads.put(sk, recordEncodeThread);
        beginOneThread(THREAD_RECORD, "THREAD_RECORD", path, sk);
    }


    public void stopRecordThread(long sk) {
        CM_ThreadRecord recordThread = recordThreads.get(sk);
        if (recordThread != null) {
            // threadRecorder is filled in by threadRecord once the record thread runs.
            endOneThread(recordThread.threadRecorder);
            recordThreads.remove(sk);
        }
    }


    public void start(int threadNum) {
        for (int i = 0; i < threadNum; ++i) {
            CM_ThreadDecode decode = new CM_ThreadDecode(videoService);
            decode.isRunning = true;
            // Stored at index i before its thread begins, because threadRun reads
            // decodeThreadList.get(lParam).
            decodeThreadList.add(i, decode);
            beginOneThread(THREAD_DECODE, "THREAD_DECODE", null, i);
        }

        int size = decodeThreadList.size();
        for (int i = 0; i < size; i++) {
            CM_ThreadDecode decodeThread = decodeThreadList.get(i);
            // The render thread receives the decoder object itself as oParam, not an index.
            beginOneThread(THREAD_RANDER, "THREAD_RANDER", decodeThread, i);
        }
    }

    public void stop() {
        //终止解码线程
        for (CM_ThreadDecode threadDecode : decodeThreadList) {
            threadDecode.locker.lock();
            try {
                // Done under the decoder's lock, so a thread parked on zeroTask can only resume
                // after isRunning is false, and then it leaves its loop.
                threadDecode.zeroTask.signalAll();
                threadDecode.isRunning = false;
            } catch (Exception e) {
            } finally {
                threadDecode.locker.unlock();
            }
        }

        try {
            Thread.sleep(1);
        } catch (Exception e) {
        }

        endAllThread();
        decodeThreadList.clear();
        recordThreads.clear();
    }

    @Override
    protected int threadRun(Thread thread, int methodIndex, Object oParam, long lParam) {
        switch (methodIndex) {
            case THREAD_DECODE: {
                int index = (int) lParam;
                CM_ThreadDecode decodeThread = decodeThreadList.get(index);
                decodeThread.threadDecode(thread, oParam, lParam);
            }
            break;
            case THREAD_RECORD: {
                long key = lParam;
                CM_ThreadRecord recordThread = recordThreads.get(key);
                if (recordThread != null) {
                    recordThread.threadRecord(thread, oParam, lParam);
                }
            }
            break;
            case THREAD_RANDER: {

                if (oParam != null) {
                    CM_ThreadDecode decodeThread = (CM_ThreadDecode) oParam;
                    decodeThread.threadRander(thread, oParam, lParam);
                }
            }
            break;
            case THREAD_RECORD_ENCODE: {
                long key = lParam;
                CM_ThreadRecord recordThread = recordThreads.get(key);
                if (recordThread != null) {
                    recordThread.threadRecordEncode(thread, oParam, lParam);
                }
            }
            break;
            default:
                break;
        }
        return (0);
    }

    @Override
    protected boolean isCanInterruptByEnd(int arg0) {
        return (true);
    }

    /**
     * Returns the decoder with the fewest channel keys; ties go to the lowest index because the
     * comparison is strict. Example: key counts 2, 1, 1 pick index 1. Returns null before start or
     * after stop.
     */
    public CM_ThreadDecode selectThread(long sk) {
        int allocIndex = 0;
        int maxCnt = Integer.MAX_VALUE;
        int sz = decodeThreadList.size();
        if (sz == 0) {
            return null;
        }
        for (int i = 0; i < sz; i++) {
            CM_ThreadDecode decodeThread = decodeThreadList.get(i);
            int cnt = decodeThread.getChannelKeysSize();
            if (cnt < maxCnt) {
                maxCnt = cnt;
                allocIndex = i;
            }

        }
        return decodeThreadList.get(allocIndex);
    }
}
