package com.galranix.app.ui.tags

import com.galranix.app.ui.tags.viewmodel.TagsViewModel

/** Click action for a tag section's name — searches photos with that tag. */
internal class TagNameClickAction(
    private val viewModel: TagsViewModel
) : (String) -> Unit {

    /**
     * Same "tag:" query as TagClickAction, without the untagged case.
     */
    override fun invoke(tagName: String) {
        viewModel.executeSearch("tag:$tagName")
    }
}
