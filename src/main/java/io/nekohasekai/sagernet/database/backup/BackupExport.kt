/*
 * Dumps every row of each selected part's tables into one JSON object, with rows keyed by column
 * name, and writes it as UTF-8 text. The object also carries the format tag, version and part
 * flags that BackupRestore.load checks. Selection is turned into a ThrBackup.Parts, so the table
 * list and the "parts" flags come from the same object.
 */
package io.nekohasekai.sagernet.database.backup

import android.database.Cursor
import android.util.Base64
import io.nekohasekai.sagernet.BuildConfig
import io.nekohasekai.sagernet.database.SagerDatabase
import java.io.OutputStream
import org.json.JSONArray
import org.json.JSONObject

/** Writes the chosen parts of the database as a [ThrBackup] file. */
object BackupExport {

    class Selection(
        val profiles: Boolean,
        val routes: Boolean,
        val settings: Boolean,
        val ipLists: Boolean,
    )

    fun write(selection: Selection, out: OutputStream) {
        val parts = ThrBackup.Parts(selection.profiles, selection.routes, selection.settings, ipLists = selection.ipLists)
        val db = SagerDatabase.instance.openHelper.readableDatabase
        val tables = JSONObject()
        for (table in parts.tables()) {
            val rows = JSONArray()
            // Tables are read in ThrBackup's order, parents before children. use closes the cursor
            // even when building a row throws.
            db.query("SELECT * FROM `$table`").use { cursor ->
                while (cursor.moveToNext()) {
                    val row = JSONObject()
                    for (i in 0 until cursor.columnCount) {
                        row.put(cursor.getColumnName(i), valueOf(cursor, i))
                    }
                    rows.put(row)
                }
            }
            tables.put(table, rows)
        }
        val backup = JSONObject()
            .put("format", ThrBackup.FORMAT)
            .put("version", ThrBackup.VERSION)
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("created_at", System.currentTimeMillis())
            .put(
                "parts",
                JSONObject().put("profiles", parts.profiles).put("routes", parts.routes)
                    .put("settings", parts.settings).put("ip_lists", parts.ipLists),
            )
            .put("tables", tables)
        out.write(backup.toString().toByteArray())
        out.flush()
    }

    /**
     * Keeps SQLite storage classes apart in JSON. A blob becomes {"blob": base64}, the only kind
     * of JSON object value, which restore reads back as a blob. NULL becomes JSONObject.NULL, so
     * the column is still present in the row.
     */
    private fun valueOf(cursor: Cursor, i: Int): Any = when (cursor.getType(i)) {
        Cursor.FIELD_TYPE_NULL -> JSONObject.NULL
        Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(i)
        Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(i)
        Cursor.FIELD_TYPE_BLOB -> JSONObject().put("blob", Base64.encodeToString(cursor.getBlob(i), Base64.NO_WRAP))
        else -> cursor.getString(i)
    }
}
