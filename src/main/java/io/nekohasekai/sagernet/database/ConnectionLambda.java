package io.nekohasekai.sagernet.database;

import androidx.sqlite.SQLiteConnection;

import kotlin.jvm.functions.Function1;

/**
 * A shared callback keyed by classId: 0–3 run IpListDao_Impl queries (count, detach, get,
 * generation), 4–5 go to IpScanDao_Impl, 6–20 to ProxyEntity_Dao_Impl, 21–24 to
 * ProxyGroup_Dao_Impl and 25–29 to RouteDao_Impl. Each new ConnectionLambda(id, n) call fixes its
 * number, so renumbering or inserting a case changes what existing callers run.
 */
public final class ConnectionLambda implements Function1 {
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
            case 3:
                return IpListDao_Impl.lambdaGeneration(id, (SQLiteConnection) obj);
            case 4:
                return IpScanDao_Impl.connectionLambdaCase4(id,
                        (SQLiteConnection) obj);
            case 5:
                return IpScanDao_Impl.connectionLambdaCase5(id,
                        (SQLiteConnection) obj);
            case 6:
                return ProxyEntity_Dao_Impl.connectionLambdaCase6(id,
                        (SQLiteConnection) obj);
            case 7:
                return ProxyEntity_Dao_Impl.connectionLambdaCase7(id,
                        (SQLiteConnection) obj);
            case 8:
                return ProxyEntity_Dao_Impl.connectionLambdaCase8(id,
                        (SQLiteConnection) obj);
            case 9:
                return ProxyEntity_Dao_Impl.connectionLambdaCase9(id,
                        (SQLiteConnection) obj);
            case 10:
                return ProxyEntity_Dao_Impl.connectionLambdaCase10(id,
                        (SQLiteConnection) obj);
            case 11:
                return ProxyEntity_Dao_Impl.connectionLambdaCase11(id,
                        (SQLiteConnection) obj);
            case 12:
                return ProxyEntity_Dao_Impl.connectionLambdaCase12(id,
                        (SQLiteConnection) obj);
            case 13:
                return ProxyEntity_Dao_Impl.connectionLambdaCase13(id,
                        (SQLiteConnection) obj);
            case 14:
                return ProxyEntity_Dao_Impl.connectionLambdaCase14(id,
                        (SQLiteConnection) obj);
            case 15:
                return ProxyEntity_Dao_Impl.connectionLambdaCase15(id,
                        (SQLiteConnection) obj);
            case 16:
                return ProxyEntity_Dao_Impl.connectionLambdaCase16(id,
                        (SQLiteConnection) obj);
            case 17:
                return ProxyEntity_Dao_Impl.connectionLambdaCase17(id,
                        (SQLiteConnection) obj);
            case 18:
                return ProxyEntity_Dao_Impl.connectionLambdaCase18(id,
                        (SQLiteConnection) obj);
            case 19:
                return ProxyEntity_Dao_Impl.connectionLambdaCase19(id,
                        (SQLiteConnection) obj);
            case 20:
                return ProxyEntity_Dao_Impl.connectionLambdaCase20(id,
                        (SQLiteConnection) obj);
            case 21:
                return ProxyGroup_Dao_Impl.connectionLambdaCase21(id,
                        (SQLiteConnection) obj);
            case 22:
                return ProxyGroup_Dao_Impl.connectionLambdaCase22(id,
                        (SQLiteConnection) obj);
            case 23:
                return ProxyGroup_Dao_Impl.connectionLambdaCase23(id,
                        (SQLiteConnection) obj);
            case 24:
                return ProxyGroup_Dao_Impl.connectionLambdaCase24(id,
                        (SQLiteConnection) obj);
            case 25:
                return RouteDao_Impl.connectionLambdaCase25(id,
                        (SQLiteConnection) obj);
            case 26:
                return RouteDao_Impl.connectionLambdaCase26(id,
                        (SQLiteConnection) obj);
            case 27:
                return RouteDao_Impl.connectionLambdaCase27(id,
                        (SQLiteConnection) obj);
            case 28:
                return RouteDao_Impl.connectionLambdaCase28(id,
                        (SQLiteConnection) obj);
            // Every classId not matched above, including negatives and values over 29, falls
            // through to this branch.
            default:
                return RouteDao_Impl.connectionLambdaCase29(id,
                        (SQLiteConnection) obj);
        }
    }

    public ConnectionLambda(long id, int classId) {
        this.classId = classId;
        this.id = id;
    }
}
