package com.galranix.app.ui.tags.component

import com.galranix.app.utils.DebugLogger

internal class TimeSearchClick(
    private val year: String,
    private val month: String,
    private val onTimeSearch: Function2<Int, Int, Unit>,
    private val onDismiss: Function0<Unit>
) : Function0<Unit> {
    override fun invoke() {
        DebugLogger.log("TagSearchBottomSheet", "时间检索: $year"+"年"+"$month"+"月")
        // Both strings must parse as Int; onDismiss runs only after onTimeSearch returns.
        onTimeSearch(year.toInt(), month.toInt())
        onDismiss()
    }
}
