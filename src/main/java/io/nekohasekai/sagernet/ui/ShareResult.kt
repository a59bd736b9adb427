/*
 * Builds the list of export warnings and then either shows a QR code or copies the link, reporting
 * warnings in a way that suits each path.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.ktx.showAllowingStateLoss
import io.nekohasekai.sagernet.ktx.snackbar
import io.nekohasekai.sagernet.route.RouteProfile
import io.nekohasekai.sagernet.widget.QRCodeDialog

/**
 * 在主线程展示分享结果：先汇总导出警告，再显示二维码或复制链接到剪贴板。
 * 复制成功且有警告时用对话框展示警告。
 */
suspend fun shareResult(
    fragment: RouteFragment, dropped: Int, androidOnly: Boolean,
    qr: Boolean, link: String, profile: RouteProfile,
) {
    // Returns early if the fragment is no longer attached, because the resource and dialog calls
    // below need a host.
    if (!fragment.isAdded) return
    val warnings = mutableListOf<String>()
    if (dropped > 0) {
        warnings.add(
            fragment.resources.getQuantityString(
                R.plurals.route_export_dropped, dropped, dropped,
            ),
        )
    }
    if (androidOnly) warnings.add(fragment.getString(R.string.route_export_package_note))
    // In QR mode the warnings go into a snackbar shown next to the QR dialog.
    if (qr) {
        QRCodeDialog(link, profile.name).showAllowingStateLoss(fragment.parentFragmentManager)
        if (warnings.isNotEmpty()) {
            fragment.snackbar(warnings.joinToString("\n")).show()
        }
    } else if (SagerNet.trySetPrimaryClip(link)) {
        if (warnings.isEmpty()) {
            fragment.snackbar(R.string.route_link_copied).show()
        } else {
            // When there are warnings, the confirmation and the warnings are shown together in one
            // dialog.
            fragment.message(
                R.string.route_export_warnings_title,
                fragment.getString(R.string.route_link_copied) + "\n\n" + warnings.joinToString("\n\n"),
            )
        }
    } else {
        fragment.snackbar(R.string.action_export_err).show()
    }
}
