package com.callalor.tv.erictvinstaller.iptv

import android.view.SurfaceView
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/** Stops the live preview's media on the shared session; the session stays for the next preview. */
internal fun stopLivePreviewSessionNow(session: VlcPlaybackSession?) {
    session?.stop()
}

/**
 * Aperçu de la chaîne survolée dans la liste TV : [stream] devient l'aperçu et se lance sur la
 * session live partagée. Une chaîne d'une catégorie verrouillée n'a pas d'aperçu.
 */
internal fun AppRootRenderLayerHostState.startTvLivePreview(stream: XtreamStream) {
    val category = catalogUiState.categoriesState.value.firstOrNull { it.type == ContentType.LIVE && it.id == stream.categoryId }
    if (category != null && categoryActions.isCategoryLockedForUi(ContentType.LIVE, category)) return
    val api = xtreamConnection.readyXtreamApiOrNull("tv_preview") ?: return
    val preview = LivePreviewState(
        streamId = stream.id,
        title = stream.name,
        url = api.buildLiveUrl(stream.id, stream.containerExtension),
        sources = api.buildLiveSources(stream.id, stream.containerExtension, false),
        hasCatchup = stream.hasCatchup
    )
    runtimeState.livePreviewState.value = preview
    playbackDetailsState.playbackState.lastLiveStreamId = stream.id
    sharedLiveActions.playSharedLiveSource(preview)
}

/**
 * La fenêtre d'aperçu de [preview] : la surface de la session live partagée (le titre est celui de la ligne survolée). Son attachement compte comme
 * surface prête (`sharedLiveSurfaceAttachGeneration`) et relance un aperçu différé faute de surface.
 */
@Composable
internal fun TvLivePreviewWindow(state: AppRootRenderLayerHostState, preview: LivePreviewState, modifier: Modifier = Modifier) {
    val playback = state.playbackDetailsState.playbackState
    val session = state.runtimeState.sharedLiveSessionState.value
    val playingKey = playback.sharedLivePlaybackKey
    Box(modifier = modifier.size(width = 256.dp, height = 144.dp).background(Color.Black)) {
        AndroidView(
            factory = { context ->
                SurfaceView(context).apply {
                    addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                        override fun onViewAttachedToWindow(v: View) {
                            playback.sharedLiveSurfaceAttachGeneration += 1
                            val current = state.runtimeState.livePreviewState.value ?: return
                            if (playback.sharedLiveDeferredPlayStreamId == current.streamId) {
                                state.sharedLiveActions.playSharedLiveSource(current, playback.sharedLiveDeferredPlayIndex)
                            }
                        }

                        override fun onViewDetachedFromWindow(v: View) {
                            state.runtimeState.sharedLiveSessionState.value?.prepareForSurfaceDispose("tv_preview")
                        }
                    })
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { view -> if (playingKey != null) session?.mediaPlayer?.let { attachVlcVideoView(it, view) } },
        )
    }
}
