package com.callalor.tv.erictvinstaller.iptv

import java.text.Normalizer

/**
 * Clé de rapprochement des guides : minuscules, sans accents ni ponctuation, espaces simples
 * (« Chaîne Une HD » → « chaine une hd »).
 */
fun normalizeGuideKey(value: String): String =
    Normalizer.normalize(value.trim().lowercase(), Normalizer.Form.NFD)
        .replace("\\p{Mn}+".toRegex(), "")
        .replace("[^a-z0-9]+".toRegex(), " ")
        .trim()

/** Un libellé de groupe « FHD » (les groupes FHD ont leur propre entrée « Groupes FHD » dans la barre latérale). */
fun isLiveFhdLabel(name: String): Boolean = normalizeGuideKey(name).split(' ').any { it == "fhd" }
