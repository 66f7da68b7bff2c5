/*
 * Fetches one series' details on the IO dispatcher and publishes the result into the caller's
 * Compose states. On success it resets pane depth to 0 and sets the id, poster, entry and details.
 * If an error is returned or the details are null, it sets the error text and shows it as a toast,
 * leaving earlier details untouched.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadSeriesDetails(
    uiState: AppRootUiState,
    seriesId: Int?,
    pe: PosterEntry,
    api: XtreamApi,
    seriesDetailsError: MutableState<String>,
    paneDepth: MutableState<Int>,
    seriesDetailsSeriesId: MutableState<Int?>,
    seriesDetailsPosterUrl: MutableState<String>,
    seriesDetailsEntry: MutableState<PosterEntry?>,
    seriesDetails: MutableState<XtreamSeriesDetails?>,
    seriesDetailsLoading: MutableState<Boolean>,
) {
    try {
        val (errMsg, details) = withContext(Dispatchers.IO) {
            fetchSeriesDetails(seriesId, api)
        }
        if (errMsg != null || details == null) {
            // If details are missing but no message was returned, a generic text is used.
            seriesDetailsError.value = errMsg ?: "Détails série indisponibles"
            uiState.setToast(seriesDetailsError.value)
        } else {
            paneDepth.value = 0
            seriesDetailsSeriesId.value = seriesId
            seriesDetailsPosterUrl.value = pe.posterUrl
            seriesDetailsEntry.value = pe
            seriesDetails.value = details
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than reported as a loading error.
        throw e
    } catch (_: Exception) {
        uiState.setToast("Erreur chargement série")
    } finally {
        // Clears the loading flag on success, error and cancellation alike.
        seriesDetailsLoading.value = false
    }
}
