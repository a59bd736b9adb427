/*
 * Lets the user toggle rule-set tags from a catalog that is loaded off the main thread and
 * narrowed by a search field. The selection starts from saved state or the launch extras and is
 * kept in an insertion-ordered set. It is written back as an OK result at startup and on each row
 * toggle in onRowClick, so leaving the screen returns the current tags. The Contract starts the
 * screen with the preselected tags and reads the returned list.
 */
package io.nekohasekai.sagernet.ui.route

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.widget.addTextChangedListener
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.RouteManager
import io.nekohasekai.sagernet.databinding.LayoutRuleSetItemBinding
import io.nekohasekai.sagernet.databinding.LayoutRuleSetPickerBinding
import io.nekohasekai.sagernet.route.RuleSetCatalog
import io.nekohasekai.sagernet.ui.ThemedActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Picks rule sets from the catalog; takes and returns the chosen rule-set tags. */
class RuleSetPickerActivity : ThemedActivity() {

    companion object {
        const val EXTRA_SELECTED = "selected"

        /** Back clears the search first, then leaves with the selection. */
        @JvmStatic
        fun handleBackPressed(activity: RuleSetPickerActivity, callback: OnBackPressedCallback) {
            val search = activity.binding.search
            // A non-empty query is only cleared, which fires the text listener and refilters; the
            // screen stays open until the next back press.
            if (!search.text.isNullOrEmpty()) return search.setText("")
            activity.finish()
        }
    }

    /** Input: the preselected tags; output: the chosen ones, or null when nothing was confirmed. */
    class Contract : ActivityResultContract<List<String>, List<String>?>() {
        /**
         * Intent extras need an ArrayList, so the input list is copied into one.
         */
        override fun createIntent(context: Context, input: List<String>) =
            Intent(context, RuleSetPickerActivity::class.java).putStringArrayListExtra(EXTRA_SELECTED, ArrayList(input))

        /**
         * Any code other than RESULT_OK, such as a cancel, gives null, as does an OK result
         * without the extra.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): List<String>? =
            if (resultCode == Activity.RESULT_OK) intent?.getStringArrayListExtra(EXTRA_SELECTED) else null
    }

    lateinit var binding: LayoutRuleSetPickerBinding
    /**
     * Insertion order is kept, so the returned tags follow preselection and then toggle order; a
     * repeated tag collapses to one entry.
     */
    val selected = linkedSetOf<String>()
    private var entries: List<RuleSetCatalog.Entry> = emptyList()
    private var shown: List<RuleSetCatalog.Entry> = emptyList()
    private val adapter = Adapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutRuleSetPickerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.rule_set_picker_title)
        // On recreation the saved bundle wins over the launch extras, so toggles made before a
        // rotation survive. With neither source present, nothing starts selected.
        selected += (savedInstanceState ?: intent.extras)?.getStringArrayList(EXTRA_SELECTED).orEmpty()
        onBackPressedDispatcher.addCallback(this) { RouteRuleActivityFunction(4, this@RuleSetPickerActivity).invoke(this) }
        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = adapter
        binding.search.addTextChangedListener { filter() }
        binding.loading.visibility = View.VISIBLE
        // Until this load finishes, entries is empty, so any filter run before then shows no rows.
        // Back on the main thread, entries is set and then filtered against the current query.
        lifecycleScope.launch {
            entries = withContext(Dispatchers.IO) { RouteManager.catalog().entries }
            binding.loading.visibility = View.GONE
            filter()
        }
        // Publishing before any toggle means an immediate exit still returns the preselected tags
        // as OK rather than null.
        publish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArrayList(EXTRA_SELECTED, ArrayList(selected))
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun filter() {
        val query = binding.search.text?.toString()?.trim().orEmpty()
        // The match is a case-insensitive substring test on the trimmed query. For example, "  GEO
        // " becomes "GEO" and matches a tag "geosite-cn"; a blank query keeps every entry.
        shown = entries.filter { query.isEmpty() || it.tag.contains(query, true) }
        binding.catalogEmpty.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
        adapter.notifyDataSetChanged()
    }

    /** The selection is the result whenever the screen is left. */
    fun publish() {
        setResult(Activity.RESULT_OK, Intent().putStringArrayListExtra(EXTRA_SELECTED, ArrayList(selected)))
    }

    class RowHolder(val item: LayoutRuleSetItemBinding) : RecyclerView.ViewHolder(item.root) {
        lateinit var entry: RuleSetCatalog.Entry

        companion object {
            @JvmStatic
            fun onRowClick(activity: RuleSetPickerActivity, holder: RowHolder, view: View) {
                val tag = holder.entry.tag
                // remove returns false when the tag was absent, and only then is it added. With
                // {a}, a click on a gives {}, and a click on b gives {a, b}.
                if (!activity.selected.remove(tag)) activity.selected += tag
                holder.item.check.isChecked = tag in activity.selected
                activity.publish()
            }
        }
    }

    inner class Adapter : RecyclerView.Adapter<RowHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            RowHolder(LayoutRuleSetItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = shown.size

        override fun onBindViewHolder(holder: RowHolder, position: Int) {
            val entry = shown[position]
            // onRowClick reads holder.entry, so it must be set on every bind before a click can
            // arrive.
            holder.entry = entry
            holder.item.name.text = entry.tag
            holder.item.source.text = entry.url
            holder.item.check.isChecked = entry.tag in selected
            // With the checkbox not clickable, a tap reaches the row listener and toggles once;
            // the box only mirrors the set.
            holder.item.check.isClickable = false
            holder.item.root.setOnClickListener(RouteProfileActivityRuleHolderClickListener(2, this@RuleSetPickerActivity, holder))
        }
    }
}
