/*
 * Bottom sheet for choosing tags: typed text is split into names and added to a local selection,
 * chips list selected and existing tags for toggling, and confirm hands the selection to the
 * caller as a list. The sheet never closes itself; it goes away only through onDismiss or the
 * caller reacting to onConfirm.
 */
package com.galranix.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galranix.app.data.model.TagWithCount

/**
 * 选择已有标签或输入新标签（空格或逗号分隔），确定后返回标签名，由调用方关闭
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AddTagBottomSheet(
    allTags: List<TagWithCount>,
    onConfirm: (List<String>) -> Unit,
    onDismiss: () -> Unit
) {
    // Selection lives only in this composition and starts empty each time the sheet is shown.
    val selected = remember { mutableStateListOf<String>() }
    var input by remember { mutableStateOf("") }

    BottomSheetDialog(onDismiss = onDismiss, heightPercentage = 0.7f) {
        Text(text = "添加标签", fontSize = 18.sp, fontWeight = FontWeight.Medium)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                placeholder = { Text("输入新标签") },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            // Splits on space, ASCII comma and full-width comma, trims, and drops blanks and names
            // already selected; "cat, dog" adds cat and dog, then the field is cleared.
            TextButton(onClick = {
                input.split(' ', ',', '，').map { it.trim() }.filter { it.isNotEmpty() && it !in selected }
                    .forEach { selected.add(it) }
                input = ""
            }) { Text("添加") }
        }
        // Selected names come first, then existing tags in their given order; distinct gives a
        // typed name that matches an existing tag a single chip.
        val names = (selected + allTags.map { it.name }).distinct()
        FlowRow(
            modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Counts come from allTags, so typed names not found there show without a count.
            names.forEach { name ->
                val count = allTags.firstOrNull { it.name == name }?.fileCount
                TagChip(
                    text = if (count != null) "$name ($count)" else name,
                    isSelected = name in selected,
                    onClick = { if (name in selected) selected.remove(name) else selected.add(name) }
                )
            }
        }
        // Disabled while nothing is selected; three chosen tags label the button 确定（3）.
        Button(
            onClick = { onConfirm(selected.toList()) },
            enabled = selected.isNotEmpty(),
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (selected.isEmpty()) "确定" else "确定（${selected.size}）") }
    }
}
