/*
 * Keeps backup files in one WebDAV folder through OkHttp. list sends PROPFIND with Depth 1 and
 * parses the multistatus XML into entries. download GETs a file and hands it to
 * BackupRestore.load. upload makes sure the folder exists with MKCOL, then PUTs a local file under
 * a generated name. Every call goes through request, call and check, which share the basic-auth
 * header, the timeout, closing the response and turning non-2xx codes into IOException. All calls
 * block the calling thread.
 */
package io.nekohasekai.sagernet.database.backup

import android.util.Xml
import io.nekohasekai.sagernet.database.DataStore
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.xmlpull.v1.XmlPullParser

/**
 * Backups in one folder of a WebDAV server: [folder] is the folder's URL, [user] and [password]
 * its basic-auth credentials (no auth when [user] is empty). File names carry the time and the
 * parts, so the list shows them without downloading.
 */
class WebDavBackup(folder: String, private val user: String, private val password: String) {

    /**
     * One file of the listing. url is absolute; size and modified come from the server and are 0
     * when missing or unreadable.
     */
    class Entry(val name: String, val url: HttpUrl, val size: Long, val modified: Long) {
        /** Parts read from the name, null for a file this app did not name. */
        val parts: ThrBackup.Parts?
            get() = NAME.matchEntire(name)?.let { ThrBackup.Parts.ofCode(it.groupValues[2]) }

        /**
         * Parses the name's stamp in the device's time zone, as upload wrote it. A name NAME
         * doesn't match falls back to the server's modification time.
         */
        val createdAt: Long
            get() = NAME.matchEntire(name)?.let { stamp().parse(it.groupValues[1])?.time } ?: modified
    }

    class Upload(val name: String, val size: Long)

    /**
     * The trailing slash marks the URL as a folder, so relative hrefs from the listing resolve
     * inside it.
     */
    private val base: HttpUrl = (if (folder.endsWith("/")) folder else "$folder/").trim().toHttpUrl()

    /**
     * callTimeout bounds the whole call, including sending an upload body, at 120 seconds.
     */
    private val client = OkHttpClient.Builder()
        .callTimeout(120, TimeUnit.SECONDS)
        .build()

    private fun request(url: HttpUrl) = Request.Builder().url(url).apply {
        if (user.isNotEmpty()) header("Authorization", Credentials.basic(user, password))
    }

    /**
     * use closes the response when block returns, so block must finish reading the body first, as
     * list and download do.
     */
    private fun <T> call(request: Request, block: (Response) -> T): T =
        client.newCall(request).execute().use(block)

    private fun Response.check(): Response {
        // Gives messages such as "WebDAV PUT: HTTP 401 Unauthorized". trim drops the trailing
        // space when the server sends no reason phrase.
        if (!isSuccessful) throw IOException("WebDAV ${request.method}: HTTP $code $message".trim())
        return this
    }

    fun list(): List<Entry> {
        val body = PROPFIND_BODY.toRequestBody(XML)
        val xml = call(request(base).method("PROPFIND", body).header("Depth", "1").build()) {
            it.check().body.string()
        }
        // parse already drops the folder itself as a collection. Only .thrbackup files remain,
        // newest first by createdAt.
        return parse(xml).filter { it.name.endsWith(ThrBackup.EXTENSION) }
            .sortedByDescending { it.createdAt }
    }

    fun download(entry: Entry): BackupRestore.Loaded = call(request(entry.url).get().build()) {
        BackupRestore.load(it.check().body.byteStream()) ?: throw IOException("not a backup: ${entry.name}")
    }

    fun upload(file: File, parts: ThrBackup.Parts): Upload {
        // MKCOL fails with 405 when the folder already exists.
        call(request(base).method("MKCOL", null).build()) {
            // Any failure other than 405 goes through check and throws before the PUT is tried.
            if (!it.isSuccessful && it.code != 405) it.check()
        }
        // With profiles and routes, the code is "pr" and the name is
        // backup-<yyyyMMdd-HHmmss>-pr.thrbackup, which NAME parses back.
        val name = "backup-${stamp().format(Date())}-${parts.code()}${ThrBackup.EXTENSION}"
        call(request(base.newBuilder().addPathSegment(name).build()).put(file.asRequestBody(BINARY)).build()) {
            it.check()
        }
        // The size is the local file's length, not a value reported by the server.
        return Upload(name, file.length())
    }

    fun delete(entry: Entry) {
        call(request(entry.url).delete().build()) { it.check() }
    }

    private fun parse(xml: String): List<Entry> {
        val parser = Xml.newPullParser()
        // With namespaces on, name is the local part, so any server prefix on href or response
        // still matches.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        parser.setInput(xml.reader())
        val entries = ArrayList<Entry>()
        var href: String? = null
        var size = 0L
        var modified = 0L
        var collection = false
        // text is reset at every start tag and read at end tags, so it holds only the content of
        // the leaf element just closed.
        var text = StringBuilder()
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> {
                    text = StringBuilder()
                    when (parser.name) {
                        "response" -> {
                            // Resets the per-response state, so a value missing from one response
                            // is not carried over from the previous one.
                            href = null; size = 0L; modified = 0L; collection = false
                        }
                        "collection" -> collection = true
                    }
                }
                XmlPullParser.TEXT -> text.append(parser.text)
                XmlPullParser.END_TAG -> when (parser.name) {
                    "href" -> href = text.toString().trim()
                    "getcontentlength" -> size = text.toString().trim().toLongOrNull() ?: 0L
                    "getlastmodified" -> modified = runCatching {
                        // Reads the HTTP date form; a value that doesn't parse leaves modified at
                        // 0.
                        SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(text.toString().trim())?.time
                    }.getOrNull() ?: 0L
                    "response" -> {
                        // resolve handles hrefs given as absolute paths or full URLs. The name is
                        // the last non-empty decoded segment, so a folder href ending in "/" still
                        // yields a name; the collection flag is what excludes it.
                        val url = href?.let { base.resolve(it) }
                        val name = url?.pathSegments?.lastOrNull { it.isNotEmpty() }
                        if (url != null && name != null && !collection) entries.add(Entry(name, url, size, modified))
                    }
                }
            }
        }
        return entries
    }

    companion object {
        const val KEY_URL = "webdavUrl"
        const val KEY_USER = "webdavUser"
        const val KEY_PASSWORD = "webdavPassword"

        /** The folder of the WebDAV settings, or null while no URL is set. */
        fun fromSettings(): WebDavBackup? {
            // A missing user or password reads as empty, and an empty user means no Authorization
            // header.
            val store = DataStore.configurationStore
            val url = store.getString(KEY_URL).orEmpty().trim()
            if (url.isEmpty()) return null
            return WebDavBackup(url, store.getString(KEY_USER).orEmpty(), store.getString(KEY_PASSWORD).orEmpty())
        }

        private val XML = okhttp3.MediaType.Companion.run { "application/xml; charset=utf-8".toMediaType() }
        private val BINARY = okhttp3.MediaType.Companion.run { "application/octet-stream".toMediaType() }
        /**
         * Group 1 is the time stamp read by createdAt; group 2 holds the part letters read by
         * Parts.ofCode.
         */
        private val NAME = Regex("backup-(\\d{8}-\\d{6})-([prsi]*)\\.thrbackup")
        private const val PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<d:propfind xmlns:d=\"DAV:\"><d:prop><d:resourcetype/><d:getcontentlength/>" +
            "<d:getlastmodified/></d:prop></d:propfind>"

        /**
         * A new formatter on each call, since SimpleDateFormat keeps mutable state while
         * formatting and parsing.
         */
        private fun stamp() = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
    }
}
