/*
 * Shows a modal dialog for choosing a set of string tags and reports the choice through callbacks.
 * The selection starts from currentTags and lives in local Compose state. Tags join it by typing a
 * new name of up to six characters or by tapping an entry from allTags, and leave it through the
 * delete action in the selected-tags row. Nothing is reported until the user confirms, which
 * passes the whole list to onConfirm; cancelling or dismissing calls onDismiss and drops the
 * edits.
 */
package com.galranix.app.ui.common.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.galranix.app.ui.common.TagFlowRow
import com.galranix.app.ui.common.TagItem
import com.galranix.app.ui.common.TagType

/**
 * 添加标签对话框
 */
@Composable
fun AddTagDialog(
    currentTags: List<String>,
    allTags: List<String>,
    onDismiss: () -> Unit,
    onConfirm: (List<String>) -> Unit
) {
    // Seeded once from currentTags. Because remember has no key, a different currentTags passed
    // while the dialog stays composed is not picked up. Every change below assigns a fresh list
    // instead of mutating this one, because the state only triggers recomposition on assignment.
    var selectedTags by remember { mutableStateOf(currentTags.toMutableList()) }
    var newTagInput by remember { mutableStateOf("") }
    
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(16.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    text = "添加标签",
                    style = MaterialTheme.typography.titleLarge
                )
                
                // 新建标签输入框
                OutlinedTextField(
                    value = newTagInput,
                    onValueChange = {
                        if (it.length <= 6) {  // 最多6个字
                            // An edit that would exceed six characters is dropped whole. For
                            // example, pasting an eight-character string leaves the previous text
                            // unchanged rather than cutting it down.
                            newTagInput = it
                        }
                    },
                    label = { Text("创建新标签") },
                    placeholder = { Text("输入标签名称（最多6字）") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    trailingIcon = {
                        IconButton(
                            onClick = {
                                if (newTagInput.isNotBlank() && !selectedTags.contains(newTagInput)) {
                                    // A name that is already selected is ignored and stays in the
                                    // field, so this button never adds a duplicate.
                                    selectedTags = (selectedTags + newTagInput).toMutableList()
                                    // Clearing the field also disables the add button until new
                                    // text is typed.
                                    newTagInput = ""
                                }
                            },
                            enabled = newTagInput.isNotBlank()
                        ) {
                            Icon(Icons.Default.Add, contentDescription = "添加")
                        }
                    }
                )
                
                // 已有标签库
                if (allTags.isNotEmpty()) {
                    Text(
                        text = "常用标签",
                        fontSize = 14.sp
                    )
                    
                    // Each tag string serves as both id and name of its item.
                    val allTagItems = allTags.map { TagItem(id = it, name = it, type = TagType.NORMAL) }
                    // Tapping here only adds a tag. Tapping one that is already selected does
                    // nothing; removal happens only in the selected row below.
                    TagFlowRow(
                        tags = allTagItems,
                        onTagClick = { tag ->
                            if (!selectedTags.contains(tag.name)) {
                                selectedTags = (selectedTags + tag.name).toMutableList()
                            }
                        }
                    )
                }
                
                // 已选标签
                if (selectedTags.isNotEmpty()) {
                    Text(
                        text = "已选标签",
                        fontSize = 14.sp
                    )
                    
                    val selectedTagItems = selectedTags.map { TagItem(id = it, name = it, type = TagType.NORMAL) }
                    // List minus removes only the first matching entry.
                    TagFlowRow(
                        tags = selectedTagItems,
                        isEditMode = true,
                        onTagClick = {},
                        onTagDelete = { tag ->
                            selectedTags = (selectedTags - tag.name).toMutableList()
                        }
                    )
                }
                
                Spacer(modifier = Modifier.height(8.dp))
                
                // 底部按钮
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Cancelling leaves the caller's tags untouched, since selectedTags holds a
                    // copy made by toMutableList.
                    TextButton(onClick = onDismiss) {
                        Text("取消")
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    // Disabled while the selection is empty, so this dialog never calls onConfirm
                    // with an empty list.
                    Button(
                        onClick = { onConfirm(selectedTags) },
                        enabled = selectedTags.isNotEmpty()
                    ) {
                        Text("确定")
                    }
                }
            }
        }
    }
}
