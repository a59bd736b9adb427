/*
 * Writes a downloaded APK into a PackageInstaller full-install session for this app's own package
 * and commits it. The outcome is sent as a broadcast to UpdateReceiver with the ACTION_STATUS
 * action. The single shared instance's install method runs strictly in order: create the session,
 * open it, stream the file in, fsync, then commit with a PendingIntent. If anything fails after
 * the session is opened, the session is abandoned and the error is rethrown.
 */
package io.nekohasekai.sagernet.update;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import kotlin.io.ByteStreamsKt;

/**
 * PackageInstaller session that hands off to the system installer.
 * On API >= 31 requests {@code USER_ACTION_NOT_REQUIRED} via
 * {@link PackageInstaller.SessionParams#setRequireUserAction}.
 */
public final class UpdateInstaller {

    public static final UpdateInstaller INSTANCE = new UpdateInstaller();
    public static final String ACTION_STATUS = "io.nekohasekai.sagernet.update.INSTALL_STATUS";

    private UpdateInstaller() {
    }

    public void install(@NonNull Context context, @NonNull File apk) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        // The declared size lets the system check free space before bytes arrive, and it matches
        // the length passed to openWrite below.
        params.setSize(apk.length());
        if (Build.VERSION.SDK_INT >= 26) {
            params.setInstallReason(PackageManager.INSTALL_REASON_USER);
        }
        if (Build.VERSION.SDK_INT >= 31) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try {
                try (OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                    try (FileInputStream in = new FileInputStream(apk)) {
                        ByteStreamsKt.copyTo(in, out, 256 * 1024);
                    }
                    // Flushes the written bytes to storage before the stream closes and the
                    // session is committed.
                    session.fsync(out);
                }
                Intent intent = new Intent(context, UpdateReceiver.class).setAction(ACTION_STATUS);
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
                // Using sessionId as the request code keeps each session's PendingIntent distinct,
                // so FLAG_UPDATE_CURRENT cannot replace another session's intent.
                PendingIntent pi = PendingIntent.getBroadcast(context, sessionId, intent, flags);
                session.commit(pi.getIntentSender());
            } catch (Throwable t) {
                // Discards the partly written session, and the original Throwable is rethrown
                // unchanged.
                session.abandon();
                throw t;
            }
        }
    }
}
