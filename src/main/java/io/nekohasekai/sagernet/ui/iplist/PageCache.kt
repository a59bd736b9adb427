package io.nekohasekai.sagernet.ui.iplist

import io.nekohasekai.sagernet.scan.IpListEntry

// Access-ordered cache keeping at most 12 loaded pages.
internal class PageCache : LinkedHashMap<Int, List<IpListEntry>>(16, 0.75f, true) {
        /**
         * Access order means reads refresh a page, so the least recently used page goes.
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, List<IpListEntry>>?): Boolean = size > 12
    }
