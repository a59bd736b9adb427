package io.nekohasekai.sagernet.ui.test

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.preference.Preference
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.CoreServiceClient
import io.nekohasekai.sagernet.bg.test.ServiceCatalog
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SettingsRegistry
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.dp2px
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher
import io.nekohasekai.sagernet.ktx.tryToShow
import io.nekohasekai.sagernet.outbound.json.JsonInput
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The picker for which services a service check covers. It loads the catalogue, shows a
 * category-grouped checklist, and persists the deselected services to the configuration store.
 */
object ServiceCheckSelector {

    const val PREFERENCE_KEY = "service_check_services"

    private const val ICON_DP = 20

    /** TextAppearance: the category headers within list dialogs. */
    private val HEADING = io.nekohasekai.sagernet.R.style.TextAppearance_MaterialComponents_Subtitle2

    /**
     * Binds the service picker to [preference]: a summary of the current selection, and a tap that
     * opens the checklist and refreshes that summary once a selection is saved. Without a saved
     * catalogue, the summary stays empty until one has been fetched.
     */
    fun bind(preference: Preference) {
        fun update(catalog: ServiceCatalog?) {
            preference.summary = summary(preference.context, catalog)
        }
        val cached = ServiceCatalog.saved()
        if (cached != null) update(cached) else {
            // This clears any stale summary while the catalogue is fetched; the fetched result,
            // even null, replaces it later.
            preference.summary = null
            runOnMainDispatcher { update(described()) }
        }
        preference.setOnPreferenceClickListener {
            show(it.context, ::update)
            true
        }
    }

    /** The described catalogue for the picker, fetched from the core service off the main thread;
     * null if it can't be fetched or lists no checks. */
    private suspend fun described(): ServiceCatalog? {
        val json = try {
            // A null reply becomes an empty string, which is expected to parse as no object and so
            // yield null below.
            withContext(Dispatchers.IO) { CoreServiceClient.call { it.describeServiceChecks() } } ?: ""
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine stops instead of being logged and
            // treated as a failed fetch.
            throw e
        } catch (e: Exception) {
            Logs.w(e)
            return null
        }
        // A catalogue with no checks is treated like a failed fetch, so callers show the "unknown"
        // state.
        return JsonInput.parseObjectOrNull(json)?.let { ServiceCatalog.parse(it) }
            ?.takeIf { it.checks.isNotEmpty() }
    }

    private fun summary(context: Context, catalog: ServiceCatalog?): String {
        if (catalog == null) return context.getString(R.string.service_check_services_unknown)
        val disabled = ServiceResults.disabled
        val all = catalog.checks
        // Disabled ids missing from this catalogue don't lower the count, so the "all" summary can
        // still apply.
        val enabled = all.count { it.id !in disabled }
        return when {
            enabled == all.size -> context.getString(R.string.service_check_services_all)
            enabled == 0 -> context.getString(R.string.service_check_none_selected)
            else -> context.getString(R.string.service_check_services_count, enabled, all.size)
        }
    }

    /**
     * Shows the checklist: each service with its icon, grouped under its category. Checked services
     * are enabled; unchecked ones are saved as disabled. Without a saved catalogue, one is fetched
     * first.
     */
    fun show(context: Context, onSaved: ((ServiceCatalog) -> Unit)? = null) {
        val cached = ServiceCatalog.saved()
        if (cached != null) {
            show(context, cached, onSaved)
            return
        }
        runOnMainDispatcher {
            val catalog = described()
            if (catalog != null) show(context, catalog, onSaved) else MaterialAlertDialogBuilder(context)
                .setTitle(R.string.service_check_services)
                .setMessage(R.string.service_check_services_unknown)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .tryToShow()
        }
    }

    private fun show(context: Context, catalog: ServiceCatalog, onSaved: ((ServiceCatalog) -> Unit)?) {
        val previouslyDisabled =
            SettingsRegistry.SERVICE_CHECK_DISABLED.read(DataStore.configurationStore)
        val boxes = linkedMapOf<String, MaterialCheckBox>()
        val list = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp2px(24), dp2px(8), dp2px(24), dp2px(8))
        }
        // Checks whose category isn't listed in the catalogue go into the "" group, which is
        // appended last.
        val known = catalog.categories.mapTo(HashSet<String>()) { it.id }
        (catalog.categories.map { it.id to ServiceResults.categoryName(context, it.id, it.name) } +
            ("" to ServiceResults.categoryName(context, "", "")))
            .forEach { (categoryId, categoryName) ->
                val services = catalog.checks
                    .filter { (if (it.category in known) it.category else "") == categoryId }
                // Categories with no checks get no header.
                if (services.isEmpty()) return@forEach
                list.addView(
                    TextView(context)
                        .also { it.setTextAppearance(HEADING) }
                        .apply {
                            text = categoryName
                            setPadding(0, dp2px(12), 0, dp2px(2))
                        },
                )
                // A repeated check id keeps only its first box, under the first category where it
                // appears.
                services.forEach { check ->
                    if (check.id in boxes) return@forEach
                    val icon = ServiceIcons.drawable(
                        context,
                        check.id,
                        check.name,
                        ServiceIcons.State.PLAIN,
                        dp2px(ICON_DP),
                    )
                    // The object replacement character is a one-character placeholder that the
                    // icon span covers, from 0 to 1.
                    val label = SpannableStringBuilder("\uFFFC")
                    label.setSpan(
                        ServiceIcons.IconSpan(icon, dp2px(8)),
                        0,
                        1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                    label.append(check.name)
                    boxes[check.id] = MaterialCheckBox(context).apply {
                        text = label
                        contentDescription = check.name
                        // Ticked unless it was disabled before, so new services start enabled.
                        isChecked = check.id !in previouslyDisabled
                    }
                    list.addView(boxes.getValue(check.id))
                }
            }
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.service_check_services)
            .setView(NestedScrollView(context).apply { addView(list) })
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val disabled = disabledIds(
                    previouslyDisabled,
                    boxes.keys,
                    boxes.filterValues { !it.isChecked }.keys,
                )
                // For example, with the previous list [a, x], shown a and b, and b unticked, the
                // result is [x, b]: x isn't shown so it is kept, a is ticked so it is dropped, and
                // b is added. The previous order is kept and new ids are appended, so an unchanged
                // selection compares equal and skips the write.
                if (disabled != previouslyDisabled) {
                    SettingsRegistry.SERVICE_CHECK_DISABLED.write(
                        DataStore.configurationStore,
                        disabled,
                    )
                    // This runs after the write and before onSaved, whose summary reads
                    // ServiceResults.disabled.
                    ServiceResults.invalidateDisabled()
                }
                // This runs even when nothing changed, so the summary is refreshed on every OK.
                onSaved?.invoke(catalog)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .tryToShow()
    }

    /** The services to keep disabled: the previous deselection, minus anything shown (and ticked)
     * in this dialog, plus anything shown (and unticked) in it. */
    private fun disabledIds(
        previouslyDisabled: List<String>,
        loaded: Set<String>,
        unchecked: Set<String>,
    ): List<String> = previouslyDisabled
        .filterNot { it in loaded && it !in unchecked }
        .plus(unchecked.filter { it !in previouslyDisabled })
}
