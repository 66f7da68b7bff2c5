/*
 * Orders stream entities by ascending id, using compareValues on the two ids.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

private class StreamIdComparator : Comparator<StreamEntity> {
    override fun compare(o1: StreamEntity, o2: StreamEntity): Int =
        compareValues(o1.id, o2.id)
}
