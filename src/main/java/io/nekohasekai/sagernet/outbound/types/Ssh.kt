package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.outbound.QtStrings
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.link.Base64Strict
import io.nekohasekai.sagernet.validation.ParseDiag
import io.nekohasekai.sagernet.validation.vtr

/**
 * Decodes the base64 of a key blob whose first four bytes are a big-endian
 * length followed by the key type string, and returns that type. Returns ""
 * when the input is empty, not four-aligned, not valid base64, too short for
 * the length prefix, or claims a zero or too long type length.
 */
internal fun sshKeyBlobType(b64: String): String {
    if (b64.isEmpty() || b64.length % 4 != 0) return ""
    val blob = Base64Strict.decode(b64) ?: return ""
    if (blob.size < 4) return ""
    var length = 0L
    // Masking with 0xFF undoes byte sign extension, and Long keeps a prefix of 2^31 or more
    // positive; e.g. bytes 00 00 00 0B give 11.
    for (i in 0 until 4) length = (length shl 8) or (blob[i].toLong() and 0xFF)
    // Rejects a claimed type length running past the blob's end.
    if (length == 0L || length > blob.size - 4) return ""
    // ISO-8859-1 maps each byte to one char, so the type is exactly length chars.
    return String(blob, 4, length.toInt(), Charsets.ISO_8859_1)
}

/** Splits a "-"-separated run of base64 items and decodes each one (padding is
 * added when missing); an item that fails to decode or decodes to nothing is
 * reported as a warning and skipped. */
internal fun sshLinkItems(link: String, src: String): MutableList<String> {
    val items = mutableListOf<String>()
    for (item in QtStrings.splitSkipEmpty(link, "-")) {
        // Padding comes from the UTF-8 byte count; e.g. 6 bytes need (4 - 2) % 4 = 2 "=", and 8
        // bytes need none.
        val b64 = item + "=".repeat((4 - item.toByteArray(Charsets.UTF_8).size % 4) % 4)
        val bytes = Base64Strict.decode(b64)
        if (bytes != null && bytes.isNotEmpty()) { items += String(bytes, Charsets.UTF_8).trim() }
        else ParseDiag.warn(src, vtr(R.string.validation_ssh_link_item_base64), item)
    }
    return items
}

/** A string field yields its single value; otherwise the field is read as an array of strings. */
internal fun sshListableItems(o: JsonObject, key: String): List<String> =
    if (o.isString(key)) mutableListOf(o.string(key))
    else o.array(key).strings()

/** Listable items trimmed, then kept only when non-empty. */
internal fun sshNonBlankItems(o: JsonObject, key: String): List<String> =
    sshListableItems(o, key).map { it.trim() }.filter { it.isNotEmpty() }
