/*
 * Keeps one process-wide rolling series of live statistics samples for the UI, filled from batches
 * through merge. A batch from a new session clears the series before its samples are appended, so
 * samples from different sessions never mix. serial records the last batch that was merged.
 */
package io.nekohasekai.sagernet.ui;

import io.nekohasekai.sagernet.aidl.LiveStatsBatch;
import io.nekohasekai.sagernet.bg.LiveSeries;

final class LiveHistory {

    public static final LiveHistory INSTANCE = new LiveHistory();
    /**
     * Built with 10 * 60 = 600 and 7. The 7 must match the per-sample stride used in merge.
     */
    private static final LiveSeries series = new LiveSeries(10 * 60, 7);
    private static long session;
    private static long serial;

    private LiveHistory() {
    }

    public final LiveSeries getSeries() {
        return series;
    }

    public final long getSession() {
        return session;
    }

    public final long getSerial() {
        return serial;
    }

    public final void merge(LiveStatsBatch batch) {
        // session starts at 0, so the first batch with a non-zero session clears the series, which
        // is still empty at that point.
        if (batch.getSession() != session) {
            series.clear();
            session = batch.getSession();
        }

        serial = batch.getSerial();
        // values hold 7 metrics per sample
        for (int i = 0, size = batch.getTimes().length; i < size; ++i) {
            // Sample i reads its values from offset i * 7 of the flat array. For example, sample 2
            // starts at index 14.
            series.push(batch.getTimes()[i], batch.getValues(), i * 7);
        }
    }

    public final void clear() {
        series.clear();
    }
}
