package com.galranix.app.ui.tags

import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.ui.common.state.SelectionState

/**
 * 切换照片选中状态（在搜索结果中）
 */
internal class TogglePhotoSelectionInResults(
    private val selectionState: SelectionState<ImportedFile>,
    private val photo: ImportedFile
) : () -> Unit {
    override fun invoke() {
        // Toggles by hash, so a result stays in step with the same photo elsewhere.
        selectionState.toggle(photo.hash)
    }
}
