/*
 * Draws a small rounded tag chip whose colors and leading marker depend on whether it is selected
 * and on its tag kind. It supports tap, an optional long-press and, in edit mode, a trailing
 * delete glyph. Colors are picked on each recomposition, checking isSelected before tagType. The
 * same textColor tints the label, the kind marker and the delete glyph. The whole surface handles
 * taps through one combinedClickable, while deletion has its own clickable on the glyph.
 */
package com.galranix.app.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TagChip(
    text: String,
    tagType: TagType = TagType.NORMAL,
    isSelected: Boolean = false,
    isEditMode: Boolean = false,
    onClick: () -> Unit,
    onDelete: (() -> Unit)? = null,
    onLongPress: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Selection wins over tag kind, so a selected TIME or UNTAGGED tag gets the selected
    // background rather than its kind color. Any unselected type not matched here falls to the
    // light gray default.
    val bgColor = when {
        isSelected -> Color(0xFFE8F0FE)
        tagType == TagType.UNTAGGED -> Color(0xFFFEF3C7)
        tagType == TagType.TIME -> Color(0xFFE0E7FF)
        else -> Color(0xFFF8F8F8)
    }
    // The border reflects only selection and never changes with tag kind.
    val borderColor = if (isSelected) Color(0xFF007AFF) else Color(0xFFE5E5E5)
    val textColor = when {
        isSelected -> Color(0xFF007AFF)
        tagType == TagType.UNTAGGED -> Color(0xFFD97706)
        tagType == TagType.TIME -> Color(0xFF4338CA)
        else -> Color(0xFF1D1D1F)
    }
    val hashColor = if (isSelected) Color(0xFF007AFF) else Color(0xFF999999)

    // remember keeps one interaction source across recompositions. It is paired below with
    // indication = null, so presses draw no ripple.
    val interactionSource = remember { MutableInteractionSource() }

    // onLongClick is always registered, so a long press is handled even when onLongPress is null
    // and then does nothing.
    Surface(
        modifier = modifier
            .combinedClickable(
                interactionSource = interactionSource,
                indication = null,
                onLongClick = { onLongPress?.invoke() },
                onClick = onClick,
            ),
        shape = RoundedCornerShape(6.dp),
        color = bgColor,
        border = BorderStroke(0.5.dp, borderColor),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The hash prefix appears only for unselected NORMAL tags, so selecting a normal tag
            // removes it.
            if (tagType == TagType.NORMAL && !isSelected) {
                Text(text = "#", color = hashColor, fontSize = 11.sp, fontWeight = FontWeight.Medium)
            }
            if (tagType == TagType.UNTAGGED) {
                Text(text = "\u25cf", color = textColor, fontSize = 10.sp, fontWeight = FontWeight.Medium)
            }
            if (tagType == TagType.TIME) {
                Text(text = "\ud83d\udcc5", color = textColor, fontSize = 10.sp)
            }
            Text(text = text, color = textColor, fontSize = 12.sp, fontWeight = FontWeight.Normal)
            // The delete glyph needs both edit mode and a non-null onDelete. Its own clickable
            // handles taps on the glyph, which is drawn at 70% of the text color's alpha.
            if (isEditMode && onDelete != null) {
                Text(
                    text = "\u2715",
                    color = textColor.copy(alpha = 0.7f),
                    fontSize = 10.sp,
                    modifier = Modifier.clickable { onDelete() },
                )
            }
        }
    }
}
