package com.galranix.app.ui.tags

import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.ui.common.state.SelectionState

/**
 * 切换照片选中状态
 */
internal class TogglePhotoSelectionInSection(
    private val selectionState: SelectionState<ImportedFile>,
    private val photo: ImportedFile
) : () -> Unit {
    override fun invoke() {
        // Toggles by hash, so this section's copy matches selections made elsewhere.
        selectionState.toggle(photo.hash)
    }
}
