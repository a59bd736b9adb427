/*
 * Runs a diagnostics capture in the native mobile core and reports the result as a string rather
 * than as an exception. Attachment files are read into the request first. While the blocking
 * capture call runs, the core is kept in the foreground under a fixed reason with a progress
 * notification. stop asks the core to end diagnostics.
 */
package io.nekohasekai.sagernet.bg;

import android.app.Notification;
import android.app.PendingIntent;

import androidx.core.app.NotificationCompat;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.SagerNet;
import io.nekohasekai.sagernet.ktx.Logs;
import io.nekohasekai.sagernet.ktx.UtilsKt;
import io.dravotia.mobile.DiagnosticsRequest;
import io.dravotia.mobile.Mobile;

import java.io.File;

import kotlin.io.FilesKt;

public final class CoreDiagnostics {
    /**
     * The same key must be passed to acquire and release so that both calls refer to the same
     * hold.
     */
    @org.jetbrains.annotations.NotNull()
    private static final java.lang.String FOREGROUND_REASON = "diagnostics";
    @org.jetbrains.annotations.NotNull()
    public static final io.nekohasekai.sagernet.bg.CoreDiagnostics INSTANCE = new CoreDiagnostics();
    
    private CoreDiagnostics() {
        super();
    }
    
    private final Notification notification() {
        // The notification shows an indeterminate, ongoing and silent progress bar on the
        // connection-test channel, and tapping it opens the configure intent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(UtilsKt.getApp(), "connection-test")
                .setSmallIcon(R.drawable.ic_throne_tile)
                .setContentTitle(UtilsKt.getApp().getString(R.string.app_name))
                .setContentText(UtilsKt.getApp().getString(R.string.diagnostics_notification))
                .setProgress(0, 0, true)
                .setOngoing(true)
                .setSilent(true)
                .setShowWhen(false)
                .setCategory("progress")
                .setContentIntent((PendingIntent) SagerNet.Companion.getConfigureIntent().invoke(UtilsKt.getApp()));
        return builder.build();
    }
    
    /**
     * Captures a diagnostics bundle to [outputPath] and returns an empty string on success or the
     * readable failure on error.
     */
    @org.jetbrains.annotations.NotNull()
    public final java.lang.String capture(int durationMs, boolean contention, boolean trace, @org.jetbrains.annotations.NotNull()
    java.lang.String[] attachments, @org.jetbrains.annotations.NotNull()
    java.lang.String outputPath) {
        try {
            DiagnosticsRequest request = new DiagnosticsRequest();
            request.setDurationMs(durationMs);
            request.setContention(contention);
            request.setTrace(trace);
            // Each path that is missing or is not a regular file, such as a directory, is skipped
            // without an error. Each file that is kept is read whole into memory under its bare
            // file name.
            for (String path : attachments) {
                File file = new File(path);
                if (file.isFile()) {
                    request.addAttachment(file.getName(), FilesKt.readBytes(file));
                }
            }
            // The foreground hold is only taken after the attachments are read, so a read failure
            // leaves nothing to release.
            CoreForeground.INSTANCE.acquire(FOREGROUND_REASON, notification());
            try {
                Mobile.captureDiagnostics(request, outputPath);
            } finally {
                CoreForeground.INSTANCE.release(FOREGROUND_REASON);
            }
            return "";
        } catch (Throwable e) {
            Logs.INSTANCE.w(e);
            return UtilsKt.getReadableMessage(e);
        }
    }
    
    public final void stop() {
        Mobile.stopDiagnostics();
    }
}
