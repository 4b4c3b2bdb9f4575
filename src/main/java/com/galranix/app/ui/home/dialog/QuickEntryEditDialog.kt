/*
 * Shows a modal dialog for creating or editing a quick-entry card and returns the result only
 * through its callbacks. Local state is seeded from the given entity, or from blanks when it is
 * null. The user edits a name, a comma-separated tag string and one preset color, and on confirm a
 * new QuickEntryEntity is built and passed to onConfirm. For a default entry the inputs are
 * replaced by a read-only notice and the confirm button is disabled, so only onDismiss can close
 * it.
 */
package com.galranix.app.ui.home.dialog

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.galranix.app.data.entity.QuickEntryEntity
import com.galranix.app.utils.DebugLogger

/**
 * Each hex string is parsed by android.graphics.Color.parseColor when its swatch is drawn, so
 * every value must be in a format parseColor accepts or composition throws
 * IllegalArgumentException; the first value equals the fallback color below, so a new entry starts
 * with that swatch outlined.
 */
val PRESET_COLORS = listOf(
    "#2196F3",
    "#FF6B6B",
    "#FF9F43",
    "#F9CA24",
    "#4ECDC4",
    "#A55EEA",
    "#95A5A6"
)

/**
 * A null entry means a new card: the fields start empty and the saved position falls back to 0.
 */
@Composable
fun QuickEntryEditDialog(
    entry: QuickEntryEntity?,
    onConfirm: (QuickEntryEntity) -> Unit,
    onDismiss: () -> Unit
) {
    // remember has no key here, so these values are seeded once while the dialog stays in
    // composition; passing a different entry without leaving composition keeps the old field
    // values.
    var name by remember { mutableStateOf(entry?.name ?: "") }
    var pendingTags by remember { mutableStateOf(entry?.pendingTags ?: "") }
    var color by remember { mutableStateOf(entry?.color ?: "#2196F3") }
    
    // A null entry counts as not default, so new cards are always editable.
    val isDefault = entry?.isDefault == true
    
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
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Text(
                    text = if (isDefault) "随手拍" else "编辑快捷入口",
                    style = MaterialTheme.typography.titleLarge
                )
                
                if (!isDefault) {
                    // Input is rejected, not truncated, once it passes 12 characters: pasting 15
                    // characters leaves the previous name unchanged. Length counts UTF-16 chars.
                    OutlinedTextField(
                        value = name,
                        onValueChange = { if (it.length <= 12) name = it },
                        label = { Text("名称 (最多12字) *") },
                        placeholder = { Text("例如：工作") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true
                    )
                    
                    // The 50-character cap covers the raw text, commas and spaces included. The
                    // six-tag limit is not enforced while typing: the supporting text only counts
                    // tags, and extras are dropped at save. For example, "a, ,b," splits into "a",
                    // " ", "b" and "", and after blanks are filtered the count is 2.
                    OutlinedTextField(
                        value = pendingTags,
                        onValueChange = { if (it.length <= 50) pendingTags = it },
                        label = { Text("关联标签 (最多6个，逗号分隔)") },
                        placeholder = { Text("例如：发票,报销") },
                        modifier = Modifier.fillMaxWidth(),
                        supportingText = {
                            val count = pendingTags.split(",").filter { it.trim().isNotEmpty() }.size
                            Text("当前 $count 个标签，最多6个", fontSize = 11.sp)
                        },
                        singleLine = true
                    )
                    
                    Text(
                        text = "卡片颜色",
                        fontSize = 14.sp
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The selected swatch is found by plain string equality. A stored color
                        // that is missing from the list, or written in different letter case,
                        // outlines no swatch, yet it is still saved unchanged unless a swatch is
                        // tapped.
                        PRESET_COLORS.forEach { colorHex ->
                            Surface(
                                modifier = Modifier
                                    .size(36.dp)
                                    .clickable { color = colorHex },
                                shape = RoundedCornerShape(18.dp),
                                color = Color(android.graphics.Color.parseColor(colorHex)),
                                border = if (color == colorHex) {
                                    BorderStroke(3.dp, MaterialTheme.colorScheme.primary)
                                } else null
                            ) {}
                        }
                    }
                    
                    Text(
                        text = "⚠️ 准标签入库后将成为真实标签",
                        color = MaterialTheme.colorScheme.error.copy(alpha = 0.7f),
                        fontSize = 12.sp
                    )
                } else {
                    Text(
                        text = "随手拍是默认入口，不可编辑",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        fontSize = 14.sp
                    )
                }
                
                // This adds to the 16dp gap that spacedBy already puts between column children.
                Spacer(modifier = Modifier.height(8.dp))
                
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Cancel builds no entity, so the caller's state is left untouched.
                    TextButton(onClick = onDismiss) {
                        Text("取消")
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    if (!isDefault) {
                        // Either field being non-blank is enough, so a card with a blank name but
                        // some tags can be saved.
                        val canConfirm = name.isNotBlank() || pendingTags.isNotBlank()
                        // Tags are normalised before saving: " a, b,,c " becomes "a,b,c". With
                        // eight tags only the first six, in typed order, are kept. Duplicates are
                        // not removed, and the name is passed untrimmed. The new entity always has
                        // isDefault false, and the log lines run before onConfirm.
                        Button(
                            onClick = {
                                // Keep at most six trimmed, non-empty tags
                                val finalTags = pendingTags
                                    .split(",")
                                    .map { it.trim() }
                                    .filter { it.isNotEmpty() }
                                    .take(6)
                                    .joinToString(",")
                                
                                DebugLogger.log("QuickEntryEditDialog", "========== 保存快捷入口 ==========")
                                DebugLogger.log("QuickEntryEditDialog", "position: ${entry?.position}")
                                DebugLogger.log("QuickEntryEditDialog", "name: $name")
                                DebugLogger.log("QuickEntryEditDialog", "pendingTags: $finalTags")
                                DebugLogger.log("QuickEntryEditDialog", "color: $color")
                                
                                val newEntry = QuickEntryEntity(
                                    position = entry?.position ?: 0,
                                    name = name,
                                    pendingTags = finalTags,
                                    color = color,
                                    isDefault = false
                                )
                                DebugLogger.log("QuickEntryEditDialog", "调用 onConfirm")
                                onConfirm(newEntry)
                            },
                            enabled = canConfirm
                        ) {
                            Text("确定")
                        }
                    } else {
                        // A disabled button keeps the same layout as for editable cards; its
                        // onClick cannot fire while enabled is false.
                        Button(onClick = onDismiss, enabled = false) {
                            Text("确定")
                        }
                    }
                }
            }
        }
    }
}
