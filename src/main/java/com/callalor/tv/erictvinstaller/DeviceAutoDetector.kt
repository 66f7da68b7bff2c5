/*
 * Sorts the running Android device into one of four type keys with a display label and a
 * confidence score, using lowercased Build fields, system features and the UI mode type. detect
 * checks cases in a fixed order: Fire TV, then Formuler Z, then whether the leanback feature or
 * the TV UI mode is present. Without either, it returns a box at 0.70. Otherwise two keyword
 * helpers vote, and only a one-sided vote reaches 0.90. isFireTv is the only helper that queries
 * the PackageManager; the others only test strings.
 */
package com.callalor.tv.erictvinstaller

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import java.util.Locale

object DeviceAutoDetector {
    data class Detection(
        val typeKey: String,
        val label: String,
        val confidence: Float,
    )

    private const val KEY_ANDROID_TV = "ANDROID_TV"
    private const val KEY_ANDROID_BOX = "ANDROID_BOX"
    private const val KEY_FIRE_TV = "FIRE_TV"
    private const val KEY_FORMULER_Z = "FORMULER_Z"

    fun detect(context: Context): Detection {
        val pm = context.packageManager

        // orEmpty turns a null field into an empty string, and Locale.ROOT keeps lowercasing the
        // same under every device locale, so the ASCII keyword tests below behave the same
        // everywhere.
        val brand = Build.BRAND.orEmpty().lowercase(Locale.ROOT)
        val manu = Build.MANUFACTURER.orEmpty().lowercase(Locale.ROOT)
        val model = Build.MODEL.orEmpty().lowercase(Locale.ROOT)
        val device = Build.DEVICE.orEmpty().lowercase(Locale.ROOT)
        val product = Build.PRODUCT.orEmpty().lowercase(Locale.ROOT)
        val fp = Build.FINGERPRINT.orEmpty().lowercase(Locale.ROOT)

        // 0) Amazon Fire TV.
        if (isFireTv(pm, brand, manu, model, device, product, fp)) {
            // Fire TV is tested before Formuler Z, so a build matching both returns FIRE_TV.
            return Detection(KEY_FIRE_TV, "Amazon Fire TV / Fire Stick", 0.98f)
        }

        // 0-bis) Formuler Z, prioritaire sur la détection Android TV générique.
        if (isFormulerZ(brand, manu, model, device, product, fp)) {
            return Detection(KEY_FORMULER_Z, "Formuler Z", 0.99f)
        }

        // 1) Feature system TV standard ou UI mode TV.
        val hasLeanback =
            pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        // The mask keeps only the device-type bits of uiMode and drops other bits such as night
        // mode, so the equality test is not thrown off by them.
        val uiModeType = context.resources.configuration.uiMode and
            Configuration.UI_MODE_TYPE_MASK
        val isTvUiMode = uiModeType == Configuration.UI_MODE_TYPE_TELEVISION

        // 2) Si pas Android TV standard : Android Box / Google TV non-TV.
        if (!hasLeanback && !isTvUiMode) {
            return Detection(KEY_ANDROID_BOX, "Appareil Android", 0.70f)
        }

        // 3) Leanback true : distinguer boîtier/clé et téléviseur selon les indices de marque et de type.
        val boxish = looksLikeBoxOrStick(brand, manu, model, device, product, fp)
        val tvset = looksLikeTvSet(brand, manu, model, device, product, fp)

        // Example: brand "thomson" appears in both brand lists, so with no box keyword in any
        // field both flags are true and the else branch returns a box at 0.60.
        return when {
            boxish && !tvset ->
                Detection(KEY_ANDROID_BOX, "Appareil Android / Google TV", 0.90f)
            tvset && !boxish ->
                Detection(KEY_ANDROID_TV, "TéléAndroid / Google TV", 0.90f)
            else ->
                Detection(KEY_ANDROID_BOX, "Appareil Android / Google TV", 0.60f)
        }
    }

    /**
     * Détecte Amazon Fire TV / Fire Stick (feature système, marque, préfixe « aft » ou empreinte).
     */
    private fun isFireTv(
        pm: PackageManager,
        brand: String,
        manu: String,
        model: String,
        device: String,
        product: String,
        fp: String,
    ): Boolean {
        // A device that declares this feature is accepted before any Build field is read.
        if (pm.hasSystemFeature("amazon.hardware.fire_tv")) return true

        val amazonBuild =
            brand.contains("amazon") ||
                manu.contains("amazon") ||
                model.startsWith("aft") ||
                device.startsWith("aft") ||
                product.startsWith("aft")

        // The fingerprint test alone is enough, so any fingerprint containing "amazon" returns
        // true whatever the brand.
        val fireFingerprint =
            fp.contains("firetv") || fp.contains("amazon")

        return amazonBuild || fireFingerprint
    }

    /**
     * Détecte uniquement le Formuler Z ciblé, pas les autres modèles Formuler.
     */
    private fun isFormulerZ(
        brand: String,
        manu: String,
        model: String,
        device: String,
        product: String,
        fp: String,
    ): Boolean {
        val isFormuler =
            brand.contains("formuler") || manu.contains("formuler") || fp.contains("formuler")
        if (!isFormuler) return false

        // Underscores, hyphens and slashes become spaces so the (^|\s) anchors below see separate
        // tokens; for example model "z11-pro" becomes "z11 pro", which the first pattern matches.
        val hay = "$model $device $product $fp"
            .replace('_', ' ')
            .replace('-', ' ')
            .replace('/', ' ')
            .lowercase(Locale.ROOT)

        // The second pattern accepts "formuler z" followed by a space, the end or a digit, as in
        // "formuler z8". The third accepts the joined form "formulerz".
        val looksLikeZ =
            Regex("(^|\\s)z\\s*\\d{1,2}[a-z]*(\\s|$)").containsMatchIn(hay) ||
                Regex("(^|\\s)formuler\\s*z(\\s|$|\\d)").containsMatchIn(hay) ||
                hay.contains("formulerz")

        return looksLikeZ
    }

    private fun looksLikeBoxOrStick(
        brand: String,
        manu: String,
        model: String,
        device: String,
        product: String,
        fp: String,
    ): Boolean {
        val all = "$brand $manu $model $device $product $fp"

        val brandHints = listOf(
            "strong", "xiaomi", "mecool", "nokia", "homatics", "dynalink", "realme",
            "onn", "walmart", "chromecast", "google", "roku", "nvidia", "shield",
            "xgimi", "hako", "dune", "minix", "tivo", "youin", "thomson",
            "telefunken", "formuler",
        )
        // Brand hints are matched only against brand and manufacturer, while type hints below are
        // searched in every field, fingerprint included. Because "formuler" is listed, Formuler
        // models other than the Z count as boxes here.
        if (brandHints.any { brand.contains(it) || manu.contains(it) }) return true

        val typeHints = listOf(
            "box", "stb", "settop", "set-top", "ott", "dongle", "stick",
            "tv stick", "tvstick", "mediabox", "media box", "tvbox", "tv box",
            "stream", "streaming", "receiver",
        )
        if (typeHints.any { all.contains(it) }) return true

        // When no other hint matches, only these product names can still mark the device as a box.
        return product.contains("androidtv") ||
            product.contains("google_tv") ||
            product.contains("googletv")
    }

    private fun looksLikeTvSet(
        brand: String,
        manu: String,
        model: String,
        device: String,
        product: String,
        fp: String,
    ): Boolean {
        val all = "$brand $manu $model $device $product $fp"

        val tvBrands = listOf(
            "sony", "tcl", "philips", "hisense", "panasonic", "sharp",
            "vizio", "toshiba", "thomson", "grundig", "beko", "jvc",
            "samsung", "lg", "skyworth", "metz", "vestel", "hitachi",
            "insignia", "ok", "salora", "haier",
        )
        val boxKeywords = listOf(
            "box", "stb", "stick", "dongle", "shield", "chromecast",
            "mecool", "xiaomi", "strong",
        )
        // Any box keyword in any field vetoes a TV result, even for a TV brand. For example, brand
        // "sony" with "box" in the model returns false.
        if (boxKeywords.any { all.contains(it) }) return false

        // Matching is by substring, so the short entries "lg" and "ok" match any brand or
        // manufacturer string that contains them.
        return tvBrands.any { brand.contains(it) || manu.contains(it) }
    }
}
