/*
 * Shows an import summary taken from intent extras: onCreate reads a serialized result under
 * import_result and a tag string under preset_tags, then renders a static screen with four result
 * rows, an optional tag line and a back button. Both the top bar and the button finish the
 * activity.
 */
package com.galranix.app.ui.common

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galranix.app.ui.theme.GalranixTheme

/**
 * 导入结果页：显示成功、重复、失败数量，获得的积分和预设标签
 */
class ImportResultActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or unreadable extra shows all-zero counts.
        @Suppress("DEPRECATION")
        val result = intent.getSerializableExtra("import_result") as? SimplifiedImportResult
            ?: SimplifiedImportResult(0, 0, 0, 0)
        // Missing tags become an empty string, which hides the tag line.
        val presetTags = intent.getStringExtra("preset_tags") ?: ""

        setContent {
            GalranixTheme {
                ImportResultScreen(result = result, presetTags = presetTags, onBack = { finish() })
            }
        }
    }
}

/**
 * Stateless; everything shown comes from the two arguments.
 */
@Composable
private fun ImportResultScreen(
    result: SimplifiedImportResult,
    presetTags: String,
    onBack: () -> Unit
) {
    Column(modifier = Modifier.fillMaxSize()) {
        QinTopBar(title = "导入结果", onNavigationClick = onBack)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    ResultRow("导入成功", "${result.successCount} 个")
                    ResultRow("重复跳过", "${result.duplicateCount} 个")
                    // Only the failure count is tinted with the error colour, even when it is
                    // zero.
                    ResultRow("导入失败", "${result.failedCount} 个", MaterialTheme.colorScheme.error)
                    ResultRow("获得积分", "${result.totalPoints}")
                }
            }
            // Blank strings, spaces only included, hide the line; the text is shown as passed,
            // without splitting.
            if (presetTags.isNotBlank()) {
                Text("已添加标签：$presetTags", fontSize = 14.sp)
            }
            Button(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("返回") }
        }
    }
}

/**
 * valueColor defaults to Unspecified, so the value takes the surrounding text colour.
 */
@Composable
private fun ResultRow(label: String, value: String, valueColor: Color = Color.Unspecified) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, fontSize = 14.sp)
        Text(value, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = valueColor)
    }
}
