/*
 * Carries the arguments of one updateHeader call until Room hands over a connection. It then
 * passes them to IpListDao_Impl.lambdaUpdateHeader and returns that method's Integer count of
 * changed rows.
 */
package io.nekohasekai.sagernet.database;

import androidx.sqlite.SQLiteConnection;

import kotlin.jvm.functions.Function1;

public final class IpListUpdateHeader implements Function1 {
    public final boolean autoUpdate;
    public final long id;
    public final long lastUpdate;
    public final String lastError;
    public final String name;
    public final long relatedTestId;
    public final int role;
    public final int sourceKind;
    public final String source;
    public final int updateInterval;

    /**
     * The parameter order differs from the field order. The body assigns each field by name, so
     * only callers need to match this order.
     */
    public IpListUpdateHeader(long relatedTestId, String name, long lastUpdate, int role, int sourceKind,
            String source, boolean autoUpdate, int updateInterval, long id, String lastError) {
        this.name = name;
        this.relatedTestId = relatedTestId;
        this.role = role;
        this.sourceKind = sourceKind;
        this.source = source;
        this.autoUpdate = autoUpdate;
        this.updateInterval = updateInterval;
        this.lastUpdate = lastUpdate;
        this.lastError = lastError;
        this.id = id;
    }

    @Override
    public final Object invoke(Object obj) {
        long id = this.id;
        // The cast assumes invoke receives the SQLiteConnection from DBUtil.performBlocking; any
        // other argument throws ClassCastException.
        SQLiteConnection connection = (SQLiteConnection) obj;

        return IpListDao_Impl.lambdaUpdateHeader(name, relatedTestId, role, sourceKind, source, autoUpdate,
                updateInterval, lastUpdate, lastError, id, connection);
    }
}
