/*
 * Wraps CatalogTitleIndex.build for a list of VOD match rows.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.StreamMatchRow

private suspend fun List<StreamMatchRow>.buildVodTitleIndex(): CatalogTitleIndex {
    return CatalogTitleIndex.build(this)
}
