/*
 * Wraps CatalogTitleIndex.build for a list of series match rows.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.StreamMatchRow

private suspend fun List<StreamMatchRow>.buildSeriesTitleIndex(): CatalogTitleIndex {
    return CatalogTitleIndex.build(this)
}
