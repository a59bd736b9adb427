package io.nekohasekai.sagernet.outbound.config

/** bridge tag：同名 tag 在 [index] 之前出现过 n 次时追加 `-n` 后缀去重。 */
fun bridgeTagFor(tags: List<String>, index: Int): String {
    val tag = tags[index]
    // Counts only earlier equal tags: for [a, b, a], index 2 yields bridge-a-1 while index 0 stays
    // bridge-a.
    val dup = (0 until index).count { tags[it] == tag }
    val base = "bridge-$tag"
    return if (dup == 0) base else "$base-$dup"
}

/** 首个为原 tag，其余依次为 `<tag>-<n>`。 */
fun dnsRoleTags(tag: String, count: Int): List<String> {
    val list = ArrayList<String>(count)
    for (n in 0 until count) {
        // A count of zero returns an empty list.
        list.add(if (n == 0) tag else hopTag(tag, n))
    }
    return list
}

fun hopTag(tag: String, hop: Int): String = "$tag-$hop"
