package com.galranix.app.ui.tags

import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.ui.common.state.SelectionState

/**
 * 激活照片选择模式（在搜索结果中）
 */
internal class ActivatePhotoSelectionInResults(
    private val selectionState: SelectionState<ImportedFile>,
    private val photo: ImportedFile
) : () -> Unit {
    override fun invoke() {
        // Results enter selection mode through the same hash key as other views.
        selectionState.activate(photo.hash)
    }
}
