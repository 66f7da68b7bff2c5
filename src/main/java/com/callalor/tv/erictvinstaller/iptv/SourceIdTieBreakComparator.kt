/*
 * Wraps another message comparator and breaks its ties by numeric sourceId, in ascending order.
 */
package com.callalor.tv.erictvinstaller.iptv

private class SourceIdTieBreakComparator<T>(
    private val baseComparator: Comparator<IptvAdminPriorityMessage>
) : Comparator<IptvAdminPriorityMessage> {
    override fun compare(a: IptvAdminPriorityMessage, b: IptvAdminPriorityMessage): Int {
        val compare = baseComparator.compare(a, b)
        if (compare != 0) return compare
        // A sourceId that is not a valid Long counts as 0, so "abc" ties with "0".
        return compareValues(
            a.sourceId.toLongOrNull() ?: 0L,
            b.sourceId.toLongOrNull() ?: 0L
        )
    }
}
