package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Libellé d'un groupe de propositions IA par type ("VOD", "SERIES", "LIVE", "RADIO"), comme les groupes de la recherche. */
internal fun aiSearchSectionLabel(type: String): String = when (AiSearchDisplayOrder.canonicalType(type)) {
    "VOD" -> "Films"
    "SERIES" -> "Séries"
    "LIVE" -> "Chaînes"
    "RADIO" -> "Radios"
    else -> type
}

/** Titre d'un groupe de propositions IA avec leur nombre. */
@Composable
internal fun AiSearchSectionTitle(label: String, count: Int) {
    Text("$label ($count)", color = Color(0xFF8EA1C4), fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
}
