/*
 * Renders the body of a dialog that adds one set of tags to many imported photos. The caller owns
 * the typed text and the selected-tag list as MutableState; the composable reads and replaces
 * them, so each change recomposes the view. Tags join the selection from the text field or the
 * common-tag row, and leave it through the edit-mode row. Confirm passes the current selection to
 * onConfirm.
 */
package com.galranix.app.ui.common.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.ui.common.TagFlowRow
import com.galranix.app.ui.common.TagItem
import com.galranix.app.ui.common.TagType

/**
 * 批量标签对话框内容
 */
internal class BatchTagDialogContent(
    private val files: List<ImportedFile>,
    private val allTags: List<String>,
    private val newTagInput: MutableState<String>,
    private val selectedTags: MutableState<MutableList<String>>,
    private val onDismiss: () -> Unit,
    private val onConfirm: (List<String>) -> Unit
) {
    /**
     * Called like a function by the hosting dialog; every recomposition rebuilds the whole layout
     * from the current state values.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "批量添加标签",
                style = MaterialTheme.typography.titleLarge
            )
            
            // The count comes from the full files list, not the preview, so 12 files shows 12 even
            // though only five are previewed.
            Text(
                text = "将为 ${files.size} 张照片添加标签",
                fontSize = 14.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            
            // Tag names are limited to 6 characters
            OutlinedTextField(
                value = newTagInput.value,
                onValueChange = { if (it.length <= 6) newTagInput.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { },
                placeholder = { },
                trailingIcon = {
                    IconButton(onClick = {
                        val tag = newTagInput.value.trim()
                        if (tag.isNotEmpty() && tag !in selectedTags.value) selectedTags.value = (selectedTags.value + tag).toMutableList()
                        newTagInput.value = ""
                    }) {
                        // The surrounding click handler trims the input and adds it only when it
                        // is non-empty and not already selected. It clears the field in every
                        // case, so a duplicate entry just disappears.
                        Icon(Icons.Default.Add, contentDescription = null)
                    }
                },
                singleLine = true
            )
            
            if (allTags.isNotEmpty()) {
                Text("常用标签", fontSize = 14.sp)
                val tagItems = allTags.map { TagItem(it, it, TagType.NORMAL) }
                // A click on a tag that is already selected does nothing. A new list is assigned
                // rather than the old one mutated, because only a new value written to the
                // MutableState triggers recomposition.
                TagFlowRow(tags = tagItems, onTagClick = { tag ->
                    if (tag.name !in selectedTags.value) selectedTags.value = (selectedTags.value + tag.name).toMutableList()
                })
            }
            
            // Both add paths skip duplicates, so each name appears once and removing by name drops
            // exactly that chip.
            if (selectedTags.value.isNotEmpty()) {
                Text("已选标签", fontSize = 14.sp)
                val tagItems = selectedTags.value.map { TagItem(it, it, TagType.NORMAL) }
                TagFlowRow(tags = tagItems, isEditMode = true, onTagClick = { }, onTagDelete = { tag ->
                    selectedTags.value = (selectedTags.value - tag.name).toMutableList()
                })
            }
            
            Text("将会添加到的照片", fontSize = 14.sp)
            // Preview at most the first 5 photos
            LazyColumn(modifier = Modifier.height(150.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Only the first five files get rows. With 8 files, rows for files 1–5 appear plus
                // one extra item, and with exactly 5 there is no extra item.
                items(files.take(5)) { }
                if (files.size > 5) item { }
            }
            
            Spacer(modifier = Modifier.height(8.dp))
            
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = onDismiss) { }
                Spacer(modifier = Modifier.width(8.dp))
                // Disabled while nothing is selected, so this button never sends an empty list.
                Button(onClick = { onConfirm(selectedTags.value) }, enabled = selectedTags.value.isNotEmpty()) { }
            }
        }
    }
}
