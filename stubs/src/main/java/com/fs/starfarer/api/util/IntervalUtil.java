// Stand-in for Starsector's IntervalUtil: a timer that elapses at a random point between min and max, then restarts.
package com.fs.starfarer.api.util;

public class IntervalUtil {
    private float minInterval, maxInterval;
    private float interval;
    private float elapsed = 0f;
    private boolean intervalElapsed = false;

    public IntervalUtil(float minInterval, float maxInterval) {
        this.minInterval = minInterval;
        this.maxInterval = maxInterval;
        pick();
    }

    private void pick() {
        interval = minInterval + (maxInterval - minInterval) * (float) Math.random();
    }

    public void advance(float amount) {
        intervalElapsed = false;
        elapsed += amount;
        if (elapsed >= interval) {
            elapsed -= interval;
            intervalElapsed = true;
            pick();
        }
    }

    public boolean intervalElapsed() { return intervalElapsed; }
    public float getElapsed() { return elapsed; }
    public void setElapsed(float elapsed) { this.elapsed = elapsed; }
    public float getIntervalDuration() { return interval; }
}
