/*
 * Keeps ad entries in a bounded FIFO queue whose capacity can change at run time between 2 and 10.
 * ArrayBlockingQueue capacity is fixed, so a resize drains the entries into a new queue and swaps
 * it in; access goes through the wrapper's synchronized methods. m_currentMaxQueueLength records
 * the capacity for isFull.
 */
package com.bellemex.internal.util;

import com.bellemex.AdInfo;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Wrapper around ArrayBlockingQueue which allows dynamic update of queue length
 */
public class AdQueue {
    public static final int MIN_ENTRIES = 2;
    public static final int MAX_ENTRIES = 10;

    private ArrayBlockingQueue<AdInfo> arrayBlockingQueue = new ArrayBlockingQueue<AdInfo>(MIN_ENTRIES);
    private int m_currentMaxQueueLength = MIN_ENTRIES;

    /**
     * offer never blocks: false means the queue was full and the ad was dropped.
     */
    public synchronized boolean add(AdInfo adInfo) {
        return arrayBlockingQueue.offer(adInfo);
    }

    public synchronized AdInfo poll() {
        return arrayBlockingQueue.poll();
    }
    public synchronized boolean setQueueSize(int newQueueSize) {
        boolean boolResult = false;
        // The new size is compared with the entries held: with 3 queued, setQueueSize(2) removes
        // the oldest until 2 remain, while setQueueSize(3) returns false and keeps the capacity.
        if (newQueueSize != size() && newQueueSize >=MIN_ENTRIES && newQueueSize <=MAX_ENTRIES) {
            if (newQueueSize < size()) {
                while(newQueueSize < size()) {
                    arrayBlockingQueue.remove();
                }
            }
            arrayBlockingQueue = moveToNewQueue(arrayBlockingQueue, newQueueSize);
            m_currentMaxQueueLength = newQueueSize;
            boolResult = true;
        }
        return boolResult;
    }

    public int getMaxQueueSize() {
        return m_currentMaxQueueLength;
    }

    private ArrayBlockingQueue<AdInfo> moveToNewQueue(ArrayBlockingQueue<AdInfo> oldQueue, int newCapacity) {
        ArrayBlockingQueue<AdInfo> abqResult = new ArrayBlockingQueue<AdInfo>(newCapacity);
        arrayBlockingQueue.drainTo(abqResult);
        return abqResult;
    }

    public synchronized void clear() {arrayBlockingQueue.clear();}
    public synchronized int size() {return arrayBlockingQueue.size();}
    public synchronized boolean isEmpty() {return arrayBlockingQueue.isEmpty();}
    public synchronized boolean isFull() {return arrayBlockingQueue.size() == m_currentMaxQueueLength;}
    public synchronized AdInfo element() {return arrayBlockingQueue.element();}
}
