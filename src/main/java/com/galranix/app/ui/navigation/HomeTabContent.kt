package com.galranix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galranix.app.data.repository.TagRepository
import com.galranix.app.ui.home.HomeScreenContent

/**
 * 首页标签页内容组件。
 *
 * @property navController 导航控制器
 * @property tagRepository 标签仓库
 * @property shouldShowSearchSheet 搜索表单显示状态
 */
private class HomeTabContent(
    private val navController: NavHostController,
    private val tagRepository: TagRepository,
    private val shouldShowSearchSheet: MutableState<Boolean>
) {
    /**
     * Search is started from the home tab but shown elsewhere, through the shared
     * shouldShowSearchSheet state.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        HomeScreenContent(
            onSearchClick = remember(navController) {
                {
                    // Navigate first, then raise the flag; both happen in the same click handler.
                    navController.navigate(BottomNavItem.Memories.route)
                    // The same MutableState is read as isSearchSheetVisible by the tags content.
                    shouldShowSearchSheet.value = true
                }
            },
            tagRepository = tagRepository
        )
    }
}
