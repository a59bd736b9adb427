/*
 * Editors register bindings in order with text, int, bool, tri and muxState. writeToCacheAll
 * copies the model's values into the profile cache store, and fromCacheAll copies them back, each
 * walking items in registration order. Model values are reached by reflection. get walks a dotted
 * path through getters or public fields. set walks to the parent object, then converts the cached
 * string to the setter's or field's type before assigning it.
 */
package moe.landaro.nb4a.proxy

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SettingsMapper
import io.nekohasekai.sagernet.outbound.common.MuxStateModel
import io.nekohasekai.sagernet.ui.profile.XrayMuxBlock
import java.lang.reflect.Method

/**
 * Binds fields of an editor's model to preference keys of the profile cache store.
 *
 * A field is named by its property path ("server", "tls.server_name"), read and written through
 * the model's getters and setters. Numbers are cached as text, as the input rows edit them; lists
 * of strings are cached one item a line. A tri-state is cached as a menu value: "0" unspecified,
 * "1" on, "2" off.
 */
class PreferenceBindingManager {

    enum class Type { Text, Int, Bool, Tri, Mux }

    inner class Binding(
        val type: Type,
        val fieldName: String,
        val cacheName: String,
        val unspecifiedName: String? = null,
        val rows: CustomRows<*>? = null,
    ) {
        fun writeToCache(model: Any) {
            val store = DataStore.profileCacheStore
            when (type) {
                // Text and Int are both stored through toText. Null becomes "", a collection is
                // joined by newlines, and a Double of 0.0 is stored blank.
                Type.Text, Type.Int -> {
                    val value = get(model, fieldName)
                    store.putString(cacheName, toText(value))
                }

                // Anything other than Boolean true, null included, is stored as false.
                Type.Bool -> store.putBoolean(cacheName, get(model, fieldName) == true)

                Type.Tri -> {
                    val value = get(model, fieldName) as Boolean?
                    val unspecified = unspecifiedName?.let { get(model, it) as? Boolean } ?: (value == null)
                    store.putString(cacheName, if (unspecified) "0" else if (value == true) "1" else "2")
                }

                // The mux state number is stored as text. The custom settings are handed to the
                // rows, and a model field of another type fails the unchecked cast.
                Type.Mux -> {
                    @Suppress("UNCHECKED_CAST")
                    val state = get(model, fieldName) as MuxStateModel<Any?>
                    store.putString(cacheName, state.muxState.toString())
                    @Suppress("UNCHECKED_CAST")
                    (rows as CustomRows<Any?>).write(state.customSettings(SettingsMapper.buildContext()))
                }
            }
        }

        fun readFromCache(model: Any) {
            val store = DataStore.profileCacheStore
            when (type) {
                // A missing key reads as "". convert then turns it into the field's type, for
                // example 0 for a primitive int or null for a boxed Integer.
                Type.Text, Type.Int -> set(model, fieldName, store.getString(cacheName).orEmpty())

                Type.Bool -> set(model, fieldName, store.getBoolean(cacheName, false))

                Type.Tri -> {
                    val menu = store.getString(cacheName).orEmpty()
                    // Any menu value other than "1" or "2", a missing one included, reads as
                    // unspecified. For example, "2" gives unspecified false and field false.
                    // Without a flag property, the field itself becomes null.
                    val unspecified = menu != "1" && menu != "2"
                    if (unspecifiedName != null) {
                        set(model, unspecifiedName, unspecified)
                        set(model, fieldName, menu == "1")
                    } else {
                        set(model, fieldName, if (unspecified) null else menu == "1")
                    }
                }

                Type.Mux -> {
                    @Suppress("UNCHECKED_CAST")
                    val state = get(model, fieldName) as MuxStateModel<Any?>
                    // A missing or non-numeric value, after trimming, falls back to state 0.
                    val value = store.getString(cacheName)?.trim()?.toIntOrNull() ?: 0
                    state.saveMuxState(value)
                    // Custom settings are read back only in the custom state (3). rows is never
                    // null for a Mux binding, because muxState always supplies it.
                    if (value == MUX_CUSTOM) state.setCustomSettings(rows!!.read())
                }
            }
        }
    }

    /**
     * Order here is the order in which both bulk copies run.
     */
    val items = ArrayList<Binding>()

    fun text(fieldName: String, cacheName: String = fieldName) {
        items.add(Binding(Type.Text, fieldName, cacheName))
    }

    fun int(fieldName: String, cacheName: String = fieldName) {
        items.add(Binding(Type.Int, fieldName, cacheName))
    }

    fun bool(fieldName: String, cacheName: String = fieldName) {
        items.add(Binding(Type.Bool, fieldName, cacheName))
    }

    /**
     * The cache key is the field name itself.
     */
    fun tri(fieldName: String, unspecifiedName: String?) {
        items.add(Binding(Type.Tri, fieldName, fieldName, unspecifiedName))
    }

    /**
     * The multiplex state of [prefix] is cached as "$prefix.enabled"; its custom settings by [rows].
     * Xray rows bind the model's Xray mux (XrayVless.mux), the others the field named [prefix].
     */
    fun muxState(prefix: String, rows: CustomRows<*>) {
        // The cache key always uses the prefix. For example, prefix "xmux" with Xray rows binds
        // field "mux" under key "xmux.enabled".
        items.add(Binding(Type.Mux, if (rows is XrayMuxBlock.Rows) "mux" else prefix, "$prefix.enabled", rows = rows))
    }

    fun writeToCacheAll(model: Any) {
        for (item in items) item.writeToCache(model)
    }

    fun fromCacheAll(model: Any) {
        for (item in items) item.readFromCache(model)
    }

    companion object {
        private const val MUX_CUSTOM = 3

        private fun capitalize(name: String) = name.replaceFirstChar { it.uppercaseChar() }

        /**
         * Candidates are tried in order as getX, isX, then the bare name, each with no parameters.
         * For example, "tls" tries getTls, isTls, then tls.
         */
        private fun getter(owner: Class<*>, name: String): Method? {
            val candidates = listOf("get" + capitalize(name), "is" + capitalize(name), name)
            return candidates.firstNotNullOfOrNull { candidate ->
                owner.methods.firstOrNull { it.name == candidate && it.parameterCount == 0 }
            }
        }

        /**
         * Names starting with "is" also try set plus the rest. For example, "isEnabled" tries
         * setIsEnabled, then setEnabled.
         */
        private fun setter(owner: Class<*>, name: String): Method? {
            val candidates = listOf("set" + capitalize(name)) +
                    if (name.startsWith("is") && name.length > 2) listOf("set" + name.substring(2)) else emptyList()
            return candidates.firstNotNullOfOrNull { candidate ->
                owner.methods.firstOrNull { it.name == candidate && it.parameterCount == 1 }
            }
        }

        /** Reads one property of [owner]; a public field stands in for a missing getter. */
        private fun property(owner: Any, name: String): Any? {
            // getter is tried first. getFields also covers inherited public fields. With neither a
            // getter nor a field, NoSuchFieldException names the class and property.
            getter(owner.javaClass, name)?.let { return it.invoke(owner) }
            val field = owner.javaClass.fields.firstOrNull { it.name == name }
                ?: throw NoSuchFieldException("${owner.javaClass.simpleName}.$name")
            return field.get(owner)
        }

        /**
         * A null anywhere along the path ends the walk with null. For example, "tls.server_name"
         * gives null when tls is null.
         */
        fun get(model: Any, path: String): Any? {
            var owner: Any? = model
            for (name in path.split('.')) {
                owner = property(owner ?: return null, name)
            }
            return owner
        }

        fun set(model: Any, path: String, value: Any?) {
            val names = path.split('.')
            var owner: Any = model
            // A null intermediate object silently drops the write.
            for (name in names.dropLast(1)) owner = property(owner, name) ?: return
            val name = names.last()
            val method = setter(owner.javaClass, name)
            // The target type comes from the setter's parameter, otherwise from a public field of
            // that name. When neither exists, the call throws.
            val type = method?.parameterTypes?.get(0)
                ?: owner.javaClass.fields.firstOrNull { it.name == name }?.type
                ?: throw NoSuchFieldException("${owner.javaClass.simpleName}.$name")
            // The current value is passed so that convert can recognise a list even when the
            // declared type is not a List.
            val converted = convert(value, type, getter(owner.javaClass, name)?.invoke(owner))
            if (method != null) method.invoke(owner, converted)
            else owner.javaClass.getField(name).set(owner, converted)
        }

        private fun toText(value: Any?): String = when (value) {
            null -> ""
            is Collection<*> -> value.joinToString("\n")
            is Double -> if (value == 0.0) "" else value.toString()
            else -> value.toString()
        }

        /** Turns cached [value] into the property's [type]; unreadable numbers become 0, or null where allowed. */
        private fun convert(value: Any?, type: Class<*>, current: Any?): Any? {
            // Non-string values, such as the Booleans from Bool and Tri bindings or a Tri's null,
            // are assigned unchanged.
            if (value !is String) return value
            val text = value.trim()
            return when (type) {
                // The string is returned untrimmed. Numbers are parsed from the trimmed text.
                String::class.java -> value
                // Primitive targets fall back to zero and boxed targets to null. For example,
                // "abc" gives 0 for int but null for Integer, while " 42 " gives 42 for both.
                Int::class.javaPrimitiveType -> text.toIntOrNull() ?: 0
                Integer::class.java -> text.toIntOrNull()
                Long::class.javaPrimitiveType -> text.toLongOrNull() ?: 0L
                java.lang.Long::class.java -> text.toLongOrNull()
                Double::class.javaPrimitiveType -> text.toDoubleOrNull() ?: 0.0
                java.lang.Double::class.java -> text.toDoubleOrNull()
                // toBoolean is true only for "true", ignoring case.
                Boolean::class.javaPrimitiveType, java.lang.Boolean::class.java -> text.toBoolean()
                else -> if (List::class.java.isAssignableFrom(type) || current is List<*>) {
                    // The text is split into lines, each line trimmed and blank lines dropped. For
                    // example, "a\n\n b" becomes [a, b].
                    value.lines().map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
                } else value
            }
        }
    }
}
