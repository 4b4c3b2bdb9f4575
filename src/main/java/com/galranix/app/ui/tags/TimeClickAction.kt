package com.galranix.app.ui.tags

import com.galranix.app.ui.tags.viewmodel.TagsViewModel

/** Click action for a time label — searches photos by that time. */
internal class TimeClickAction(
    private val viewModel: TagsViewModel
) : (String) -> Unit {

    override fun invoke(time: String) {
        // The label is appended unescaped after the "time:" prefix.
        viewModel.executeSearch("time:$time")
    }
}
