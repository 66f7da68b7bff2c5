/*
 * Renders one row of the EPG list for the program at a given index, invoked per item by a lazy
 * list. The selected flag comes from the shared selectedIndex state, and the live flag comes from
 * comparing now with the program's time window. Together these two flags pick the border,
 * background, badge and progress bar. Replay artwork is read from the shared snapshot map, keyed
 * by channel and program, so a row redraws once an entry for it is stored.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * now is in the same unit as startMs and endMs and is fixed for each instance, so live state and
 * progress are computed against that one value.
 */
class EpgGridItemContent(
    private val items: List<EpgProgram>,
    private val now: Long,
    private val selectedIndex: MutableState<Int>,
    private val replayArtworkChannel: XtreamStream?,
    private val channelLogoUrl: String?,
    private val artworkByProgramKey: SnapshotStateMap<String, ReplayArtworkUi>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
    val program = items[index]
    // Reading selectedIndex.value during composition makes the row recompose when the selection
    // moves.
    val selected = index == selectedIndex.value
    // The window is half-open: a program from 1000 to 2000 is live at 1000 and 1999 but not at
    // 2000, so two back-to-back programs are never live together.
    val live = now in program.startMs until program.endMs
    // Example: start 1000, end 2000 and now 1500 give 500/1000 = 0.5. The length check avoids a
    // division by zero, and the clamp keeps the result within 0..1.
    val progress = if (live && program.endMs > program.startMs) {
        ((now - program.startMs).toFloat() / (program.endMs - program.startMs).toFloat()).coerceIn(0f, 1f)
    } else {
        0f
    }
    // Selection wins over live, so a selected live row gets the full accent border instead of the
    // faded one.
    val border = when {
        selected -> PosterFocusStyle.current.accent
        live -> PosterFocusStyle.current.accent.copy(alpha = 0.55f)
        else -> PosterFocusStyle.current.trackDark
    }
    val background = when {
        selected -> Color.White.copy(alpha = 0.075f)
        live -> PosterFocusStyle.themed(Color(0xFF122034))
        else -> Color.Transparent
    }
    val rowModifier = Modifier
        .fillMaxWidth()
        .background(background, RoundedCornerShape(10.dp))
        .border(1.dp, border, RoundedCornerShape(10.dp))
        .padding(horizontal = 8.dp, vertical = 7.dp)

    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        val catchup = program.toReplayCatchupProgram()
        // Artwork is null when there is no replay channel, when isReplayAutomaticHourProgram is
        // true, or when the map has no entry under the key built from the channel id and program.
        // In those cases the thumbnail only gets the title and the channel logo URL.
        val rowArtwork = replayArtworkChannel
            ?.takeIf { !isReplayAutomaticHourProgram(catchup) }
            ?.let { artworkByProgramKey[buildReplayPlaybackKey(it.id, catchup)] }
        ReplayArtworkThumbnail(
            artwork = rowArtwork,
            title = program.title,
            channelLogoUrl = channelLogoUrl,
            modifier = Modifier.size(82.dp, 44.dp),
            false
        )
        Spacer(Modifier.width(10.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    formatEpgTimeRange(program.startMs, program.endMs),
                    Modifier.weight(1f),
                    color = PosterFocusStyle.current.textSoft,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (live) {
                    Text("EN COURS", color = PosterFocusStyle.current.accent, fontSize = 8.5.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
                }
            }
            Spacer(Modifier.height(2.dp))
            Text(
                program.title,
                color = Color.White,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 15.sp
            )
            // The progress bar, like the badge above, appears only on the live row.
            if (live) {
                Spacer(Modifier.height(4.dp))
                EpgProgressBar(progress, Modifier.fillMaxWidth())
            }
            // The description and its spacer are skipped when cleanEpgTextForDisplay returns null.
            cleanEpgTextForDisplay(program.description)?.let {
                Spacer(Modifier.height(2.dp))
                Text(
                    it,
                    color = PosterFocusStyle.themed(Color(0xFF9AA8C7)),
                    fontSize = 10.5.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = 13.sp
                )
            }
        }
    }
    }
}
