/*
 * Draws one row of a selectable list for a given index, with an optional section header and
 * divider above it. A caller holds one instance with the list data and invokes it per index, and
 * each item gives the row's label and whether it shows a check mark. All rows share activeIndex:
 * focus or a click on a row writes its index, and each row reads it to pick its highlight, so only
 * the row whose index matches is styled as active. Clicks also pass the index to onChoose, and
 * compactRows shrinks corners, padding, text and icon.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * sectionsBeforeIndex keys each section header by the index of that section's first item.
 * separatorBeforeIndex, when non-null, names the one index that gets a plain divider above it.
 */
internal class PlayerChoiceItemContent(
    private val items: List<Pair<String, Boolean>>,
    private val compactRows: Boolean,
    private val activeIndex: MutableState<Int>,
    private val sectionsBeforeIndex: Map<Int, PlayerChoiceSection>,
    private val separatorBeforeIndex: Int?,
    private val onChoose: (Int) -> Unit
) {
    @Composable
    operator fun invoke(index: Int) {
        val (label, checked) = items[index]
        val isActive = index == activeIndex.value
        val rowShape = RoundedCornerShape(if (compactRows) 8.dp else 10.dp)
        // The panel's first row takes the focus when it opens; the focused row is the active one.
        val rowFocus = remember { FocusRequester() }
        // The effect is keyed on Unit, so it requests focus once when the first row enters
        // composition and not on each recomposition. runCatching keeps a failing requestFocus from
        // escaping the effect.
        if (index == 0) LaunchedEffect(Unit) { runCatching { rowFocus.requestFocus() } }

        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            // Section header shown before the first item of a section
            sectionsBeforeIndex[index]?.let { section ->
                if (index > 0) {
                    // The divider above a header is skipped for index 0, so a section that starts
                    // the list has no line above it.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 3.dp, bottom = 6.dp)
                            .height(1.dp)
                            .background(PosterFocusStyle.themedSeparator(Color.White.copy(alpha = 0.18f)))
                    )
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // weight(1f) gives the title all the width left over, which pushes the status
                    // pill to the right edge. The title is cut to one line.
                    Text(
                        text = section.title,
                        color = Color.White.copy(alpha = 0.76f),
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                        modifier = Modifier.weight(1f)
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    // The 999.dp radius is more than half the pill's height, so the corners clamp
                    // into fully rounded ends. Fill, border and text colour all switch on
                    // section.active.
                    Box(
                        modifier = Modifier
                            .background(
                                if (section.active) {
                                    PosterFocusStyle.current.accent.copy(alpha = 0.20f)
                                } else {
                                    Color.White.copy(alpha = 0.06f)
                                },
                                RoundedCornerShape(999.dp)
                            )
                            .border(
                                1.dp,
                                if (section.active) PosterFocusStyle.current.accent else Color.White.copy(alpha = 0.13f),
                                RoundedCornerShape(999.dp)
                            )
                            .padding(horizontal = 9.dp, vertical = 3.dp)
                    ) {
                        Text(
                            text = section.status,
                            color = if (section.active) PosterFocusStyle.themed(Color(0xFF9CCBFF)) else Color.White.copy(alpha = 0.60f),
                            fontSize = 9.sp,
                            fontWeight = FontWeight.ExtraBold,
                            maxLines = 1
                        )
                    }
                }
            }

            // A null separatorBeforeIndex never equals an Int index, so no divider is drawn then.
            // If the same index also starts a section, this divider appears below that section's
            // header.
            if (separatorBeforeIndex == index) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 2.dp, bottom = 8.dp)
                        .height(1.dp)
                        .background(PosterFocusStyle.themedSeparator(Color.White.copy(alpha = 0.18f)))
                )
            }

            // focusRequester and onFocusChanged come before clickable so they reach the focus
            // target that clickable adds. Background and border come before padding so they cover
            // the padded area.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(rowFocus)
                    .onFocusChanged { if (it.isFocused) activeIndex.value = index }
                    .background(
                        if (isActive) {
                            Color.White.copy(alpha = 0.085f)
                        } else {
                            PosterFocusStyle.themed(Color(0xFF070A12)).copy(alpha = 0.30f)
                        },
                        rowShape
                    )
                    .border(
                        1.dp,
                        when {
                            // The border checks active first, then checked, then neither. An
                            // active row that is also checked gets the accent border, not the
                            // faint white one.
                            isActive -> PosterFocusStyle.current.accent
                            checked -> Color.White.copy(alpha = 0.22f)
                            else -> Color.White.copy(alpha = 0.07f)
                        },
                        rowShape
                    )
                    .clickable {
                        // Setting activeIndex before calling onChoose marks a clicked row active
                        // even when it did not hold focus first.
                        activeIndex.value = index
                        onChoose(index)
                    }
                    .padding(
                        horizontal = if (compactRows) 12.dp else 14.dp,
                        vertical = if (compactRows) 8.dp else 12.dp
                    ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // weight(1f) lets the label shrink to make room for the check icon instead of
                // pushing it off the row. Long labels wrap to two lines and then end in an
                // ellipsis.
                Text(
                    text = label,
                    color = if (isActive) Color.White else Color.White.copy(alpha = 0.88f),
                    fontSize = if (compactRows) 11.5.sp else 12.sp,
                    fontWeight = if (isActive || checked) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                // The check icon and its spacer appear only for checked items, so unchecked labels
                // use the full row width.
                if (checked) {
                    Spacer(modifier = Modifier.width(if (compactRows) 8.dp else 10.dp))
                    Icon(
                        imageVector = Icons.Rounded.CheckCircle,
                        contentDescription = null,
                        tint = PosterFocusStyle.current.accent,
                        modifier = Modifier.size(if (compactRows) 17.dp else 19.dp)
                    )
                }
            }
        }
    }
}
