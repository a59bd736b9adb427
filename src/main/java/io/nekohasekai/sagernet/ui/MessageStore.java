/*
 * Shows snackbar messages on the activity that was last registered and keeps at most one tracked
 * snackbar on screen. The activity and the snackbar are both held through weak references, so the
 * store does not keep them alive. When no activity is available, a message is dropped silently.
 */
package io.nekohasekai.sagernet.ui;

import android.app.Activity;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import io.nekohasekai.sagernet.ktx.Logs;

import java.lang.ref.WeakReference;

public final class MessageStore {

    public static final MessageStore INSTANCE = new MessageStore();
    /**
     * Null until setCurrentActivity is first called, which is why every read checks for null.
     */
    private static WeakReference<Activity> currentActivity;
    private static WeakReference<Snackbar> snackbar;

    private MessageStore() {
    }

    public final Activity getCurrentActivity() {
        WeakReference<Activity> ref = currentActivity;
        return ref != null ? ref.get() : null;
    }

    public final void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    public final void showMessage(String message) {
        WeakReference<Activity> ref = currentActivity;
        Activity activity = ref != null ? ref.get() : null;
        if (activity == null) return;
        try {
            // Uses the window's content view as the anchor, so the snackbar does not depend on the
            // activity's own layout ids.
            View content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            Snackbar previous = snackbar != null ? snackbar.get() : null;
            // Dismissing the earlier snackbar first keeps only one on screen when messages arrive
            // quickly.
            if (previous != null) previous.dismiss();
            Snackbar bar = Snackbar.make(content, message, Snackbar.LENGTH_LONG);
            snackbar = new WeakReference<>(bar);
            bar.show();
        } catch (Exception e) {
            Logs.INSTANCE.w("Failed to show snackbar", e);
        }
    }

    /**
     * The activity argument is ignored. The message goes to the registered current activity, which
     * may not be the one passed in.
     */
    public final void showMessage(Activity activity, String message) {
        showMessage(message);
    }

    /**
     * The passed activity is used only to resolve the string resource. The snackbar still appears
     * on the registered activity.
     */
    public final void showMessage(Activity activity, int messageRes) {
        showMessage(activity.getString(messageRes));
    }

    public final void showMessage(Activity activity, int messageRes, Object... args) {
        showMessage(activity.getString(messageRes, args));
    }
}
