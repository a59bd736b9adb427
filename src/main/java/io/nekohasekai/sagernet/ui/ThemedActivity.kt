/*
 * Base activity whose snackbar overloads all go through the open snackbarInternal, so a subclass
 * can move the snackbar's anchor once and both overloads follow; by default it anchors to the
 * content view. isDialog is open for subclasses to override.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar

/** Base of the app's activities: dialog-styled activities set [isDialog]; snackbars go through [snackbarInternal]. */
abstract class ThemedActivity : AppCompatActivity {

    constructor() : super()
    constructor(contentLayoutId: Int) : super(contentLayoutId)

    open val isDialog = false

    fun snackbar(textId: Int) = snackbar(getText(textId))

    fun snackbar(text: CharSequence = ""): Snackbar = snackbarInternal(text)

    open fun snackbarInternal(text: CharSequence): Snackbar {
        val view = findViewById<View>(android.R.id.content)
        return Snackbar.make(view!!, text, Snackbar.LENGTH_LONG)
    }
}
