/*
 * Runs the given sampler on the main dispatcher and returns its Long result to the suspended
 * caller.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun sampleBufferedMs(mainSample: () -> Long): Long = withContext(Dispatchers.Main) {
    mainSample()
}
