/*
 * Renders one row of a lazy subscription list: a showcase card for the playlist at the given
 * index, an optional secondary label and, when an explicit pick is required, a history line under
 * the card. The class holds the list-wide inputs and is invoked once per index. It reads the
 * candidate id and the server names from shared MutableState, so rows recompose when they change.
 * Clicking a card writes its id both to that shared state and to the selection callback.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callalor.tv.erictvinstaller.iptv.remote.ProfileDataRemoteSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Corps d'un élément `itemsIndexed` de la liste des abonnements de [SubscriptionsDialogBlock] :
 * carte [SubscriptionShowcaseCard], libellé secondaire et, si le choix manuel est exigé,
 * bandeau d'historique des profils ([ProfileBoxSubscriptionStore.resolvedChoice] dans [runCatching]).
 */
internal class SubscriptionItemContent(
    private val items: List<XtreamPlaylist>,
    private val subscriptionLabels: Map<String, SubscriptionDisplayLabel>,
    private val badgeLoadedId: String?,
    private val first: FocusRequester,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val candidateIdDelegate: MutableState<String?>,
    private val onSetProfileSubscriptionSelectionId: (String?) -> Unit,
    private val requiresExplicitSubscriptionPick: Boolean,
    private val userProfiles: List<UserProfile>,
    private val playlists: List<XtreamPlaylist>,
    private val pendingPostLoginSubscriptionPick: Boolean,
    private val appPrefs: SharedPreferences,
    private val v2ServerNamesDelegate: MutableState<Map<String, List<String>>?>,
) {
    /**
     * index must be a valid position in items, otherwise items[index] throws
     * IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val playlist = items[index]
        val labels = subscriptionLabels.subscriptionLabelFor(playlist)
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The card receives a copy renamed to the principal label, while the original playlist
            // keeps serving the id comparisons and the click handler.
            val enrichedForCard =
                playlist.copy(
                    name = labels.principal,
                )
            // Primary follows badgeLoadedId and selected follows the current candidate, so both
            // marks can land on the same card.
            val isBadgeLoadedHere = playlist.id == badgeLoadedId
            val isCandidateHere = playlist.id == candidateIdDelegate.value
            // Only the first row carries the shared FocusRequester, so a holder of first can move
            // focus to the top card.
            val cardModifier =
                Modifier
                    .fillMaxWidth()
                    .then(if (index == 0) Modifier.focusRequester(first) else Modifier)
                    .onFocusChanged(
                        remember(coroutineScope, listState, index) {
                            { focusState: FocusState ->
                                // Garde la carte focalisée visible dans la liste.
                                if (focusState.isFocused) {
                                    // The listener is remembered per scope, state and index; each
                                    // focus gain launches an animated scroll to this row's index.
                                    coroutineScope.launch { listState.animateScrollToItem(index) }
                                }
                            }
                        },
                    )
            SubscriptionShowcaseCard(
                subscription = enrichedForCard,
                isPrimary = isBadgeLoadedHere,
                isSelected = isCandidateHere,
                modifier = cardModifier,
                isFocused = false,
                onClick =
                    remember(candidateIdDelegate, playlist, onSetProfileSubscriptionSelectionId) {
                        {
                            // The shared state updates isSelected on every row at the next
                            // recomposition, and the callback forwards the same id outward.
                            candidateIdDelegate.value = playlist.id
                            onSetProfileSubscriptionSelectionId(playlist.id)
                        }
                    },
            )
            (labels.secondaire?.takeIf { it.isNotBlank() })?.let { secondaire ->
                Text(
                    text = secondaire,
                    color = Color(0xFF9AA8C7),
                    fontSize = 9.5.sp,
                    modifier = Modifier.padding(start = 10.dp, top = 1.dp),
                    maxLines = 1,
                )
            }
            // Bandeau profils sous la carte, quand le choix manuel est exigé.
            if (requiresExplicitSubscriptionPick) {
                // A profile is linked when its stored choice equals this playlist's id. A failed
                // or blank stored choice falls back to the trimmed subscriptionId. For example, a
                // blank choice and a subscriptionId of " 42 " give the ref "42".
                val linked =
                    userProfiles.filter { profile ->
                        val ref = runCatching { ProfileBoxSubscriptionStore.resolvedChoice(appPrefs, profile.id) }.getOrNull()
                            ?.ifBlank { null } ?: profile.subscriptionId?.trim()
                        ref == playlist.id
                    }
                val linkedNames = linked.map { it.name.trim() }.filter { it.isNotBlank() }
                // Noms d'historique connus côté serveur : remplacent les profils liés localement quand ils sont disponibles.
                val v2ServerNames = v2ServerNamesDelegate.value
                // A non-null server map wins even when it yields no names for this playlist. The
                // row then shows no history, and the backup check below is skipped because it
                // requires a null map.
                val historyNames =
                    if (v2ServerNames != null) {
                        serverHistoryNamesFor(v2ServerNames, playlist, playlists).filter { n -> n.isNotBlank() }
                    } else {
                        linkedNames
                    }
                // The pending restore summary is read only during the post-login pick; otherwise
                // it is null, which rules out the backup match.
                val summary: ProfileDataRemoteSummary? =
                    if (pendingPostLoginSubscriptionPick) PostLoginPickGate.pendingRestoreSummary else null
                // Aucun nom connu, mais la sauvegarde du compte correspond à cet abonnement.
                val fromBackup =
                    pendingPostLoginSubscriptionPick &&
                        v2ServerNames == null &&
                        historyNames.isEmpty() &&
                        summary != null &&
                        PostLoginPickGate.summaryMatchesPlaylist(summary, playlist, playlists)
                val annotation =
                    when {
                        // Example: the names [Salon, Chambre] give "Historique présent — 2 profils
                        // (Salon, Chambre)", and a single name drops the plural s.
                        historyNames.isNotEmpty() ->
                            "Historique présent — ${historyNames.size} profil${if (historyNames.size > 1) "s" else ""} (${historyNames.joinToString(", ")})"
                        fromBackup -> "Historique présent (sauvegarde du compte)"
                        else -> "Nouvel abonnement — aucun historique"
                    }
                // Green whenever some history is known, by name or by backup, and otherwise the
                // same muted grey as the secondary label.
                val annotationColor =
                    if (historyNames.isEmpty() && !fromBackup) Color(0xFF9AA8C7) else Color(0xFF7FE0A8)
                Text(
                    text = annotation,
                    color = annotationColor,
                    fontSize = 9.5.sp,
                    modifier = Modifier.padding(start = 10.dp, top = 2.dp),
                )
            }
        }
    }
}
