package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Gère les entrées télécommande de la rangée d'action quand une bande-annonce embarquée peut être affichée.
 *
 * - **DirectionDown** : passe à la première section de détails disponible via [focusFirstSeriesDetailSectionFromActionRow].
 * - **DirectionUp** : focalise le bouton Muet si [canFocusEmbeddedTrailer] est vrai ; sinon l'appui est absorbé.
 *
 * @property canFocusEmbeddedTrailer Vrai si le bouton Muet de la bande-annonce embarquée peut recevoir le focus.
 * @param trailerMuteFocusRequester Requêteur de focus attaché au bouton Muet embarqué.
 */
internal class EmbeddedTrailerKeyHandler(
    private val canFocusEmbeddedTrailer: Boolean,
    private val thisCinematicPrimaryActionFocusAnchor: BoxScope,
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
    private val trailerMuteFocusRequester: FocusRequester,
) {

    /**
     * @param event Événement clé émis par Compose.
     *
     * @return pour DirectionDown, le résultat de [focusFirstSeriesDetailSectionFromActionRow] ;
     * pour DirectionUp, `true` sauf si la demande de focus sur le bouton Muet échoue ;
     * `false` pour toute autre touche.
     */
    fun handle(event: KeyEvent): Boolean {
        // Every KeyUp returns false, including the release of DirectionUp and DirectionDown.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionDown -> {
                // Same call and arguments as DetailsDownKeyHandler, so both action-row handlers
                // move down the same way.
                focusFirstSeriesDetailSectionFromActionRow(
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
            Key.DirectionUp -> {
                if (canFocusEmbeddedTrailer) {
                    // runCatching only reports whether requestFocus threw. A false return still
                    // counts as success, and only an exception leaves the Up press unconsumed for
                    // other handlers.
                    runCatching { trailerMuteFocusRequester.requestFocus() }.isSuccess
                } else {
                    // Up is consumed even when the mute button cannot take focus, so Compose's
                    // default upward focus move does not run.
                    true
                }
            }
            else -> false
        }
    }
}
