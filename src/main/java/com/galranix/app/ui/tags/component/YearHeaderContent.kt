package com.galranix.app.ui.tags.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Header row for one year; a click toggles whether this year is the expanded one.
 */
internal class YearHeaderContent(
    private val isExpanded: Boolean,
    private val year: String,
    private val expandedYear: MutableState<Int>
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C292@11879L147,289@11711L1284:TagSearchBottomSheet.kt#iwvyf6")
        // The body is skipped only when the low two bits of changed equal 2 and the composer
        // allows skipping.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1457191231,
                    changed,
                    -1,
                    "com.galranix.app.ui.tags.component.TagSearchBottomSheet.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TagSearchBottomSheet.kt:289)"
                )
            }
            composer.startReplaceGroup(-2054686805)
            sourceInformation(composer, "CC(remember):TagSearchBottomSheet.kt#9igjgp")
            // Uses or, not ||, so both changed() calls run on every pass and both values stay
            // recorded.
            val cfalse = composer.changed(isExpanded) or composer.changed(year)
            // Click handler is cached and only rebuilt when the expanded flag or the year changes
            var function0 = composer.rememberedValue()
            // Composer.Empty means nothing is stored yet, so the first pass always builds the
            // handler.
            if (cfalse || function0 === Composer.Empty) {
                // expandedYear.value is read only at click time, so changes to it need no new
                // handler.
                function0 = ToggleYearExpanded(isExpanded, year, expandedYear)
                composer.updateRememberedValue(function0)
            }
            composer.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            val modifier = Modifier.then(
                Modifier.fillMaxWidth().clickable(onClick = function0 as () -> Unit)
                    .padding(horizontal = 12.dp, vertical = 10.dp)
            )
            // SpaceBetween puts the year label at the start and the arrow glyph at the end.
            Row(
                modifier = modifier,
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
                content = {
                    Text(
                        "$year\u5e74",
                        color = if (isExpanded) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        fontSize = 14.sp
                    )
                    Text(
                        if (isExpanded) "\u25bc" else "\u25b6",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp
                    )
                }
            )
            // Ends the trace only when one was started above.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
