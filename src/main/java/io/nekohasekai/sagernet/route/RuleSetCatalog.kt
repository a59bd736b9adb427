package io.nekohasekai.sagernet.route

/** The rule sets a rule may name: each a [Entry.tag] and where it is fetched from. */
class RuleSetCatalog(val entries: List<Entry>) {

    class Entry(val tag: String, val url: String = "", val format: String = "binary")

    val size: Int get() = entries.size

    operator fun contains(tag: String): Boolean = entries.any { it.tag == tag }

    fun get(tag: String): Entry? = entries.firstOrNull { it.tag == tag }
}
