/*
 * Tools screen. It titles the inherited toolbar and puts a backup fragment into its content
 * container.
 */
package io.nekohasekai.sagernet.ui;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.database.backup.BackupEntry;

public final class ToolsFragment extends ToolbarFragment {

    public ToolsFragment() {
        super(R.layout.layout_tools);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // super must run first because it assigns the toolbar that getToolbar returns on the next
        // line.
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = getToolbar();
        if (toolbar != null) toolbar.setTitle(R.string.menu_tools);

        // The child is added only when the container is empty, so after recreation the restored
        // child is kept and takePending is not called again. commitAllowingStateLoss lets the
        // commit go through even after state was saved.
        if (getChildFragmentManager().findFragmentById(R.id.tools_content) == null) {
            getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.tools_content, BackupFragment.Companion.newInstance(BackupEntry.INSTANCE.takePending()))
                .commitAllowingStateLoss();
        }
    }
}
