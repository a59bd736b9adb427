package io.nekohasekai.sagernet.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public final class AlwaysOnVpn {

    public static final AlwaysOnVpn INSTANCE = new AlwaysOnVpn();

    private AlwaysOnVpn() {
    }

    /**
     * Returns true if the intent launched the system VPN settings page.
     *
     * @param context context used to start the activity
     * @return true if the intent launched
     */
    public boolean openSettings(@NonNull Context context) {
        try {
            context.startActivity(new Intent(Settings.ACTION_VPN_SETTINGS));
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    /**
     * Returns the always-on VPN state, queried through a {@link VpnService} probe.
     *
     * @return current state
     */
    @NonNull
    public State state() {
        // isAlwaysOn and isLockdownEnabled exist only from API 29, so older systems get UNKNOWN
        // without calling them.
        if (Build.VERSION.SDK_INT < 29) return State.UNKNOWN;
        try {
            // The probe is built with new rather than started as a service; any exception from it
            // maps to UNKNOWN.
            Probe probe = new Probe();
            // Lockdown is only checked when always-on is set, so LOCKDOWN always implies
            // always-on.
            if (!probe.isAlwaysOn()) return State.OFF;
            return probe.isLockdownEnabled() ? State.LOCKDOWN : State.ON;
        } catch (Throwable t) {
            // Any failure while querying falls back to UNKNOWN.
            return State.UNKNOWN;
        }
    }

    public enum State {
        /** OS lacks the API (< 29) or we couldn't query. */
        UNKNOWN,
        /** No always-on VPN configured. */
        OFF,
        /** Always-on VPN is enabled without lockdown. */
        ON,
        /** Always-on VPN with lockdown enabled. */
        LOCKDOWN;

        /**
         * Built once from values() and shared by every getEntries call.
         */
        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }

    public static final class Probe extends VpnService {
    }
}
