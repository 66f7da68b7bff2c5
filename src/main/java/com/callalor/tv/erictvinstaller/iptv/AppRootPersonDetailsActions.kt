/*
 * Moves the UI from a VOD or series details view, or a TMDB person dialog, into catalog search,
 * and loads the person details that this dialog shows. Every field is a Compose state holder owned
 * by the caller, and the class only reads and writes them. The person and title entry points
 * delegate to openCatalogSearchForQuery, which may copy the open dialog and details views into the
 * search-return states. It then clears the live states, arms a nested-search return and switches
 * to Section.SEARCH. openTmdbPersonSheet fills the dialog states and fetches details on the IO
 * dispatcher.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AppRootPersonDetailsActions(
    private val uiState: AppRootUiState,
    private val scope: CoroutineScope,
    private val sectionState: MutableState<Section>,
    private val paneDepthState: MutableState<Int>,
    private val sectionBeforeSearchState: MutableState<Section?>,
    private val paneDepthBeforeSearchState: MutableState<Int>,
    private val goCallback: (Section) -> Unit,
    private val detailOnlyKey: String,
    private val vodDetailsEntryState: MutableState<PosterEntry?>,
    private val vodRestoreFocusEntryIdState: MutableState<Int?>,
    private val vodRestoreFocusNonceState: MutableIntState,
    private val seriesDetailsState: MutableState<XtreamSeriesDetails?>,
    private val seriesDetailsLoadingState: MutableState<Boolean>,
    private val seriesDetailsErrorState: MutableState<String?>,
    private val seriesDetailsSeriesIdState: MutableState<Int?>,
    private val seriesDetailsPosterUrlState: MutableState<String?>,
    private val seriesDetailsEntryState: MutableState<PosterEntry?>,
    private val seriesRestoreFocusEntryIdState: MutableState<Int?>,
    private val seriesRestoreFocusNonceState: MutableIntState,
    private val tmdbPersonDialogTargetState: MutableState<TmdbClient.TmdbCastMember?>,
    private val tmdbPersonDialogDataState: MutableState<TmdbClient.TmdbPersonDetails?>,
    private val tmdbPersonDialogErrorState: MutableState<String?>,
    private val tmdbPersonDialogLoadingState: MutableState<Boolean>,
    private val tmdbPersonDialogFocusBioState: MutableState<Boolean>,
    private val tmdbPersonDialogFocusCreditKeyState: MutableState<String?>,
    private val tmdbPersonSearchReturnTargetState: MutableState<TmdbClient.TmdbCastMember?>,
    private val tmdbPersonSearchReturnDataState: MutableState<TmdbClient.TmdbPersonDetails?>,
    private val tmdbPersonSearchReturnErrorState: MutableState<String?>,
    private val tmdbPersonSearchReturnFocusCreditKeyState: MutableState<String?>,
    private val tmdbPersonSearchReturnVodEntryState: MutableState<PosterEntry?>,
    private val tmdbPersonSearchReturnSeriesDetailsState: MutableState<XtreamSeriesDetails?>,
    private val tmdbPersonSearchReturnSeriesLoadingState: MutableState<Boolean>,
    private val tmdbPersonSearchReturnSeriesErrorState: MutableState<String?>,
    private val tmdbPersonSearchReturnSeriesIdState: MutableState<Int?>,
    private val tmdbPersonSearchReturnSeriesPosterUrlState: MutableState<String?>,
    private val tmdbPersonSearchReturnSeriesEntryState: MutableState<PosterEntry?>
) {
    // Resets only the live dialog group, with loading set to false so no spinner stays up; the
    // search-return copies are left as they are.
    fun dismissPersonDialogs() {
        tmdbPersonDialogTargetState.value = null
        tmdbPersonDialogDataState.value = null
        tmdbPersonDialogLoadingState.value = false
        tmdbPersonDialogErrorState.value = null
        tmdbPersonDialogFocusBioState.value = false
        tmdbPersonDialogFocusCreditKeyState.value = null
    }

    // Empties the saved dialog and details snapshot, with the saved series loading flag set back
    // to false.
    fun clearTmdbPersonSearchReturn() {
        tmdbPersonSearchReturnTargetState.value = null
        tmdbPersonSearchReturnDataState.value = null
        tmdbPersonSearchReturnErrorState.value = null
        tmdbPersonSearchReturnFocusCreditKeyState.value = null
        tmdbPersonSearchReturnVodEntryState.value = null
        tmdbPersonSearchReturnSeriesDetailsState.value = null
        tmdbPersonSearchReturnSeriesLoadingState.value = false
        tmdbPersonSearchReturnSeriesErrorState.value = null
        tmdbPersonSearchReturnSeriesIdState.value = null
        tmdbPersonSearchReturnSeriesPosterUrlState.value = null
        tmdbPersonSearchReturnSeriesEntryState.value = null
    }

    // The snapshot must be taken before dismissPersonDialogs and before the details states are
    // nulled, because both steps erase the values being copied.
    fun openCatalogSearchForQuery(
        rawQuery: String,
        emptyMessage: String,
        restoreTmdbOnBack: Boolean = false,
        restoreTmdbCreditFocusKey: String? = null,
        personHint: TmdbClient.TmdbCastMember? = null
    ) {
        val query = rawQuery.trim()
        // A query such as "   " trims to empty, so only the toast is set and no navigation or
        // state change happens.
        if (query.isBlank()) {
            uiState.toast = emptyMessage
            return
        }

        // When no dialog is open, or restoring is not requested, any older snapshot is wiped so
        // that returning from search cannot bring back a stale dialog.
        if (restoreTmdbOnBack && tmdbPersonDialogTargetState.value != null) {
            tmdbPersonSearchReturnTargetState.value = tmdbPersonDialogTargetState.value
            tmdbPersonSearchReturnDataState.value = tmdbPersonDialogDataState.value
            tmdbPersonSearchReturnErrorState.value = tmdbPersonDialogErrorState.value
            // The saved focus key comes from the caller, not from
            // tmdbPersonDialogFocusCreditKeyState.
            tmdbPersonSearchReturnFocusCreditKeyState.value = restoreTmdbCreditFocusKey
            tmdbPersonSearchReturnVodEntryState.value = vodDetailsEntryState.value
            tmdbPersonSearchReturnSeriesDetailsState.value = seriesDetailsState.value
            tmdbPersonSearchReturnSeriesLoadingState.value = seriesDetailsLoadingState.value
            tmdbPersonSearchReturnSeriesErrorState.value = seriesDetailsErrorState.value
            tmdbPersonSearchReturnSeriesIdState.value = seriesDetailsSeriesIdState.value
            tmdbPersonSearchReturnSeriesPosterUrlState.value = seriesDetailsPosterUrlState.value
            tmdbPersonSearchReturnSeriesEntryState.value = seriesDetailsEntryState.value
        } else {
            clearTmdbPersonSearchReturn()
        }
        dismissPersonDialogs()

        // The restore id is written only when the open entry has a non-null id.
        vodDetailsEntryState.value?.id?.let { vodId ->
            vodRestoreFocusEntryIdState.value = vodId
        }
        // Bumping the nonce changes state even when the same id as before is written again.
        if (vodDetailsEntryState.value != null) {
            vodRestoreFocusNonceState.intValue += 1
        }

        // Prefer a positive loaded series id, otherwise fall back to the entry's id.
        val restoredSeriesId = seriesDetailsSeriesIdState.value.takeIf { it != null && it > 0 }
            ?: seriesDetailsEntryState.value?.id
        // For example, a loaded series id of 0 with an entry id of 57 restores focus to 57. If
        // both are null, the focus states are left alone.
        restoredSeriesId?.let { seriesId ->
            seriesRestoreFocusEntryIdState.value = seriesId
            seriesRestoreFocusNonceState.intValue += 1
        }
        // Called while the VOD and series entries are still set, just before they are cleared.
        prepareInlineTrailerForExit()
        vodDetailsEntryState.value = null
        seriesDetailsState.value = null
        seriesDetailsLoadingState.value = false
        seriesDetailsErrorState.value = null
        seriesDetailsSeriesIdState.value = null
        seriesDetailsPosterUrlState.value = null
        seriesDetailsEntryState.value = null

        // Reads the section and pane depth before paneDepthState is reset to 0 further down.
        val origin = rememberSearchOrigin(
            sectionState.value,
            paneDepthState.value,
            sectionBeforeSearchState,
            paneDepthBeforeSearchState
        )
        // The current global search values are captured here before the query, person hint and AI
        // mode are overwritten below.
        uiState.searchNestedReturn.arm(
            searchNestedSnapshot(
                origin = origin,
                query = uiState.globalSearchQuery,
                aiMode = uiState.globalSearchAiMode,
                personHint = uiState.globalSearchPersonHint,
                restoreFocusType = uiState.globalSearchRestoreFocusType,
                restoreFocusIndex = uiState.globalSearchRestoreFocusIndex,
                results = uiState.globalSearchResults,
                programResults = uiState.globalSearchProgramResults,
                confidencePercent = uiState.globalSearchConfidencePercent
            )
        )
        // A person search carries its member as the hint, while a title search passes null and
        // clears any earlier hint.
        uiState.globalSearchAiMode = false
        uiState.globalSearchPersonHint = personHint
        uiState.globalSearchQuery = query
        paneDepthState.value = 0
        // Navigation comes last, after the query and pane depth are already set.
        goCallback(Section.SEARCH)
    }

    // A blank member name ends in the toast check of openCatalogSearchForQuery; detailOnlyKey
    // becomes the saved focus key.
    fun openCatalogSearchForPerson(member: TmdbClient.TmdbCastMember) {
        openCatalogSearchForQuery(
            rawQuery = member.name,
            emptyMessage = "Recherche personne indisponible.",
            restoreTmdbOnBack = true,
            restoreTmdbCreditFocusKey = detailOnlyKey,
            personHint = member
        )
    }

    // With no restoreCreditFocusKey, the saved focus key is null even though the dialog itself is
    // still saved.
    fun openCatalogSearchForTitle(title: String, restoreCreditFocusKey: String? = null) {
        openCatalogSearchForQuery(
            rawQuery = title,
            emptyMessage = "Recherche titre indisponible.",
            restoreTmdbOnBack = true,
            restoreTmdbCreditFocusKey = restoreCreditFocusKey,
            personHint = null
        )
    }

    // Sets the dialog states at once so the dialog opens in a loading state, then fills them when
    // the fetch returns.
    fun openTmdbPersonSheet(member: TmdbClient.TmdbCastMember) {
        val personName = member.name.trim()
        // A blank name shows the toast and leaves any open dialog as it is.
        if (personName.isBlank()) {
            uiState.toast = "Fiche TMDB indisponible."
            return
        }
        // Clearing data and error here keeps the previous person's details or error from showing
        // while the new fetch runs.
        tmdbPersonDialogTargetState.value = member
        tmdbPersonDialogDataState.value = null
        tmdbPersonDialogErrorState.value = null
        tmdbPersonDialogLoadingState.value = true
        // The network call runs on Dispatchers.IO, and the state writes after withContext run back
        // on the scope's dispatcher.
        scope.launch {
            val details = withContext(Dispatchers.IO) {
                TmdbClient.fetchPersonDetails(
                    "YOUR_TMDB_API_KEY",
                    member.tmdbPersonId,
                    personName,
                    language = "fr-FR", requireFullNameMatch = false, maxCredits = 40, directorOnly = false
                )
            }
            // A result for a person whose dialog is no longer open is dropped.
            if (tmdbPersonDialogTargetState.value !== member) return@launch
            // Loading is switched off only when the target check passes, so a dismissed or
            // replaced dialog keeps the states set by whoever changed it.
            tmdbPersonDialogLoadingState.value = false
            tmdbPersonDialogDataState.value = details
            // A null result becomes an error message that includes the member's name, while a
            // non-null result clears the error.
            tmdbPersonDialogErrorState.value = if (details == null) {
                "Fiche TMDB indisponible pour ${member.name}."
            } else {
                null
            }
        }
    }
}
