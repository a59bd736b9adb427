/*
 * Captures a sort order and an id so that IpListDao_Impl.lambdaSetSortOrder can run later with the
 * connection passed to invoke.
 */
package io.nekohasekai.sagernet.database;

import androidx.sqlite.SQLiteConnection;

import kotlin.jvm.functions.Function1;

/**
 * Captures an int and an id for an update: classId 0 sets an ip_lists sort order.
 */
public final class IpListSetSortOrder implements Function1 {
    public final long id;
    public final int sortOrder;
    public final int classId;

    @Override
    public final Object invoke(Object obj) {
        // The switch has only a default branch, so any classId sets the sort order.
        switch (classId) {
            default:
                long id = this.id;
                SQLiteConnection connection = (SQLiteConnection) obj;

                return IpListDao_Impl.lambdaSetSortOrder(sortOrder, id, connection);
        }
    }

    /**
     * The constructor takes sortOrder, classId, id; the call passes sortOrder, id.
     */
    public IpListSetSortOrder(int sortOrder, int classId, long id) {
        this.classId = classId;
        this.sortOrder = sortOrder;
        this.id = id;
    }
}
