package io.nekohasekai.sagernet.database;

import androidx.sqlite.SQLiteConnection;

import kotlin.jvm.functions.Function1;

/**
 * A shared callback keyed by classId: 0–3 run IpListDao_Impl queries (count, detach, get,
 * generation). Each new IpListByIdQuery(id, n) call fixes its number, so renumbering or
 * inserting a case changes what existing callers run.
 */
public final class IpListByIdQuery implements Function1 {
    public final long id;
    public final int classId;

    /**
     * obj must be the SQLiteConnection passed by performBlocking; id is the only captured
     * argument.
     */
    @Override
    public final Object invoke(Object obj) {
        switch (classId) {
            case 0:
                return IpListDao_Impl.lambdaEntryCount(id, (SQLiteConnection) obj);
            case 1:
                return IpListDao_Impl.lambdaDetach(id, (SQLiteConnection) obj);
            case 2:
                return IpListDao_Impl.lambdaGet(id, (SQLiteConnection) obj);
            default:
                return IpListDao_Impl.lambdaGeneration(id, (SQLiteConnection) obj);
        }
    }

    public IpListByIdQuery(long id, int classId) {
        this.classId = classId;
        this.id = id;
    }
}
