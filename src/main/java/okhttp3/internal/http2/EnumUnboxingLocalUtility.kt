/*
 * Gathers static helpers that build strings and JSON objects, read trimmed values, fill lists,
 * bind a text preference and release resources. The helpers share no state and need no call order,
 * since each takes all its inputs as arguments. @JvmStatic on the companion functions lets Java
 * callers use them as plain static methods.
 */
package okhttp3.internal.http2

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever

import androidx.sqlite.SQLiteStatement

import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.link.LinkQuery
import io.nekohasekai.sagernet.ui.profile.XrayVlessSettingsActivity

import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

import moe.landaro.nb4a.proxy.PreferenceBindingManager

abstract class EnumUnboxingLocalUtility {
    companion object {
        @JvmStatic
        fun combineHash(hashCode: Int, identityHashCode: Int, equalsIsProxy: Boolean): Int {
            // The Boolean's hash is added before multiplying, so (3, 5, true) gives (1231 + 3) * 5
            // = 6170; overflow wraps silently as Int arithmetic.
            return (equalsIsProxy.hashCode() + hashCode) * identityHashCode
        }

        @JvmStatic
        fun stringValueOf(i: Int): String {
            // Codes 1 to 3 map to names; every other value, including 0 and negatives, yields the
            // text "null", not a null reference.
            return when (i) {
                1 -> "SUSPEND"
                2 -> "DROP_OLDEST"
                3 -> "DROP_LATEST"
                else -> "null"
            }
        }

        @JvmStatic
        fun newJsonObject(key: String, value: String): JsonObject {
            val jsonObject = JsonObject()
            jsonObject.set(key, value)
            return jsonObject
        }

        @JvmStatic
        fun concatWithIndex(i: Int, str: String, str2: String): String {
            // The index goes last, so (7, "a", "b") gives "ab7".
            return str + str2 + i
        }

        @JvmStatic
        fun getTrimmedString(jsonObject: JsonObject, str: String): String {
            return jsonObject.string(str).trim().toString()
        }

        @JvmStatic
        fun getTrimmedValue(linkQuery: LinkQuery, str: String): String {
            return linkQuery.value(str).trim().toString()
        }

        @JvmStatic
        fun buildString(str: String, str2: String, n: Int, str3: String, str4: String): String {
            // The Int is appended after str3, not in parameter order: ("a", "b", 2, "c", "d")
            // gives "abc2d".
            return StringBuilder(str).append(str2).append(str3).append(n).append(str4).toString()
        }

        // mask and marker select the default parameters of text()
        @JvmStatic
        fun bindTextPreference(
            activity: XrayVlessSettingsActivity,
            key: String,
            defaultValue: String,
            mask: Int,
            marker: Any?
        ): PreferenceBindingManager {
            // The same manager instance is returned after binding, so callers can chain further
            // bindings on it.
            activity.pbm.text(key, defaultValue)
            return activity.pbm
        }

        // Releases the resource with the cleanup call of its type
        @JvmStatic
        @Throws(Exception::class)
        fun closeResource(resource: SQLiteStatement?) {
            // Widening to Any lets each runtime type check run in turn, and only the first
            // matching branch acts.
            val any: Any? = resource
            if (any is AutoCloseable) {
                any.close()
            } else if (any is ExecutorService) {
                // The shared common pool is left untouched; only other executors are shut down.
                if (any !== ForkJoinPool.commonPool()) {
                    var terminated = any.isTerminated
                    if (!terminated) {
                        any.shutdown()
                        var interrupted = false
                        // Waits in day-long steps until termination. The first interrupt escalates
                        // to shutdownNow, and later ones are swallowed while waiting continues.
                        while (!terminated) {
                            try {
                                terminated = any.awaitTermination(1L, TimeUnit.DAYS)
                            } catch (e: InterruptedException) {
                                if (!interrupted) {
                                    any.shutdownNow()
                                    interrupted = true
                                }
                            }
                        }
                        if (interrupted) {
                            // The swallowed interrupt is restored on the current thread so callers
                            // can still see it.
                            Thread.currentThread().interrupt()
                        }
                    }
                }
            } else if (any is TypedArray) {
                any.recycle()
            } else if (any is MediaMetadataRetriever) {
                any.release()
            } else if (any is MediaDrm) {
                any.release()
            } else {
                // Any other type, including null, is rejected here.
                throw IllegalArgumentException()
            }
        }

        @JvmStatic
        fun requireNull(obj: Any?) {
            if (obj != null) {
                // Any non-null argument throws, while null passes with no effect.
                throw ClassCastException()
            }
        }

        @JvmStatic
        fun addTrimmed(str: String, arrayList: ArrayList<String>) {
            // Only leading and trailing whitespace is removed, and an empty result is still added.
            arrayList.add(str.trim().toString())
        }

        @JvmStatic
        fun addPair(arrayList: ArrayList<Pair<String, String>>, str: String, str2: String) {
            arrayList.add(Pair(str, str2))
        }
    }
}
