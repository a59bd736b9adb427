package io.nekohasekai.sagernet.database;

import androidx.sqlite.SQLiteConnection;

import io.nekohasekai.sagernet.validation.Empty;
import io.nekohasekai.sagernet.validation.Validation;

import kotlin.jvm.functions.Function1;

/**
 * One callback class with three targets chosen by classId: 0 saves an ip_lists update result, 1
 * goes to ProxyGroup_Dao_Impl, and anything else goes to a validation rule. payload is Object
 * because it holds either the error text or an Empty.
 */
public final class ParamLambda implements Function1 {
    public final long id;
    public final long lastUpdate;
    public final Object payload;
    public final int classId;

    @Override
    public final Object invoke(Object obj) {
        switch (classId) {
            case 0:
                String lastError = (String) payload;
                long id = this.id;
                SQLiteConnection connection = (SQLiteConnection) obj;

                return IpListDao_Impl.lambdaSaveUpdateResult(lastUpdate, lastError, id, connection);
            case 1:
                String lastError2 = (String) payload;
                long id2 = this.id;
                SQLiteConnection connection2 = (SQLiteConnection) obj;

                return ProxyGroup_Dao_Impl.paramLambdaCase1(lastUpdate, lastError2, id2, connection2);
            default:
                // Any classId other than 0 or 1 lands here and casts payload to Empty, so build
                // this case with the three-argument constructor. Here obj is the text being
                // checked, not a connection.
                Empty empty = (Empty) payload;
                String text = (String) obj;

                return Validation.Rules.paramLambdaCase2(lastUpdate, this.id, empty, text);
        }
    }

    public ParamLambda(long lastUpdate, int classId, long id, String lastError) {
        this.classId = classId;
        this.lastUpdate = lastUpdate;
        this.payload = lastError;
        this.id = id;
    }

    public ParamLambda(long lastUpdate, long id, Empty validator) {
        this.classId = 2;
        this.lastUpdate = lastUpdate;
        this.id = id;
        this.payload = validator;
    }
}
