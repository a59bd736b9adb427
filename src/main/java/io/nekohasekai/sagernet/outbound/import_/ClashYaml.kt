/*
 * Extracts the top-level "proxies" list and the presence of a "proxy-providers" key from YAML
 * text. Each proxy entry becomes a JsonObject. document first strips NUL characters and a leading
 * BOM. It then tries StreamingRead, which walks the parser's events for a plain top-level mapping
 * and converts proxy items one at a time. Any construct it does not handle, such as anchors,
 * aliases, explicit tags, top-level merge keys or extra documents, throws Unsupported. The text is
 * then parsed again from the start by loadWhole. Both paths build values with NodeConstructor, so
 * every value is still checked and construction errors surface the same way.
 */
package io.nekohasekai.sagernet.outbound.import_

import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonNull
import io.nekohasekai.sagernet.outbound.json.JsonObject
import java.math.BigDecimal
import java.math.BigInteger
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.composer.Composer
import org.yaml.snakeyaml.constructor.SafeConstructor
import org.yaml.snakeyaml.events.Event
import org.yaml.snakeyaml.events.MappingStartEvent
import org.yaml.snakeyaml.events.NodeEvent
import org.yaml.snakeyaml.events.ScalarEvent
import org.yaml.snakeyaml.events.SequenceStartEvent
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.NodeId
import org.yaml.snakeyaml.nodes.NodeTuple
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.SequenceNode
import org.yaml.snakeyaml.nodes.Tag
import org.yaml.snakeyaml.parser.ParserImpl
import org.yaml.snakeyaml.reader.StreamReader
import org.yaml.snakeyaml.resolver.Resolver

object ClashYaml {
    /**
     * proxies is null when the root is not a mapping or "proxies" is not a list. mapping is true
     * whenever the root is a mapping. proxyProviders records only that the key is present, even if
     * its value is null.
     */
    class Document(
        @JvmField val proxies: List<JsonObject>?,
        @JvmField val mapping: Boolean,
        @JvmField val proxyProviders: Boolean,
    )

    /**
     * Signals that StreamingRead cannot handle the input. It carries no message and is caught only
     * in document.
     */
    class Unsupported : RuntimeException()

    /**
     * Result of reading one top-level value. failure holds a construction error that is rethrown
     * only after the whole mapping has been read. items is filled only for the "proxies" key.
     */
    class Value(
        @JvmField val failure: RuntimeException?,
        @JvmField val items: List<JsonObject>?,
    ) {
        companion object {
            /**
             * Stands for a value that constructed without error, or one replaced by a later
             * duplicate key.
             */
            val NONE = Value(null, null)
        }
    }

    @JvmStatic
    fun document(text: String): Document {
        val content = sanitize(text)
        return try {
            StreamingRead(content).read()
        } catch (e: Unsupported) {
            loadWhole(content)
        }
    }

    @JvmStatic
    fun proxies(text: String): List<JsonObject>? = document(text).proxies

    private fun sanitize(text: String): String {
        // Removes NUL characters anywhere in the text, but only a single BOM and only at the very
        // start.
        val withoutNul = text.replace("\u0000", "")
        return if (withoutNul.startsWith("\uFEFF")) withoutNul.substring(1) else withoutNul
    }

    private fun rootDocument(value: Any?): Document {
        // A scalar, a list or an empty document at the root gives mapping=false and null proxies.
        val root = value as? Map<*, *> ?: return Document(null, false, false)
        val proxiesValue = root["proxies"]
        // A "proxies: null" line or a mapping value gives null proxies, not an empty list.
        val proxies = if (proxiesValue is List<*>) convertEntries(proxiesValue) else null
        val hasProxyProviders = root.containsKey("proxy-providers")
        return Document(proxies, true, hasProxyProviders)
    }

    private fun loadWhole(content: String): Document {
        // singleNode composes exactly one document and returns null for an empty stream.
        val root = Composer(ParserImpl(StreamReader(content), false), Resolver(), LoaderOptions()).singleNode
        val constructor = NodeConstructor()
        // Only an untagged mapping without recursive construction goes through readRoot. Every
        // other root is constructed whole.
        if (root is MappingNode && root.tag == Tag.MAP && !root.isTwoStepsConstruction) {
            return constructor.readRoot(root)
        }
        return rootDocument(root?.let { constructor.constructNode(it) })
    }

    /**
     * A non-mapping item such as a bare string becomes an empty JsonObject, so each source item
     * still yields one entry.
     */
    private fun toEntry(value: Any?): JsonObject = convert(value) as? JsonObject ?: JsonObject()

    private fun convertEntries(list: List<*>): List<JsonObject> {
        // Converted source items are cleared so they can be collected early
        val mutableList = list as? ArrayList<Any?>
        val result = ArrayList<JsonObject>(list.size)
        for (index in list.indices) {
            result.add(toEntry(list[index]))
            mutableList?.set(index, null)
        }
        return result
    }

    /**
     * Converts values recursively: null becomes JsonNull, and map keys become strings, so a key of
     * 1 becomes "1". Types not listed, such as timestamps, become their toString text.
     */
    private fun convert(value: Any?): Any? = when (value) {
        null -> JsonNull
        is Map<*, *> -> {
            val result = JsonObject()
            for ((key, item) in value) {
                result[key.toString()] = convert(item)
            }
            result
        }

        is List<*> -> {
            val result = JsonArray()
            for (item in value) result.add(convert(item))
            result
        }

        is String, is Boolean, is Long, is Int, is Short, is Byte, is Double, is Float, is BigInteger -> value
        is BigDecimal -> value
        else -> value.toString()
    }

    class NodeConstructor : SafeConstructor() {
        fun readRoot(node: MappingNode): Document {
            // Merge keys (<<) must be flattened into the tuples before they are iterated.
            // Otherwise merged entries would be skipped.
            flattenMapping(node)
            // A key that needs two-step (recursive) construction cannot be built tuple by tuple,
            // so the whole mapping is constructed instead.
            if (node.value.any { it.keyNode.isTwoStepsConstruction }) return rootDocument(constructNode(node))
            var proxiesValue: Any? = null
            var hasProxyProviders = false
            for (tuple in node.value) {
                // Every key and value is constructed, even unused ones, so a bad value throws here
                // just as a full construction would.
                val key = constructNode(tuple.keyNode)
                val value = constructNode(tuple.valueNode)
                // If "proxies" repeats, the last value wins, which matches StreamingRead.
                when (key) {
                    "proxies" -> proxiesValue = value
                    "proxy-providers" -> hasProxyProviders = true
                }
            }
            val proxies = (proxiesValue as? List<*>)?.let(::convertEntries)
            return Document(proxies, true, hasProxyProviders)
        }

        fun constructNode(node: Node): Any? = constructDocument(node)
    }

    // Reads a plain top-level mapping event by event; anything else falls back to a full load
    class StreamingRead(content: String) {
        /**
         * The parser is consumed strictly in order, so read can be called only once per instance.
         */
        private val parser = ParserImpl(StreamReader(content), false)
        private val resolver = Resolver()
        private val constructor = NodeConstructor()

        fun read(): Document {
            // Skips StreamStart. An empty stream is sent to the full load, which reports
            // mapping=false.
            parser.getEvent()
            if (parser.checkEvent(Event.ID.StreamEnd)) throw Unsupported()
            // Skips DocumentStart, so the next event is the root node.
            parser.getEvent()
            val root = parser.getEvent()
            if (root !is MappingStartEvent || root.tag != null || root.anchor != null) throw Unsupported()

            val values = ArrayList<Value>()
            // Maps each constructed key to the index in values of its latest occurrence.
            val keyIndexes = HashMap<Any?, Int>()
            // After the first key fails to construct, later keys are not constructed. Their values
            // are still composed so the parser keeps moving.
            var keyFailure: RuntimeException? = null
            var proxies: List<JsonObject>? = null

            while (!parser.checkEvent(Event.ID.MappingEnd)) {
                val keyNode = compose()
                // A top-level merge key would pull entries from another mapping, which only the
                // full load handles.
                if (keyNode.tag == Tag.MERGE) throw Unsupported()
                var key: Any? = null
                if (keyFailure == null) {
                    try {
                        key = constructor.constructNode(keyNode)
                    } catch (e: RuntimeException) {
                        keyFailure = e
                    }
                }
                val keyConstructed = keyFailure == null
                // Only a key that constructs to the string "proxies" collects items.
                val collectItems = keyConstructed && key == "proxies"
                val value = readValue(keyConstructed, collectItems)
                if (keyConstructed) {
                    // A repeated key replaces the earlier value
                    val previousIndex = keyIndexes.put(key, values.size)
                    // Example: for keys a, proxies, proxies, values[1] becomes NONE and
                    // keyIndexes["proxies"] is 2. Only the later value's items and failure then
                    // count.
                    if (previousIndex != null) values[previousIndex] = Value.NONE
                }
                values.add(value)
            }
            // Consumes MappingEnd and DocumentEnd. A second document or trailing content falls
            // back to the full load, which raises its own error.
            parser.getEvent()
            parser.getEvent()
            if (!parser.checkEvent(Event.ID.StreamEnd)) throw Unsupported()
            // Errors are rethrown only after the whole stream has been read, so Unsupported found
            // later takes precedence. A key failure is thrown first, then value failures in key
            // order.
            keyFailure?.let { throw it }
            for (value in values) value.failure?.let { throw it }
            // Stays null if the key is absent or its value was not an untagged, unanchored
            // sequence, because items is then null.
            keyIndexes["proxies"]?.let { proxies = values[it].items }
            return Document(proxies, true, keyIndexes.containsKey("proxy-providers"))
        }

        private fun readValue(keyConstructed: Boolean, collectItems: Boolean): Value {
            // Only an untagged, unanchored sequence is streamed item by item. An anchored sequence
            // goes through compose, which throws Unsupported.
            if (
                parser.peekEvent() is SequenceStartEvent &&
                (parser.peekEvent() as SequenceStartEvent).let { it.tag == null && it.anchor == null }
            ) {
                parser.getEvent()
                var failure: RuntimeException? = null
                val items = if (collectItems) ArrayList<JsonObject>() else null
                while (!parser.checkEvent(Event.ID.SequenceEnd)) {
                    val node = compose()
                    // Items are still composed to consume their events, but nothing is constructed
                    // once a failure is recorded or the key failed.
                    if (!keyConstructed || failure != null) continue
                    val value = try {
                        constructor.constructNode(node)
                    } catch (e: RuntimeException) {
                        failure = e
                        continue
                    }
                    // Each item is converted as it arrives, so the raw values of the whole list
                    // are never held at once.
                    if (collectItems) items?.add(toEntry(value))
                }
                parser.getEvent()
                return Value(failure, items)
            }

            // Other values are composed and constructed only to surface errors. The constructed
            // result is discarded.
            val node = compose()
            if (!keyConstructed) return Value.NONE
            return try {
                constructor.constructNode(node)
                Value.NONE
            } catch (e: RuntimeException) {
                Value(e, null)
            }
        }

        private fun compose(): Node {
            val event = parser.getEvent()
            // Both anchors and aliases trigger the fallback, since an AliasEvent is a NodeEvent
            // whose anchor names its target. No anchor table is kept here.
            if (event is NodeEvent && event.anchor != null) throw Unsupported()
            return composeNode(event)
        }

        private fun composeNode(event: Event): Node = when (event) {
            is ScalarEvent -> {
                if (event.tag != null) throw Unsupported()
                // The tag is resolved from the text. A plain 80 resolves to an int tag, while a
                // quoted "80" cannot omit its tag and resolves to str.
                ScalarNode(
                    resolver.resolve(NodeId.scalar, event.value, event.implicit.canOmitTagInPlainScalar()),
                    true,
                    event.value,
                    event.startMark,
                    event.endMark,
                    event.scalarStyle,
                )
            }

            is SequenceStartEvent -> {
                if (event.tag != null) throw Unsupported()
                val children = ArrayList<Node>()
                // The end mark is known only after all children are read, so it is set afterwards.
                SequenceNode(resolver.resolve(NodeId.sequence, null, event.implicit), true, children, event.startMark, null, event.flowStyle).also { node ->
                    while (!parser.checkEvent(Event.ID.SequenceEnd)) children.add(compose())
                    node.setEndMark(parser.getEvent().endMark)
                }
            }

            is MappingStartEvent -> {
                if (event.tag != null) throw Unsupported()
                val children = ArrayList<NodeTuple>()
                MappingNode(resolver.resolve(NodeId.mapping, null, event.implicit), true, children, event.startMark, null, event.flowStyle).also { node ->
                    while (!parser.checkEvent(Event.ID.MappingEnd)) {
                        val key = compose()
                        // A nested merge key only marks the node as merged. SafeConstructor then
                        // flattens it during construction, so only top-level merges force the
                        // fallback.
                        if (key.tag == Tag.MERGE) node.setMerged(true)
                        children.add(NodeTuple(key, compose()))
                    }
                    node.setEndMark(parser.getEvent().endMark)
                }
            }

            else -> throw Unsupported()
        }
    }
}
