package com.galranix.app.ui.tags

import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.ui.common.state.SelectionState

/**
 * 切换照片选中状态
 */
internal class TogglePhotoSelectionInList(
    private val selectionState: SelectionState<ImportedFile>,
    private val photo: ImportedFile
) : () -> Unit {
    override fun invoke() {
        // Uses the hash as the key, the same as the other toggle handlers.
        selectionState.toggle(photo.hash)
    }
}
