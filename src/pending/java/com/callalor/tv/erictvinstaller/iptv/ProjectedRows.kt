/*
 * Attaches external programs to guide rows, grouped by channel. Only programs whose channel key
 * has been loaded are used.
 */
package com.callalor.tv.erictvinstaller.iptv

private fun projectedRows(
    loadedExternalChannelKeys: Set<String>,
    homeExternalPrograms: List<ExternalTvProgram>,
    dayExternalPrograms: List<ExternalTvProgram>,
    mergeAppendUnmatchedDayItems: Boolean,
    rows: List<ProgramGuideRowUi>
): List<ProgramGuideRowUi> {
    // If no keys are loaded, the merge is skipped and the external list is empty. Otherwise, both
    // lists are filtered to the loaded keys before they are merged.
    val externalPrograms = if (loadedExternalChannelKeys.isEmpty()) emptyList() else {
        tonightMergeDayItems(
            homeItems = homeExternalPrograms.filter { it.channelKey in loadedExternalChannelKeys },
            dayItems = dayExternalPrograms.filter { it.channelKey in loadedExternalChannelKeys },
            appendUnmatchedDayItems = mergeAppendUnmatchedDayItems,
        )
    }
    return programGuideAttachExternalPrograms(rows, externalPrograms.programGuideExternalProgramsByChannel())
}
