/*
 * Every typed getter reads the raw text through the DAO and parses it, giving null when the key is
 * absent or the text does not parse. The PreferenceDataStore overrides then fall back to the
 * caller's default. Every put turns its value into text and goes through put, which writes or
 * deletes the row and then notifies listeners.
 */
package io.nekohasekai.sagernet.database.preference

import androidx.preference.PreferenceDataStore
import org.json.JSONArray

/**
 * A preference store kept in a `settings` table: every value is stored as text under its key.
 * Writing null removes the key. Listeners hear about each key written or removed.
 */
open class RoomPreferenceDataStore(private val kvPairDao: SettingEntry.Dao) : PreferenceDataStore() {

    /**
     * The set keeps registration order for notification and ignores a listener added twice; it is
     * guarded by its own monitor.
     */
    private val listeners = LinkedHashSet<OnPreferenceDataStoreChangeListener>()

    fun getString(key: String): String? = kvPairDao.get(key)
    /**
     * Only the exact strings "true" and "false" parse, which is what putBoolean writes; "TRUE" or
     * " true" reads as null, so the default is used.
     */
    fun getBoolean(key: String): Boolean? = getString(key)?.toBooleanStrictOrNull()
    /**
     * Surrounding whitespace is tolerated, but text such as "12.5" or a number past Int range
     * gives null.
     */
    fun getInt(key: String): Int? = getString(key)?.trim()?.toIntOrNull()
    fun getLong(key: String): Long? = getString(key)?.trim()?.toLongOrNull()
    fun getFloat(key: String): Float? = getString(key)?.trim()?.toFloatOrNull()

    /**
     * The set is stored as JSON array text, e.g. ["a","b"], and keeps the array's order. Text that
     * is not a JSON array gives null instead of throwing.
     */
    fun getStringSet(key: String): Set<String>? = getString(key)?.let {
        try {
            val array = JSONArray(it)
            (0 until array.length()).mapTo(LinkedHashSet()) { i -> array.getString(i) }
        } catch (_: Exception) {
            null
        }
    }

    override fun getString(key: String, defValue: String?) = getString(key) ?: defValue
    override fun getBoolean(key: String, defValue: Boolean) = getBoolean(key) ?: defValue
    override fun getInt(key: String, defValue: Int) = getInt(key) ?: defValue
    override fun getLong(key: String, defValue: Long) = getLong(key) ?: defValue
    override fun getFloat(key: String, defValue: Float) = getFloat(key) ?: defValue
    override fun getStringSet(key: String, defValues: Set<String>?) = getStringSet(key) ?: defValues

    override fun putString(key: String, value: String?) = put(key, value)
    override fun putBoolean(key: String, value: Boolean) = put(key, value.toString())
    override fun putInt(key: String, value: Int) = put(key, value.toString())
    override fun putLong(key: String, value: Long) = put(key, value.toString())
    override fun putFloat(key: String, value: Float) = put(key, value.toString())
    /**
     * A null set removes the key, while an empty set is stored as "[]" and reads back as an empty
     * set.
     */
    override fun putStringSet(key: String, values: Set<String>?) =
        put(key, values?.let { JSONArray(it).toString() })

    /**
     * Listeners are notified even when no row existed, because the delete count is ignored.
     */
    fun remove(key: String) {
        kvPairDao.delete(key)
        fireChangeListener(key)
    }

    private fun put(key: String, value: String?) {
        if (value == null) {
            remove(key)
            return
        }
        kvPairDao.put(SettingEntry(key, value))
        fireChangeListener(key)
    }

    fun registerChangeListener(listener: OnPreferenceDataStoreChangeListener) {
        synchronized(listeners) { listeners.add(listener) }
    }

    fun unregisterChangeListener(listener: OnPreferenceDataStoreChangeListener) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    private fun fireChangeListener(key: String) {
        // The listeners are copied under the lock and called outside it, so a callback can
        // register or unregister without disturbing the loop.
        val current = synchronized(listeners) { listeners.toList() }
        current.forEach { it.onPreferenceDataStoreChanged(this, key) }
    }
}
