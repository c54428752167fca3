/*
 * Orders platform-keyed pairs by the platform's enum declaration order and ignores the paired
 * value.
 */
package com.ixmeto.app.ui

import com.ixmeto.app.publish.Platform

class ProgressCardComparator<T> : Comparator<Pair<Platform, T>> {
    override fun compare(a: Pair<Platform, T>, b: Pair<Platform, T>): Int =
        compareValues(a.first.ordinal, b.first.ordinal)
}
