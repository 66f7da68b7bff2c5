/*
 * Builds the live video view: an aspect-ratio frame holding either a TextureView (chosen by
 * DeviceProfile.isGoogleTvStreamerKirkwood) or a SurfaceView, with a SubtitleView stacked over it
 * at full size. The player supplies the video size through setVideoSize, and the user's scale
 * choice arrives through setResizeMode. A forced 16:9 or 4:3 ratio overrides the detected one
 * until a scale without a fixed ratio clears it. Every view here refuses focus, so D-pad focus
 * never lands inside the video.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.view.Gravity
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.SubtitleView
import org.videolan.libvlc.MediaPlayer.ScaleType

/**
 * Rendu live Exo : SurfaceView, sauf sur Google TV Streamer où une TextureView est utilisée ;
 * sous-titres superposés dans un cadre au ratio de la vidéo.
 */
@OptIn(androidx.media3.common.util.UnstableApi::class)
internal class ExoLiveVideoLayout(context: Context) : FrameLayout(context) {
    val frame = AspectRatioFrameLayout(context)
    val videoView: View = if (DeviceProfile.isGoogleTvStreamerKirkwood()) {
        TextureView(context)
    } else {
        SurfaceView(context)
    }
    val subtitleView = SubtitleView(context)

    private var detectedAspectRatio: Float? = null
    private var forcedAspectRatio: Float? = null

    val usesTextureView: Boolean get() = videoView is TextureView

    init {
        setBackgroundColor(android.graphics.Color.BLACK)
        isFocusable = false
        isFocusableInTouchMode = false
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        frame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        frame.isFocusable = false
        frame.isFocusableInTouchMode = false
        frame.descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        videoView.isFocusable = false
        videoView.isFocusableInTouchMode = false
        frame.addView(
            videoView,
            FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
            ),
        )
        subtitleView.setUserDefaultStyle()
        // The text size is the preference's scale factor times Media3's default fraction of the
        // view height.
        subtitleView.setFractionalTextSize(
            SubtitleSizePreference.scale(SubtitleSizePreference.size(context)) *
                SubtitleView.DEFAULT_TEXT_SIZE_FRACTION,
        )
        subtitleView.isFocusable = false
        subtitleView.isFocusableInTouchMode = false
        frame.addView(
            subtitleView,
            FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
            ),
        )
        addView(frame, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
    }

    fun setVideoSize(width: Int, height: Int, pixelWidthHeightRatio: Float) {
        // Zero or negative sizes are ignored, and a non-positive pixel aspect ratio counts as
        // square.
        if (width <= 0 || height <= 0) return
        val par = if (pixelWidthHeightRatio > 0f) pixelWidthHeightRatio else 1f
        // For example, 720x576 with a pixel ratio of 16/11 gives 720 × 1.4545 / 576 ≈ 1.82.
        val ratio = width * par / height
        detectedAspectRatio = ratio
        // The detected ratio is stored either way, so it can be reapplied once a forced ratio is
        // cleared.
        if (forcedAspectRatio == null) {
            frame.setAspectRatio(ratio)
        }
    }

    fun setResizeMode(scale: ScaleType) {
        // Only the 16:9 and 4:3 choices force a ratio; any other scale clears it.
        forcedAspectRatio = when (scale) {
            ScaleType.SURFACE_16_9 -> 16f / 9f
            ScaleType.SURFACE_4_3 -> 4f / 3f
            else -> null
        }
        // "Fit screen" maps to zoom, which crops to fill, while "fill" stretches without keeping
        // the ratio.
        frame.resizeMode = when (scale) {
            ScaleType.SURFACE_BEST_FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            ScaleType.SURFACE_FIT_SCREEN -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            ScaleType.SURFACE_FILL -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            ScaleType.SURFACE_16_9, ScaleType.SURFACE_4_3 -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
        (forcedAspectRatio ?: detectedAspectRatio)?.let(frame::setAspectRatio)
    }
}
