/*
 * Orders messages by their sortValue in ascending order through compareValues.
 */
package com.callalor.tv.erictvinstaller.iptv

private class SortValueComparator<T> : Comparator<IptvAdminPriorityMessage> {
    override fun compare(a: IptvAdminPriorityMessage, b: IptvAdminPriorityMessage): Int =
        compareValues(a.sortValue, b.sortValue)
}
