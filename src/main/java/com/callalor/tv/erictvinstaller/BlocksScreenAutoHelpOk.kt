/*
 * Renders the OK button of the automatic help popup. A click closes the popup through the shared
 * queue and current-block states, then gives focus back to the block the help was about. That
 * block is found by its id in the block list.
 */
package com.callalor.tv.erictvinstaller

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class BlocksScreenAutoHelpOk(
    private val activity: MainActivity,
    private val blocks: List<Block>,
    private val block: Block,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val focusRequesters: List<FocusRequester>,
    private val autoHelpQueue: MutableState<List<Block>>,
    private val autoHelpBlock: MutableState<Block?>,
) {
    @Composable
    operator fun invoke() {
        // The click lambda is rebuilt only when one of these keys changes. The autoHelpQueue and
        // autoHelpBlock holders are not keys, so the lambda keeps the ones it first captured.
        activity.FocusButton("OK", onClick = remember(blocks, block, scope, listState, focusRequesters) {
            {
                // The lookup matches on id, not on object identity, and yields -1 when no block
                // with that id is in the list.
                val clickedIdx = blocks.indexOfFirst { it.id == block.id }
                // Ferme la popup puis redonne le focus au bloc concerné.
                MainActivity.blocksScreenCloseAutoHelp(autoHelpQueue, autoHelpBlock)
                // When the block is not found, the popup is still closed but focus is left where
                // it is.
                if (clickedIdx >= 0) {
                    MainActivity.blocksScreenFocusBlockAfterDialog(blocks, scope, listState, focusRequesters, clickedIdx)
                }
            }
        })
    }
}
