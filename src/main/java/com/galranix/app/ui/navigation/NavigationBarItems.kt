package com.galranix.app.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

/**
 * 底部导航栏项目组件。
 *
 * Draws one item per tab in the fixed order Home, Memories, Profile; an item counts as
 * selected only when currentRoute equals its route string exactly.
 *
 * @param currentRoute 当前路由
 * @param navController 导航控制器
 */
@Composable
fun RowScope.BottomNavItems(
    currentRoute: String?,
    navController: NavHostController
) {
    listOf(
        BottomNavItem.Home,
        BottomNavItem.Memories,
        BottomNavItem.Profile
    ).forEach { item ->
        val selected = currentRoute == item.route
        NavigationBarItem(
            selected = selected,
            onClick = remember(navController, item) {
                {
                    // Each tab replaces the one above the start destination, and tapping the
                    // selected tab pushes no second copy, so Back goes to Home, then leaves.
                    navController.navigate(item.route) {
                        popUpTo(navController.graph.findStartDestination().id)
                        launchSingleTop = true
                    }
                }
            },
            icon = ItemIcon(item),
            label = ItemLabel(item)
        )
    }
}

/**
 * 导航项图标
 */
private fun ItemIcon(item: BottomNavItem): @Composable () -> Unit = {
    Icon(imageVector = item.icon, contentDescription = item.title)
}

/**
 * 导航项文字
 */
private fun ItemLabel(item: BottomNavItem): @Composable () -> Unit = {
    Text(text = item.title)
}
