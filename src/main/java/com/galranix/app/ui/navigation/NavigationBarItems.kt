package com.galranix.app.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

/**
 * 底部导航栏项目组件。
 *
 * @property currentRoute 当前路由
 * @property navController 导航控制器
 */
private class NavigationBarItems(
    private val currentRoute: String,
    private val navController: NavHostController
) {
    /**
     * Draws one item per tab in the fixed order Home, Memories, Profile; an item counts as
     * selected only when currentRoute equals its route string exactly.
     */
    @Composable
    operator fun invoke(scope: RowScope) {
        listOf(
            BottomNavItem.Home,
            BottomNavItem.Memories,
            BottomNavItem.Profile
        ).forEach { item ->
            val selected = currentRoute == item.route
            scope.NavigationBarItem(
                selected = selected,
                onClick = remember(navController, item) {
                    {
                        // Calls navigate with no options, so each tap pushes the route again, even
                        // on the selected tab.
                        navController.navigate(item.route)
                    }
                },
                icon = ItemIcon(item),
                label = ItemLabel(item)
            )
        }
    }
}
