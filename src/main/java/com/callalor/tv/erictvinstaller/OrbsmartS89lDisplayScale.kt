package com.callalor.tv.erictvinstaller

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import kotlin.math.max
import kotlin.math.min

/**
 * Normalisation de l'AFFICHAGE pour l'Orbsmart S89L uniquement : modèle S89L avec
 * branding Orbsmart (Build.BRAND ou Build.MANUFACTURER).
 *    - 1920x1080 : densité 320dpi, surface utile en dp 960x540
 *    - 3840x2160 : densité 640dpi, surface utile en dp 960x540
 *
 * Tout autre appareil, ou toute autre surface, garde son contexte inchangé.
 *
 * Le contexte d'activité est enveloppé dans attachBaseContext, avant
 * super.attachBaseContext(), afin que la configuration s'applique aux layouts
 * gonflés par l'activité.
 */
internal object OrbsmartS89lDisplayScale {
    private const val TARGET_BRAND = "Orbsmart"
    private const val TARGET_MODEL = "S89L"

    internal data class ScaleTarget(
        val densityDpi: Int,
        val landscapeWidthDp: Int = 960,
        val landscapeHeightDp: Int = 540,
    )

    /**
     * Model must be S89L and either brand or manufacturer Orbsmart, ignoring case and surrounding
     * spaces.
     */
    internal fun isTargetDevice(brand: String, manufacturer: String, model: String): Boolean =
        model.trim().equals(TARGET_MODEL, ignoreCase = true) &&
            (
                brand.trim().equals(TARGET_BRAND, ignoreCase = true) ||
                    manufacturer.trim().equals(TARGET_BRAND, ignoreCase = true)
                )

    internal fun targetForSurface(widthPx: Int, heightPx: Int): ScaleTarget? {
        /**
         * Orientation-independent, so a portrait 1080x1920 surface matches the same target.
         */
        val longEdge = max(widthPx, heightPx)
        val shortEdge = min(widthPx, heightPx)
        return when {
            // 1920x1080 at 320dpi is 2x the 160dpi baseline, so 960x540dp. 3840x2160 at 640dpi is
            // 4x, giving the same dp.
            longEdge == 1920 && shortEdge == 1080 -> ScaleTarget(densityDpi = 320)
            longEdge == 3840 && shortEdge == 2160 -> ScaleTarget(densityDpi = 640)
            else -> null
        }
    }

    private fun realSurface(base: Context): Pair<Int, Int>? = runCatching {
        val wm = base.getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            wm.maximumWindowMetrics.bounds.let { it.width() to it.height() }
        } else {
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            wm.defaultDisplay.getRealMetrics(metrics)
            metrics.widthPixels to metrics.heightPixels
        }
    }.getOrNull()

    /** Wraps only the Orbsmart S89L; all other devices get [base] unchanged. */
    internal fun wrap(base: Context): Context {
        val branded = isTargetDevice(Build.BRAND, Build.MANUFACTURER, Build.MODEL)
        if (!branded) return base
        val displayMetrics = base.resources.displayMetrics
        // Falls back to the current display metrics when the window service or its metrics call
        // fails.
        val real = realSurface(base)
            ?: displayMetrics.widthPixels to displayMetrics.heightPixels
        val target = targetForSurface(real.first, real.second) ?: return base
        // Les métriques d'affichage suivent la rotation courante : en portrait,
        // la largeur et la hauteur utiles en dp sont inversées.
        val minimumFixedPortraitCoverage =
            displayMetrics.widthPixels >= displayMetrics.heightPixels
        // Landscape gives 960 wide by 540 high; portrait swaps them to 540 by 960.
        val effectiveMaximumAllowedWidthDp = if (minimumFixedPortraitCoverage) {
            target.landscapeWidthDp
        } else {
            target.landscapeHeightDp
        }
        val effectiveHeightDp = if (minimumFixedPortraitCoverage) {
            target.landscapeHeightDp
        } else {
            target.landscapeWidthDp
        }
        // Smallest width stays 540dp whatever the rotation.
        val expectedSmallestWidthDp = min(target.landscapeWidthDp, target.landscapeHeightDp)
        val currentConfiguration = base.resources.configuration
        val screenSizeClass = currentConfiguration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        // Skips creating a new context when the configuration already matches, for example when
        // the system already reports 320dpi and 960x540dp.
        val alreadyScaled = currentConfiguration.densityDpi == target.densityDpi &&
            currentConfiguration.screenWidthDp == effectiveMaximumAllowedWidthDp &&
            currentConfiguration.screenHeightDp == effectiveHeightDp &&
            currentConfiguration.smallestScreenWidthDp == expectedSmallestWidthDp &&
            screenSizeClass == Configuration.SCREENLAYOUT_SIZE_LARGE
        if (alreadyScaled) return base
        // A copy of the current configuration, so locale, UI mode and other fields carry over.
        return Configuration(currentConfiguration).apply {
            densityDpi = target.densityDpi
            screenWidthDp = effectiveMaximumAllowedWidthDp
            screenHeightDp = effectiveHeightDp
            smallestScreenWidthDp = expectedSmallestWidthDp
            // Clears only the size-class bits, keeping the other screenLayout flags, then forces
            // LARGE.
            screenLayout = (screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK.inv()) or
                Configuration.SCREENLAYOUT_SIZE_LARGE
        }.let(base::createConfigurationContext)
    }
}
