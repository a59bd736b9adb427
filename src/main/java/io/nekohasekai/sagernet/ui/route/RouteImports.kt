package io.nekohasekai.sagernet.ui.route

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.RouteManager
import io.nekohasekai.sagernet.database.RouteRepo
import io.nekohasekai.sagernet.databinding.LayoutRouteRemotePromptBinding
import io.nekohasekai.sagernet.route.RouteProfile
import io.nekohasekai.sagernet.route.RouteShare
import io.nekohasekai.sagernet.ui.RouteFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Importing route profiles from pasted text: share links, profile JSON, bare rule arrays. */
object RouteImports {

    /** [text] parsed; the profile is null when [RouteShare.Imported.fatal] tells why. */
    fun parse(text: String): RouteShare.Imported =
        RouteShare.fromShareInput(text, RouteManager.profileIdResolver())

    /** The name to show for [p]; unnamed profiles get a placeholder. */
    fun nameOf(ctx: Context, p: RouteProfile): String =
        p.name.ifBlank { ctx.getString(R.string.route_unnamed) }

    /** [msg] with the import [warnings] below it. */
    fun withNotes(ctx: Context, msg: String, warnings: List<String>): String =
        if (warnings.isEmpty()) msg else msg + "\n\n" + warnings.joinToString("\n")

    /** [msg] with the note about [p]'s own DNS, when it brings one. */
    fun withDnsNote(ctx: Context, msg: String, p: RouteProfile): String =
        dnsNote(ctx, p)?.let { "$msg\n\n$it" } ?: msg

    /** The note shown when [p] brings its own DNS servers; null when it does not. */
    fun dnsNote(ctx: Context, p: RouteProfile): String? {
        val dns = p.dns?.takeIf { p.custom_dns } ?: return null
        return ctx.getString(R.string.route_import_dns_note, dns.remoteDns, dns.directDns)
    }

    fun showMessage(ctx: Context, titleRes: Int, text: String) {
        MaterialAlertDialogBuilder(ctx)
            .setTitle(titleRes)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /** The import prompt's "yes" stores [profile], then runs [done]. */
    fun importLinkDialogClick(
        activity: AppCompatActivity,
        profile: RouteProfile,
        done: () -> Unit,
        dialog: DialogInterface?,
        which: Int,
    ) {
        if (which != DialogInterface.BUTTON_POSITIVE) return
        activity.lifecycleScope.launch {
            withContext(Dispatchers.IO) { RouteManager.save(profile) }
            done()
        }
    }

    /**
     * Asks to import repository [entries] as remote routes (auto-update as ticked), stores them and
     * has the route list fetch their rules.
     */
    fun promptRemote(host: AppCompatActivity, entries: List<RouteRepo.Entry>) {
        val binding = LayoutRouteRemotePromptBinding.inflate(host.layoutInflater)
        binding.message.text = host.getString(R.string.route_remote_prompt, entries.joinToString("\n") { it.name.ifBlank { it.url } })
        MaterialAlertDialogBuilder(host)
            .setTitle(R.string.route_download_profiles)
            .setView(binding.root)
            .setPositiveButton(R.string.route_remote_import) { _, _ ->
                val autoUpdate = binding.autoUpdate.isChecked
                host.lifecycleScope.launch {
                    val ids = withContext(Dispatchers.IO) {
                        entries.map {
                            RouteManager.save(RouteProfile().apply {
                                name = it.name; is_remote = true; remote_url = it.url; auto_update = autoUpdate
                            })
                        }
                    }
                    host.supportFragmentManager.fragments.filterIsInstance<RouteFragment>().firstOrNull()?.updateRemote(ids)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
