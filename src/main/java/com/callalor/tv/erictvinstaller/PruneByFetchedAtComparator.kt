package com.callalor.tv.erictvinstaller

import kotlin.comparisons.compareValues

/** Orders cache entries by their fetch time. */
class PruneByFetchedAtComparator<T> : Comparator<Map.Entry<T, *>> {

    override fun compare(a: Map.Entry<T, *>?, b: Map.Entry<T, *>?): Int =
        compareValues(
            (a!!.value as EricMaxResolverCore.Entry).fetchedAt,
            (b!!.value as EricMaxResolverCore.Entry).fetchedAt,
        )
}
