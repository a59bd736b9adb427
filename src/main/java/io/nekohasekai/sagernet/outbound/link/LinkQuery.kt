package io.nekohasekai.sagernet.outbound.link

/** The query of a link: key=value items split on '&', keys and values percent-decoded. */
class LinkQuery(query: String) {

    private val items: List<Pair<String, String>> = query.split('&').filter { it.isNotEmpty() }.map { item ->
        val eq = item.indexOf('=')
        if (eq < 0) LinkCodec.decodeFully(item) to "" else LinkCodec.decodeFully(item.substring(0, eq)) to item.substring(eq + 1)
    }

    fun has(key: String): Boolean = items.any { it.first == key }

    /** The value of the first item named [key] ("" when absent), decoded; '+' stays as it is. */
    fun value(key: String): String = lookup(key) ?: ""

    /** As [value]: every escape decoded. */
    fun valueFully(key: String): String = value(key)

    /** The decoded value of the first item named [key], or null when there is none. */
    fun lookup(key: String): String? = items.firstOrNull { it.first == key }?.second?.let { LinkCodec.decodeFully(it) }

    fun keys(): List<String> = items.map { it.first }.distinct()
}
