/*
 * Uploads, lists, downloads and deletes a backup against MockWebServer acting as a small WebDAV
 * folder. Folder keeps uploaded bodies under their last path segment and answers MKCOL, PUT, GET,
 * DELETE and PROPFIND from that map. Any other method gets 400. The test uploads one profile,
 * clears the proxies and restores from the listed entry. It then deletes that entry and expects an
 * empty listing.
 */
package io.nekohasekai.sagernet.database.backup

import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ui.deleteWebDavEntry
import io.nekohasekai.sagernet.ui.downloadWebDavBackup
import io.nekohasekai.sagernet.ui.listWebDavBackups
import io.nekohasekai.sagernet.ui.uploadThrBackup
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okio.ByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebDavBackupTest {

    /** A folder of files on a loopback server, answering the WebDAV verbs the backup uses. */
    private class Folder : Dispatcher() {
        /**
         * Insertion order is kept, so PROPFIND lists files in upload order.
         */
        val files = LinkedHashMap<String, ByteString>()

        override fun dispatch(request: RecordedRequest): MockResponse {
            // Files are keyed by last path segment only, so the folder part of the URL is ignored.
            val name = request.url.pathSegments.last()
            return when (request.method) {
                "MKCOL" -> MockResponse.Builder().code(405).build()
                "PUT" -> MockResponse.Builder().code(201).also { files[name] = request.body!! }.build()
                "GET" -> files[name]?.let { MockResponse.Builder().body(okio.Buffer().write(it)).build() }
                    ?: MockResponse.Builder().code(404).build()
                "DELETE" -> MockResponse.Builder().code(if (files.remove(name) != null) 204 else 404).build()
                "PROPFIND" -> MockResponse.Builder().code(207).body(
                    "<?xml version=\"1.0\"?><d:multistatus xmlns:d=\"DAV:\">" +
                        "<d:response><d:href>/dav/</d:href><d:propstat><d:prop><d:resourcetype><d:collection/></d:resourcetype></d:prop></d:propstat></d:response>" +
                        files.entries.joinToString("") { (n, b) ->
                            "<d:response><d:href>/dav/$n</d:href><d:propstat><d:prop><d:resourcetype/>" +
                                "<d:getcontentlength>${b.size}</d:getcontentlength></d:prop></d:propstat></d:response>"
                        } + "</d:multistatus>"
                ).build()
                else -> MockResponse.Builder().code(400).build()
            }
        }
    }

    private val server = MockWebServer()

    @After
    fun close() = server.close()

    @Test
    fun uploadListRestoreDelete() {
        val folder = Folder()
        // The dispatcher is set before start so every request goes to the folder.
        server.dispatcher = folder
        server.start()
        // The database outlives a test in this JVM: start from empty tables.
        SagerDatabase.proxyDao.reset()
        SagerDatabase.groupDao.reset()
        val group = SagerDatabase.groupDao.insert(ProxyGroup(name = "g"))
        SagerDatabase.proxyDao.addProxy(ProxyEntity(type = "socks", name = "one", groupId = group))
        val dav = WebDavBackup(server.url("/dav").toString(), "user", "secret")

        // Only profiles are selected for this upload.
        val upload = uploadThrBackup(BackupExport.Selection(true, false, false, false), dav)
        val entries = listWebDavBackups(dav)
        // Only the upload is listed; the folder's own entry does not appear.
        assertEquals(listOf(upload.name), entries.map { it.name })
        assertTrue(entries[0].parts!!.profiles)

        SagerDatabase.proxyDao.reset()
        val loaded = downloadWebDavBackup(dav, entries[0])
        // Restores with the parts the downloaded backup itself carries.
        BackupRestore.restore(loaded, loaded.parts)
        assertEquals(listOf("one"), SagerDatabase.proxyDao.getAll().map { it.name })

        deleteWebDavEntry(dav, entries[0])
        assertEquals(emptyList<String>(), listWebDavBackups(dav).map { it.name })
    }
}
