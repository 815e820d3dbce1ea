package com.elbedor.android.lib.common.util

import java.util.SortedSet

import kotlin.math.sign

/**
 * Returns null both at the end and for a null element, so sets holding null would end early.
 */
fun <T> Iterator<T>.nextOrNull() = if (hasNext()) next() else null

/**
 * Walks both sorted sets in order and reports elements only in [other] to [onAdd],
 * elements only in this set to [onRemove], and elements ordered equal but not equal to [onChange].
 */
fun <T> SortedSet<T>.symmetricDifferenceTo(other: SortedSet<T>, onAdd: (T) -> Unit, onChange: (T, T) -> Unit, onRemove: (T) -> Unit, comparator: Comparator<in T> = this.comparator() ?: compareBy { it as Comparable<*> }) {
    val oi = iterator()
    val ni = other.iterator()

    var o = oi.nextOrNull()
    var n = ni.nextOrNull()

    while (true) {
        if (o != null) {
            if (n != null) {
                // sign maps any comparator result to -1, 0 or 1, so comparators that return other
                // magnitudes still match a branch.
                when(comparator.compare(o, n).sign) {
                    -1 -> {
                        // o sorts before n, so nothing at or after n in other can equal it.
                        onRemove(o)
                        o = oi.nextOrNull()
                    }

                    0 -> {
                        // Uses equals, so elements that compare as equal but differ in other
                        // fields are reported as changes.
                        if (o != n) {
                            onChange(o, n)
                        }

                        o = oi.nextOrNull()
                        n = ni.nextOrNull()
                    }

                    1 -> {
                        onAdd(n)
                        n = ni.nextOrNull()
                    }
                }

                // Loops while both iterators have elements; when n runs out, the rest of this set
                // is removed, and then the break leads to the trailing adds.
                continue
            }

            while (o != null) {
                onRemove(o)
                o = oi.nextOrNull()
            }
        }

        break
    }

    // Reached when this set is exhausted; every remaining element of other is new.
    while (n != null) {
        onAdd(n)
        n = ni.nextOrNull()
    }
}
