package io.nekohasekai.sagernet.update

import android.content.Context
import io.nekohasekai.sagernet.BuildConfig
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.readableMessage
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Asks the release feed whether a newer build than the installed one exists.
 *
 * The feed URL is the `updateFeedUrl` setting. The feed is one JSON release object:
 * `tag_name` (the version, compared by [Semver] with the installed version name), `body`
 * (the changelog), an optional `version_code`, and `assets` (`name`,
 * `browser_download_url`), from which the APK for the installed ABI is picked.
 */
object UpdateChecker {

    const val KEY_FEED_URL = "updateFeedUrl"

    class Offer(
        val versionName: String,
        val versionCode: Long,
        val url: String,
        val notes: String,
    )

    sealed class Result {
        class Available(val offer: Offer) : Result()
        object UpToDate : Result()
        class Failed(val error: String) : Result()
    }

    val client: OkHttpClient by lazy {
        OkHttpClient.Builder().callTimeout(60, TimeUnit.SECONDS).build()
    }

    fun check(context: Context): Result {
        val url = DataStore.configurationStore.getString(KEY_FEED_URL).orEmpty()
        if (url.isBlank()) return Result.Failed("no release feed")
        return try {
            val body = client.newCall(Request.Builder().url(url).build()).execute().use {
                if (!it.isSuccessful) error("HTTP ${it.code}")
                it.body.string()
            }
            parse(context, JSONObject(body))
        } catch (e: Exception) {
            Result.Failed(e.readableMessage)
        }
    }

    private fun parse(context: Context, release: JSONObject): Result {
        val tag = release.optString("tag_name")
        val newer = Semver.compare(tag, BuildConfig.VERSION_NAME) ?: return Result.Failed("bad version $tag")
        val versionCode = release.optLong("version_code", 0L)
        if (newer <= 0 || versionCode in 1..BuildConfig.VERSION_CODE.toLong()) return Result.UpToDate
        val assets = release.optJSONArray("assets")
        val apks = (0 until (assets?.length() ?: 0)).map { assets!!.getJSONObject(it) }
            .filter { it.optString("name").endsWith(".apk") }
        val abi = installedAbi(context)
        val apk = apks.firstOrNull { abi != null && it.optString("name").contains(abi) }
            ?: apks.firstOrNull { it.optString("name").contains("universal") }
            ?: apks.firstOrNull()
            ?: return Result.Failed("no package for ${abi ?: "this device"}")
        val body = release.optString("body")
        val notes = ReleaseNotes.select(body, BuildConfig.VERSION_NAME, tag).ifEmpty { body }
        return Result.Available(
            Offer(tag.removePrefix("v"), versionCode, apk.optString("browser_download_url"), notes)
        )
    }

    /** The ABI whose native libraries the installed package carries, or null when it has none. */
    fun installedAbi(context: Context): String? {
        val dir = context.applicationInfo.nativeLibraryDir ?: return null
        return when (File(dir).name) {
            "arm64" -> "arm64-v8a"
            "arm" -> "armeabi-v7a"
            "x86_64" -> "x86_64"
            "x86" -> "x86"
            else -> null
        }
    }
}
