package io.nekohasekai.sagernet.outbound.config

/** Settings of the config generator itself: where the traffic finally exits. */
class GeneratorSettings(
    val exitThrough: ExitThrough = ExitThrough.SERVER,
)
