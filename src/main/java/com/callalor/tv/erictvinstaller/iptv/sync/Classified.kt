/*
 * Holds classification results for live and radio separately: a stage handle, a count, an
 * Int-to-Int min-num map and observed category ids each; only radio also carries its category
 * list.
 */
package com.callalor.tv.erictvinstaller.iptv.sync

import com.callalor.tv.erictvinstaller.iptv.XtreamCategory
import com.callalor.tv.erictvinstaller.iptv.db.CatalogStageHandle

data class Classified(
    val liveStage: CatalogStageHandle,
    val radioStage: CatalogStageHandle,
    val liveCount: Int,
    val radioCount: Int,
    val liveMinNum: Map<Int, Int>,
    val radioMinNum: Map<Int, Int>,
    val radioCategories: List<XtreamCategory>,
    val observedLiveCategoryIds: Set<Int>,
    val observedRadioCategoryIds: Set<Int>,
)
