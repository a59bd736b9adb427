package io.nekohasekai.sagernet.database;

import androidx.sqlite.SQLiteConnection;

import kotlin.jvm.functions.Function1;

/**
 * Carries saveUpdateResult's arguments: classId 0 saves an ip_lists update result. payload holds
 * the error text.
 */
public final class ParamLambda implements Function1 {
    public final long id;
    public final long lastUpdate;
    public final Object payload;
    public final int classId;

    @Override
    public final Object invoke(Object obj) {
        switch (classId) {
            default:
                String lastError = (String) payload;
                long id = this.id;
                SQLiteConnection connection = (SQLiteConnection) obj;

                return IpListDao_Impl.lambdaSaveUpdateResult(lastUpdate, lastError, id, connection);
        }
    }

    public ParamLambda(long lastUpdate, int classId, long id, String lastError) {
        this.classId = classId;
        this.lastUpdate = lastUpdate;
        this.payload = lastError;
        this.id = id;
    }
}
