/*
 * Display-ready row for one program match, pairing its stream with title, millisecond time window,
 * label and optional progress.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

data class SearchProgramResultUi(
    val key: String,
    val bucket: SearchProgramBucket,
    val stream: StreamEntity,
    val programTitle: String,
    val programDescription: String?,
    val startMs: Long,
    val endMs: Long,
    val timeLabel: String,
    val progress: Float?,
)
