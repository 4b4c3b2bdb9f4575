package com.galranix.app.ui.tags

import com.galranix.app.ui.common.TagType
import com.galranix.app.ui.tags.viewmodel.TagsViewModel

/**
 * 根据标签类型执行搜索
 */
internal class SearchByTagType(
    private val viewModel: TagsViewModel
) : (String, TagType) -> Unit {
    override fun invoke(tagName: String, tagType: TagType) {
        /**
         * 根据标签类型执行搜索
         * @param tagName 标签名称
         * @param tagType 标签类型枚举
         */
        val searchQuery = when (tagType) {
            // UNTAGGED ignores tagName and sends the fixed query "untagged"; any other type with
            // name cat sends "tag:cat".
            TagType.UNTAGGED -> {
                // 处理未标记照片的特殊情况
                "untagged"
            }
            else -> {
                // 为其他所有标签类型生成标签查询字符串
                "tag:${tagName}"
            }
        }

        // 执行构建好的搜索查询
        viewModel.executeSearch(searchQuery)
    }
}
