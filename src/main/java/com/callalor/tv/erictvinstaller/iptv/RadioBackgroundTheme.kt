/*
 * Lists radio background themes, each with a French display label shown as is.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class RadioBackgroundTheme(val label: String) {
    SEASONS("Saisons"),
    SPRING("Printemps"),
    SUMMER("Ete"),
    AUTUMN("Automne"),
    WINTER("Hiver"),
    ANIMALS("Animaux")
}
