package io.nekohasekai.sagernet.ui.test

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.LruCache
import androidx.preference.PreferenceDataStore
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SettingsRegistry
import io.nekohasekai.sagernet.database.preference.OnPreferenceDataStoreChangeListener
import io.nekohasekai.sagernet.ktx.dp2px
import io.nekohasekai.sagernet.outbound.json.JsonInput
import io.nekohasekai.sagernet.outbound.json.JsonObject

/**
 * Service check results stored as JSON, parsed into [Document]s and filtered by the checks the
 * user disabled.
 *
 * Parsed documents are cached by content, and the disabled set is cached until its preference changes.
 */
object ServiceResults : OnPreferenceDataStoreChangeListener {

    const val STATUS_AVAILABLE = "available"
    const val STATUS_PARTIAL = "partial"
    const val STATUS_RESTRICTED = "restricted"
    const val STATUS_BLOCKED = "blocked"
    const val STATUS_FAILED = "failed"
    const val STATUS_UNKNOWN = "unknown"

    class Category(val id: String, val name: String)

    /**
     * One probed service and its status.
     */
    class Check(
        val id: String,
        val name: String,
        val category: String,
        val status: String,
        val region: String,
        val note: String,
    )

    class Document(
        val checkedAt: Long,
        val error: String,
        val categories: List<Category>,
        val checks: List<Check>,
        /** Kept as raw JSON objects. */
        val ip: List<JsonObject>,
    )

    /**
     * Written from the change listener and read by disabled, which may run on other threads.
     */
    @Volatile
    private var disabledCache: Set<String>? = null

    /**
     * Bumped on every reset, so a read that overlapped a reset does not store its result.
     */
    @Volatile
    private var disabledGeneration = 0

    /**
     * Runs on first use of this object. Until then nothing is cached, so no change can be missed.
     */
    init {
        // Drop the cached disabled set whenever its preference changes.
        DataStore.configurationStore.registerChangeListener(this)
    }

    override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
        if (key == SettingsRegistry.SERVICE_CHECK_DISABLED.key) invalidateDisabled()
    }

    /**
     * Keyed by the full JSON text. Callers share the cached Document and its lists.
     */
    private val parsed = LruCache<String, Document>(200)

    fun parse(json: String, cache: Boolean = true): Document? {
        if (json.isEmpty()) return null
        // Lookup happens even when cache is false. The flag only controls storing.
        parsed[json]?.let { return it }
        // An unparsable or empty object means no document, the same as empty input.
        val root = JsonInput.parseObjectOrNull(json)?.takeIf { it.isNotEmpty() } ?: return null
        val document = Document(
            checkedAt = root.integer("at"),
            error = root.string("error"),
            categories = root.array("cats").mapNotNull { value ->
                val item = value as? JsonObject ?: return@mapNotNull null
                Category(item.string("id"), item.string("name"))
            },
            checks = root.array("checks").mapNotNull { value ->
                val item = value as? JsonObject ?: return@mapNotNull null
                Check(
                    item.string("id"),
                    item.string("name"),
                    item.string("cat"),
                    item.string("status"),
                    item.string("region"),
                    item.string("note"),
                )
            },
            ip = root.array("ip").mapNotNull { it as? JsonObject },
        )
        if (cache) parsed.put(json, document)
        return document
    }

    val disabled: Set<String>
        get() {
            disabledCache?.let { return it }
            // Copied into a HashSet so the id checks in shown() are constant time.
            val generation = disabledGeneration
            val set = SettingsRegistry.SERVICE_CHECK_DISABLED.read(DataStore.configurationStore)
                .toHashSet()
            synchronized(this) {
                if (generation == disabledGeneration) disabledCache = set
            }
            return set
        }

    /** The checks of an error-free document, minus the disabled ones. */
    fun shown(json: String): List<Check> {
        // A document carrying an error shows no checks, the same as unparsable JSON.
        val document = parse(json)?.takeIf { it.error.isEmpty() } ?: return emptyList()
        val disabled = this.disabled
        // Returns the cached document's own list when nothing is disabled.
        if (disabled.isEmpty()) return document.checks
        return document.checks.filterNot { it.id in disabled }
    }

    fun invalidateDisabled() {
        synchronized(this) {
            disabledGeneration++
            disabledCache = null
        }
    }

    /**
     * One "name: status" entry per check, comma-separated.
     */
    fun spoken(context: Context, checks: List<Check>): String =
        checks.joinToString(", ") { "${it.name}: ${statusText(context, it.status)}" }

    /**
     * Object replacement character; IconSpan draws over it in place of any glyph.
     */
    private const val OBJECT = "\uFFFC"
    private const val ZWSP = "\u200B"

    /**
     * Unrecognised statuses are shown as their raw text.
     */
    fun statusText(context: Context, status: String): String = when (status) {
        STATUS_AVAILABLE -> context.getString(R.string.service_status_available)
        STATUS_PARTIAL -> context.getString(R.string.service_status_partial)
        STATUS_RESTRICTED -> context.getString(R.string.service_status_restricted)
        STATUS_BLOCKED -> context.getString(R.string.service_status_blocked)
        STATUS_FAILED -> context.getString(R.string.service_status_failed)
        STATUS_UNKNOWN -> context.getString(R.string.service_status_unknown)
        else -> status
    }

    /**
     * Icon side and trailing gap in the text row, in dp.
     */
    private const val ROW_ICON_DP = 16
    private const val ROW_ICON_GAP_DP = 4

    /**
     * The checks as a row of inline status icons.
     */
    fun iconStrip(context: Context, checks: List<Check>): CharSequence {
        // dp2px output is passed as the icon's pixel size. It is also part of the icon cache key.
        val side = dp2px(ROW_ICON_DP)
        val gap = dp2px(ROW_ICON_GAP_DP)
        val builder = SpannableStringBuilder()
        for (check in checks) {
            val start = builder.length
            builder.append(OBJECT)
            val ink = ServiceIcons.drawable(
                context, check.id, check.name, ServiceIcons.stateOf(check.status), side,
            )
            // The span covers only the placeholder. EXCLUSIVE_EXCLUSIVE keeps the following space
            // outside it.
            builder.setSpan(ServiceIcons.IconSpan(ink, gap), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // A zero-width space after each icon lets the strip wrap between icons.
            builder.append(ZWSP)
        }
        return builder
    }

    /**
     * An empty id means "other". An unknown id uses the fallback name, or the id itself when that
     * is empty.
     */
    fun categoryName(context: Context, id: String, fallback: String): String = when (id) {
        "ai" -> context.getString(R.string.service_category_ai)
        "streaming" -> context.getString(R.string.service_category_streaming)
        "social" -> context.getString(R.string.service_category_social)
        "reputation" -> context.getString(R.string.service_category_reputation)
        "" -> context.getString(R.string.service_category_other)
        else -> fallback.ifEmpty { id }
    }
}
