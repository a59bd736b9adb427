package io.nekohasekai.sagernet.ui.warp;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

public final class WarpGenerateKt {

    /**
     * Sets the text of the {@link EditTextPreference} identified by
     * {@code key} on the receiver fragment. A missing preference is
     * a no-op.
     */
    public static void setFieldText(@androidx.annotation.NonNull PreferenceFragmentCompat receiver,
                                    @androidx.annotation.NonNull String key,
                                    @androidx.annotation.NonNull String text) {
        // The cast throws ClassCastException if the key names a preference of another type; only a
        // missing preference is skipped.
        EditTextPreference pref = (EditTextPreference) receiver.findPreference(key);
        if (pref != null) {
            pref.setText(text);
        }
    }
}
