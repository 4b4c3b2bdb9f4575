/*
 * Draws one year of a time-browsing list as a clickable header and, while expanded, a wrapping
 * grid of month chips beneath it. The parent owns the expanded state: this function only reports
 * clicks, passing the year through onYearClick and the year and month pair through onMonthClick.
 * Nothing changes on screen until the caller passes a new isExpanded.
 */
package com.galranix.app.ui.tags.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galranix.app.ui.photos.component.TimeTagChip

/**
 * Header row for one year; a click toggles whether this year is the expanded one. An expanded
 * year shows one month chip per entry of months, in list order; an empty list shows none.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun YearItem(
    year: Int,
    months: List<Int>,
    isExpanded: Boolean,
    onYearClick: (Int) -> Unit,
    onMonthClick: (Int, Int) -> Unit
) {
    // The header sits above the chips in one full-width column, so expanding a year pushes later
    // content down.
    Column(modifier = Modifier.fillMaxWidth()) {
        // SpaceBetween puts the year label at the start and the arrow glyph at the end.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = { onYearClick(year) })
                .padding(horizontal = 12.dp, vertical = 10.dp),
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
        // A collapsed year emits no FlowRow at all, so no chips are composed or laid out.
        if (isExpanded) {
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Chips follow the order of months, with no sorting or duplicate removal; for
                // months [3, 12] the chips read 3月 then 12月.
                for (month in months) {
                    // Each chip's lambda captures this iteration's month together with year, so a
                    // click reports the exact pair that chip shows.
                    TimeTagChip("${month}月") { onMonthClick(year, month) }
                }
            }
        }
    }
}
