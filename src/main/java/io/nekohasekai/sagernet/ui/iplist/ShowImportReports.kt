package io.nekohasekai.sagernet.ui.iplist

/** Shows each import report as it arrives from the model. */
internal suspend fun IpListsActivity.showImportReports() {
    // Reports are shown one at a time, in the order they arrive.
    for (report in model.reports) showReport(report)
}
