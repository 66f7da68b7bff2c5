package com.callalor.tv.erictvinstaller.iptv

import java.util.Locale

/**
 * Part de l ecran, bord par bord, que la vue video ne couvre pas.
 */
fun videoCoverageVerdict(
    left: Int,
    top: Int,
    right: Int,
    bottom: Int,
    screenWidth: Int,
    screenHeight: Int,
): String {
    // Guards the percentage division against a zero or negative screen size.
    if (screenWidth <= 0 || screenHeight <= 0) return "couverture : ecran inconnu"
    val missing = ArrayList<String>(4)
    fun part(label: String, pixels: Int, extent: Int) {
        if (pixels <= 0) return
        val percent = String.format(Locale.US, "%.1f", pixels * 100f / extent)
        missing.add("$label $pixels px ($percent %)")
    }
    part("haut", top, screenHeight)
    // Bottom and right are edge coordinates, not margins. Height 1080 with bottom 1000 gives "bas
    // 80 px (7.4 %)". Locale.US keeps the decimal point.
    part("bas", screenHeight - bottom, screenHeight)
    part("gauche", left, screenWidth)
    part("droite", screenWidth - right, screenWidth)
    return if (missing.isEmpty()) {
        "couverture : la vue video couvre tout l'ecran"
    } else {
        "couverture : il manque ${missing.joinToString(", ")}"
    }
}

/** Count of black rows starting from a screen edge. */
fun countLeadingBlackRows(
    rowPeaks: IntArray,
    fromBottom: Boolean,
    blackBelow: Int = 16,
): Int {
    var count = 0
    val indices = if (fromBottom) rowPeaks.indices.reversed() else rowPeaks.indices
    for (row in indices) {
        // Counting stops at the first row whose peak is at or above the threshold. An all-black
        // array returns its full size.
        if (rowPeaks[row] < blackBelow) count++ else return count
    }
    return count
}

/**
 * Bandes horizontales noires mesurees, ou (-1, -1) si toute l image est noire.
 */
fun blackBandRows(rowPeaks: IntArray, blackBelow: Int = 16): Pair<Int, Int> {
    val top = countLeadingBlackRows(rowPeaks, fromBottom = false, blackBelow)
    // Without this check an all-black image of 10 rows would report 10 rows from each edge instead
    // of (-1, -1). An empty array also returns (-1, -1).
    if (top >= rowPeaks.size) return -1 to -1
    val bottom = countLeadingBlackRows(rowPeaks, fromBottom = true, blackBelow)
    return top to bottom
}
