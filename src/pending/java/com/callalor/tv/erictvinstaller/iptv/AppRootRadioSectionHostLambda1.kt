/*
 * Wraps appRootRadioSectionHostLambda as a no-argument Function0 that captures its five arguments,
 * so each invoke() calls it with the same values.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class AppRootRadioSectionHostLambda1(
    private val uiState: AppRootUiState,
    private val onParentalAction: (XtreamCategory, String) -> Unit,
    private val target: ParentalTarget,
    private val onCategoryAction: (ContentType, String) -> Unit,
    private val onReadyAction: (Int) -> Unit
) : Function0<Unit> {
    override fun invoke() {
        appRootRadioSectionHostLambda(uiState, onParentalAction, target, onCategoryAction, onReadyAction)
    }
}
