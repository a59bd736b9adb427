/*
 * Turns a numeric selector into a one-argument Kotlin function that calls one static helper on
 * SettingsRegistry. The constructor stores only the selector, and invoke casts its argument to the
 * type that helper takes before calling it and returning its result. The argument types are
 * String, Integer, Long or List depending on the branch.
 */
package io.nekohasekai.sagernet.database;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class SettingsRegistryFunction implements Function1 {
    /**
     * Picks the branch in invoke. Branches exist only for 4 through 28, and any other value, such
     * as 0 or 29, takes the default branch, which expects an Integer.
     */
    public final int classId;

    public SettingsRegistryFunction(int classId) {
        this.classId = classId;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // Each cast must match the branch. For example, classId 19 expects a Long, so passing an
        // Integer there throws ClassCastException. String is expected for 4, 11, 13, 18 and 28,
        // and List for 25.
        switch (this.classId) {
            case 4:
                return SettingsRegistry.$r8$lambda$Foe_zD4W9WwIGblelQC8pnhP0VE((String) obj);
            case 5:
                return SettingsRegistry.$r8$lambda$nQuzBotsQerFCAmR1lwT9pc6RKg((Integer) obj);
            case 6:
                return SettingsRegistry.$r8$lambda$3RaK35_J4_agix0gSffBolGSWck((Integer) obj);
            case 7:
                return SettingsRegistry.$r8$lambda$wqZWZbJwJ2PEUO9_el_QeUxOXqQ((Integer) obj);
            case 8:
                return SettingsRegistry.$r8$lambda$baDke_Mpd27mkF173MuIqyCVH7M((Integer) obj);
            case 9:
                return SettingsRegistry.$r8$lambda$v6KURCAzhzCp45C1K2LrXbdroPY((Integer) obj);
            case 10:
                return SettingsRegistry.$r8$lambda$aeWpyYaXKsV4lbnNblZsIHASaBs((Integer) obj);
            case 11:
                return SettingsRegistry.$r8$lambda$6KsVPLjTdjX8u5dHNMicCv88las((String) obj);
            case 12:
                return SettingsRegistry.$r8$lambda$2m8UDbaAtV7zbfy_xHxYCYqaG2k((Integer) obj);
            case 13:
                return SettingsRegistry.$r8$lambda$6T47NTUs8Zv0nSVbEHB3PfaC50k((String) obj);
            case 14:
                return SettingsRegistry.$r8$lambda$DjwdB2zp_fUxjOCvS16ynJQJJjY((Integer) obj);
            case 15:
                return SettingsRegistry.$r8$lambda$L6fCjV4ne7VvuYlad9UPxOH9ZqM((Integer) obj);
            case 16:
                return SettingsRegistry.$r8$lambda$iBnAciyXnfFZq6W27mT9gkgH5JQ((Integer) obj);
            case 17:
                return SettingsRegistry.$r8$lambda$56Cq3xBG8M65DwjxCfP6TZil1Xs((Integer) obj);
            case 18:
                return SettingsRegistry.$r8$lambda$pXL5MTTMGhTKAn76HlefLHjtWqo((String) obj);
            case 19:
                return SettingsRegistry.$r8$lambda$RyJX2votfe4vhMmvBLx9Yr13onU((Long) obj);
            case 20:
                return SettingsRegistry.$r8$lambda$wMJjNbi3ZPFon2qrxl7IhpJFi_8((Integer) obj);
            case 21:
                return SettingsRegistry.$r8$lambda$NY2kRD0OoXGL6ImB32k1WPOuDuI((Integer) obj);
            case 22:
                return SettingsRegistry.$r8$lambda$EUdo5CGz9QpzYG15yepVrjafIa4((Integer) obj);
            case 23:
                return SettingsRegistry.$r8$lambda$A4o3SbdJ4Ve58gPCujMcZohM0Eo((Integer) obj);
            case 24:
                return SettingsRegistry.$r8$lambda$8Jmv8576AEUtGvpycaQr7qWS81A((Integer) obj);
            case 25:
                return SettingsRegistry.$r8$lambda$6wRcwWDfHVhfYSvrLmDsRUnSuT4((List) obj);
            case 26:
                return SettingsRegistry.$r8$lambda$7FLDQfvHGEk4KbmwAkPrfLBVYkk((Integer) obj);
            case 27:
                return SettingsRegistry.$r8$lambda$hhqQk5qxSQcjBUFCy_DSjlee_Jk((Integer) obj);
            case 28:
                return SettingsRegistry.$r8$lambda$XYvHKfiEJTYKb2EoIpR6oNrkZHY((String) obj);
            // Reached for any classId outside 4 through 28, and its argument is cast to Integer
            // like most branches.
            default:
                return SettingsRegistry.$r8$lambda$fx4DbXX2RGr73HJ932TDd9sVwvw((Integer) obj);
        }
    }
}
