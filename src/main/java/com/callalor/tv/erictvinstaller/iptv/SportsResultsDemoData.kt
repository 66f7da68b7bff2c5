/*
 * File-private constants for the demo sports results: six lowercase sport keys, three French
 * status labels (live, upcoming, finished) and one accent value per sport key.
 */
package com.callalor.tv.erictvinstaller.iptv

private const val SPORTS_DEMO_FOOTBALL = "football"

private const val SPORTS_DEMO_F1 = "f1"

private const val SPORTS_DEMO_TENNIS = "tennis"

private const val SPORTS_DEMO_RUGBY = "rugby"

private const val SPORTS_DEMO_BASKET = "basket"

private const val SPORTS_DEMO_CYCLISME = "cyclisme"

private const val SPORTS_DEMO_LABEL_LIVE = "En direct"

private const val SPORTS_DEMO_LABEL_UPCOMING = "À venir"

private const val SPORTS_DEMO_LABEL_FINISHED = "Terminé"

/**
 * Accents are Long literals because values starting with 0xFF exceed Int's positive range.
 */
private const val SPORTS_DEMO_ACCENT_FOOTBALL = 0xFF4C9BFFL

private const val SPORTS_DEMO_ACCENT_F1 = 0xFFFF4D4FL

private const val SPORTS_DEMO_ACCENT_TENNIS = 0xFFFFD34DL

private const val SPORTS_DEMO_ACCENT_RUGBY = 0xFFFF8A5CL

private const val SPORTS_DEMO_ACCENT_BASKET = 0xFFFF6B5CL

private const val SPORTS_DEMO_ACCENT_CYCLISME = 0xFF7BE0A8L
