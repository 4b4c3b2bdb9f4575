package com.galranix.app.ui.tags

import com.galranix.app.ui.tags.viewmodel.TagsViewModel

/** Click action for a year/month section — searches photos from that month. */
internal class YearMonthClickAction(
    private val viewModel: TagsViewModel
) : (String) -> Unit {

    override fun invoke(yearMonth: String) {
        // The value is appended unescaped after the "year_month:" prefix.
        viewModel.executeSearch("year_month:$yearMonth")
    }
}
