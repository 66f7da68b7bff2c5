/*
 * Loads a radio row by id on the IO dispatcher, then opens the options dialog with the converted
 * stream, or shows a not-found toast.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun openRadioOptions(
    streamEntityToXtream: (ContentType, StreamEntity) -> XtreamStream,
    uiState: AppRootUiState,
    catalogDao: IptvDao,
    id: Int,
    showRadioOptionsDialogFor: MutableState<XtreamStream?>,

) {
    val entity = withContext(Dispatchers.IO) {
        catalogDao.getStreamById("RADIO", id)
    }
    if (entity != null) {
        showRadioOptionsDialogFor.value = streamEntityToXtream(ContentType.RADIO, entity)
    } else {
        uiState.toast = "Radio introuvable"
    }
}
