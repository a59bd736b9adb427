/*
 * Bundles three no-argument callbacks named progress, results and finished. They are raw Function0
 * values, so each invoke() returns an untyped Object.
 */
package io.nekohasekai.sagernet.bg.scan;

import kotlin.jvm.functions.Function0;

public final class ScanRunHooks {

    public final Function0 progress;
    public final Function0 results;
    public final Function0 finished;

    public ScanRunHooks(Function0 progress, Function0 results, Function0 finished) {
        this.progress = progress;
        this.results = results;
        this.finished = finished;
    }

}
