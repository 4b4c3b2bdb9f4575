package com.galranix.app.ui.tags

import com.galranix.app.ui.common.TagType
import com.galranix.app.ui.tags.viewmodel.TagsViewModel

/** Click action for a tag — searches for the tag, or for untagged photos. */
internal class TagClickAction(
    private val viewModel: TagsViewModel
) : (String, TagType) -> Unit {

    override fun invoke(tagName: String, tagType: TagType) {
        // UNTAGGED ignores tagName. Any other type with name "cat" becomes the query "tag:cat".
        val query = when (tagType) {
            TagType.UNTAGGED -> "untagged"
            else -> "tag:$tagName"
        }
        viewModel.executeSearch(query)
    }
}
