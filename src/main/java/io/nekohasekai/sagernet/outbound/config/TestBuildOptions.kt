package io.nekohasekai.sagernet.outbound.config

internal class TestBuildOptions(

    /** `null` by default; non-null pins the chain prefix. */
    val chainPrefix: String? = null,

    /** Whether the built config is validated before returning. */
    val validate: Boolean = true,
) {

    companion object {

        /**
         * All defaults: no pinned chain prefix, and validation on.
         */
        val DEFAULT = TestBuildOptions()
    }
}
