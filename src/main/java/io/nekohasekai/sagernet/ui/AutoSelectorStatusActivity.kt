package io.nekohasekai.sagernet.ui

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.Action
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.autoselector.AutoSelectorClient
import io.nekohasekai.sagernet.bg.autoselector.AutoSelectorStatus
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.databinding.LayoutAutoSelectorMemberBinding
import io.nekohasekai.sagernet.databinding.LayoutAutoSelectorStatusBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The live health of auto selector [EXTRA_GROUP_ID]: the summary, the member counts and every
 * member with its tier, latency and last success, from [AutoSelectorClient.getStatus].
 */
class AutoSelectorStatusActivity : ThemedActivity() {

    companion object {
        private const val EXTRA_GROUP_ID = "groupId"

        fun intent(ctx: Context, groupId: Long): Intent =
            Intent(ctx, AutoSelectorStatusActivity::class.java).putExtra(EXTRA_GROUP_ID, groupId)
    }

    private lateinit var binding: LayoutAutoSelectorStatusBinding
    private val adapter = MemberAdapter()
    private var groupId = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutAutoSelectorStatusBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.root.findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        groupId = intent.getLongExtra(EXTRA_GROUP_ID, -1L)
        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = adapter
        // No service call runs a recheck from here; the runtime rechecks while connected.
        binding.recheck.isVisible = false
        binding.automatic.setOnClickListener {
            sendBroadcast(Intent(Action.AUTO_SELECTOR_AUTOMATIC).setPackage(packageName))
        }
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { ProfileManager.getProfile(groupId)?.displayName() }
                ?.let { title = it }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                AutoSelectorClient.INSTANCE.status.collect { render(it) }
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun render(status: AutoSelectorStatus) {
        // The status of another selector is not this one's.
        val shown = if (status.selectorId == groupId) status else AutoSelectorStatus.IDLE
        binding.headline.text = AutoSelectorTexts.summary(this, shown)
            ?: getString(R.string.autosel_status_stopped)
        val detail = AutoSelectorTexts.detail(this, shown)
        binding.detail.text = detail
        binding.detail.isVisible = detail != null
        binding.progress.isVisible = shown.phase == "measuring" || shown.probesInFlight > 0
        binding.automatic.isVisible = shown.active
        binding.footer.text = getString(
            R.string.autosel_footer_switched,
            AutoSelectorTexts.ago(this, shown.lastSwitchMs),
        )
        binding.footer.isVisible = shown.active
        binding.empty.isVisible = shown.members.isEmpty()
        adapter.submit(shown)
    }

    private inner class MemberAdapter : RecyclerView.Adapter<MemberHolder>() {
        private var status = AutoSelectorStatus.IDLE
        private var members = emptyList<AutoSelectorStatus.Member>()

        fun submit(status: AutoSelectorStatus) {
            this.status = status
            // Tier by tier, best ranked first within a tier.
            members = status.members.sortedWith(compareBy({ it.priority }, { it.rank }))
            @Suppress("NotifyDataSetChanged")
            notifyDataSetChanged()
        }

        override fun getItemCount() = members.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            MemberHolder(LayoutAutoSelectorMemberBinding.inflate(layoutInflater, parent, false))

        override fun onBindViewHolder(holder: MemberHolder, position: Int) =
            holder.bind(status, members[position], position)
    }

    private inner class MemberHolder(private val row: LayoutAutoSelectorMemberBinding) :
        RecyclerView.ViewHolder(row.root) {

        fun bind(status: AutoSelectorStatus, member: AutoSelectorStatus.Member, position: Int) {
            val ctx = this@AutoSelectorStatusActivity
            row.rank.text = (position + 1).toString()
            row.name.text = member.name.ifEmpty { member.tag }
            row.name.setTypeface(null, if (member.selected) Typeface.BOLD else Typeface.NORMAL)
            row.note.text = listOfNotNull(
                getString(R.string.autosel_member_selected).takeIf { member.selected },
                member.state.ifEmpty { null },
            ).joinToString(" · ")
            row.tier.text = if (status.prioritized && member.priority >= 0) {
                AutoSelectorTexts.tierLabel(ctx, status, member.priority)
            } else ""
            row.latency.text = if (member.averageMs > 0) {
                getString(R.string.autosel_member_latency, member.averageMs)
            } else ""
            row.age.text = AutoSelectorTexts.ago(ctx, member.lastOkMs)
        }
    }
}
