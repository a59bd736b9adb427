/*
 * Holds fixed string keys and action names as constants, reached statically or through one shared
 * instance.
 */
package io.nekohasekai.sagernet;

public final class Action {
    /**
     * The only instance, built when the class loads; all fields are static, so it carries no
     * state.
     */
    public static final Action INSTANCE = new Action();
    public static final String EXTRA_PROFILE_ID = "profileId";
    /**
     * Each action value is the package name plus an upper-case suffix, keeping the strings
     * distinct.
     */
    public static final String SERVICE = "io.nekohasekai.sagernet.SERVICE";
    public static final String CLOSE = "io.nekohasekai.sagernet.CLOSE";
    public static final String RELOAD = "io.nekohasekai.sagernet.RELOAD";
    public static final String REFRESH_WIFI_STATE = "io.nekohasekai.sagernet.REFRESH_WIFI_STATE";
    public static final String RESET_UPSTREAM_CONNECTIONS = "io.nekohasekai.sagernet.RESET_UPSTREAM_CONNECTIONS";
    public static final String SWITCH_PROFILE = "io.nekohasekai.sagernet.SWITCH_PROFILE";
    public static final String SWITCH_NEXT = "io.nekohasekai.sagernet.SWITCH_NEXT";
    public static final String SWITCH_PREVIOUS = "io.nekohasekai.sagernet.SWITCH_PREVIOUS";
    public static final String AUTO_SELECTOR_AUTOMATIC = "io.nekohasekai.sagernet.AUTO_SELECTOR_AUTOMATIC";
    public static final String REFRESH_NOTIFICATION = "io.nekohasekai.sagernet.REFRESH_NOTIFICATION";

    /**
     * Private, so INSTANCE stays the sole object.
     */
    private Action() {
    }

}
