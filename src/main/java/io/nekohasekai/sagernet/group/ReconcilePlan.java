package io.nekohasekai.sagernet.group;

import java.util.ArrayList;

/**
 * Collects the outcome of a reconciliation as three lists of long ids and three lists of strings,
 * all created empty. The fields are final, so the lists can be appended to but never replaced.
 */
public final class ReconcilePlan {
    public final ArrayList<Long> order = new ArrayList<>();
    public final ArrayList<Long> updates = new ArrayList<>();
    public final ArrayList<Long> stale = new ArrayList<>();
    public final ArrayList<String> added = new ArrayList<>();
    public final ArrayList<String> updated = new ArrayList<>();
    public final ArrayList<String> deleted = new ArrayList<>();
}
