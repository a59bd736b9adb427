package io.nekohasekai.sagernet.database;

import androidx.sqlite.SQLiteConnection;

import kotlin.jvm.functions.Function1;

/**
 * Captures an int and an id for two updates: classId 0 sets an ip_lists sort order, and any other
 * value runs IpScanDao_Impl.intLongLambdaCase1.
 */
public final class IntLongLambda implements Function1 {
    public final long id;
    public final int sortOrder;
    public final int classId;

    @Override
    public final Object invoke(Object obj) {
        switch (classId) {
            case 0:
                long id = this.id;
                SQLiteConnection connection = (SQLiteConnection) obj;

                return IpListDao_Impl.lambdaSetSortOrder(sortOrder, id, connection);
            default:
                long id2 = this.id;
                SQLiteConnection connection2 = (SQLiteConnection) obj;

                return IpScanDao_Impl.intLongLambdaCase1(sortOrder, id2, connection2);
        }
    }

    public IntLongLambda(int sortOrder, int classId, long id) {
        this.classId = classId;
        this.sortOrder = sortOrder;
        this.id = id;
    }
}
