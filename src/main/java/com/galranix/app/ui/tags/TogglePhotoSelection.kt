package com.galranix.app.ui.tags

import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.ui.common.state.SelectionState

/**
 * 切换照片选中状态
 */
internal class TogglePhotoSelection(
    private val selectionState: SelectionState<ImportedFile>,
    private val photo: ImportedFile
) : () -> Unit {
    override fun invoke() {
        // Selection is keyed by hash, so photos sharing a hash toggle together.
        selectionState.toggle(photo.hash)
    }
}
