/*
 * Handles the "enable" shortcut. It binds to the background service through SagerConnection,
 * starts the service only when it is Stopped, and then finishes. Shortcut usage is reported on API
 * 25 and above, and the binding is released in onDestroy.
 */
package io.nekohasekai.sagernet.ui;

import android.app.Activity;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.os.Bundle;

import io.nekohasekai.sagernet.SagerNet;
import io.nekohasekai.sagernet.aidl.ISagerNetService;
import io.nekohasekai.sagernet.bg.BaseService;
import io.nekohasekai.sagernet.bg.SagerConnection;

public final class QuickEnableShortcut extends Activity implements SagerConnection.Callback {

    private final SagerConnection connection = new SagerConnection(0, false);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connection.connect(this, this);
        if (Build.VERSION.SDK_INT >= 25) {
            // ShortcutManager exists only from API 25, hence the version check. Reporting usage
            // lets the launcher rank this shortcut.
            getSystemService(ShortcutManager.class).reportShortcutUsed("enable");
        }
    }

    @Override
    public void onDestroy() {
        connection.disconnect(this);
        super.onDestroy();
    }

    @Override
    public void stateChanged(BaseService.State state, String profileName, String msg) {
    }

    @Override
    public void onServiceConnected(ISagerNetService service) {
        // Only the Stopped state triggers a start, and any other state is left alone. The integer
        // state must be a valid ordinal of BaseService.State.
        if (BaseService.State.values()[service.getState()] == BaseService.State.Stopped) {
            SagerNet.Companion.startService();
        }
        // Finishes in every case, so the activity closes as soon as the service state has been
        // checked.
        finish();
    }
}
