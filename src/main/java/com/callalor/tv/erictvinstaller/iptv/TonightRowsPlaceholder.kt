/*
 * Renders a 130dp rounded panel, used as a lazy-list item, that stands in for the programme rows
 * while they are loading or when they are empty. While either loading flag is set, it shows a
 * loading label with an optional progress bar. Otherwise it builds a French empty-state message.
 * That message depends on the selected filter, the guide period tab and the day offset, and the
 * filter state is only read here, never written.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.TonightRowsPlaceholder(
    initialRowsLoading: Boolean,
    tonightRowsBuilding: Boolean,
    period: ProgramGuideTab,
    dayOffset: Int,
    tonightFilter: MutableState<TonightFilter>,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(130.dp)
            .background(PosterFocusStyle.panelBackground(), RoundedCornerShape(16.dp))
            .border(1.dp, PosterFocusStyle.panelBorder(), RoundedCornerShape(16.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // Either flag alone is enough: the loading view still shows when initialRowsLoading is
        // false but tonightRowsBuilding is true.
        if (initialRowsLoading || tonightRowsBuilding) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "Chargement du programme TV...",
                    color = Color.White,
                    fontSize = 14.sp,
                )
                Spacer(Modifier.height(8.dp))
                // With animations off, a spacer of the same 240 by 4 dp replaces the bar, so the
                // panel content keeps the same height.
                if (LocalUiAnimationsEnabled.current) {
                    // The 999dp corner radius is larger than half of the 4dp height, so the
                    // clipped bar takes a pill shape.
                    LinearProgressIndicator(
                        modifier = Modifier
                            .width(240.dp)
                            .height(4.dp)
                            .clip(RoundedCornerShape(999.dp)),
                        color = Color.White,
                        trackColor = Color.White.copy(alpha = 0.16f),
                    )
                } else {
                    Spacer(Modifier.width(240.dp).height(4.dp))
                }
            }
        } else {
            // The TOUT filter gives a generic message. Direct is tested before dayOffset, so
            // Direct with dayOffset 1 still reports that nothing is live.
            val message = if (tonightFilter.value == TonightFilter.TOUT) {
                if (period == ProgramGuideTab.Direct) {
                    "Aucun programme en direct pour le moment."
                } else if (dayOffset > 0) {
                    "Aucun programme disponible pour ce moment de demain."
                } else {
                    "Aucun programme disponible pour ce moment de la journée."
                }
            } else {
                // For any other filter, an offset of zero or below uses today's wording, and the
                // Demain tab still gives plain demain. A positive offset prefixes demain, and
                // Direct and Demain then fall through to plain demain. Example: Soir with
                // dayOffset 1 gives demain soir.
                val dayLabelEmpty = when {
                    dayOffset <= 0 -> when (period) {
                        ProgramGuideTab.Direct -> "en ce moment"
                        ProgramGuideTab.Matin -> "ce matin"
                        ProgramGuideTab.ApresMidi -> "cet après-midi"
                        ProgramGuideTab.Soir -> "ce soir"
                        ProgramGuideTab.Nuit -> "cette nuit"
                        ProgramGuideTab.Demain -> "demain"
                    }
                    period == ProgramGuideTab.Matin -> "demain matin"
                    period == ProgramGuideTab.ApresMidi -> "demain après-midi"
                    period == ProgramGuideTab.Soir -> "demain soir"
                    period == ProgramGuideTab.Nuit -> "demain nuit"
                    else -> "demain"
                }
                "Aucun programme « ${tonightFilter.value.label} » $dayLabelEmpty."
            }
            Text(message, color = Color.White, fontSize = 14.sp)
        }
    }
}
