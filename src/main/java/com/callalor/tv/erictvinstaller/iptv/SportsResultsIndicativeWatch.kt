/*
 * Wraps onWatch into a no-argument click handler bound to the choice's stream id.
 */
package com.callalor.tv.erictvinstaller.iptv

internal fun sportsResultsIndicativeWatch(
    onWatch: (Int) -> Unit,
    choice: SportsResultsChannelChoice,
): () -> Unit = { onWatch(choice.streamId) }
