package com.galranix.app.ui.tags.component

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.galranix.app.ui.photos.component.TimeTagChip

/**
 * Shows one month chip per entry of months, in list order; an empty list shows none.
 */
internal class MonthChips(
    private val months: List<String>, private val year: String, private val onTimeSearch: Function2<Int, Int, Unit>,
    private val onDismiss: Function0<Unit>
) : Function3<FlowRowScope, Composer, Int, Unit> {
    override fun invoke(scope: FlowRowScope, composer: Composer, changed: Int) {
        sourceInformation(
            composer,
            "C*323@13793L312,321@13662L485:TagSearchBottomSheet.kt#iwvyf6"
        )
        // Skipped only when changed masked by 17 equals 16 and the composer allows skipping.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1954756164,
                    changed,
                    -1,
                    "com.galranix.app.ui.tags.component.TagSearchBottomSheet.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TagSearchBottomSheet.kt:320)"
                )
            }
            val sequence = months
            for (element in sequence) {
                val text = "$element"+"月"
                // Each iteration opens its own group, so each chip keeps its own cached handler by
                // position.
                composer.startReplaceGroup(1680643471)
                sourceInformation(composer, "CC(remember):TagSearchBottomSheet.kt#9igjgp")
                // or instead of || runs all four changed() calls on every pass, so every compared
                // value is recorded.
                val invalid = composer.changed(year) or composer.changed(element) or
                        composer.changed(onTimeSearch) or composer.changed(onDismiss)

                // Chip click handler is cached per month and rebuilt when any captured value changes
                var function0 = composer.rememberedValue()
                if (invalid || function0 === Composer.Empty) {
                    function0 = TimeSearchClick(year, element, onTimeSearch, onDismiss)
                    composer.updateRememberedValue(function0)
                }
                composer.endReplaceGroup()
                @Suppress("UNCHECKED_CAST")
                TimeTagChip(text, function0 as () -> Unit)
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
