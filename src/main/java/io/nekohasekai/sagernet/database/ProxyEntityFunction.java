/*
 * Wraps one query helper of ProxyEntity_Dao_Impl as a one-argument Kotlin function, so that a SQL
 * string and its bound arguments can be held until a SQLiteConnection is passed to invoke. The
 * constructor stores the query, the arguments and a numeric selector. Invoke forwards all three to
 * the helper that the selector picks and returns that helper's result unchanged.
 */
package io.nekohasekai.sagernet.database;

import androidx.sqlite.SQLiteConnection;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class ProxyEntityFunction implements Function1 {
    /**
     * Selects the helper that invoke calls. Only 1 through 5 get their own branch, and every other
     * value, such as 0 or 6, runs the default helper.
     */
    public final int classId;
    public final String query;
    public final List arguments;

    public ProxyEntityFunction(List arguments, int classId, String query) {
        this.classId = classId;
        this.query = query;
        this.arguments = arguments;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // The argument is cast to SQLiteConnection before any helper runs, so passing any other
        // type throws ClassCastException, whatever classId is.
        switch (this.classId) {
            case 1:
                return ProxyEntity_Dao_Impl.$r8$lambda$D8kvP_FUWQLJgZ0j20oTjTIB3Qs(this.query, this.arguments, (SQLiteConnection) obj);
            case 2:
                return ProxyEntity_Dao_Impl.$r8$lambda$MEt58TYQkyomeREU6g4hUrzMP1U(this.query, this.arguments, (SQLiteConnection) obj);
            case 3:
                return ProxyEntity_Dao_Impl.$r8$lambda$CusmY_MLTGKBwZNo0Fymz4mp1Z0(this.query, this.arguments, (SQLiteConnection) obj);
            case 4:
                return ProxyEntity_Dao_Impl.$r8$lambda$Gg_VkAtdjCVe9bcmyHTPODVYo7I(this.query, this.arguments, (SQLiteConnection) obj);
            case 5:
                return ProxyEntity_Dao_Impl.$r8$lambda$TRcJ_dawoduZ08NGf7GymiJUIQ8(this.query, this.arguments, (SQLiteConnection) obj);
            default:
                return ProxyEntity_Dao_Impl.$r8$lambda$2HJKNdmiGHXwcMc_JzbZp1SXsnk(this.query, this.arguments, (SQLiteConnection) obj);
        }
    }
}
