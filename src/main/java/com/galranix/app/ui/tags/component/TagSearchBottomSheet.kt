/*
 * Shows a bottom sheet where the user searches either by tag text or by a year and month, and two
 * capsule buttons switch between the panes. The selected pane, the tag input and the expanded year
 * are remembered at the top of the function, so they outlive the when block that swaps pane
 * content. In the tag pane, tapping a chip appends its name to a comma-separated input, and the
 * search button hands that raw text to onTagSearch. In the time pane, year-month strings are
 * grouped by year, and tapping a month calls onTimeSearch. Both search paths call their search
 * callback first and onDismiss second.
 */
package com.galranix.app.ui.tags.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galranix.app.data.model.TagWithCount
import com.galranix.app.ui.common.BottomSheetDialog
import com.galranix.app.ui.common.DisplayMode
import com.galranix.app.ui.common.TagFlowRow
import com.galranix.app.ui.common.TagItem
import com.galranix.app.ui.common.TagType
import com.galranix.app.utils.DebugLogger

/**
 * 标签和时间检索底部抽屉
 * 包含两个标签页：标签和时间
 * @param allTags 所有标签列表
 * @param allYearMonthTags 所有年月标签列表
 * @param onTagSearch 标签检索回调
 * @param onTimeSearch 时间检索回调
 * @param onDismiss 关闭回调
 */
@Composable
fun TagSearchBottomSheet(
    allTags: List<TagWithCount>,
    allYearMonthTags: List<String>,
    onTagSearch: (String) -> Unit,
    onTimeSearch: (year: Int, month: Int) -> Unit,
    onDismiss: () -> Unit
) {
    // Starts on the tag pane each time the sheet enters composition; the when block further down
    // picks the pane content from this single value, so exactly one pane is shown.
    val selectedTab = remember { mutableStateOf(SearchTab.TAG) }
    // Held as a TextFieldValue rather than a String so chip taps can also set the cursor position;
    // because it sits outside the when block, text typed in the tag pane is still there after
    // visiting the time pane.
    val inputText = remember { mutableStateOf(TextFieldValue("")) }
    val isFocused = remember { mutableStateOf(false) }
    // Holds the one expanded year, or null when all years are collapsed; tapping a year toggles
    // it, so from null a tap on 2025 gives 2025, a second tap on 2025 gives null, and a tap on
    // 2024 while 2025 is open gives 2024, keeping at most one year open.
    val expandedYear = remember { mutableStateOf<Int?>(null) }
    
    // 将所有标签转换为 TagItem（包括无标签选项）
    val allTagItems = remember(allTags) {
        // A synthetic entry with id 0 is placed first so the untagged option always leads the chip
        // list, and the whole list is rebuilt only when allTags changes. Any tag whose name equals
        // this label, including one coming from allTags, gets TagType.UNTAGGED. The name is passed
        // as both of TagItem's first two arguments.
        val untaggedTag = TagWithCount(0L, "无标签", 1, System.currentTimeMillis())
        (listOf(untaggedTag) + allTags).map { tag ->
            TagItem(
                tag.name,
                tag.name,
                if (tag.name == "无标签") TagType.UNTAGGED else TagType.NORMAL
            )
        }
    }
    
    // The same onDismiss is given to the dialog, to the close button below, and to both search
    // actions, so the caller receives one callback however the sheet is closed.
    BottomSheetDialog(
        onDismiss = onDismiss,
        heightPercentage = 0.8f // 底部抽屉占据可见高度的80%
    ) {
        // 标题区域 - 关闭按钮右对齐
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(36.dp)
                .padding(end = 8.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top // 顶部对齐
        ) {
            // 关闭按钮
            IconButton(onClick = onDismiss, modifier = Modifier.size(32.dp)) {
                // The 32dp button sits in a 36dp-high row that is end-aligned and top-aligned with
                // 8dp end padding, which keeps the icon in the top-right corner of the sheet.
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "关闭",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        
        // 胶囊切换按钮 - 均匀分配
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .height(36.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top // 顶部对齐
        ) {
            // 标签胶囊按钮
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickable { selectedTab.value = SearchTab.TAG },
                shape = RoundedCornerShape(8.dp),
                color = if (selectedTab.value == SearchTab.TAG) {
                    // The selected capsule pairs primary with onPrimary text and the other pairs
                    // surfaceVariant with onSurfaceVariant; since selectedTab holds a single
                    // value, exactly one capsule is highlighted at a time.
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.surfaceVariant
                }
            ) {
                Box(
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "标签",
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (selectedTab.value == SearchTab.TAG) {
                            MaterialTheme.colorScheme.onPrimary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        }
                    )
                }
            }
            
            // 时间胶囊按钮
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickable { selectedTab.value = SearchTab.TIME },
                shape = RoundedCornerShape(8.dp),
                color = if (selectedTab.value == SearchTab.TIME) {
                    // This mirrors the tag capsule. Tapping either capsule only changes
                    // selectedTab and never clears the input text or the expanded year.
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.surfaceVariant
                }
            ) {
                Box(
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "时间",
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (selectedTab.value == SearchTab.TIME) {
                            MaterialTheme.colorScheme.onPrimary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        }
                    )
                }
            }
        }
        
        // 内容区域 - 紧凑布局
        Spacer(modifier = Modifier.height(12.dp))
        
        // 根据选中的标签页显示不同内容
        when (selectedTab.value) {
            SearchTab.TAG -> {
                // 标签搜索框
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // 文本输入框，右侧留出清空按钮的位置
                    BasicTextField(
                        value = inputText.value,
                        onValueChange = { inputText.value = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(40.dp)
                            .background(
                                color = MaterialTheme.colorScheme.surfaceVariant,
                                shape = RoundedCornerShape(8.dp)
                            )
                            .padding(start = 12.dp, end = 36.dp),
                        textStyle = MaterialTheme.typography.bodyMedium.copy(
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 14.sp
                        ),
                        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                        decorationBox = { innerTextField ->
                            if (inputText.value.text.isEmpty() && !isFocused.value) {
                                // The placeholder is drawn before innerTextField inside the same
                                // decoration box, so the cursor and typed text are drawn over it;
                                // it is no longer composed once the text is non-empty.
                                Text(
                                    text = "请输入标签",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                            innerTextField()
                        }
                    )
                    
                    // 清空按钮
                    if (inputText.value.text.isNotEmpty()) {
                        // Composed only while there is text. It is aligned to the end of the Box,
                        // over the field's 36dp end padding, so it does not cover typed
                        // characters. Clearing replaces the value with an empty one, which also
                        // resets the selection to the start.
                        IconButton(
                            onClick = { inputText.value = TextFieldValue("") },
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .size(32.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = "清空",
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
                
                // 检索按钮
                Button(
                    onClick = {
                        DebugLogger.log("TagSearchBottomSheet", "标签检索: ${inputText.value.text}")
                        onTagSearch(inputText.value.text)
                        onDismiss()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .height(36.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary
                    )
                ) {
                    // The button sends the text exactly as it stands to onTagSearch, including an
                    // empty string or a trailing comma, and only then calls onDismiss; nothing is
                    // trimmed or split here.
                    Text(
                        text = "检索",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                
                // 分隔线
                HorizontalDivider()
                
                // 使用 TagFlowRow 展示所有标签的 Flex 布局
                TagFlowRow(
                    tags = allTagItems,
                    displayMode = DisplayMode.MULTI_LINE,
                    onTagClick = { tagItem ->
                        // 点击标签时，将标签添加到搜索框
                        val currentText = inputText.value.text
                        val newText = if (currentText.isEmpty()) {
                            // Chip taps build a comma-separated list: an empty input plus chip A
                            // gives "A", and then chip B gives "A,B". Duplicates are not checked,
                            // so tapping A again gives "A,B,A". TextRange(newText.length) puts the
                            // cursor after the last character, so typing continues at the end.
                            tagItem.name
                        } else {
                            "$currentText,${tagItem.name}"
                        }
                        inputText.value = TextFieldValue(newText, TextRange(newText.length))
                        DebugLogger.log("TagSearchBottomSheet", "添加标签: ${tagItem.name}")
                    },
                    modifier = Modifier.padding(horizontal = 16.dp)
                )
            }
            
            // groupedTimeTags is remembered inside this branch, so it leaves composition while the
            // tag pane is shown and is recomputed on return; expandedYear is held above and
            // survives the switch. A month tap calls onTimeSearch with both numbers before
            // onDismiss.
            SearchTab.TIME -> {
                // 按年份分组时间标签
                val groupedTimeTags = remember(allYearMonthTags) {
                    // Every entry needs at least four characters, or substring throws. Example:
                    // ["2025年11月", "2024年12月", "2025年3月"] groups into "2025" -> ["11", "3"] and
                    // "2024" -> ["12"]. The years are sorted descending as strings, which matches
                    // numeric order for four-digit years.
                    allYearMonthTags.groupBy { 
                        // 提取年份部分
                        it.substring(0, 4) // 例如从 "2025年11月" 中提取 "2025"
                    }.toList().sortedByDescending { it.first } // 按年份降序排序
                        .map { (year, months) ->
                            // 提取月份部分
                            val monthList = months.map { 
                                // 从 "2025年11月" 中提取 "11"
                                it.substringAfter("年").substringBefore("月")
                            }
                            // Each pair holds a year string and its month strings, and the months
                            // keep their first-seen order from allYearMonthTags without being
                            // sorted. Below, the year string is the LazyColumn key, and it is
                            // unique because groupBy yields one pair per year. Years and months
                            // are parsed with toIntOrNull and fall back to 0 for text that is not
                            // a number, so "2025" becomes 2025 and "11" becomes 11.
                            Pair(year, monthList)
                        }
                }
                
                // 展示年月列表
                LazyColumn(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // 展示所有年份
                    items(
                        items = groupedTimeTags,
                        key = { it.first } // 使用年份作为key
                    ) { (year, months) ->
                        YearItem(
                            year = year.toIntOrNull() ?: 0,
                            months = months.map { it.toIntOrNull() ?: 0 }, // 将月份字符串转换为整数
                            isExpanded = expandedYear.value == year.toIntOrNull(), // 判断是否展开
                            onYearClick = { clickedYear ->
                                // 点击年份时，切换展开/收起状态
                                expandedYear.value = if (expandedYear.value == clickedYear) {
                                    null // 收起
                                } else {
                                    clickedYear // 展开
                                }
                                // 记录日志
                                DebugLogger.log("TagSearchBottomSheet", "点击年份: $clickedYear, 展开状态: ${expandedYear.value == clickedYear}")
                            },
                            onMonthClick = { clickedYear, clickedMonth ->
                                // 点击月份时，选择时间并执行检索
                                DebugLogger.log("TagSearchBottomSheet", "选择时间: $clickedYear 年 $clickedMonth 月")
                                onTimeSearch(clickedYear, clickedMonth)
                                onDismiss()
                            }
                        )
                    }
                }
            }
        }
    }
}
