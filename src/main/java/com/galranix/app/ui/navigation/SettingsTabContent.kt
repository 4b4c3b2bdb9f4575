package com.galranix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galranix.app.data.repository.TagRepository
import com.galranix.app.ui.settings.SettingsScreen

/**
 * 设置标签页内容组件。
 *
 * @property navController 导航控制器
 * @property tagRepository 标签仓库
 */
private class SettingsTabContent(
    private val navController: NavHostController,
    private val tagRepository: TagRepository
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        // Rebuilt only when navController changes; back removes the top back stack entry instead
        // of navigating to a fixed route.
        SettingsScreen(
            onBack = remember(navController) {
                { navController.popBackStack() }
            },
            tagRepository = tagRepository
        )
    }
}
