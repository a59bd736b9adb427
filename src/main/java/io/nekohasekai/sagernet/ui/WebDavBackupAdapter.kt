/*
 * Each row binds to an entry of the fixed backup list, while the fragment formats the text; the
 * adapter only reuses or inflates row views.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import io.nekohasekai.sagernet.database.backup.WebDavBackup
import io.nekohasekai.sagernet.databinding.LayoutWebdavBackupItemBinding

/**
 * List adapter for the WebDAV restore picker; each row shows the backup's title and summary.
 */
class WebDavBackupAdapter(
    private val backups: List<WebDavBackup.Entry>,
    private val fragment: BackupFragment,
    context: Context,
) : ArrayAdapter<WebDavBackup.Entry>(context, 0, backups) {

    /**
     * The layout id 0 passed to ArrayAdapter is never used, because this override supplies every
     * row view itself.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled convertView is rebound rather than inflated again; a new row is inflated only
        // when none is offered.
        val binding = (convertView?.let { LayoutWebdavBackupItemBinding.bind(it) } ?: LayoutWebdavBackupItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)).apply {
            title.text = fragment.backupTitle(backups[position])
            summary.text = fragment.backupSummary(backups[position])
        }
        return binding.root
    }
}
