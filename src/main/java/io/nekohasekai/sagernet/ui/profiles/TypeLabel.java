/*
 * Builds the text for a profile's type line. It is the display type alone, or the type plus the
 * outbound's security tag in parentheses. The two setting flags are read once into a Flags value
 * and kept in a static volatile field. The shared instance is registered as a change listener on
 * the configuration store in a static initializer. When either setting key changes, the listener
 * drops the cache, and the next call to of re-reads both settings.
 */
package io.nekohasekai.sagernet.ui.profiles;

import androidx.preference.PreferenceDataStore;

import io.nekohasekai.sagernet.database.DataStore;
import io.nekohasekai.sagernet.database.ProxyEntity;
import io.nekohasekai.sagernet.database.SettingsRegistry;
import io.nekohasekai.sagernet.database.preference.OnPreferenceDataStoreChangeListener;

/**
 * Type line text: the protocol name, optionally followed by the outbound's security tag
 * (e.g. ` (reality)`, ` (ws+tls)`) when the show-security setting is on. The settings are
 * cached and dropped whenever the show-security or skip-cert key changes.
 */
final class TypeLabel implements OnPreferenceDataStoreChangeListener {
    private TypeLabel() {}

    public static final TypeLabel INSTANCE = new TypeLabel();

    /**
     * Null means not yet read or invalidated. of fills it on demand.
     */
    private static volatile Flags flags = null;

    static {
        // Runs once when the class initialises, so the cache is invalidated for the life of the
        // process.
        DataStore.INSTANCE.getConfigurationStore().registerChangeListener(INSTANCE);
    }

    public static final class Flags {
        private final boolean showSecurity;
        private final boolean skipCert;

        public Flags(boolean showSecurity, boolean skipCert) {
            this.showSecurity = showSecurity;
            this.skipCert = skipCert;
        }

        public final boolean getShowSecurity() {
            return showSecurity;
        }

        public final boolean getSkipCert() {
            return skipCert;
        }
    }

    public final String of(ProxyEntity p) {
        Flags settings = flags;

        // If two threads read the cache as null at once, each builds and stores its own Flags from
        // the same settings, so both get the same result.
        if (settings == null) {
            settings = new Flags((Boolean) SettingsRegistry.SHOW_CONFIG_SECURITY.read(
                    DataStore.INSTANCE.getConfigurationStore()),
                    DataStore.INSTANCE.getSkipCert());

            flags = settings;
        }

        String type = p.displayType();

        if (!settings.getShowSecurity()) return type;

        // skipCert is passed through to displaySecurity.
        String tag = p.getOutbound().displaySecurity(settings.getSkipCert());

        // An empty tag adds no parentheses. For example, display type "VLESS" with tag "reality"
        // becomes "VLESS (reality)".
        if (tag.length() == 0) return type;

        return type + " (" + tag + ")";
    }

    @Override
    public void onPreferenceDataStoreChanged(PreferenceDataStore store, String key) {
        // Other keys in the store leave the cache alone.
        if (key.equals(SettingsRegistry.SHOW_CONFIG_SECURITY.key)
                || key.equals(SettingsRegistry.SKIP_CERT.key)) {
            flags = null;
        }
    }
}
