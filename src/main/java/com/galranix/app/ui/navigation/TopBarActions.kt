package com.galranix.app.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.galranix.app.ui.tags.viewmodel.DisplayMode
import com.galranix.app.ui.tags.viewmodel.TagsViewModel

/**
 * 首页顶栏操作：搜索（切到回忆页并打开搜索）、设置
 */
@Composable
fun HomeActions(
    navController: NavHostController,
    shouldShowSearchSheet: MutableState<Boolean>
) {
    IconButton(onClick = {
        navController.navigate(BottomNavItem.Memories.route)
        shouldShowSearchSheet.value = true
    }) {
        Icon(imageVector = Icons.Default.Search, contentDescription = "搜索")
    }
    IconButton(onClick = { navController.navigate("settings") }) {
        Icon(imageVector = Icons.Default.Settings, contentDescription = "设置")
    }
}

/**
 * 回忆页顶栏标题，与 QinTopBar 的标题样式一致
 */
@Composable
fun MemoriesTitle() {
    Text(
        text = BottomNavItem.Memories.title,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        color = Color.Black
    )
}

/**
 * 回忆页顶栏菜单：切换数据源（全部 / 按标签 / 按时间）和展示方式
 *
 * @param expanded 菜单是否展开
 * @param onExpandedChange 展开状态变化
 * @param tagsViewModel 与回忆页内容共用的 TagsViewModel
 */
@Composable
fun MemoriesActions(
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    tagsViewModel: TagsViewModel
) {
    val uiState by tagsViewModel.uiState.collectAsState()

    IconButton(onClick = { onExpandedChange(true) }) {
        Icon(imageVector = Icons.Default.MoreVert, contentDescription = "更多")
    }
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = { onExpandedChange(false) }
    ) {
        DropdownMenuItem(
            text = { Text("所有照片") },
            onClick = {
                onExpandedChange(false)
                tagsViewModel.loadAllPhotos()
            }
        )
        DropdownMenuItem(
            text = { Text("按标签分组") },
            onClick = {
                onExpandedChange(false)
                tagsViewModel.loadTagGroupedPhotos()
            }
        )
        DropdownMenuItem(
            text = { Text("按时间分组") },
            onClick = {
                onExpandedChange(false)
                tagsViewModel.loadTimeGroupedPhotos()
            }
        )
        DropdownMenuItem(
            text = { Text(if (uiState.displayMode == DisplayMode.GRID) "列表模式" else "网格模式") },
            onClick = {
                onExpandedChange(false)
                tagsViewModel.toggleDisplayMode()
            }
        )
    }
}
