/*
 * Fills the settings tab by passing the tag repository and logout callback through to
 * SettingsScreen, mapping back to popping the navigation stack.
 */
package com.galranix.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.galranix.app.data.repository.TagRepository
import com.galranix.app.ui.settings.SettingsScreen

/**
 * 设置标签页内容组件。
 *
 * @param navController 导航控制器
 * @param tagRepository 标签仓库
 * @param onLogout 退出登录后（打开登录页）
 */
@Composable
fun SettingsContent(
    navController: NavHostController,
    tagRepository: TagRepository,
    onLogout: () -> Unit
) {
    // onBack is remembered per navController, so its lambda is rebuilt only when the controller
    // changes.
    SettingsScreen(
        onBack = remember(navController) {
            { navController.popBackStack() }
        },
        tagRepository = tagRepository,
        onLogout = onLogout
    )
}
