package com.valdador.pwfl.indexer.scheduler.model;

import com.google.common.primitives.Ints;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * Base for queued indexing requests; startTime is epoch milliseconds, and 0 means run immediately.
 */
public class IndexingSchedulerModel implements Delayed {

    protected long startTime;

    /**
     * Set start time for indexing
     *
     * @param delay delay in milliseconds from now
     */
    public void setDelay(long delay) {
        // Example: a delay of 5000 at time 1000 sets startTime to 6000.
        this.startTime = System.currentTimeMillis() + delay;
    }

    @Override
    public long getDelay(TimeUnit unit) {
        // An unset startTime counts as already expired.
        if (startTime == 0) {
            return 0;
        }

        long diff = startTime - System.currentTimeMillis();
        return unit.convert(diff, TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed o) {
        // A model with startTime 0 sorts ahead of timed models and equal to other immediate ones.
        if (this.startTime == 0) {
            return ((IndexingSchedulerModel) o).startTime == 0 ? 0 : -1;
        }
        // The millisecond difference is clamped to the int range, so large gaps keep their sign
        // rather than overflowing.
        return Ints.saturatedCast(this.startTime - ((IndexingSchedulerModel) o).startTime);
    }
}
