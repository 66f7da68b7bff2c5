/*
 * Click action that records idx as active through playerChoiceDialogSetActiveIndex before
 * reporting it to onChoose, so the state is updated before onChoose runs.
 */
package com.callalor.tv.erictvinstaller.iptv

private class PlayerChoiceDialogItemClick(
    private val idx: Int,
    private val onChoose: (Int) -> Unit,
    private val activeIndexState: androidx.compose.runtime.MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        playerChoiceDialogSetActiveIndex(activeIndexState, idx)
        onChoose(idx)
    }
}
