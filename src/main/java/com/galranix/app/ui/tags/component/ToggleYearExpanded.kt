package com.galranix.app.ui.tags.component

import androidx.compose.runtime.MutableState

internal class ToggleYearExpanded(
    private val isExpanded: Boolean,
    private val year: String,
    private val expandedYear: MutableState<Int>
) : Function0<Unit> {
    override fun invoke() {
        // Collapses to -1 if this year is already open, otherwise opens it; a non-numeric year
        // throws.
        expandedYear.value = if (expandedYear.value == year.toInt()) -1 else year.toInt()
    }
}
