package io.nekohasekai.sagernet.outbound.import_

import io.nekohasekai.sagernet.validation.Issue

/** The result of parsing one link (or one file): at most one imported entity plus its issues. */
class ParseReport(
    @JvmField val source: String,
    @JvmField val imported: Boolean,
    @JvmField val issues: List<Issue>,
    /** The report covers a whole document (file): it is not counted as one
     *  imported or failed entry, and its errors become fatal lines. */
    @JvmField val document: Boolean = false,
)
