/*
 * Collects parser issues per thread. Creating a Scope makes it the thread's current scope and
 * records the one it replaced, and close restores that one, so scopes nest and must close in
 * reverse order. report, warn, accept and error add issues only while a scope is open on the
 * thread and drop them otherwise. scoped copies a block's issues into a caller's list, while
 * fields discards them.
 */
package io.nekohasekai.sagernet.validation

import io.nekohasekai.sagernet.R

/**
 * Passive parser diagnostics.
 *
 * [Scope] collects the issues reported on the current thread while it is open.
 */
object ParseDiag {
    private val current = ThreadLocal<Scope?>()

    class Scope : AutoCloseable {
        // Read before the init block below sets current to this, since initializers run in
        // declaration order.
        private val previous = current.get()
        private val collected = ArrayList<Issue>()

        internal fun add(issue: Issue) {
            collected.add(issue)
        }

        fun hasError(): Boolean = Validation.hasError(collected)

        // Returns the backing list itself, so later adds appear in it.
        fun issues(): List<Issue> = collected

        // Returns a copy and empties the list, so a second take is empty.
        fun take(): List<Issue> = ArrayList(collected).also { collected.clear() }

        override fun close() {
            // Restores the outer scope, which resumes collecting.
            current.set(previous)
        }

        init {
            current.set(this)
        }
    }

    @JvmStatic
    fun active(): Boolean = current.get() != null

    fun <T> scoped(target: MutableList<Issue>, block: () -> T): T {
        val scope = Scope()
        try {
            return block()
        } finally {
            // Runs even when block throws, moving the issues before the scope closes.
            target.addAll(scope.take())
            scope.close()
        }
    }

    /** Runs [block] in a scope of its own whose issues are dropped, so none reach the caller's scope. */
    fun <T> fields(block: () -> T): T {
        val scope = Scope()
        try {
            return block()
        } finally {
            scope.close()
        }
    }

    @JvmStatic
    fun report(issue: Issue) {
        // With no open scope the issue is dropped.
        current.get()?.add(issue)
    }

    @JvmStatic
    @JvmOverloads
    fun accept(
        field: String,
        message: String,
        value: String = "",
        severity: Severity = Severity.Warning,
    ): Boolean {
        // An empty message means the value passed, so nothing is reported.
        if (message.isEmpty()) return true
        report(Issue(severity, field, message, value))
        return false
    }

    @JvmStatic
    @JvmOverloads
    fun warn(
        field: String,
        message: String,
        value: String = "",
    ) {
        report(Issue(Severity.Warning, field, message, value))
    }

    @JvmStatic
    @JvmOverloads
    fun error(
        field: String,
        message: String,
        value: String = "",
    ) {
        // Adds directly rather than through report. A blank message becomes the
        // validation_value_invalid string.
        current.get()?.add(
            Issue(
                Severity.Error,
                field,
                message.ifBlank { vtr(R.string.validation_value_invalid) },
                value,
            ),
        )
    }
}
