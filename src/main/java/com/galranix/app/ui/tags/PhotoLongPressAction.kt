package com.galranix.app.ui.tags

import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.ui.common.state.SelectionState

/** Long-press action for a photo — enters selection mode and activates the given photo. */
internal class PhotoLongPressAction(
    private val selectionState: SelectionState<ImportedFile>,
    private val photo: ImportedFile
) : () -> Unit {

    override fun invoke() {
        // Activation is keyed by hash, the same key PhotoClickAction toggles by.
        selectionState.activate(photo.hash)
    }
}
