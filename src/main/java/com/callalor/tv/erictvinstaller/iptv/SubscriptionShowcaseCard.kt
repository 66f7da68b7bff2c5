/*
 * Draws a subscription card: an icon box coloured by subscriptionVisualSpec, then name, expiry and
 * optional live status, then a status pill. The two short overloads forward to the full one. The
 * list form maps selected to isPrimary and keeps its click. The summary form passes no onClick and
 * sets showDeviceBadge and the live status fields. Highlight comes from the card's own focus or
 * from isFocused.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Carte d'un abonnement (liste des abonnements, pages du choix de profil, résumé des réglages) :
 * pictogramme de [subscriptionVisualSpec], nom, pastille d'état ([subscriptionStatusLabel]) et
 * échéance. [isPrimary] marque l'abonnement chargé sur cet appareil, [isSelected] le choix en cours.
 */
@Composable
fun SubscriptionShowcaseCard(
    subscription: XtreamPlaylist,
    modifier: Modifier = Modifier,
    isPrimary: Boolean = false,
    isSelected: Boolean = false,
    isFocused: Boolean = false,
    compact: Boolean = false,
    dimmed: Boolean = false,
    showDeviceBadge: Boolean = true,
    showLiveStatus: Boolean = false,
    liveStatus: String? = null,
    onClick: (() -> Unit)? = null,
) {
    var focused by remember { mutableStateOf(false) }
    // The highlight follows the card's own focus or the caller's isFocused, for when focus is
    // tracked outside the card.
    val highlighted = focused || isFocused
    val spec = subscriptionVisualSpec(subscription.name)
    // The "current" status needs both flags. A primary card with showDeviceBadge false gets the
    // status of an ordinary card.
    val isCurrent = isPrimary && showDeviceBadge
    // Alpha applies to the whole card, so dimmed halves everything. The border is white when the
    // card is selected or highlighted. The card is clickable only when onClick is non-null, so the
    // summary form takes no clicks. onFocusChanged precedes clickable so it sees that node's
    // focus.
    Row(
        modifier = modifier
            .alpha(if (dimmed) 0.5f else 1f)
            .onFocusChanged { focused = it.isFocused }
            .background(if (highlighted) Color(0xFF2A3350) else Color(0xFF1C1C26), RoundedCornerShape(12.dp))
            .border(2.dp, if (isSelected || highlighted) Color.White else Color.Transparent, RoundedCornerShape(12.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(if (compact) 8.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The icon box is 32dp in compact mode and 44dp otherwise.
        Box(
            modifier = Modifier
                .size(if (compact) 32.dp else 44.dp)
                .background(Brush.linearGradient(spec.colors), RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center
        ) {
            Icon(spec.icon, contentDescription = null, tint = Color.White)
        }
        // weight(1f) gives the text column all remaining width, which keeps the status pill at the
        // row's end and lets long names be cut with an ellipsis.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                subscription.name,
                color = Color.White,
                fontSize = if (compact) 13.sp else 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The prefix switches to the past form when isSubscriptionExpired reports the expiry
            // as passed. The date is formatted from the same expiresAtMs.
            val expiry = if (isSubscriptionExpired(subscription.expiresAtMs)) "Expiré le " else "Expire le "
            Text(expiry + formatSubscriptionDate(subscription.expiresAtMs), color = Color(0xFF9AA8C7), fontSize = 11.sp, maxLines = 1)
            // The live status appears only when showLiveStatus is set and the text is non-blank.
            if (showLiveStatus) liveStatus?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = Color(0xFFB0B0B8), fontSize = 11.sp, maxLines = 1)
            }
        }
        // Label, text colour and background all come from the same three inputs, so the pill's
        // wording and colours always agree.
        Text(
            subscriptionStatusLabel(isCurrent, subscription.expiresAtMs, subscription.active),
            color = subscriptionStatusColor(isCurrent, subscription.expiresAtMs, subscription.active),
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .background(subscriptionStatusBackground(isCurrent, subscription.expiresAtMs, subscription.active), RoundedCornerShape(6.dp))
                .padding(horizontal = 8.dp, vertical = 3.dp)
        )
    }
}

/** Forme de la liste des abonnements : [selected] est l'abonnement chargé, la carte sans rôle de choix. */
@Composable
fun SubscriptionShowcaseCard(
    subscription: XtreamPlaylist,
    selected: Boolean,
    compact: Boolean,
    modifier: Modifier,
    dimmed: Boolean,
    onClick: () -> Unit,
) = SubscriptionShowcaseCard(
    subscription = subscription,
    modifier = modifier,
    isPrimary = selected,
    compact = compact,
    dimmed = dimmed,
    onClick = onClick
)

/** Forme du résumé des réglages : carte sans action. */
@Composable
fun SubscriptionShowcaseCard(
    playlist: XtreamPlaylist,
    compactCard: Boolean,
    showDeviceBadge: Boolean,
    modifier: Modifier,
    showLiveStatus: Boolean,
    liveStatus: String?,
) = SubscriptionShowcaseCard(
    subscription = playlist,
    modifier = modifier,
    compact = compactCard,
    showDeviceBadge = showDeviceBadge,
    showLiveStatus = showLiveStatus,
    liveStatus = liveStatus
)
