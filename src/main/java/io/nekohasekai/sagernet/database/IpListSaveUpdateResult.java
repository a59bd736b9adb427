/*
 * Packs the arguments for saving an ip_lists update result into a callback. invoke takes the
 * SQLiteConnection and hands the fields to IpListDao_Impl.lambdaSaveUpdateResult.
 */
package io.nekohasekai.sagernet.database;

import androidx.sqlite.SQLiteConnection;

import kotlin.jvm.functions.Function1;

/**
 * Carries saveUpdateResult's arguments: classId 0 saves an ip_lists update result.
 */
public final class IpListSaveUpdateResult implements Function1 {
    public final long id;
    public final long lastUpdate;
    public final Object lastError;
    public final int classId;

    @Override
    public final Object invoke(Object obj) {
        // The switch has only a default branch, so every classId runs the save, not just 0.
        switch (classId) {
            default:
                String lastError = (String) this.lastError;
                long id = this.id;
                SQLiteConnection connection = (SQLiteConnection) obj;

                return IpListDao_Impl.lambdaSaveUpdateResult(lastUpdate, lastError, id, connection);
        }
    }

    /**
     * The constructor takes lastUpdate, classId, id, lastError; the save call orders them
     * lastUpdate, lastError, id.
     */
    public IpListSaveUpdateResult(long lastUpdate, int classId, long id, String lastError) {
        this.classId = classId;
        this.lastUpdate = lastUpdate;
        this.lastError = lastError;
        this.id = id;
    }
}
