package com.galranix.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.galranix.app.data.repository.TagRepository
import com.galranix.app.ui.home.HomeScreenContent

/**
 * 首页标签页内容组件。
 *
 * Search is started from the home tab but shown elsewhere, through the shared
 * shouldShowSearchSheet state.
 *
 * @param navController 导航控制器
 * @param tagRepository 标签仓库
 * @param shouldShowSearchSheet 搜索表单显示状态
 */
@Composable
fun HomeContent(
    navController: NavHostController,
    tagRepository: TagRepository,
    shouldShowSearchSheet: MutableState<Boolean>
) {
    HomeScreenContent(
        onSearchClick = remember(navController) {
            {
                // Navigate first, then raise the flag; both happen in the same click handler.
                navController.navigate(BottomNavItem.Memories.route)
                // The same MutableState is read as shouldShowSearchSheet by the tags content.
                shouldShowSearchSheet.value = true
            }
        },
        tagRepository = tagRepository
    )
}
