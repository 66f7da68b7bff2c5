/*
 * Calls the phase block with the sub-progress callback, so any exception from the block reaches
 * the caller unchanged.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun <T> appRootXtreamStartupSyncRunBootstrapPhaseWithRetry2PhaseResult1Value1(
    block: suspend ((Float) -> Unit) -> T,
    subProgressUpdater: (Float) -> Unit
): T = block(subProgressUpdater)
