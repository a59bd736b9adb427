/*
 * Sends a view click to one of several ResolverScanActivity handlers, picked by a classId fixed at
 * construction, so one listener class can serve many views with different actions.
 */
package io.nekohasekai.sagernet.ui.scan

import android.view.View

class ResolverScanClickListener(
    private val activity: ResolverScanActivity,
    private val classId: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Each instance always calls the same handler, and any classId outside 0 to 10, including
        // a negative one, goes to clickLambda11.
        when (classId) {
            0 -> ResolverScanActivity.clickLambda0(activity, view)
            1 -> ResolverScanActivity.clickLambda1(activity, view)
            2 -> ResolverScanActivity.clickLambda2(activity, view)
            3 -> ResolverScanActivity.clickLambda3(activity, view)
            4 -> ResolverScanActivity.clickLambda4(activity, view)
            5 -> ResolverScanActivity.clickLambda5(activity, view)
            6 -> ResolverScanActivity.clickLambda6(activity, view)
            7 -> ResolverScanActivity.clickLambda7(activity, view)
            8 -> ResolverScanActivity.clickLambda8(activity, view)
            9 -> ResolverScanActivity.clickLambda9(activity, view)
            10 -> ResolverScanActivity.clickLambda10(activity, view)
            else -> ResolverScanActivity.clickLambda11(activity, view)
        }
    }
}
