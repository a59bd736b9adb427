/*
 * Handles uncaught exceptions by logging the thread and stack trace to logcat and to the app's
 * Logs. It then either kills the process, when the static volatile reporting flag is set, or
 * restarts the app through ProcessPhoenix into BlankActivity with a "sendLog" extra.
 */
package io.nekohasekai.sagernet.utils;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import io.nekohasekai.sagernet.SagerNet;
import io.nekohasekai.sagernet.ktx.Logs;
import io.nekohasekai.sagernet.ktx.UtilsKt;
import io.nekohasekai.sagernet.ui.BlankActivity;

import com.jakewharton.processphoenix.ProcessPhoenix;

import kotlin.ExceptionsKt;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static final CrashHandler INSTANCE = new CrashHandler();

    /** When set, an uncaught exception kills the process instead of restarting the app. */
    private static volatile boolean reporting = false;

    private CrashHandler() {
    }

    /**
     * Whether a crash should kill the process instead of restarting the app.
     *
     * @return true if reporting
     */
    public boolean getReporting() {
        return reporting;
    }

    public static void setReporting(boolean value) {
        reporting = value;
    }

    @Override
    public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
        // Each logging step has its own try block, so a failure in one still lets the other run
        // and the kill or restart still happens.
        try {
            Log.e(t.toString(), ExceptionsKt.stackTraceToString(e));
        } catch (Exception ignored) {
        }

        try {
            Logs.INSTANCE.e(t.toString());
            Logs.INSTANCE.e(ExceptionsKt.stackTraceToString(e));
        } catch (Exception ignored) {
        }

        if (reporting) {
            android.os.Process.killProcess(android.os.Process.myPid());
            // The throw after exit only runs if exit unexpectedly returns, so this branch never
            // falls through to the restart.
            System.exit(10);
            throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
        }
        SagerNet app = UtilsKt.getApp();
        ProcessPhoenix.triggerRebirth(app,
                new Intent[]{new Intent(UtilsKt.getApp(), BlankActivity.class).putExtra("sendLog", true)});
    }
}
