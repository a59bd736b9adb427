/*
 * Orders pairs by their first values only, and a null first value sorts before any non-null one.
 */
package io.nekohasekai.sagernet.ui.scan

class PairFirstComparator<T> : Comparator<Pair<T, *>> {
    override fun compare(a: Pair<T, *>, b: Pair<T, *>): Int = compareValues(a.first as Comparable<Any?>?, b.first as Comparable<Any?>?)
}
