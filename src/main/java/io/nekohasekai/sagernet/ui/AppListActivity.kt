/*
 * Lets the user pick installed apps and returns the chosen package names. The selection starts
 * from the intent, or from saved state after recreation, and lives in selected. A coroutine loads
 * apps off the main thread, sorting the preselected ones first, and then filter() builds the shown
 * list that the adapter reads. Every click toggles one package and calls publish, so the current
 * selection is always set as the result. Contract is how callers launch the screen and read that
 * result.
 */
package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.widget.addTextChangedListener
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.databinding.LayoutAppListBinding
import io.nekohasekai.sagernet.databinding.LayoutAppsItemBinding
import io.nekohasekai.sagernet.utils.PackageCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Picks installed apps; takes and returns the chosen package names. */
class AppListActivity : ThemedActivity() {

    companion object {
        /**
         * One key carries the input list, the saved state and the result.
         */
        const val EXTRA_PACKAGES = "packages"
    }

    /** Input: the preselected package names; output: the chosen ones, or null when nothing was confirmed. */
    class Contract : ActivityResultContract<List<String>, List<String>?>() {
        override fun createIntent(context: Context, input: List<String>) =
            Intent(context, AppListActivity::class.java).putStringArrayListExtra(EXTRA_PACKAGES, ArrayList(input))

        /**
         * Returns null for any result code other than RESULT_OK, or when the extra is missing.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): List<String>? =
            if (resultCode == Activity.RESULT_OK) intent?.getStringArrayListExtra(EXTRA_PACKAGES) else null
    }

    /**
     * system comes from FLAG_SYSTEM and is false when the ApplicationInfo is missing.
     */
    class App(val packageName: String, val label: String, val system: Boolean)

    private lateinit var binding: LayoutAppListBinding
    /**
     * An insertion-ordered set, so the result lists preselected packages first and then packages
     * in the order they were clicked.
     */
    private val selected = linkedSetOf<String>()
    /**
     * apps is the full sorted list and stays empty until loading ends; shown is the filtered view
     * the adapter reads.
     */
    private var apps: List<App> = emptyList()
    private var shown: List<App> = emptyList()
    private val adapter = Adapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutAppListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Saved state takes precedence over the intent, so selections made before recreation
        // survive; a missing list adds nothing.
        selected += (savedInstanceState ?: intent.extras)?.getStringArrayList(EXTRA_PACKAGES).orEmpty()
        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = adapter
        binding.search.addTextChangedListener { filter() }
        binding.showSystemApps.setOnCheckedChangeListener { _, _ -> filter() }
        lifecycleScope.launch {
            val pm = packageManager
            apps = withContext(Dispatchers.IO) {
                // Loading runs on the IO dispatcher to keep it off the main thread.
                PackageCache.awaitLoadSync().values.map {
                    val info = it.applicationInfo
                    App(
                        it.packageName,
                        info?.loadLabel(pm)?.toString() ?: it.packageName,
                        info != null && info.flags and ApplicationInfo.FLAG_SYSTEM != 0,
                    )
                }.sortedWith(compareBy({ it.packageName !in selected }, { it.label.lowercase() }))
            }
            binding.loading.visibility = View.GONE
            // Filters run before loading ends produce an empty list, so filtering again here fills
            // it.
            filter()
        }
        // Publishing right away means leaving without any click still returns the preselected list
        // with RESULT_OK.
        publish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArrayList(EXTRA_PACKAGES, ArrayList(selected))
    }

    override fun onSupportNavigateUp(): Boolean {
        // The result was already set by publish, so closing the screen returns the current
        // selection.
        finish()
        return true
    }

    /** Chosen apps stay listed whatever the filter; system apps only when asked for. */
    private fun filter() {
        // The query is trimmed and matched case-insensitively against either the label or the
        // package name.
        val query = binding.search.text?.toString()?.trim().orEmpty()
        val system = binding.showSystemApps.isChecked
        shown = apps.filter {
            (it.packageName in selected || system || !it.system) &&
                (query.isEmpty() || it.label.contains(query, true) || it.packageName.contains(query, true))
        }
        adapter.notifyDataSetChanged()
    }

    /** The selection is the result whenever the screen is left. */
    private fun publish() {
        setResult(Activity.RESULT_OK, Intent().putStringArrayListExtra(EXTRA_PACKAGES, ArrayList(selected)))
    }

    inner class Holder(val item: LayoutAppsItemBinding) : RecyclerView.ViewHolder(item.root)

    inner class Adapter : RecyclerView.Adapter<Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutAppsItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = shown.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val app = shown[position]
            holder.item.title.text = app.label
            holder.item.desc.text = app.packageName
            // The icon is looked up on each bind; a failed lookup leaves the icon empty.
            holder.item.itemicon.setImageDrawable(
                runCatching { packageManager.getApplicationIcon(app.packageName) }.getOrNull()
            )
            holder.item.itemcheck.isChecked = app.packageName in selected
            holder.item.root.setOnClickListener {
                // remove returns false when the package was absent, and in that case it is added,
                // so one click toggles it.
                if (!selected.remove(app.packageName)) selected += app.packageName
                holder.item.itemcheck.isChecked = app.packageName in selected
                // The result is set again after each change.
                publish()
            }
        }
    }
}
