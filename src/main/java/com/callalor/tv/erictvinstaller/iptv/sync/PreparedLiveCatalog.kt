/*
 * Holds the output of a live catalog preparation: stage handles, category lists, received counts
 * and two flags.
 */
package com.callalor.tv.erictvinstaller.iptv.sync

import com.callalor.tv.erictvinstaller.iptv.XtreamCategory
import com.callalor.tv.erictvinstaller.iptv.db.CatalogStageHandle

/**
 * Only radioStage is nullable, so a result can carry live data with no radio stage, while
 * liveStage is always present.
 */
internal data class PreparedLiveCatalog(
    val liveStage: CatalogStageHandle,
    val radioStage: CatalogStageHandle?,
    val liveCategories: List<XtreamCategory>,
    val radioCategories: List<XtreamCategory>,
    val liveReceivedCount: Int,
    val radioReceivedCount: Int,
    val usedCategoryFallback: Boolean,
    val standaloneRadioCheckAttempted: Boolean,
)
