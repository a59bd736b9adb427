/*
 * Shows a link as a QR code in an alert dialog that has an OK button. The secondary constructor
 * stores the link and title in the fragment arguments. onCreateDialog reads them back and renders
 * the link through the companion's encode into an image view. If encoding throws, the dialog shows
 * the error text instead of the image.
 */
package io.nekohasekai.sagernet.widget

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.readableMessage

/** Shows [link] as a QR code under [title]. */
class QRCodeDialog() : DialogFragment() {

    /**
     * The framework recreates the fragment through the no-argument constructor, so the link and
     * title must travel in the arguments bundle rather than in fields.
     */
    constructor(link: String, title: String) : this() {
        arguments = bundleOf(KEY_URL to link, KEY_NAME to title)
    }

    companion object {
        private const val KEY_URL = "io.nekohasekai.sagernet.QRCodeDialog.KEY_URL"
        private const val KEY_NAME = "io.nekohasekai.sagernet.QRCodeDialog.KEY_NAME"
        private const val SIZE = 768

        /**
         * The bit matrix is filled row-major into a pixel array, where index = y * width + x. For
         * example, with width 768, index 769 is the pixel at x = 1, y = 1, and set bits become
         * black. The encode hints ask for UTF-8 text and a quiet zone of one module.
         */
        fun encode(link: String, size: Int = SIZE): Bitmap {
            val matrix = QRCodeWriter().encode(
                link, BarcodeFormat.QR_CODE, size, size,
                mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1),
            )
            val pixels = IntArray(matrix.width * matrix.height) { index ->
                if (matrix.get(index % matrix.width, index / matrix.width)) Color.BLACK else Color.WHITE
            }
            return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        // orEmpty gives encode the non-null String it needs when the argument is absent.
        val link = requireArguments().getString(KEY_URL).orEmpty()
        val builder = MaterialAlertDialogBuilder(context)
            .setTitle(requireArguments().getString(KEY_NAME))
            .setPositiveButton(android.R.string.ok, null)
        // When encode throws, the warning is logged and the dialog falls back to a plain message
        // with the same title and OK button.
        try {
            builder.setView(ImageView(context).apply {
                // This keeps the square bitmap's aspect ratio when the image view is scaled to the
                // dialog's width.
                adjustViewBounds = true
                setImageBitmap(encode(link))
            })
        } catch (e: Exception) {
            Logs.w(e)
            builder.setMessage(e.readableMessage)
        }
        return builder.create()
    }
}
