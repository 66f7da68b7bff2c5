package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Gère l'appui "vers le bas" sur la rangée d'action de l'écran de détails des séries.
 *
 * Sur DirectionDown, le focus est confié à [focusFirstSeriesDetailSectionFromActionRow],
 * qui choisit la première section de détails disponible.
 */
internal class DetailsDownKeyHandler(
    private val focusManager: FocusManager,
    private val hasTrailers: Boolean,
    private val trailerThumbnailFocusRequester: FocusRequester,
    private val hasCast: Boolean,
    private val actorPeopleFocusRequester: FocusRequester,
    private val hasDirectors: Boolean,
    private val directorPeopleFocusRequester: FocusRequester,
    private val hasRelated: Boolean,
    private val relatedSeriesFocusRequester: FocusRequester,
    private val detailSnapJob: Array<Job?>,
    private val scope: CoroutineScope,
    private val actorSectionTopPx: MutableState<Int>,
    private val directorSectionTopPx: MutableState<Int>,
    private val relatedSectionTopPx: MutableState<Int>,
    private val detailScrollState: ScrollState,
) {

    /**
     * @param event Événement clé émis par Compose.
     *
     * @return le résultat de [focusFirstSeriesDetailSectionFromActionRow] pour DirectionDown ;
     * `false` pour toute autre touche.
     */
    fun handle(event: KeyEvent): Boolean {
        // Only the KeyDown of DirectionDown is handled, and its KeyUp and every other key return
        // false without touching focus or scroll.
        if (event.type != KeyEventType.KeyDown || event.key != Key.DirectionDown) return false
        // The has* flags and requesters are fixed when this handler is built, so a new instance is
        // needed when sections appear or disappear. The MutableState values, the ScrollState and
        // the detailSnapJob array are passed as the same objects, so a Job stored in that array is
        // shared with its other holders.
        return focusFirstSeriesDetailSectionFromActionRow(
            focusManager = focusManager,
            hasTrailers = hasTrailers,
            trailerThumbnailFocusRequester = trailerThumbnailFocusRequester,
            hasCast = hasCast,
            actorPeopleFocusRequester = actorPeopleFocusRequester,
            hasDirectors = hasDirectors,
            directorPeopleFocusRequester = directorPeopleFocusRequester,
            hasRelated = hasRelated,
            relatedSeriesFocusRequester = relatedSeriesFocusRequester,
            detailSnapJob = detailSnapJob,
            scope = scope,
            actorSectionTopPx = actorSectionTopPx,
            directorSectionTopPx = directorSectionTopPx,
            relatedSectionTopPx = relatedSectionTopPx,
            detailScrollState = detailScrollState,
        )
    }
}
