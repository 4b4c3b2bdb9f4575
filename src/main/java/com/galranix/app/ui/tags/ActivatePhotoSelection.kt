package com.galranix.app.ui.tags

import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.ui.common.state.SelectionState

/**
 * 激活照片选择模式
 */
internal class ActivatePhotoSelection(
    private val selectionState: SelectionState<ImportedFile>,
    private val photo: ImportedFile
) : () -> Unit {
    override fun invoke() {
        // Passes this photo's hash, so selection stays keyed by hash.
        selectionState.activate(photo.hash)
    }
}
