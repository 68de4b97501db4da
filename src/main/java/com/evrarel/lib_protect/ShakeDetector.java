/*
 * Detects shakes from 3-axis sensor events by keeping a time-ordered linked queue of samples, each
 * marked as above or below a force threshold. Each event is appended, and samples older than 500
 * ms are dropped while at least four remain. When the queue spans at least 250 ms and about three
 * quarters of its samples are above threshold, the queue is emptied and listeners are notified,
 * unless the last notification was within minShakeInterval ms. Sample nodes are reused through a
 * free list, so steady input allocates nothing.
 */
package com.evrarel.lib_protect;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.util.ArrayList;

public class ShakeDetector implements SensorEventListener {

    public interface OnShakeListener {
        public void onShake();
    }

    /**
     * Expiry never shrinks the queue below this many samples, even if they are old.
     */
    private static final int MIN_QUEUE_SIZE = 4;

    /**
     * Both windows are in nanoseconds, matching SensorEvent.timestamp.
     */
    private static final long MAX_WINDOW_SIZE = 500000000L; // 500ms
    private static final long MIN_WINDOW_SIZE = 250000000L; // 250ms

    private int threshold;
    private long minShakeInterval;

    private ArrayList<OnShakeListener> listeners = new ArrayList<OnShakeListener>();

    /**
     * Wall-clock milliseconds, unlike the nanosecond sample timestamps.
     */
    private long lastShakeTime;
    private SampleQueue sampleQueue = new SampleQueue();


    /**
     * Free list threaded through Sample.next: obtain pops a node or allocates one, and recycle
     * pushes it back.
     */
    private static class SamplePool {
        private Sample freeSample;


        Sample obtain() {
            Sample sample = freeSample;
            if (sample == null) {
                sample = new Sample();
            } else {
                freeSample = sample.next;
            }
            return sample;
        }

        void recycle(Sample sample) {
            sample.next = freeSample;
            freeSample = sample;
        }
    }

    private static class Sample {

        long timestamp;
        boolean aboveThreshold;
        Sample next;
    }

    private class SampleQueue {

        private SamplePool pool = new SamplePool();

        private Sample head;
        private Sample tail;
        private int size;
        private int activeCount;


        void clear() {
            while (head != null) {
                Sample sample = head;
                head = sample.next;
                pool.recycle(sample);
            }

            tail = null;
            size = 0;
            activeCount = 0;
        }

        void removeExpired(long now) {
            long minTimestamp = now - MAX_WINDOW_SIZE;

            // Example: a new sample at 1,000,000,000 ns gives a minimum of 500,000,000. A head at
            // 400,000,000 is dropped, while one at exactly 500,000,000 stays. The loop also stops
            // once only three samples remain.
            while (size >= MIN_QUEUE_SIZE && head != null && minTimestamp - head.timestamp > 0) {

                Sample sample = head;
                if (sample.aboveThreshold) {
                    activeCount--;
                }
                size--;

                head = sample.next;
                if (head == null) {
                    tail = null;
                }
                pool.recycle(sample);
            }
        }

        void add(long timestamp, boolean aboveThreshold) {

            // Expiry is measured from the incoming sample's own timestamp before it is appended.
            removeExpired(timestamp);


            Sample sample = pool.obtain();
            sample.timestamp = timestamp;
            sample.aboveThreshold = aboveThreshold;
            // A pooled node may still point into an old chain, so its link is cleared.
            sample.next = null;


            if (tail != null) {
                tail.next = sample;
            }
            tail = sample;

            // The first sample of an empty queue is both head and tail.
            if (head == null) {
                head = sample;
            }
            size++;


            if (aboveThreshold) {
                activeCount++;
            }
        }

        // shaking when the queue spans long enough and at least 3/4 of its samples are above the threshold
        boolean isShaking() {
            // Shifts round down. With 8 samples, 4+2=6 must be active (exactly 3/4); with 5
            // samples, 2+1=3 suffices, which is 60%.
            return tail != null && head != null
                    && tail.timestamp - head.timestamp >= MIN_WINDOW_SIZE
                    && (activeCount >= (size >> 1) + (size >> 2));
        }
    }

    public void addListener(OnShakeListener listener) {
        listeners.add(listener);
    }

    private void notifyListeners() {
        for (OnShakeListener listener : listeners) {
            listener.onShake();
        }
    }

    private boolean isShakeEvent(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // Compares squared magnitude with the squared threshold, so no square root is needed.
        double force = x * x + y * y + z * z;
        return force > threshold * threshold;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        boolean aboveThreshold = isShakeEvent(event);
        long timestamp = event.timestamp;
        sampleQueue.add(timestamp, aboveThreshold);

        if (sampleQueue.isShaking()) {

            // Clearing means the next shake must build a fresh window of at least 250 ms. The
            // queue is cleared even when the notification below is skipped.
            sampleQueue.clear();

            long now = System.currentTimeMillis();
            if (now - lastShakeTime > minShakeInterval) {
                lastShakeTime = now;
                notifyListeners();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
