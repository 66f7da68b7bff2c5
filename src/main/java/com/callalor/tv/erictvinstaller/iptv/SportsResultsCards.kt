package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Le score d'une équipe tel que le flux le donne : nombre, libellé (sets, `12-8`) ou rien. */
private fun SportsResultsTeam.scoreText(): String = score?.toString() ?: scoreLabel.orEmpty()

/** « Paris SG 2 - 1 Marseille » ; sans score (à venir) « Paris SG - Marseille ». */
internal fun sportsResultsScoreLine(match: SportsResultsMatch): String {
    val home = match.home.scoreText()
    val away = match.away.scoreText()
    val middle = if (home.isEmpty() && away.isEmpty()) " - " else " $home - $away "
    return if (match.away.name.isBlank() || match.away.name == "-") "${match.home.name} $home".trim()
    else "${match.home.name}$middle${match.away.name}"
}

/**
 * Carte d'un match des résultats : le score, l'état, l'heure et la chaîne ; OK ouvre le classement
 * de la compétition quand elle en a un ; « Revoir le match » quand la chaîne du match garde le
 * replay, « Résumé vidéo » quand le flux donne une vidéo, un rappel pour un match à venir.
 */
@Composable
internal fun SportsResultsMatchCard(
    match: SportsResultsMatch,
    channelStreamId: Int?,
    channelIcon: String?,
    replayAvailable: Boolean,
    reminderState: Boolean?,
    isFirstCard: Boolean,
    isLastCard: Boolean,
    onNavigateUp: () -> Unit,
    firstItemFocusRequester: FocusRequester?,
    onOpenStandings: (() -> Unit)?,
    onPlayResume: (() -> Unit)?,
    indicativeChoices: List<String>,
    onOpenIndicative: (String) -> Unit,
    onWatch: (String) -> Unit,
    onReplay: (Int) -> Unit,
    onToggleReminder: (Int) -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    Column(modifier = Modifier.width(300.dp).padding(end = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .let { if (firstItemFocusRequester != null) it.focusRequester(firstItemFocusRequester) else it }
                .onFocusChanged { focused = it.isFocused }
                .background(if (focused) Color(0xFF3D7BFF) else Color.White.copy(alpha = 0.10f), RoundedCornerShape(12.dp))
                .clickable { onOpenStandings?.invoke() }
                .focusable()
                .padding(12.dp)
        ) {
            Text(sportsResultsScoreLine(match), color = Color.White, fontSize = 16.sp)
            val detail = listOf(match.statusLabel, match.clockLabel, match.channelName.ifBlank { match.indicativeChannel })
                .filter { it.isNotBlank() }.joinToString(" · ")
            Text(detail, color = Color.White.copy(alpha = 0.65f), fontSize = 13.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            if (replayAvailable && channelStreamId != null) {
                SettingsPremiumPillButton(label = "Revoir le match", onClick = { onReplay(channelStreamId) })
            }
            onPlayResume?.let { SettingsPremiumPillButton(label = "Résumé vidéo", onClick = it) }
            if (reminderState != null && channelStreamId != null) {
                SettingsPremiumPillButton(label = if (reminderState) "Rappel activé" else "Me le rappeler", onClick = { onToggleReminder(channelStreamId) })
            }
            indicativeChoices.forEach { choice -> SettingsPremiumPillButton(label = choice, onClick = { onOpenIndicative(choice) }) }
        }
    }
}

/** Ligne du classement : rang, équipe, puis points, joués, gagnés, nuls, perdus. */
@Composable
internal fun SportsResultsStandingsRowLine(
    rank: String,
    team: String,
    values: List<String>,
    placeholder: Boolean,
    focusRequester: FocusRequester?,
) {
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .let { if (focusRequester != null) it.focusRequester(focusRequester) else it }
            .onFocusChanged { focused = it.isFocused }
            .background(if (focused) Color(0xFF3D7BFF) else Color.Transparent, RoundedCornerShape(8.dp))
            .focusable()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        val alpha = if (placeholder) 0.5f else 1f
        Text("$rank. $team", color = Color.White.copy(alpha = alpha), fontSize = 15.sp, modifier = Modifier.width(260.dp))
        values.forEach { Text(it, color = Color.White.copy(alpha = alpha * 0.8f), fontSize = 15.sp, modifier = Modifier.width(36.dp)) }
    }
}

/** Accent of a channel to watch in the indicative-channel choice. */
internal val SPORTS_AMBER = Color(0xFFFFB020)

/** Accent of the match replay in the indicative-channel choice. */
internal val SPORTS_REPLAY_GREEN = Color(0xFF2ECC71)

/** Ligne du choix de chaîne d'un match : libellé, état (direct, replay) dans la couleur de la ligne. */
@Composable
internal fun SportsResultsChoiceRow(
    label: String,
    status: String,
    color: Color,
    focusRequester: FocusRequester?,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .let { if (focusRequester != null) it.focusRequester(focusRequester) else it }
            .onFocusChanged { focused = it.isFocused }
            .background(if (focused) color.copy(alpha = 0.35f) else Color.White.copy(alpha = 0.06f), RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        Text(label, color = Color.White, fontSize = 16.sp)
        Text(status, color = color, fontSize = 13.sp)
    }
}
