package io.nekohasekai.sagernet.outbound

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.outbound.types.Masque
import io.nekohasekai.sagernet.outbound.types.Naive
import io.nekohasekai.sagernet.outbound.types.TrustTunnel
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.vtr

/** Checks of the custom TLS fragment settings and where they apply. */
object OutboundChecks {
    /**
     * Sizes with an upper bound above this only warn; they still pass up to FRAGMENT_MAX_CHUNK.
     */
    private const val FRAGMENT_SAFE_CHUNK = 400L
    private const val FRAGMENT_MAX_CHUNK = 1019L

    // Upper bound of a size value or range; 0 when it cannot be read.
    private fun fragmentMax(size: String): Long = (Validation.toInt(size.trim().substringAfter('-'))) ?: 0L

    /** Non-blank field-specific reason when custom TLS fragmentation is invalid. */
    @JvmStatic
    fun fragmentSettingsError(context: BuildContext): String {
        // Other implementations skip these checks and report no error.
        if (context.fragmentImplementation != "custom") return ""
        // Defaults fill blank fields first, so blank settings never fail here.
        val size = fragmentSize(context)
        val sleep = fragmentSleep(context)
        val sizeError = tlsFragmentSize(size)
        // Only the first failure is reported; sleep is not checked when size fails.
        if (sizeError.isNotEmpty()) return vtr(R.string.validation_fragment_size_setting, size, sizeError)
        val sleepError = tlsFragmentSleep(sleep)
        return if (sleepError.isNotEmpty()) {
            vtr(R.string.validation_fragment_sleep_setting, sleep, sleepError)
        } else {
            ""
        }
    }

    /** The effective fragment size; a blank setting falls back to the default. */
    @JvmStatic
    fun fragmentSize(context: BuildContext) = context.fragmentSize.trim().ifEmpty { "10-100" }

    @JvmStatic
    fun fragmentSleep(context: BuildContext) = context.fragmentSleep.trim().ifEmpty { "2-5" }

    /** Error for a fragment size value or range, empty when valid. */
    @JvmStatic
    fun tlsFragmentSize(size: String): String {
        val valid = Validation.intOrRange(size, 0L, FRAGMENT_MAX_CHUNK)
        if (valid.isNotEmpty()) return valid
        // The range check takes 0 as its minimum, so an upper bound of 0 is rejected separately; a
        // blank size skips this check.
        return if (size.isNotBlank() && fragmentMax(size) == 0L) {
            vtr(R.string.validation_fragment_size_zero)
        } else {
            ""
        }
    }

    /**
     * Advisory warning when the largest possible chunk exceeds the safe size;
     * the strict syntax/bounds check remains [tlsFragmentSize].
     */
    @JvmStatic
    fun tlsFragmentSizeLarge(size: String): String =
        if (tlsFragmentSize(size).isEmpty() && fragmentMax(size) > FRAGMENT_SAFE_CHUNK) {
            // Warns only on an otherwise valid size: "10-500" has upper bound 500, above 400.
            vtr(R.string.validation_fragment_size_large)
        } else {
            ""
        }

    /** Error for a fragment sleep value or range, empty when valid. */
    @JvmStatic
    fun tlsFragmentSleep(duration: String): String = Validation.intOrRange(duration, 0L, Long.MAX_VALUE)

    /** Whether the protocol's actual dial path uses TCP. */
    private fun dialsTcp(out: Outbound): Boolean = when {
        // HTTP/2, or HTTP/3 with fallback to HTTP/2 allowed, dials TCP.
        out is Masque -> out.http_version == 2 || !out.disable_version_fallback
        // Masque is matched first so its own version rules win; any QUIC setting then returns
        // false before the TrustTunnel and Naive flags are read.
        out.hasQuic() -> false
        out is TrustTunnel -> !out.quic
        out is Naive -> !out.quic
        // An explicit QUIC transport never dials TCP.
        else -> !out.hasTransport() || out.transport.type != "quic"
    }

    /**
     * True when the custom TLS fragment path applies to this outbound/context: TLS is present
     * and enabled, the custom implementation is selected, fragmentation is effectively on,
     * and the outbound dials TCP (see [dialsTcp]).
     */
    @JvmStatic
    fun customFragmentApplies(out: Outbound, ctx: BuildContext): Boolean = out.hasTls() &&
        ctx.fragmentImplementation == "custom" &&
        out.tls.enabled &&
        out.tls.fragmentEffectivelyOn(ctx) &&
        dialsTcp(out)
}
