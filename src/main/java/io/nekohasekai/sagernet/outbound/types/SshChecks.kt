package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.validation.vtr
import kotlin.text.Regex

/**
 * Structural checks for the SSH auth/key fields.
 *
 * Each validator returns "" when the field passes and a localized message
 * otherwise.
 */
object SshChecks {

    /**
     * At least a password, a private key or a private key path must be given.
     */
    fun sshAuthentication(password: String, privateKey: String, privateKeyPath: String): String {
        // A password made only of whitespace still counts, while blank key or key path values do
        // not.
        val authenticated = password.isNotEmpty() ||
            privateKey.isNotBlank() ||
            privateKeyPath.isNotBlank()
        return if (authenticated) "" else vtr(R.string.validation_ssh_no_auth)
    }

    /**
     * A non-empty client version string must start with SSH-2.0- after
     * trimming.
     */
    fun sshClientVersion(version: String): String {
        val value = version.trim()
        // An empty value passes, so leaving the field unset is allowed.
        return if (value.isEmpty() || value.startsWith("SSH-2.0-")) ""
        else vtr(R.string.validation_ssh_client_version)
    }

    /**
     * The trimmed value passes when it is a type-prefixed key line, or when
     * the part starting at the first space or tab outside double quotes is one.
     */
    fun sshHostKey(hostKey: String): String {
        val value = hostKey.trim()
        if (sshHostKeyTyped(value)) return ""

        var inQuotes = false
        var index = 0
        while (index < value.length) {
            val c = value[index]
            if (!inQuotes && (c == ' ' || c == '\t')) break
            // A quote preceded by a backslash does not toggle quoting, so an escaped quote cannot
            // end a quoted leading field early.
            if (c == '"' && (index == 0 || value[index - 1] != '\\')) inQuotes = !inQuotes
            index++
        }
        // index stops at the first unquoted space or tab. The rest is checked from there, and the
        // leading field is dropped.
        if (index < value.length && sshHostKeyTyped(value.substring(index))) return ""
        return vtr(R.string.validation_ssh_host_key)
    }

    /**
     * Whether the text, split on whitespace, holds a key type token followed
     * by the base64 of a blob whose length-prefixed type equals that token.
     */
    private fun sshHostKeyTyped(text: String): Boolean {
        // Empty text yields a single empty token, which fails the size check below.
        val tokens = text.trim().split("\\s+".toRegex())
        return tokens.size >= 2 && sshKeyBlobType(tokens[1]) == tokens[0]
    }

    /**
     * Private key file and private key content cannot both be set.
     * Blank/whitespace-only values count as unset.
     */
    fun sshKeySources(keyPath: String, keyData: String): String {
        val both = keyPath.isNotBlank() && keyData.isNotBlank()
        return if (both) vtr(R.string.validation_ssh_key_sources) else ""
    }

    /**
     * The trimmed value passes when empty or when it holds both the
     * `-----BEGIN ` and `PRIVATE KEY-----` markers; public keys and PuTTY
     * key files get their own hints, anything else is rejected.
     */
    fun sshPrivateKey(key: String): String {
        val value = key.trim()
        if (value.isEmpty()) return ""
        // Marker check runs first, so any text holding both markers passes before the public-key
        // hint is considered.
        if ("-----BEGIN " in value && "PRIVATE KEY-----" in value) return ""
        if (PUBLIC_KEY.containsMatchIn(value)) return vtr(R.string.validation_ssh_public_key)
        if (value.startsWith("PuTTY-User-Key-File")) return vtr(R.string.validation_ssh_putty_key)
        return vtr(R.string.validation_ssh_private_key)
    }

    // Public-key text: an optional leading token, a key-type token beginning
    // ssh-, ecdsa-sha2- or sk-, then a base64 blob starting AAAA.
    private val PUBLIC_KEY = Regex("^(\\S+\\s+)?(ssh-|ecdsa-sha2-|sk-)\\S+\\s+AAAA")
}
