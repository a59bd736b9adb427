package io.nekohasekai.sagernet.ktx

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.core.content.ContextCompat
import io.nekohasekai.sagernet.SagerNet
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.InetAddress

val app: SagerNet
    @JvmName("application")
    get() = SagerNet.application

/** The application; Kotlin callers that write `getApp()` and Java's `UtilsKt.getApp()` reach it here. */
fun getApp(): SagerNet = SagerNet.application

@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
fun runOnDefaultDispatcher(block: suspend CoroutineScope.() -> Unit): Job =
    GlobalScope.launch(Dispatchers.Default, block = block)

@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
fun runOnIoDispatcher(block: suspend CoroutineScope.() -> Unit): Job =
    GlobalScope.launch(Dispatchers.IO, block = block)

@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
fun runOnMainDispatcher(block: suspend CoroutineScope.() -> Unit): Job =
    GlobalScope.launch(Dispatchers.Main.immediate, block = block)

suspend fun <T> onMainDispatcher(block: suspend CoroutineScope.() -> T): T =
    withContext(Dispatchers.Main.immediate, block)

suspend fun <T> onDefaultDispatcher(block: suspend CoroutineScope.() -> T): T =
    withContext(Dispatchers.Default, block)

suspend fun <T> onIoDispatcher(block: suspend CoroutineScope.() -> T): T =
    withContext(Dispatchers.IO, block)

val Throwable.readableMessage: String
    @JvmName("readableMessage")
    get() = localizedMessage.takeIf { !it.isNullOrBlank() } ?: javaClass.simpleName

/** Called as `e.getReadableMessage()`; Java reaches it as `UtilsKt.getReadableMessage(e)`. */
fun Throwable.getReadableMessage(): String = readableMessage

/** Called as `getReadableMessage(e)`. */
@JvmName("readableMessageOf")
fun getReadableMessage(e: Throwable): String = e.readableMessage

/** The colour a theme attribute of [this] context resolves to. */
fun Context.getColorAttr(@AttrRes attr: Int): Int = getColor(this, attr, 0)

@JvmName("colorAttrOf")
fun getColorAttr(context: Context, @AttrRes attr: Int): Int = context.getColorAttr(attr)

/** The colour a theme attribute resolves to, or [default] when the theme does not set it. */
fun Context.getColor(@AttrRes attr: Int, default: Int): Int {
    val value = TypedValue()
    if (!theme.resolveAttribute(attr, value, true)) return default
    return if (value.resourceId != 0) {
        ContextCompat.getColorStateList(this, value.resourceId)?.defaultColor ?: default
    } else if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
        value.data
    } else {
        default
    }
}

@JvmName("colorOf")
fun getColor(context: Context, @AttrRes attr: Int, default: Int): Int =
    context.getColor(attr, default)

/** Resumes the continuation with [value] unless it already completed or was cancelled. */
fun <T> CancellableContinuation<T>.completeWith(value: T) {
    if (isActive) resumeWith(Result.success(value))
}

private val ipv4Literal = Regex("^(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}$")
private val ipv6Literal = Regex("^[0-9A-Fa-f:.]+(%[\\w.]+)?$")

/** True for an IPv4 or IPv6 literal (brackets allowed around IPv6); host names are false. */
fun String.isIpAddress(): Boolean {
    val host = removePrefix("[").removeSuffix("]")
    if (ipv4Literal.matches(host)) return true
    if (!host.contains(':') || !ipv6Literal.matches(host)) return false
    return try {
        // A literal is parsed without any lookup.
        InetAddress.getByName(host)
        true
    } catch (_: Exception) {
        false
    }
}

fun JSONObject.toStringPretty(): String = toString(2)

/** One name per line; when [total] exceeds the names given, a last line counts the rest. */
fun Context.nameList(names: List<String>, total: Int = names.size): String {
    val rest = total - names.size
    val lines = if (rest > 0) names + "… (+$rest)" else names
    return lines.joinToString("\n")
}

/** Opens [url] in the browser; logs when no app handles it. */
fun Context.launchCustomTab(url: String) {
    try {
        startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (e: ActivityNotFoundException) {
        Logs.w(e)
    }
}
