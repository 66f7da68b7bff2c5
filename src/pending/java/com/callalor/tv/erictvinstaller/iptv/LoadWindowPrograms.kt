/*
 * Passes the program list held as the second element of the ref's pair, together with the guide
 * window's start and end times, to programGuideProgramsForWindow.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlin.jvm.internal.Ref

private suspend fun loadWindowPrograms(
    result: Ref.ObjectRef<Pair<String, List<EpgProgram>>>,
    guideEpgWindow: ProgramGuideEpgWindow
): List<EpgProgram> = programGuideProgramsForWindow(result.element.second, guideEpgWindow.startMs, guideEpgWindow.endMs)
