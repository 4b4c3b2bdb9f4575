package com.galranix.app.ui.tags

import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.ui.common.state.SelectionState

/**
 * 激活照片选择模式
 */
internal class ActivatePhotoSelectionInSection(
    private val selectionState: SelectionState<ImportedFile>,
    private val photo: ImportedFile
) : () -> Unit {
    override fun invoke() {
        // Same hash-based entry into selection mode as the list and result handlers.
        selectionState.activate(photo.hash)
    }
}
