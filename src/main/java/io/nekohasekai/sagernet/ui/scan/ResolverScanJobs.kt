/*
 * Kicks off a resolver scan on the activity in the caller's coroutine scope.
 */
package io.nekohasekai.sagernet.ui.scan

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Marks the model as started and runs the nine scan jobs concurrently. */
suspend fun CoroutineScope.startScanJobs(activity: ResolverScanActivity) {
    // Runs before any launch, so the model is marked started before the jobs are scheduled.
    activity.model.started()
    // Jobs are children of the receiver scope, so cancelling that scope stops all nine.
    launch { activity.resolverScanJob1() }
    launch { activity.resolverScanJob2() }
    launch { activity.resolverScanJob3() }
    launch { activity.resolverScanJob4() }
    launch { activity.resolverScanJob5() }
    launch { activity.resolverScanJob6() }
    launch { activity.resolverScanJob7() }
    launch { activity.resolverScanJob8() }
    launch { activity.resolverScanJob9() }
}
