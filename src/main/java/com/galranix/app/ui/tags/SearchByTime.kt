package com.galranix.app.ui.tags

import com.galranix.app.ui.tags.viewmodel.TagsViewModel

internal class SearchByTime(
    private val viewModel: TagsViewModel
) : (String) -> Unit {
    override fun invoke(time: String) {
        // A time string t becomes the query "time:t", passed on unchecked.
        viewModel.executeSearch("time:$time")
    }
}
