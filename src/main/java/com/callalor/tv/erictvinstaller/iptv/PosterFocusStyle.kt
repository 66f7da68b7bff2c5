package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object PosterFocusStyle {
    // Thème bleu de référence : avec un accent égal à BLUE_REFERENCE, deriveThemed rend ces valeurs telles quelles.
    val DEFAULT = Style(
        focusedBorder = Color.White,                          // anneau de focus
        defaultBorder = Color.White.copy(alpha = 0.14f),
        borderWidth = 2.dp,
        tileDefaultBorder = Color.White.copy(alpha = 0.18f),
        tileBorderWidth = 2.dp,
        accent = Color(0xFF2E86FF),
        interior = Color(0xFF17375E),
        selectionBg = Color(0xFF12345A),
        textSoft = Color(0xFF9BD2FF),
        iconTint = Color(0xFF5BA8FF),
        badge = Color(0xFF72E3FF),
        textPale = Color(0xFFD6E1FF),
        textLight = Color(0xFFDCE7FF),
        trackDark = Color(0xFF1F2A44),
        surfacePill = Color(0xFF101D31),
        listSelectedBg = Color(0xFF173155),
        listSelectedFocusedBg = Color(0xFF1E3F6D),
        listProgressBrush = Brush.horizontalGradient(
            listOf(Color(0xFF2E86FF), Color(0xFF00C6FF))
        )
    )

    // Référence bleue : les couleurs du thème par défaut sont calibrées pour cet accent.
    private val BLUE_REFERENCE = Color(0xFF2E86FF)

    // Tant que vrai, les couleurs thémées restent celles du thème bleu calibré.
    var startupNeutral by mutableStateOf(true)

    /**
     * Only apply changes this, so current always comes from styleFrom or is DEFAULT.
     */
    var current by mutableStateOf(DEFAULT)
        private set

    /** Adapte une couleur calibrée pour le bleu de référence à l'accent courant, en gardant son alpha. */
    fun themed(calibratedForBlue: Color): Color {
        if (startupNeutral) return calibratedForBlue
        // Alpha is stripped before derivation because HSVToColor builds an opaque color. It is
        // restored afterwards unless the input was already opaque.
        val derived = deriveThemed(current.accent, calibratedForBlue.copy(alpha = 1f))
        if (calibratedForBlue.alpha >= 0.999f) return derived
        return derived.copy(alpha = calibratedForBlue.alpha)
    }

    /** Séparateur à la couleur de l'accent (alpha d'origine) dès que l'accent n'est plus le bleu de référence. */
    fun themedSeparator(original: Color): Color {
        if (!startupNeutral) {
            val accent = current.accent
            // With the reference accent, the separator keeps its original color.
            if (accent.toArgb() != BLUE_REFERENCE.toArgb()) return accent.copy(alpha = original.alpha)
        }
        return original
    }

    private fun deriveThemed(chosen: Color, original: Color): Color {
        // Comparing ARGB ints makes the reference accent return the calibrated color untouched,
        // skipping HSV rounding, so DEFAULT values stay exact.
        if (chosen.toArgb() == BLUE_REFERENCE.toArgb()) return original
        val chosenHsv = FloatArray(3)
        val blueHsv = FloatArray(3)
        val originalHsv = FloatArray(3)
        android.graphics.Color.colorToHSV(chosen.toArgb(), chosenHsv)
        android.graphics.Color.colorToHSV(BLUE_REFERENCE.toArgb(), blueHsv)
        android.graphics.Color.colorToHSV(original.toArgb(), originalHsv)
        // Teinte décalée de l'écart entre la couleur d'origine et le bleu de référence ; saturation
        // et luminosité de l'origine mises à l'échelle du rapport couleur choisie / bleu de référence.
        val hue = ((chosenHsv[0] + (originalHsv[0] - blueHsv[0])) % 360f + 360f) % 360f
        // Guards against dividing by a near-zero reference saturation or value. A chosen color
        // more saturated or brighter than the reference gives a ratio above 1, which is why the
        // results are clamped below.
        val satRatio = if (blueHsv[1] > 0.0001f) chosenHsv[1] / blueHsv[1] else 1f
        val valRatio = if (blueHsv[2] > 0.0001f) chosenHsv[2] / blueHsv[2] else 1f
        val sat = (originalHsv[1] * satRatio).coerceIn(0f, 1f)
        val value = (originalHsv[2] * valRatio).coerceIn(0f, 1f)
        return Color(android.graphics.Color.HSVToColor(floatArrayOf(hue, sat, value)))
    }

    /** Lit les états observés pour les initialiser avant le premier rendu. */
    fun warmUp() {
        // The read values are discarded; only the reads themselves matter.
        current.hashCode()
        panelAlpha.toBits()
        startupNeutral.hashCode()
    }

    // Pendant le démarrage neutre, le style par défaut s'applique.
    val focusBorder: Color get() = (if (startupNeutral) DEFAULT else current).focusedBorder
    val focusWidth: Dp get() = (if (startupNeutral) DEFAULT else current).borderWidth

    // ---- Choix de couleur / épaisseur proposés dans les réglages d'apparence ("" = blanc par défaut) ----
    val COLOR_CHOICES: List<Pair<String, String>> = listOf(
        "" to "Blanc",
        // neutres
        "#B9C4D6" to "Argent",
        "#F5EBD8" to "Crème",
        // bleus
        "#2E86FF" to "Bleu",
        "#8FD0FF" to "Bleu ciel",
        "#7B8CFF" to "Lavande",
        // froids
        "#35D6E8" to "Cyan",
        "#00E5A0" to "Turquoise",
        "#9FF5D2" to "Menthe",
        // verts
        "#4CD964" to "Vert",
        "#A8E22E" to "Vert citron",
        // jaune / or
        "#FFD60A" to "Jaune",
        "#DD9A1C" to "Or",
        // chauds
        "#FFB27A" to "Pêche",
        "#FF9F0A" to "Orange",
        "#FF6D4D" to "Corail",
        // rouges
        "#FF1E1E" to "Rouge vif",
        // roses
        "#FF5C8A" to "Rose",
        "#FFB3C6" to "Rose poudré",
        "#FF2DB4" to "Magenta",
        // violets
        "#BF5AF2" to "Violet",
        "#C9A0F0" to "Mauve",
    )
    // épaisseur en dp
    val WIDTH_CHOICES: List<Pair<Int, String>> = listOf(1 to "Fin", 2 to "Normal", 3 to "Épais", 4 to "Très épais")

    // Opacité par défaut des panneaux, en pourcentage.
    const val PANEL_ALPHA_DEFAULT_PERCENT = 85
    // Pas et maximum de la transparence des panneaux, en pourcentage.
    const val PANEL_TRANSPARENCY_STEP = 5
    const val PANEL_TRANSPARENCY_MAX = 60

    private val PANEL_BASE = Color(0xFF0F1524)
    val PANEL_ALPHA_VALID_RANGE: IntRange = 40..100
    // Opacité courante des panneaux (0..1).
    var panelAlpha by mutableStateOf(0.85f)
        private set

    /** Aperçu de l'opacité des panneaux, sans persister. */
    fun previewPanelAlpha(alpha: Float) { panelAlpha = alpha.coerceIn(0f, 1f) }

    /** Couleur de fond des panneaux, teintée selon l'accent et à l'opacité réglée. */
    fun panelBackground(): Color = themed(PANEL_BASE).copy(alpha = panelAlpha)

    /** Opacité d'un dialogue, plafonnée par celle des panneaux hors démarrage neutre. */
    fun dialogAlpha(originalAlpha: Float): Float {
        // During startup the dialog keeps its own alpha; afterwards it is never more opaque than
        // the panels.
        if (startupNeutral) return originalAlpha
        return minOf(originalAlpha, panelAlpha)
    }

    /** Bordure des panneaux. */
    fun panelBorder(): Color = current.trackDark.copy(alpha = 0.70f)

    // Pourcentage hors plage valide → opacité par défaut.
    private fun panelAlphaFrom(appearance: TvAppearanceState): Float {
        val p = appearance.panelAlphaPercent
        // Out of range percents fall back to 0.85. Example: 30 gives 0.85, while 40 gives 0.40.
        return if (p !in PANEL_ALPHA_VALID_RANGE) 0.85f else p / 100f
    }

    data class Style(
        val focusedBorder: Color,
        val defaultBorder: Color,
        val borderWidth: Dp,
        val tileDefaultBorder: Color,
        val tileBorderWidth: Dp,
        val accent: Color,
        val interior: Color,
        val selectionBg: Color,
        val textSoft: Color,
        val iconTint: Color,
        val badge: Color,
        val textPale: Color,
        val textLight: Color,
        val trackDark: Color,
        val surfacePill: Color,
        val listSelectedBg: Color,
        val listSelectedFocusedBg: Color,
        val listProgressBrush: Brush
    )

    /** Applique le style et l'opacité des panneaux de l'apparence ; chaque état n'est modifié que s'il change. */
    fun apply(appearance: TvAppearanceState) {
        val newStyle = styleFrom(appearance)
        /**
         * Style is a data class, so this compares field by field and only assigns when a field
         * differs.
         */
        if (newStyle != current) current = newStyle
        val newAlpha = panelAlphaFrom(appearance)
        if (newAlpha != panelAlpha) panelAlpha = newAlpha
    }

    /** Recharge l'apparence du profil pour l'abonnement courant (apparence par défaut si absente) et l'applique. */
    fun refreshFrom(prefs: SharedPreferences, profileId: String?) {
        // Appearances are stored per subscription and profile scope; a missing entry yields
        // TvAppearanceState defaults.
        val userScope = UserDataScope.forCurrentSubscription(prefs, profileId)
        val appearance = TvUserPreferencesStore.load(prefs)
            .profiles[userScope]?.appearance ?: TvAppearanceState()
        apply(appearance)
    }

    fun refreshForActiveProfile(prefs: SharedPreferences) {
        // A null id is passed through when no profile is active.
        refreshFrom(prefs, prefs.getString("active_user_profile_id", null))
    }

    fun refreshForActiveProfile(context: Context) {
        refreshForActiveProfile(context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE))
    }

    // Valeur stockée ("#RRGGBB" ou "" = blanc) ; #F5C142 est mappé sur l'or #DD9A1C.
    fun normalizeColorChoice(hex: String): String {
        val h = hex.trim()
        // Only "#F5C142" is rewritten, in any letter case; other values are just trimmed, with
        // their case kept.
        return if (h.equals("#F5C142", ignoreCase = true)) "#DD9A1C" else h
    }

    // Renvoie la Color d'un hex #RRGGBB, ou null si la valeur est vide ou mal formée.
    fun parseColorOrNull(hex: String): Color? {
        val h = hex.trim()
        // Only "#RRGGBB" passes. An empty string, "#RGB" and "#AARRGGBB" all return null, even
        // where parseColor would accept them.
        if (!h.matches(Regex("^#[0-9a-fA-F]{6}$"))) return null
        return runCatching { Color(android.graphics.Color.parseColor(h)) }.getOrNull()
    }

    fun styleFrom(appearance: TvAppearanceState): Style {
        val chosen = parseColorOrNull(normalizeColorChoice(appearance.posterBorderColor))
        // Any width outside 1..4, such as 0, keeps the defaults of 2.dp.
        val width = if (appearance.posterBorderWidth in 1..4) appearance.posterBorderWidth.dp else null

        val effectiveWidth = width ?: DEFAULT.borderWidth
        val effectiveTileWidth = width ?: DEFAULT.tileBorderWidth
        // Null covers both "" (default white) and any malformed hex, so both fall back to the
        // calibrated theme.
        if (chosen == null) {
            // Pas de couleur choisie → thème calibré d'origine, mais l'épaisseur choisie s'applique quand même.
            return DEFAULT.copy(
                borderWidth = effectiveWidth,
                tileBorderWidth = effectiveTileWidth
            )
        }

        // Toutes les teintes du thème sont dérivées de la couleur choisie.
        val t = DEFAULT
        return Style(
            // bordure de focus + anneau de carte choisis ; épaisseur choisie (sinon défaut).
            focusedBorder = chosen, defaultBorder = chosen.copy(alpha = 0.14f), borderWidth = effectiveWidth,
            tileDefaultBorder = chosen.copy(alpha = 0.18f), tileBorderWidth = effectiveTileWidth,
            accent = deriveThemed(chosen, t.accent),
            interior = deriveThemed(chosen, t.interior),
            selectionBg = deriveThemed(chosen, t.selectionBg),
            textSoft = deriveThemed(chosen, t.textSoft),
            iconTint = deriveThemed(chosen, t.iconTint),
            badge = deriveThemed(chosen, t.badge),
            textPale = deriveThemed(chosen, t.textPale),
            textLight = deriveThemed(chosen, t.textLight),
            trackDark = deriveThemed(chosen, t.trackDark),
            surfacePill = deriveThemed(chosen, t.surfacePill),
            listSelectedBg = deriveThemed(chosen, t.listSelectedBg),
            listSelectedFocusedBg = deriveThemed(chosen, t.listSelectedFocusedBg),
            listProgressBrush = Brush.horizontalGradient(
                listOf(
                    deriveThemed(chosen, t.accent),
                    deriveThemed(chosen, Color(0xFF00C6FF))
                )
            )
        )
    }
}
