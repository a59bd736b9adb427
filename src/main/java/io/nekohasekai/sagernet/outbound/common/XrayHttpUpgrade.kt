/*
 * Keeps an HTTP-upgrade transport's path, early-data size, host and headers, filling them from
 * JSON, a share link or a Clash entry and writing them back as JSON or link pairs. JSON folds the
 * early-data size into the path, while links give it its own key.
 */
package io.nekohasekai.sagernet.outbound.common

import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.QtStrings
import io.nekohasekai.sagernet.outbound.import_.ClashProxy
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.json.JsonValues
import io.nekohasekai.sagernet.outbound.link.Hosts
import io.nekohasekai.sagernet.outbound.link.LinkParser
import io.nekohasekai.sagernet.outbound.link.ParsedLink
import io.nekohasekai.sagernet.validation.readQueryInt

class XrayHttpUpgrade {
    var path: String = ""
    var ed: Int = 0
    var host: String = ""
    var headers: MutableList<String> = mutableListOf()

    fun build(context: BuildContext): JsonObject = exportToJson()

    /**
     * The size is appended to the path, so path "/ws" with ed 2048 becomes "/ws?ed=2048"; with an
     * empty path, ed is not written at all.
     */
    fun exportToJson(): JsonObject = JsonObject().apply {
        if (path.isNotEmpty()) {
            set("path", if (ed > 0) "$path?ed=$ed" else path)
        }
        if (host.isNotEmpty()) set("host", Hosts.toAceHost(host))
        if (headers.isNotEmpty()) {
            set("headers", JsonValues.pairListToObject(headers))
        }
    }

    fun exportToLink(): List<Pair<String, String>> = buildList {
        if (host.isNotEmpty()) add("host" to host)
        // A bare "/" path is left out of the link.
        if (path.isNotEmpty() && path != "/") add("path" to path)
        if (ed > 0) add("ed" to ed.toString())
        // Header strings are joined with "|" into one query value.
        if (headers.isNotEmpty()) add("headers" to headers.joinToString("|"))
    }

    fun parseFromClash(proxy: ClashProxy): Boolean {
        val options = ClashWsOptions(proxy)
        options.path?.let { path = it }
        options.ed?.let { ed = it.toInt() }
        options.host?.let { host = it }
        // Headers are appended to any already held, whereas the JSON and link parsers replace the
        // list.
        headers.addAll(options.headers)
        return true
    }

    fun parseFromJson(obj: JsonObject): Boolean {
        if (obj.isEmpty()) return false
        if (obj.contains("path")) {
            path = obj.string("path")
            // Reverses exportToJson: "/ws?ed=2048" gives path "/ws" and ed 2048; any text after a
            // second "?ed=" is dropped.
            if (path.contains("?ed=")) {
                val split = path.split("?ed=")
                path = split[0]
                ed = QtStrings.toInt(split[1])
            }
        }
        if (obj.contains("host")) host = obj.string("host")
        // A headers value that is not an object is ignored.
        if (obj.contains("headers") && obj.isObject("headers")) {
            headers = JsonValues.objectToPairList(obj.obj("headers"))
        }
        return true
    }

    fun parseFromLink(link: String): Boolean = parseFromLink(LinkParser.parse(link))

    fun parseFromLink(link: ParsedLink): Boolean {
        if (!link.isValid()) return false
        val q = link.query
        // Each field changes only when its key is present, and the current ed is handed to
        // readQueryInt as its second argument.
        if (q.has("host")) host = q.value("host")
        if (q.has("path")) path = q.valueFully("path")
        ed = q.readQueryInt("ed", ed)
        if (q.has("headers")) headers = xrayLinkHeaders(q).toMutableList()
        return true
    }
}
