/*
 * load parses the whole stream as one JSON document and accepts it only with the right format tag
 * and no newer version. restore then overwrites the tables of the parts that are both chosen and
 * carried. Tables come from ThrBackup.Parts, parents first, so deletes run children first and
 * inserts run parents first. Everything runs in one transaction, so a failure anywhere rolls back
 * the deletes as well.
 */
package io.nekohasekai.sagernet.database.backup

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import io.nekohasekai.sagernet.database.SagerDatabase
import java.io.InputStream
import org.json.JSONException
import org.json.JSONObject

/** Reads a [ThrBackup] file and writes its chosen parts back into the database. */
object BackupRestore {

    class Loaded(
        val parts: ThrBackup.Parts,
        val createdAt: Long,
        val appVersion: String,
        val tables: JSONObject,
    )

    /** The parts offered in the import dialog. */
    enum class Choice { PROFILES, ROUTES, SETTINGS, IP_LISTS }

    /** Null when the stream is not a backup this version can read. */
    fun load(input: InputStream): Loaded? {
        val json = try {
            JSONObject(input.readBytes().toString(Charsets.UTF_8))
        } catch (e: JSONException) {
            return null
        }
        // A greater version is refused. A file without a version reads as 0 and passes.
        if (json.optString("format") != ThrBackup.FORMAT || json.optInt("version") > ThrBackup.VERSION) return null
        val parts = json.optJSONObject("parts") ?: return null
        return Loaded(
            ThrBackup.Parts(
                parts.optBoolean("profiles"),
                parts.optBoolean("routes"),
                parts.optBoolean("settings"),
                ipLists = parts.optBoolean("ip_lists"),
            ),
            json.optLong("created_at"),
            json.optString("app_version"),
            json.optJSONObject("tables") ?: JSONObject(),
        )
    }

    /**
     * Replaces the tables of each chosen part that the backup carries with its rows, in one
     * transaction. Columns the current schema lacks are skipped. Returns the restored parts.
     */
    fun restore(loaded: Loaded, chosen: ThrBackup.Parts): List<Choice> {
        // Only parts both chosen and carried are restored. For example, choosing profiles and
        // settings from a backup carrying profiles and routes gives [PROFILES], so only groups and
        // profiles are touched.
        val restored = buildList {
            if (chosen.profiles && loaded.parts.profiles) add(Choice.PROFILES)
            if (chosen.routes && loaded.parts.routes) add(Choice.ROUTES)
            if (chosen.settings && loaded.parts.settings) add(Choice.SETTINGS)
            if (chosen.ipLists && loaded.parts.ipLists) add(Choice.IP_LISTS)
        }
        val tables = ThrBackup.Parts(
            Choice.PROFILES in restored,
            Choice.ROUTES in restored,
            Choice.SETTINGS in restored,
            ipLists = Choice.IP_LISTS in restored,
        ).tables()
        val db = SagerDatabase.instance.openHelper.writableDatabase
        db.beginTransaction()
        try {
            // Each restored table is emptied first, so rows absent from the backup do not survive.
            // A table with no array in the backup is skipped by the continue below and stays
            // empty.
            for (table in tables.reversed()) db.delete(table, null, null)
            for (table in tables) {
                val columns = HashSet<String>()
                // Reads the live schema's column names. Row keys outside it are dropped, and
                // schema columns a row lacks take their SQLite default.
                db.query("PRAGMA table_info(`$table`)").use {
                    while (it.moveToNext()) columns.add(it.getString(it.getColumnIndexOrThrow("name")))
                }
                val rows = loaded.tables.optJSONArray(table) ?: continue
                for (i in 0 until rows.length()) {
                    val row = rows.getJSONObject(i)
                    val values = ContentValues()
                    for (key in row.keys()) {
                        if (key !in columns) continue
                        // Reverses BackupExport.valueOf: a JSON object is a base64 blob, integers
                        // parsed as Int are widened to Long, and any other value is stored as
                        // text.
                        when (val value = row.get(key)) {
                            JSONObject.NULL -> values.putNull(key)
                            is JSONObject -> values.put(key, Base64.decode(value.optString("blob"), Base64.NO_WRAP))
                            is Int -> values.put(key, value.toLong())
                            is Long -> values.put(key, value)
                            is Double -> values.put(key, value)
                            else -> values.put(key, value.toString())
                        }
                    }
                    // With REPLACE, a later row with the same key overwrites an earlier one
                    // instead of aborting the transaction.
                    db.insert(table, SQLiteDatabase.CONFLICT_REPLACE, values)
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return restored
    }
}
