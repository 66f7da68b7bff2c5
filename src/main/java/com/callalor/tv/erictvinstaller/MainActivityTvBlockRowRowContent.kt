/*
 * Draws one numbered step row for a TV screen. It is made of a full-size focusable, clickable main
 * area with the number badge and text lines, and a pill row drawn over its top-end corner. Content
 * is an extension on BoxScope, so it has to be called inside a parent Box, which hosts both the
 * main Box and the pill row as siblings. Focus passes between the main area and the help pill
 * through the two FocusRequesters, the left/right focus properties and the key handlers. Each side
 * writes its focus flag into the MutableState the caller passed in. Whether progress is null
 * decides where statusLine is placed.
 */
package com.callalor.tv.erictvinstaller

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Holds only render inputs and keeps no state of its own; the caller owns the two MutableState
 * flags and the FocusRequesters, and this class only writes the flags and attaches the requesters.
 */
internal class MainActivityTvBlockRowRowContent(
    private val modifier: Modifier,
    private val mainRequester: FocusRequester,
    private val onClick: () -> Unit,
    private val focusedMain: MutableState<Boolean>,
    private val helpRequester: FocusRequester,
    private val number: Int,
    private val topTag: String?,
    private val showStepLabel: Boolean,
    private val progress: Float?,
    private val statusLine: String?,
    private val subtitle: String,
    private val infoLine: String?,
    private val remoteLine: String?,
    private val versionStatus: VersionStatus?,
    private val title: String,
    private val updateAvailable: Boolean,
    private val activity: MainActivity,
    private val sourceState: SourceBadgeState,
    private val showHelp: Boolean,
    private val onHelp: () -> Unit,
    private val focusedHelp: MutableState<Boolean>
) {
    /**
     * The BoxScope receiver is required because the pill row below uses align(Alignment.TopEnd)
     * against the caller's Box.
     */
    @Composable
    fun BoxScope.Content() {
        // The requester, focus listener, focus properties and key handler come before focusable()
        // so they act on the focus target it adds; right = helpRequester makes D-pad right jump
        // straight to the help pill.
        val mainFocusModifier = modifier
            .fillMaxSize()
            .focusRequester(mainRequester)
            .onFocusChanged { focusedMain.value = it.isFocused }
            .focusProperties { right = helpRequester }
            .onPreviewKeyEvent(TvBlockRowHelpKeyHandler(helpRequester))
            .clickable(onClick = onClick)
            .focusable()

        // The whole row surface is this one focus and click target; the nested layout below only
        // draws content and takes no input.
        Box(
            modifier = mainFocusModifier,
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Circular badge of fixed 30dp size, so the text column always starts at the same
                // offset whatever the number is.
                Box(
                    modifier = Modifier
                        .size(30.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF263246)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        number.toString(),
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelLarge
                    )
                }

                // Gap between the badge and the text column.
                Spacer(Modifier.width(12.dp))

                // weight(1f) gives the column all width left after the badge and spacer, so long
                // text wraps instead of pushing the row wider.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // A null or blank tag is skipped together with its spacer, so no empty gap is
                    // left above the title.
                    if (!topTag.isNullOrBlank()) {
                        Text(
                            topTag,
                            color = Color(0xFFFF453A),
                            fontWeight = FontWeight.Black,
                            style = MaterialTheme.typography.labelLarge
                        )
                        Spacer(Modifier.height(2.dp))
                    }

                    // The step label repeats the badge number as text; for number = 3 it reads
                    // "Étape 3".
                    if (showStepLabel) {
                        Text(
                            "Étape $number",
                            color = Color(0xFF9FB2C9),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelMedium
                        )
                        Spacer(Modifier.height(2.dp))
                    }

                    // The title sits in its own Row and takes all width through weight(1f).
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Text(
                            title,
                            modifier = Modifier.weight(1f),
                            color = Color.White,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleMedium
                        )
                    }

                    // The bar and its status text appear only when progress is not null.
                    if (progress != null) {
                        Spacer(Modifier.height(8.dp))
                        // A negative progress value shows an indeterminate bar.
                        if (progress < 0f) {
                            LinearProgressIndicator(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(8.dp)
                            )
                        } else {
                            // Values above 1 are clamped, so 1.4 draws a full bar; values from 0
                            // to 1 pass through unchanged.
                            LinearProgressIndicator(
                                progress = { progress.coerceIn(0f, 1f) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(8.dp)
                            )
                        }

                        // When a bar is shown, statusLine goes right under it; the check at the
                        // end of the column covers the no-bar case, so statusLine is drawn at most
                        // once.
                        if (!statusLine.isNullOrBlank()) {
                            Spacer(Modifier.height(6.dp))
                            Text(
                                statusLine,
                                color = Color(0xFFB7C6DA),
                                style = MaterialTheme.typography.bodySmall,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }

                    // The subtitle is always drawn, even when empty, so this spacer is always
                    // present.
                    Spacer(Modifier.height(6.dp))
                    Text(
                        subtitle,
                        color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.bodyMedium
                    )

                    // Info text is capped at two lines and ends with an ellipsis when cut.
                    if (!infoLine.isNullOrBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            infoLine,
                            color = Color(0xFFB7C6DA),
                            style = MaterialTheme.typography.bodySmall,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                    }

                    // Remote text follows the same two-line cap as the info line, with a smaller
                    // gap above it.
                    if (!remoteLine.isNullOrBlank()) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            remoteLine,
                            color = Color(0xFF9FB2C9),
                            style = MaterialTheme.typography.bodySmall,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                    }

                    // Both the text and its color come from versionStatus, so callers choose the
                    // tint per status.
                    if (versionStatus != null) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            versionStatus.text,
                            color = versionStatus.color,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodyMedium,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }

                    // Without a bar, statusLine moves to the bottom of the column, below the
                    // version line.
                    if (progress == null && !statusLine.isNullOrBlank()) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            statusLine,
                            color = Color(0xFFB7C6DA),
                            style = MaterialTheme.typography.bodySmall,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            }
        }

        // Drawn after the main Box, so it sits on top of it at the parent's top-end corner; as a
        // sibling it is outside the main area's click and focus modifiers.
        Row(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 14.dp, end = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The update pill and its trailing spacer appear together, so no stray gap is left
            // when updateAvailable is false.
            if (updateAvailable) {
                activity.UpdatePill()
                Spacer(Modifier.width(10.dp))
            }
            // The source badge is always shown, whatever the other flags are.
            activity.SourceBadgePill(sourceState)
            if (showHelp) {
                Spacer(Modifier.width(10.dp))
                // Mirrors the main area's setup: left = mainRequester sends D-pad left back to the
                // row, and the key handler gets the main requester.
                val helpBtnModifier = Modifier
                    .focusRequester(helpRequester)
                    .focusProperties { left = mainRequester }
                    .onPreviewKeyEvent(TvBlockRowMainKeyHandler(mainRequester))
                    .onFocusChanged { focusedHelp.value = it.isFocused }
                // The focus modifier is handed to HelpPill, so the help requester is attached only
                // when showHelp is true.
                activity.HelpPill(modifier = helpBtnModifier, onClick = onHelp)
            }
        }
    }
}
